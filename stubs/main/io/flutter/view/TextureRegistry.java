// Stand-in for the UI engine's texture registry (part of the host engine, not in this program):
// only the surface producer that the camera preview draws through.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    interface SurfaceProducer {
        interface Callback {
        }

        void setCallback(Callback callback);

        void setSize(int width, int height);

        Surface getSurface();
    }
}
