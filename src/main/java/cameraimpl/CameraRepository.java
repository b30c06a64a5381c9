/*
 * Shared state that CameraReleaseTask changes under lock: cameras by id in insertion order, the
 * pending deinit future and completer, and cameras still releasing.
 */
package cameraimpl;

import concurrent.Completer;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import listenable.ListenableFuture;

/**
 * The cameras by id, and those still being released.
 */
public final class CameraRepository {
    public final Object lock = new Object();
    public final Map<String, CameraInternal> cameras = new LinkedHashMap<>();
    public ListenableFuture deinitFuture;
    public Completer deinitCompleter;
    public final Set<CameraInternal> releasingCameras = new HashSet<>();
}
