/*
 * Drives NetworkRequests against a local MockWebServer, checking both what reaches the server and
 * which event comes back. Each request carries an id chosen by the test, and CREATOR turns its
 * outcome into a Result event on the DATA bus. This object, registered in setUp, collects those
 * events. await blocks on a one-shot latch until an event arrives, then swaps in a new latch for
 * the next request and returns the newest Result.
 */
package fr.talrira.core.json.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.talrira.AppTestRunner;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class NetworkRequestsTest {

    /**
     * thread is captured at construction, that is, on whichever thread CREATOR is called.
     */
    public static class Result implements Events.Event {

        final int id;
        final boolean success;
        final Object value;
        final int status;
        final Thread thread = Thread.currentThread();

        Result(int id, boolean success, Object value, int status) {
            this.id = id;
            this.success = success;
            this.value = value;
            this.status = status;
        }
    }

    /**
     * status stays 0 unless the failure carries an HTTP status, as in the 500 case.
     */
    private static final Requests.ExtendedEventCreator<Object> CREATOR = new Requests.ExtendedEventCreator<Object>() {

        @Override
        public <D> Events.Event success(int requestId, D value) {
            return new Result(requestId, true, value, 0);
        }

        @Override
        public Events.Event failure(int requestId) {
            return new Result(requestId, false, null, 0);
        }

        @Override
        public Events.Event failure(int requestId, int status) {
            return new Result(requestId, false, null, status);
        }
    };

    /**
     * The parser joins the parsed object's name with the status it is given, so a success yields
     * text such as Louvre/200.
     */
    private static final JSONParser<Object> NAME = (json, status) -> json.optString("name") + "/" + status;

    private final MockWebServer mServer = new MockWebServer();
    private final List<Result> mResults = new CopyOnWriteArrayList<>();
    /**
     * Not final, because await replaces the latch after each event.
     */
    private CountDownLatch mLatch = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        mServer.start();
        Events.DATA.register(this);
    }

    @After
    public void tearDown() throws Exception {
        Events.DATA.unregister(this);
        mServer.shutdown();
    }

    public void onEvent(Result result) {
        mResults.add(result);
        mLatch.countDown();
    }

    private Result await() throws InterruptedException {
        // The five-second bound makes a lost event fail the test instead of hanging it.
        assertTrue(mLatch.await(5, TimeUnit.SECONDS));
        mLatch = new CountDownLatch(1);
        return mResults.get(mResults.size() - 1);
    }

    @Test
    public void envelopeResultGoesToTheParser() throws Exception {
        final Map<String, String> headers = new HashMap<>();
        // A null header value: the request is expected to carry no Cookie header at all.
        headers.put("Cookie", null);
        headers.put("X-Test", "yes");
        mServer.enqueue(new MockResponse().setBody("{\"status\":{\"success\":true},\"result\":{\"name\":\"Louvre\"}}"));
        // With boundary B, the request must go out as multipart/form-data with that boundary and
        // carry the body bytes unchanged. The parser must receive the object under result.
        NetworkRequests.NOT_CACHED.postJSON(mServer.url("/sheet").toString(), null, "item", "--B".getBytes(), "B",
                headers, NAME, CREATOR, 11);
        final Result result = await();
        assertTrue(result.success);
        assertEquals(11, result.id);
        assertEquals("Louvre/200", result.value);
        final RecordedRequest request = mServer.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("multipart/form-data; boundary=B", request.getHeader("Content-Type"));
        assertEquals("--B", request.getBody().readUtf8());
        assertEquals("yes", request.getHeader("X-Test"));
        assertNull(request.getHeader("Cookie"));
        assertTrue(request.getHeader("User-Agent").startsWith("talrira/"));
    }

    @Test
    public void envelopeWithoutSuccessIsAFailure() throws Exception {
        // A 200 response whose envelope reports success false must still come back as a failure
        // for id 12.
        mServer.enqueue(new MockResponse().setBody("{\"status\":{\"success\":false},\"result\":{}}"));
        NetworkRequests.NOT_CACHED.postJSON(mServer.url("/sheet").toString(), null, "item", null, null, null, NAME,
                CREATOR, 12);
        final Result result = await();
        assertFalse(result.success);
        assertEquals(12, result.id);
    }

    @Test
    public void topLevelArrayComesAsArrayMember() throws Exception {
        mServer.enqueue(new MockResponse().setBody("[1,2,3]"));
        // A top-level JSON array reaches the parser wrapped in an object under the key array, so
        // its length of 3 comes back.
        NetworkRequests.NOT_CACHED.getJSON(mServer.url("/list").toString(), null, null, null,
                (json, status) -> json.optJSONArray("array").length(), CREATOR, 13);
        final Result result = await();
        assertTrue(result.success);
        assertEquals(3, result.value);
        assertEquals("GET", mServer.takeRequest().getMethod());
    }

    @Test
    public void httpErrorIsAFailureWithItsStatus() throws Exception {
        mServer.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        // With no boundary, the byte body is expected to go out as application/json, and the 500
        // must reach the failure that carries a status.
        NetworkRequests.NOT_CACHED.postJSON(mServer.url("/user").toString(), null, null, "{}".getBytes(), null,
                NAME, CREATOR, 14, false);
        final Result result = await();
        assertFalse(result.success);
        assertEquals(500, result.status);
        assertEquals("application/json; charset=utf-8", mServer.takeRequest().getHeader("Content-Type"));
    }

    @Test
    public void memoryCacheAnswersWithoutNetworkAndNotOnTheCallersThread() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"status\":{\"success\":true},\"result\":{\"name\":\"Orsay\"}}"));
        final String url = mServer.url("/listing").toString();
        // The second call reuses the cache key, so it must be answered from memory: new id 16, the
        // same parsed value, a single server request, and the event posted from a thread other
        // than the test's.
        NetworkRequests.CACHED_IN_MEMORY.postJSON(url, url + "@key", "item", null, null, null, NAME, CREATOR, 15);
        assertEquals("Orsay/200", await().value);
        NetworkRequests.CACHED_IN_MEMORY.postJSON(url, url + "@key", "item", null, null, null, NAME, CREATOR, 16);
        final Result hit = await();
        assertEquals(16, hit.id);
        assertEquals("Orsay/200", hit.value);
        assertNotSame(Thread.currentThread(), hit.thread);
        assertEquals(1, mServer.getRequestCount());
    }

    @Test
    public void cancelledRequestPostsNothing() throws Exception {
        // The headers are delayed one second, so the request is still in flight when it is
        // cancelled.
        mServer.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS)
                .setBody("{\"status\":{\"success\":true},\"result\":{}}"));
        NetworkRequests.NOT_CACHED.postJSON(mServer.url("/slow").toString(), null, "item", null, null, null,
                NAME, CREATOR, 17);
        // takeRequest blocks until the server has received the call, so cancel hits a request
        // already started.
        mServer.takeRequest();
        NetworkRequests.cancel(17);
        // Waiting three seconds, well past the one-second delay, shows that no event for id 17 was
        // ever posted.
        assertFalse(mLatch.await(3, TimeUnit.SECONDS));
    }
}
