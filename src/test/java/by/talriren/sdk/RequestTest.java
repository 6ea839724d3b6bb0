/*
 * Tests Request against a local HTTP server that answers each request with its method, path, query
 * and body as JSON, so a test sends and then checks what arrived. Request keeps host, keys and
 * queue as static state, so reset() sets them before every test with the queue on, meaning
 * requests wait until flushQueue(). Callbacks come through the main looper, which runs only when a
 * test idles it.
 */
package by.talriren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import by.talriren.server.ApiServer;

import com.mivovel.hamsterhopbeta2.hamsterhopbeta2Activity;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    /**
     * Shared by all tests; the server starts once per class.
     */
    private static int port;

    /** Records what reaches the callback. */
    static class Result extends Request.RequestHandler {
        JSONObject reply;
        Throwable error;
        int calls;

        @Override
        public void onSuccess(JSONObject json) {
            reply = json;
            calls++;
        }

        @Override
        public void onFailure(Throwable e) {
            error = e;
            calls++;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = ApiServer.start();
    }

    @Before
    public void reset() {
        Request.setServerHost("localhost", port);
        Request.setAuthKey(null);
        Request.setAppId(null);
        // With the queue on, send() only holds a request until flushQueue() sends it.
        Request.enableQueue();
    }

    /** Runs the main looper until the callback is called. */
    private static void await(Result result) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s, before the count check fails; requiring
        // exactly 1 also rules out a second callback.
        for (int i = 0; i < 1000 && result.calls == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, result.calls);
    }

    private static JSONObject sent(Result result) throws Exception {
        Request.flushQueue();
        await(result);
        assertNull(result.error);
        return result.reply;
    }

    @Test
    public void rpcPostsItsArgumentsAsJson() throws Exception {
        Request.setAuthKey("secret");
        Request.setAppId("hamsterhop");
        Result result = new Result();
        // Arguments alternate name and value, so the body becomes level 3 and the name; the
        // non-ASCII name checks the body's encoding round trip.
        Request.rpc("getScores", new Object[] {"level", 3, "name", "хомяк"}, result);
        JSONObject reply = sent(result);
        assertEquals("POST", reply.getString("method"));
        assertEquals("/v1/getScores", reply.getString("path"));
        assertEquals(3, reply.getJSONObject("body").getInt("level"));
        assertEquals("хомяк", reply.getJSONObject("body").getString("name"));
        // The auth key and app id travel as query params key and app, not in the body.
        assertEquals("secret", reply.getJSONObject("query").getString("key"));
        assertEquals("hamsterhop", reply.getJSONObject("query").getString("app"));
    }

    @Test
    public void getAndDeleteSendUrlParams() throws Exception {
        for (String method : new String[] {"GET", "DELETE"}) {
            Result result = new Result();
            new Request(method, "/v1/friends").putUrlParam("page", "2").send(result);
            JSONObject reply = sent(result);
            assertEquals(method, reply.getString("method"));
            assertEquals("2", reply.getJSONObject("query").getString("page"));
            // GET and DELETE send no body, which the echo reports as null.
            assertTrue(reply.isNull("body"));
        }
    }

    @Test
    public void queueHoldsRequestsUntilFlushed() throws Exception {
        Result first = new Result();
        Result second = new Result();
        Request.send(new Request("PUT", "/v1/a").setRequestHandler(first),
                new Request("GET", "/v1/b").setRequestHandler(second));
        // Time in which an unqueued request would have been answered; no callback afterwards shows
        // both are held.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, first.calls + second.calls);
        // One flush sends both requests; the second is only awaited.
        assertEquals("PUT", sent(first).getString("method"));
        await(second);
    }

    @Test
    public void storedAuthKeyIsReadThroughTheActivitysContext() throws Exception {
        hamsterhopbeta2Activity activity = Robolectric.setupActivity(hamsterhopbeta2Activity.class);
        // No auth key is set, so Request reads the one stored in these shared preferences; with
        // both entries present, WEEBY.DATA wins over apidata.
        activity.getSharedPreferences(GlobalStorage.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("WEEBY.DATA", "{\"authKey\":\"stored\"}")
                .putString("apidata", "{\"authKey\":\"older\"}").commit();
        Result result = new Result();
        new Request("GET", "/v1/me").send(result);
        assertEquals("stored", sent(result).getJSONObject("query").getString("key"));

        result = new Result();
        // An explicit key param takes priority over the stored key.
        new Request("GET", "/v1/me").putUrlParam("key", "given").send(result);
        assertEquals("given", sent(result).getJSONObject("query").getString("key"));
    }

    @Test
    public void unansweredRequestTimesOut() {
        Result result = new Result();
        Request request = new Request("GET", "/v1/slow");
        request.setTimeout(1000);
        request.send(result);
        // The request is never flushed, so no reply can come; advancing the looper 1000 ms fires
        // the timeout, which fails the request with TimeoutException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(result.error instanceof TimeoutException);
    }

    @Test
    public void errorsFailTheRequestOnce() throws Exception {
        // An odd argument count, a name with no value, throws from rpc() itself rather than
        // through the callback.
        assertThrows(RuntimeException.class, () -> Request.rpc("odd", new Object[] {"key"}, new Result()));

        Result unsupported = new Result();
        new Request("PATCH", "/v1/a").send(unsupported);
        Request.flushQueue();
        // Checked right after flushQueue() with no looper idling, so this failure is reported
        // during the flush.
        assertTrue(unsupported.error instanceof IllegalArgumentException);

        int closedPort;
        // Binding port 0 gets a free port; closing it leaves nothing listening there, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Request.setServerHost("localhost", closedPort);
        Result result = new Result();
        new Request("GET", "/v1/a").send(result);
        Request.flushQueue();
        await(result);
        assertTrue(result.error != null);

        // their timeouts pass too, with no second callback
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Both requests already failed once; a total of 2 shows their later timeouts called
        // nothing.
        assertEquals(2, unsupported.calls + result.calls);
    }
}
