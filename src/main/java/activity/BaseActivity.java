package activity;

import android.app.Activity;
import android.os.Bundle;

import app.nativebridge.MultiHandler;

import channels.MethodCallHandler;

/**
 * The app's base activity: once created, it answers the platform channel.
 */
public class BaseActivity extends Activity {
    // The handler of the platform channel, where the engine delivers the Dart side's calls.
    public MethodCallHandler channelHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelHandler = new MultiHandler(0, this);
    }
}
