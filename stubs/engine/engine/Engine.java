// Stand-in for the UI engine that runs the app's Dart side, which can't run here. It starts
// MainActivity under Robolectric, delivers one call to the platform channel's handler that the
// activity registered, and prints the reply, then what the host would show:
//   mvn -q test -Dtest=Engine -Dcall.method=copyText -Dcall.arguments='{"text":" oi "}'
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;

import bridge.MethodResult;

import br.com.zenvatro.two_g_pdv_android.MainActivity;

import calls.MethodCall;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Engine {
    /**
     * The handler's reply: a success value, an error, or not implemented.
     */
    public static final class Reply implements MethodResult {
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            // The details argument is ignored, so a printed error shows only its code and message,
            // unlike a Flutter method channel, which passes the details back to the Dart caller.
            this.code = code;
            this.message = message;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }

        @Override
        public String toString() {
            return notImplemented ? "not implemented" : code != null ? "error " + code + ": " + message : "success: " + show(value);
        }
    }

    /**
     * Delivers one call to the handler that the activity registered for its platform channel.
     */
    public static Reply call(MainActivity activity, String method, Map<String, Object> arguments) throws IOException {
        Reply reply = new Reply();
        activity.channelHandler.handleMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    private static String show(Object value) {
        if (value instanceof byte[]) {
            return ((byte[]) value).length + " bytes";
        }
        if (value instanceof List) {
            StringJoiner items = new StringJoiner(", ", "[", "]");
            for (Object item : (List<?>) value) {
                items.add(show(item));
            }
            return items.toString();
        }
        return String.valueOf(value);
    }

    @Test
    public void deliver() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject json = new JSONObject(System.getProperty("call.arguments", "{}"));
        Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Nested JSON objects and arrays reach the handler as JSONObject and JSONArray values,
            // while Flutter's standard message codec would hand it a HashMap and an ArrayList.
            arguments.put(key, json.isNull(key) ? null : json.get(key));
        }
        System.out.println(call(activity, System.getProperty("call.method"), arguments));

        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
            System.out.println("chooser: " + started.getCharSequenceExtra(Intent.EXTRA_TITLE));
            started = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        if (started != null) {
            System.out.println("intent: " + started.getAction() + ", type " + started.getType() + ", data " + started.getData());
            Bundle extras = started.getExtras();
            for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
                System.out.println("extra " + key + ": " + extras.get(key));
            }
        }
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        System.out.println("clipboard: " + (clip == null ? "empty" : clip.getItemAt(0).getText()));
    }
}
