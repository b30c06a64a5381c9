/*
 * A callback told whether a key event was handled.
 */
package keyboard;

public interface KeyEventResponder {
    void onKeyEventHandled(boolean handled);
}
