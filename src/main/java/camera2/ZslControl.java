package camera2;

import camera.ImageProxy;

import java.util.ArrayDeque;

/**
 * Keeps the newest images for zero-shutter-lag capture.
 */
public final class ZslControl {
    public final ImageRingBuffer imageRingBuffer;

    public ZslControl(int capacity) {
        imageRingBuffer = new ImageRingBuffer(capacity);
    }

    /**
     * A queue of fixed capacity that drops its oldest image when full.
     */
    public static final class ImageRingBuffer extends ArrayDeque<ImageProxy> {
        private final int capacity;

        ImageRingBuffer(int capacity) {
            this.capacity = capacity;
        }

        public synchronized void enqueue(ImageProxy image) {
            if (size() == capacity) {
                pollFirst();
            }
            addLast(image);
        }
    }
}
