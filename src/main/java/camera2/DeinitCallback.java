package camera2;

/**
 * Tags the camera repository's deinit completer until it gets its name.
 */
public final class DeinitCallback {
    private DeinitCallback() {
    }
}
