/*
 * Checks the transport backend against a local HTTP server and a SQLite event store. The tests
 * cover a metrics transaction that clears dropped counts, scheduling of every stored context, and
 * sending gzip-compressed JSON batches while reading the status, redirect and wait hint. The
 * server records each request's decompressed body and headers into received and picks its response
 * by path.
 */
package app.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import bridge.StoreHolder;

import cct.CctBackend;
import cct.HttpResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import encoders.DataEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import json.EncoderConfig;

import logmodel.BatchedLogRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import persistence.EventStore;

import runtime.TransportContext;

import services.WorkInitializer;

import transport.TransportWork;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * The store's clock supplier always returns 1234, so the upload stamp can be asserted exactly.
     */
    private final EventStore store = new EventStore(RuntimeEnvironment.getApplication(), null, () -> 1234L);
    private final Map<String, String> received = new HashMap<>();
    private HttpServer server;
    private CctBackend backend;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; send reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        // BatchedLogRequest is encoded as logRequest plus a null source; the expected body holds
        // only logRequest, so the null value is left out.
        EncoderConfig config = new EncoderConfig(Collections.singletonMap(BatchedLogRequest.class, (value, context) -> context.add("logRequest", ((BatchedLogRequest) value).logRequests).add("source", null)), Collections.emptyMap(), null, true);
        backend = new CctBackend(5000, new DataEncoder(config));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Every request body is gunzipped, so each request must arrive gzip-compressed.
        received.put("body", new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8));
        received.put("encoding", exchange.getRequestHeaders().getFirst("Content-Encoding"));
        received.put("key", exchange.getRequestHeaders().getFirst("X-Goog-Api-Key"));
        String path = exchange.getRequestURI().getPath();
        // The wait hint is sent as a JSON string, which sendRequest is expected to read as the
        // number 7000; the other field is there to be skipped.
        byte[] body = "{\"other\":[1],\"nextRequestWaitMillis\":\"7000\"}".getBytes(StandardCharsets.UTF_8);
        // /gzip answers compressed, /moved redirects with 307, /plain answers 200, and any other
        // path answers 503.
        if (path.equals("/gzip")) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // Length 0 makes the server send the body in chunks, since the compressed size is not
            // known in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream stream = new GZIPOutputStream(exchange.getResponseBody())) {
                stream.write(body);
            }
        } else if (path.equals("/moved")) {
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1/elsewhere");
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(307, -1);
        } else {
            int status = path.equals("/plain") ? 200 : 503;
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private HttpResponse send(String path, String apiKey, BatchedLogRequest body) throws IOException {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return new MultiHandler(0, backend).sendRequest(new TransportWork(url, apiKey, body));
    }

    @Test
    public void metricsTransactionDropsTheCountsAndStampsTheUpload() {
        SQLiteDatabase database = store.getDatabase();
        // Adds a dropped-event row for log source pdv, which the metrics transaction should delete
        // while it stamps the upload time.
        database.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", new Object[] {"pdv", 1, 3});
        new MultiHandler(16, new StoreHolder(store)).runTransaction();
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "log_event_dropped"));
        assertEquals(1234, DatabaseUtils.longForQuery(database, "SELECT last_metrics_upload_ms FROM global_log_event_state", null));
    }

    @Test
    public void everyStoredContextIsScheduledWithAttemptOne() {
        SQLiteDatabase database = store.getDatabase();
        database.execSQL("INSERT INTO transport_contexts (backend_name, priority) VALUES (?, ?), (?, ?)", new Object[] {"cct", 0, "cct", 2});
        // A TransportWork with no URL, key or body acts as the scheduler and records attempts per
        // context.
        TransportWork scheduler = new TransportWork(null, null, null);
        new MultiHandler(0, new WorkInitializer(store, scheduler)).runTransaction();
        Map<TransportContext, Integer> expected = new HashMap<>();
        expected.put(new TransportContext("cct", 0), 1);
        expected.put(new TransportContext("cct", 2), 1);
        // Both contexts, told apart by priority, are expected once each with attempt 1.
        assertEquals(expected, scheduler.scheduledAttempts);
    }

    @Test
    public void sendRequestPostsGzippedJsonAndReadsTheWait() throws IOException {
        HttpResponse response = send("/gzip", "chave", new BatchedLogRequest(Arrays.asList("venda", 2)));
        assertEquals("{\"logRequest\":[\"venda\",2]}", received.get("body"));
        assertEquals("gzip", received.get("encoding"));
        assertEquals("chave", received.get("key"));
        assertEquals(200, response.status);
        assertNull(response.redirect);
        assertEquals(7000, response.nextRequestWaitMillis);

        // With a null API key the request carries no key header.
        response = send("/plain", null, new BatchedLogRequest(Arrays.asList()));
        assertNull(received.get("key"));
        assertEquals(7000, response.nextRequestWaitMillis);
    }

    @Test
    public void sendRequestReportsRedirectsStatusesAndFailures() throws IOException {
        BatchedLogRequest body = new BatchedLogRequest(Arrays.asList());
        HttpResponse moved = send("/moved", null, body);
        assertEquals(307, moved.status);
        assertEquals(new URL("http://127.0.0.1/elsewhere"), moved.redirect);
        assertEquals(503, send("/busy", null, body).status);
        // A batch holding a plain Object is expected to come back as status 400.
        assertEquals(400, send("/plain", null, new BatchedLogRequest(Arrays.asList(new Object()))).status);
        // With the server stopped the connection fails, which sendRequest reports as status 500
        // rather than throwing.
        server.stop(0);
        assertEquals(500, send("/plain", null, body).status);
    }
}
