package camera;

/**
 * What went wrong with the camera.
 */
public class ErrorInfo {
}
