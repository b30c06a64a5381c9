/*
 * A source whose acquireLatestImage may return null, which MetadataImageReader treats as no image.
 */
package cameraimpl;

import camera.ImageProxy;

public interface ImageReaderProxy {
    ImageProxy acquireLatestImage();
}
