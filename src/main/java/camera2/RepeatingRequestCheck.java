package camera2;

import concurrent.Completer;

/**
 * Resolves the completer with whether the session has a repeating request.
 */
public final class RepeatingRequestCheck implements Runnable {
    private final CameraSession session;
    private final Completer completer;
    public final int kind;

    public RepeatingRequestCheck(CameraSession session, Completer completer, int kind) {
        this.session = session;
        this.completer = completer;
        this.kind = kind;
    }

    @Override
    public void run() {
        completer.set(session.hasRepeatingRequest);
    }
}
