/*
 * Checks that MultiHandler, built from an integer kind and one target object, routes task
 * completions, failures, values and key events to that target. Depending on the target, it
 * releases held resources, builds reply lists, answers a channel result or passes values through.
 * Each test wraps a callback that writes into a small array, so the assertions can read what the
 * handler delivered.
 */
package app.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import bridge.MethodResult;

import callbacks.FutureFunction;
import callbacks.ValueCallback;

import concurrent.ResolvableFuture;

import container.ComponentContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import keyboard.KeyEventResponder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import plugin.ReplyTask;
import plugin.ResultDetails;

import results.ErrorCallback;

import services.BindRequest;
import services.WakeLockHolder;

import tasks.Task;

@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
    /**
     * Builds a stub task that counts as successful only with no exception and a non-null result,
     * so task(null, null) is a failure that carries no exception.
     */
    private static Task task(Object result, Exception exception) {
        return new Task() {
            @Override
            public boolean isSuccessful() {
                return exception == null && result != null;
            }

            @Override
            public Object getResult() {
                return result;
            }

            @Override
            public Exception getException() {
                return exception;
            }
        };
    }

    private static Object reply(int kind, int taskKind, Task task) {
        Object[] replied = new Object[1];
        // The reply lambda writes into a one-element array because lambdas can only capture
        // effectively final locals; each call gets a fresh list holding "a".
        new MultiHandler(kind, new ReplyTask(taskKind, new ArrayList<>(Arrays.asList("a")), reply -> replied[0] = reply)).onTaskComplete(task);
        return replied[0];
    }

    @Test
    public void completedTasksReleaseWhatTheyHeld() {
        Task done = task("ok", null);
        boolean[] closed = new boolean[1];
        // Kind 4 with a closable handle is expected to close it once the task completes.
        new MultiHandler(4, (resources.ClosableHandle) () -> closed[0] = true).onTaskComplete(done);
        assertTrue(closed[0]);

        Intent intent = new Intent("services.SYNC");
        // The wake lock is acquired through the intent first, so completing kind 9 with the same
        // intent can be checked to release it.
        WakeLockHolder.acquireWakeLock(RuntimeEnvironment.getApplication(), intent);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        new MultiHandler(9, intent).onTaskComplete(done);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        BindRequest request = new BindRequest();
        // Kind 10 is expected to complete the bind request's completion future.
        new MultiHandler(10, request).onTaskComplete(done);
        assertTrue(request.completion.isDone());

        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // An hour-long delay keeps the timeout pending, so only the handler can have cancelled it;
        // the executor is shut down afterwards so its thread does not outlive the test.
        ScheduledFuture<?> timeout = executor.schedule(() -> { }, 1, TimeUnit.HOURS);
        new MultiHandler(11, timeout).onTaskComplete(done);
        assertTrue(timeout.isCancelled());
        executor.shutdown();
    }

    @Test
    public void replyTasksPutTheResultFirstOrReplyTheError() {
        ResultDetails details = new ResultDetails();
        // With task kind 1 the reply starts with null and keeps "a" after it; kinds 3 and 4 put
        // the result object or list ahead of "a".
        assertEquals(Arrays.asList(null, "a"), reply(23, 1, task("ok", null)));
        assertEquals(Arrays.asList(details, "a"), reply(24, 3, task(details, null)));
        assertEquals(Arrays.asList(Arrays.asList(1), "a"), reply(24, 4, task(Arrays.asList(1), null)));
        // A failed task replies with an error list whose first two entries are the exception's
        // toString and its simple class name.
        List<?> error = (List<?>) reply(23, 0, task(null, new IllegalStateException("sem rede")));
        assertEquals(Arrays.asList("java.lang.IllegalStateException: sem rede", "IllegalStateException"), error.subList(0, 2));
    }

    @Test
    public void otherTasksAnswerTheChannel() {
        Object[] answer = new Object[3];
        MethodResult result = new MethodResult() {
            @Override
            public void success(Object value) {
                answer[0] = value;
            }

            @Override
            public void error(String code, String message, Object details) {
                answer[0] = code;
                answer[1] = message;
                answer[2] = details;
            }

            @Override
            public void notImplemented() {
            }
        };
        // Kind 0 with a channel result answers success with the task's result.
        new MultiHandler(0, result).onTaskComplete(task("token", null));
        assertEquals("token", answer[0]);
        // A failure answers error with code "firebase_messaging", the exception message, and a
        // details map that also carries the message.
        new MultiHandler(0, result).onTaskComplete(task(null, new IllegalStateException("falhou")));
        assertEquals(Arrays.asList("firebase_messaging", "falhou"), Arrays.asList(answer[0], answer[1]));
        assertEquals("falhou", ((Map<?, ?>) answer[2]).get("message"));
        // A failure without an exception still answers error with a null message and details coded
        // "unknown"; answer is reused, so the null in slot 1 shows error overwrote the earlier
        // message.
        new MultiHandler(0, result).onTaskComplete(task(null, null));
        assertNull(answer[1]);
        assertEquals("unknown", ((Map<?, ?>) answer[2]).get("code"));
        assertEquals("An unknown error has occurred.", ((Map<?, ?>) answer[2]).get("message"));
    }

    @Test
    public void failuresAndValuesReachTheirCallbacks() {
        String[] error = new String[1];
        // The error callback gets the exception's message, or its toString (the class name) when
        // the message is null.
        new MultiHandler(0, (ErrorCallback) message -> error[0] = message).onTaskFailure(new IllegalStateException("sem papel"));
        assertEquals("sem papel", error[0]);
        new MultiHandler(0, (ErrorCallback) message -> error[0] = message).onTaskFailure(new IllegalStateException());
        assertEquals("java.lang.IllegalStateException", error[0]);

        Object[] values = new Object[2];
        // Kind 1 routes dispatch to a value callback and kind 0 to a result forwarder.
        new MultiHandler(1, (ValueCallback) value -> values[0] = value).dispatch("um");
        new MultiHandler(0, (ResultForwarder) value -> values[1] = value).dispatch("dois");
        assertEquals(Arrays.asList("um", "dois"), Arrays.asList(values));

        // The test expects the very same held array back from getValue, whatever the container
        // holds.
        assertSame(values, new MultiHandler(0, values).getValue(new ComponentContainer()));
        ResolvableFuture future = new ResolvableFuture();
        // apply hands the future to the held function, here the identity, and returns its output
        // unchanged.
        assertSame(future, new MultiHandler(0, (FutureFunction) value -> value).apply(future));
    }

    @Test
    public void keyEventsAreHandledOnlyWhenTheReplySaysSo() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        // The outer handler wraps an inner one around the responder, so key events pass through
        // two levels before reaching it.
        MultiHandler handler = new MultiHandler(0, new MultiHandler(0, (KeyEventResponder) handled::add));
        handler.handleKeyEvent(new JSONObject("{\"handled\":true}"));
        // Only a reply with handled set to true counts; a null reply and an object without the key
        // both report false.
        handler.handleKeyEvent(null);
        handler.handleKeyEvent(new JSONObject("{}"));
        assertEquals(Arrays.asList(true, false, false), handled);
    }
}
