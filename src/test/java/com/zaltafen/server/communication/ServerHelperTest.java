/*
 * Checks ServerHelper's requests against a local JDK HttpServer on a port the OS picks. Each test
 * starts one or two requests, waits for the listener while idling the Robolectric main looper, and
 * then inspects the exchanges and bodies the server recorded. setUp points ServerUrlHolder at the
 * server and sets the auth token before any test runs. The handler answers 500 on paths ending
 * /broken, and 304 when If-None-Match carries the ETag it hands out; otherwise it answers 201 for
 * /account and 200 elsewhere, each with that ETag.
 */
package com.zaltafen.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaltafen.server.communication.tools.RequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The server library's job through ServerHelper against a local HTTP endpoint. */
@RunWith(RobolectricTestRunner.class)
public class ServerHelperTest {

    private HttpServer mServer;
    /**
     * Filled on the server's handler thread and read by the test, so writes to both lists are
     * synchronized on mExchanges. JUnit makes a new instance per test, so index 0 is always the
     * first request of the current test.
     */
    private final List<HttpExchange> mExchanges = new ArrayList<>();
    private final List<String> mBodies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/", exchange -> {
            // Only the first line of the body is kept, which is the whole body for the one-line
            // JSON the tests send; a GET with an empty body gives null.
            String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
            synchronized (mExchanges) {
                mExchanges.add(exchange);
                mBodies.add(body);
            }
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/broken")) {
                answer(exchange, 500, "{\"error\":\"broken\"}");
            } else if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
            } else {
                exchange.getResponseHeaders().add("ETag", "\"v1\"");
                // 201 only for paths ending /account, so postSendsJsonBodyWithDefaultHeaders can
                // see that the create-account request went to that path.
                answer(exchange, path.endsWith("/account") ? 201 : 200, "{\"id\":1}");
            }
        });
        mServer.start();
        ServerHelper.instantiate(RuntimeEnvironment.getApplication());
        // Port 0 above let the OS choose the port, so the URL is read back from the running
        // server; the /api/ suffix keeps every request under the handler's context.
        ServerUrlHolder.setBaseServerUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/");
        ServerHelper.setAuthToken("token-1");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        mServer.stop(0);
    }

    /**
     * Sends the status with the exact UTF-8 byte length, then writes the bytes and closes the
     * stream, which ends the exchange.
     */
    private static void answer(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @Test
    public void postSendsJsonBodyWithDefaultHeaders() throws Exception {
        Result result = new Result();
        ServerHelper.sendCreateAccountRequest("{\"device_id\":\"d1\"}", result);
        result.await();

        assertEquals(201, result.mStatusCode);
        HttpExchange exchange = mExchanges.get(0);
        assertEquals("POST", exchange.getRequestMethod());
        assertEquals("{\"device_id\":\"d1\"}", mBodies.get(0));
        assertEquals("token-1", exchange.getRequestHeaders().getFirst("X-Auth-Token"));
        assertTrue(exchange.getRequestHeaders().getFirst("User-Agent").startsWith("com.zaltafen.pmx_client"));
    }

    @Test
    public void repeatedGetIsAnsweredNotModifiedThroughTheStoredETag() throws Exception {
        Result first = new Result();
        ServerHelper.sendProfileRequest(first);
        first.await();
        Result second = new Result();
        ServerHelper.sendProfileRequest(second);
        second.await();

        assertEquals(200, first.mStatusCode);
        // The second request is expected to echo the first answer's ETag as If-None-Match, which
        // is the only case the handler answers 304.
        assertEquals(304, second.mStatusCode);
        assertEquals("\"v1\"", mExchanges.get(1).getRequestHeaders().getFirst("If-None-Match"));
    }

    @Test
    public void failureIsReportedToTheListener() throws Exception {
        Result result = new Result();
        // The URL ends in /broken, so the handler answers 500, and the test expects
        // onResponseFailed with a message that contains that status.
        ServerHelper.sendSimpleGetRequest(ServerUrlHolder.getBaseServerUrl() + "broken", result);
        result.await();

        assertNotNull(result.mException);
        assertTrue(result.mException.getMessage().contains("500"));
    }

    private static class Result implements RequestListener<Reader> {
        /**
         * Stays -1 until onResponse runs, so -1 after await means the request failed.
         */
        int mStatusCode = -1;
        Exception mException;
        boolean mIsDone;

        @Override
        public void onResponse(Reader response, int statusCode) {
            mStatusCode = statusCode;
            mIsDone = true;
        }

        @Override
        public void onResponseFailed(Exception exception) {
            mException = exception;
            mIsDone = true;
        }

        /**
         * Polls every 20 ms for up to 10 s and idles the main looper each time, so that callbacks
         * posted there run on this thread; it fails with "no answer" if neither callback ran in
         * time.
         */
        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!mIsDone && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no answer", mIsDone);
        }
    }
}
