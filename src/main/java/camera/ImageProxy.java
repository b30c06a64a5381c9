package camera;

/**
 * One image from the camera.
 */
public class ImageProxy {
}
