package camera;

import cameraimpl.ImageReaderProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the images off the reader and keeps them for the pipeline.
 */
public final class MetadataImageReader {
    public final Object lock = new Object();
    public int pendingImageCount;
    public final List<ImageProxy> images = new ArrayList<>();

    public void imageIncoming(ImageReaderProxy reader) {
        synchronized (lock) {
            ImageProxy image = reader.acquireLatestImage();
            if (image != null) {
                pendingImageCount--;
                images.add(image);
            }
        }
    }
}
