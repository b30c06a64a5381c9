package plugin;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A pending reply to the Dart side: the values already wrapped and where the reply goes.
 */
public final class ReplyTask {
    public interface Callback {
        void reply(Object reply);
    }

    public final int kind;
    public final ArrayList<Object> wrapped;
    public final Callback callback;

    public ReplyTask(int kind, ArrayList<Object> wrapped, Callback callback) {
        this.kind = kind;
        this.wrapped = wrapped;
        this.callback = callback;
    }

    /**
     * Replies the error as a list: its text, its class and its stack trace.
     */
    public void fail(Exception e) {
        callback.reply(new ArrayList<>(Arrays.asList(e.toString(), e.getClass().getSimpleName(), Log.getStackTraceString(e))));
    }
}
