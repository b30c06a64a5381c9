/*
 * Takes a MethodCall and answers it through the MethodResult; it may throw IOException.
 */
package channels;

import bridge.MethodResult;

import calls.MethodCall;

import java.io.IOException;

public interface MethodCallHandler {
    void handleMethodCall(MethodCall call, MethodResult result) throws IOException;
}
