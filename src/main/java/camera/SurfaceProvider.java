/*
 * A callback handed a SurfaceRequest, whose provideSurface sets its surface, executor and
 * listener.
 */
package camera;

public interface SurfaceProvider {
    void attachSurface(SurfaceRequest request);
}
