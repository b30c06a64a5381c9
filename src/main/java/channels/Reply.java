/*
 * A callback that receives a reply object of any type.
 */
package channels;

public interface Reply {
    void handleKeyEvent(Object reply);
}
