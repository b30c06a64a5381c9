package textures;

import camera.SurfaceRequest;

import io.flutter.view.TextureRegistry;

/**
 * The surface producer's callback for a camera's surface request.
 */
public final class ProducerCallback implements TextureRegistry.SurfaceProducer.Callback {
    public final int kind;
    public final SurfaceRequest request;

    public ProducerCallback(int kind, SurfaceRequest request) {
        this.kind = kind;
        this.request = request;
    }
}
