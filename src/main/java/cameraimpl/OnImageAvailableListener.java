/*
 * A callback handed the ImageReaderProxy to read from.
 */
package cameraimpl;

public interface OnImageAvailableListener {
    void onImageAvailable(ImageReaderProxy reader);
}
