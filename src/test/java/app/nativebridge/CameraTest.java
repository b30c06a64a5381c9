/*
 * Checks camera callbacks routed through MultiHandler. They hand a sized surface to a surface
 * request and release it, keep the newest images in the ZslControl ring buffer, count images in a
 * metadata reader and check for a repeating request. They also shut the runtime down after every
 * camera releases and forward errors. A direct executor makes the asynchronous steps finish before
 * each assertion.
 */
package app.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;

import camera.CameraRuntime;
import camera.ErrorInfo;
import camera.ErrorListener;
import camera.ImageProxy;
import camera.MetadataImageReader;
import camera.SurfaceRequest;

import camera2.CameraSession;
import camera2.ZslControl;

import cameraimpl.CameraRepository;

import concurrent.Completer;
import concurrent.ResolvableFuture;

import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import textures.ProducerCallback;

import util.CameraExecutors;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Gives each completer a fresh unresolved future for attachCompleter to resolve or fail.
     */
    private static Completer completer() {
        Completer completer = new Completer();
        completer.future = new ResolvableFuture();
        return completer;
    }

    @Test
    public void attachSurfaceProvidesTheSizedSurfaceAndReleasesItWhenDone() throws InterruptedException {
        Surface surface = new Surface(new SurfaceTexture(0));
        List<Object> calls = new ArrayList<>();
        // The producer stub records each call in order, so the test can check that the callback is
        // registered first, then the size is set, then the surface is fetched.
        TextureRegistry.SurfaceProducer producer = new TextureRegistry.SurfaceProducer() {
            @Override
            public void setCallback(Callback callback) {
                calls.add(callback);
            }

            @Override
            public void setSize(int width, int height) {
                calls.add(width + "x" + height);
            }

            @Override
            public Surface getSurface() {
                calls.add("surface");
                return surface;
            }
        };
        SurfaceRequest request = new SurfaceRequest(new Size(640, 480));
        new MultiHandler(0, producer).attachSurface(request);

        // The registered callback carries the same request it was attached for.
        assertSame(request, ((ProducerCallback) calls.get(0)).request);
        assertEquals(Arrays.asList("640x480", "surface"), calls.subList(1, 3));
        assertSame(surface, request.surface);
        // Signalling that the surface is done should release it; the loop polls up to 200 times at
        // 10 ms, about two seconds, so a release that lands after surfaceDone returns still
        // passes.
        request.surfaceDone();
        for (int i = 0; i < 200 && surface.isValid(); i++) {
            Thread.sleep(10);
        }
        assertFalse(surface.isValid());
    }

    @Test
    public void zslKeepsTheNewestImagesAndOnlyLogsAClosedReader() {
        // With capacity 2, three images leave the two newest in order and drop the oldest.
        ZslControl zsl = new ZslControl(2);
        ImageProxy[] images = {new ImageProxy(), new ImageProxy(), new ImageProxy()};
        int[] next = {0};
        MultiHandler handler = new MultiHandler(14, zsl);
        for (int i = 0; i < 3; i++) {
            // Each call's acquire lambda hands out the next image by advancing the shared counter.
            handler.onImageAvailable(() -> images[next[0]++]);
        }
        assertEquals(Arrays.asList(images[1], images[2]), new ArrayList<>(zsl.imageRingBuffer));

        // An acquire that throws, as from a closed reader, must leave the buffer untouched and
        // only log the exception's simple name and message under ZslControlImpl.
        handler.onImageAvailable(() -> {
            throw new IllegalStateException("closed");
        });
        assertEquals(2, zsl.imageRingBuffer.size());
        assertEquals("Failed to acquire latest image IllegalStateException = closed", ShadowLog.getLogsForTag("ZslControlImpl").get(0).msg);
    }

    @Test
    public void metadataReaderCountsTheImageWhileTakingIt() {
        MetadataImageReader reader = new MetadataImageReader();
        ImageProxy image = new ImageProxy();
        int[] countWhileTaken = new int[1];
        // The pending count is read inside the acquire call, showing it is raised to 1 while the
        // image is taken and back to 0 once it is stored.
        new MultiHandler(0, reader).onImageAvailable(() -> {
            countWhileTaken[0] = reader.pendingImageCount;
            return image;
        });
        assertEquals(1, countWhileTaken[0]);
        assertEquals(0, reader.pendingImageCount);
        assertEquals(Arrays.asList(image), reader.images);
    }

    @Test
    public void repeatingRequestCheckResolvesOrFailsWhenTheExecutorIsShutDown() {
        // With a direct executor the check runs inline, so the completer holds the session's
        // repeating-request flag before attachCompleter returns its description string.
        CameraSession session = new CameraSession(CameraExecutors.directExecutor());
        session.hasRepeatingRequest = true;
        Completer completer = completer();
        assertEquals("isRepeatingRequestAvailable", new MultiHandler(12, session).attachCompleter(completer));
        assertEquals(Boolean.TRUE, completer.future.getResult());

        // An executor shut down before use rejects the check, which must fail the completer with a
        // shutdown message instead of leaving it pending.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.shutdown();
        completer = completer();
        new MultiHandler(12, new CameraSession(executor)).attachCompleter(completer);
        assertEquals("Unable to check if repeating request is available. Camera executor shut down.", completer.future.getException().getMessage());
    }

    @Test
    public void shutdownResolvesAfterEveryCameraIsReleased() {
        boolean[] told = new boolean[1];
        CameraRepository repository = new CameraRepository();
        // With no registered cameras, shutdown invokes the callback and resolves at once.
        CameraRuntime runtime = new CameraRuntime(() -> told[0] = true, repository, CameraExecutors.directExecutor());
        Completer empty = completer();
        assertEquals("CameraX shutdownInternal", new MultiHandler(0, runtime).attachCompleter(empty));
        assertTrue(told[0]);
        assertTrue(empty.future.isDone());

        ResolvableFuture front = new ResolvableFuture();
        ResolvableFuture back = new ResolvableFuture();
        // Each camera entry returns its own release future; shutdown removes all entries at once
        // but resolves, with a null result, only after both futures complete, and clears
        // deinitFuture.
        repository.cameras.put("0", () -> front);
        repository.cameras.put("1", () -> back);
        Completer completer = completer();
        new MultiHandler(0, runtime).attachCompleter(completer);
        assertTrue(repository.cameras.isEmpty());
        front.trySetResult(null);
        assertFalse(completer.future.isDone());
        back.trySetResult(null);
        assertTrue(completer.future.isDone());
        assertNull(completer.future.getResult());
        assertNull(repository.deinitFuture);
    }

    @Test
    public void onFailureReachesTheErrorListener() {
        ErrorInfo error = new ErrorInfo();
        ErrorInfo[] received = new ErrorInfo[1];
        // onFailure passes the same ErrorInfo instance straight to the listener.
        new MultiHandler(0, (ErrorListener) failure -> received[0] = failure).onFailure(error);
        assertSame(error, received[0]);
    }
}
