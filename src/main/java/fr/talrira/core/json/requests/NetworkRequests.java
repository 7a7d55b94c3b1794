/*
 * Runs HTTP requests on the OkHttp client's executor and turns each answer into one event posted
 * on an Events bus. The public methods build a Task, which first asks its constant's load for a
 * cached body and otherwise sends the request. finish then runs success or failure, stores fresh
 * bodies that were handled without an exception, and posts unless the request was cancelled.
 * PENDING is shared by all constants and links request ids to cancel and cancelAll. The three
 * constants differ only in load, store, clearCache and getCacheSize.
 */
package fr.talrira.core.json.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.ApplicationContext;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP requests whose results are posted as events, always from a background thread. The
 * trailing boolean of postJSON, putJSON and deleteJSON is accepted and not used.
 */
public enum NetworkRequests {

    /**
     * Keeps the base load, store and cache methods, so every request goes to the network and
     * nothing is kept.
     */
    NOT_CACHED,

    /**
     * Response bodies kept for the life of the process, keyed by cache key.
     */
    CACHED_IN_MEMORY {

        // A concurrent map, because Tasks run load and store on several executor threads.
        private final Map<String, byte[]> mCache = new ConcurrentHashMap<>();

        @Override
        byte[] load(String key) {
            return mCache.get(key);
        }

        @Override
        void store(String key, byte[] data) {
            mCache.put(key, data);
        }

        @Override
        public void clearCache() {
            mCache.clear();
        }
    },

    /**
     * Response bodies kept as files in the app's cache directory, named by the MD5 of the key.
     */
    CACHED_ON_DISK {

        @Override
        byte[] load(String key) {
            // A missing file raises FileNotFoundException, an IOException, so a key never stored
            // reads as a miss (null).
            try (BufferedSource source = Okio.buffer(Okio.source(file(key)))) {
                return source.readByteArray();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        void store(String key, byte[] data) {
            try {
                // Written aside then renamed, so a reader never sees a partial file.
                final File tmp = File.createTempFile("tmp", null, dir());
                try (BufferedSink sink = Okio.buffer(Okio.sink(tmp))) {
                    sink.write(data);
                }
                // When the rename fails, the temporary file is removed and the key stays uncached.
                if (!tmp.renameTo(file(key))) tmp.delete();
            } catch (IOException e) {
                Log.e("TALRIRA", "Failed to cache \"" + key + "\".", e);
            }
        }

        @Override
        public void clearCache() {
            // Deletes every file in the requests directory, temporary ones included; a failed
            // delete is ignored.
            for (File f : files()) f.delete();
        }

        @Override
        public long getCacheSize() {
            long size = 0;
            for (File f : files()) size += f.length();
            return size;
        }

        private File[] files() {
            final File[] files = dir().listFiles();
            // listFiles returns null when the directory cannot be listed, which becomes an empty
            // array so clearCache and getCacheSize see no files.
            return files == null ? new File[0] : files;
        }

        private File dir() {
            final File dir = new File(App.get().getCacheDir(), "requests");
            // Created on each call, so load, store and listing still work after the directory was
            // removed.
            dir.mkdirs();
            return dir;
        }

        private File file(String key) {
            // The key's UTF-8 bytes hashed with MD5, as 32 hex characters, give a valid file name
            // whatever characters the key holds.
            return new File(dir(), ByteString.encodeUtf8(key).md5().hex());
        }
    };

    /**
     * One client for all constants; its dispatcher's executor also runs each Task.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Requests with a non-zero id, until they post their event or are cancelled.
     */
    private static final Set<Task> PENDING = Collections.newSetFromMap(new ConcurrentHashMap<Task, Boolean>());

    /**
     * Defaults used by NOT_CACHED: every load misses, store drops the data, and the size is 0.
     */
    byte[] load(String key) {
        return null;
    }

    void store(String key, byte[] data) {
    }

    public void clearCache() {
    }

    public long getCacheSize() {
        return 0;
    }

    /**
     * Talrira content API: the body is {"status":{"success":…},"result":{…}} and the parser gets
     * the result.
     */
    public <T> void postJSON(String url, String cacheKey, String itemId, byte[] formData, String boundary,
                             Map<String, String> headers, JSONParser<T> parser, Requests.EventCreator<T> creator,
                             int requestId) {
        // Posts formData with the envelope check on, cached under cacheKey, or under the URL when
        // cacheKey is null.
        send("POST", url, cacheKey, formData, boundary, null, headers, parser, creator, requestId, true);
    }

    public <T> void postJSON(String url, byte[] formData, String boundary, byte[] jsonData, Map<String, String> headers,
                             JSONParser<T> parser, Requests.EventCreator<T> creator, int requestId, boolean flag) {
        // No cache key, so the URL is the key; jsonData is sent only when formData is null.
        send("POST", url, null, formData, boundary, jsonData, headers, parser, creator, requestId, false);
    }

    /**
     * Any 2xx answer is a success, with a null value.
     */
    public void postJSON(String url, byte[] formData, String boundary, byte[] jsonData, Map<String, String> headers,
                         Requests.EventCreator<Void> creator, int requestId, boolean flag) {
        // A null parser makes success return creator.success(requestId, null) without reading the
        // body text.
        send("POST", url, null, formData, boundary, jsonData, headers, null, creator, requestId, false);
    }

    public <T> void putJSON(String url, byte[] formData, String boundary, byte[] jsonData, Map<String, String> headers,
                            JSONParser<T> parser, Requests.EventCreator<T> creator, int requestId, boolean flag) {
        send("PUT", url, null, formData, boundary, jsonData, headers, parser, creator, requestId, false);
    }

    public <T> void deleteJSON(String url, byte[] formData, String boundary, byte[] jsonData,
                               Map<String, String> headers, JSONParser<T> parser, Requests.EventCreator<T> creator,
                               int requestId, boolean flag) {
        send("DELETE", url, null, formData, boundary, jsonData, headers, parser, creator, requestId, false);
    }

    public <T> void getJSON(String url, String cacheKey, String itemId, Map<String, String> headers,
                            JSONParser<T> parser, Requests.EventCreator<T> creator, int requestId) {
        // No body, and the answer is parsed without the envelope check.
        send("GET", url, cacheKey, null, null, null, headers, parser, creator, requestId, false);
    }

    /**
     * Posts a Requests.BitmapEvent on Events.IMAGE.
     */
    public void requestBitmap(String url, String cacheKey, int requestId) {
        requestBitmap(url, cacheKey, Events.IMAGE, null, requestId);
    }

    /**
     * Posts the creator's event on bus, or nothing when bus is null.
     */
    public void requestBitmap(final String url, String cacheKey, Events bus,
                              final Requests.EventCreator<Bitmap> creator, final int requestId) {
        // No body and no headers; the key is cacheKey, or else the URL.
        new Task("GET", url, null, null, cacheKey, requestId, bus) {

            @Override
            Events.Event success(byte[] data, int code) throws IOException {
                // decodeByteArray gives null for bytes it cannot decode; the IOException then
                // reaches finish, which posts the failure and does not store the bytes.
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) throw new IOException("Not an image: " + url);
                return creator == null ? Requests.BitmapEvent.success(requestId, bitmap)
                        : creator.success(requestId, bitmap);
            }

            @Override
            Events.Event failure(int code) {
                // Without a creator the failure ignores code, so a 404 and a network error post
                // the same BitmapEvent.
                return creator == null ? Requests.BitmapEvent.failure(requestId)
                        : NetworkRequests.failure(creator, requestId, code);
            }
        }.start();
    }

    /**
     * Cancels every pending task with this id, several if they share it; tasks started with id 0
     * are never in PENDING and cannot be cancelled.
     */
    public static void cancel(int requestId) {
        for (Task task : PENDING) {
            if (task.mId == requestId) task.cancel();
        }
    }

    public static void cancelAll() {
        for (Task task : PENDING) task.cancel();
    }

    /**
     * envelope is true only for the first postJSON, whose result sits under "result".
     */
    private <T> void send(String method, String url, String cacheKey, byte[] formData, String boundary,
                          byte[] jsonData, Map<String, String> headers, final JSONParser<T> parser,
                          final Requests.EventCreator<T> creator, final int requestId, final boolean envelope) {
        final RequestBody body;
        if (formData != null) {
            // formData wins over jsonData when both are given; boundary goes into the content type
            // as it is.
            body = RequestBody.create(MediaType.parse("multipart/form-data; boundary=" + boundary), formData);
        } else if (jsonData != null) {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonData);
        } else {
            // OkHttp rejects a POST or PUT built without a body, so those get an empty one; GET
            // and DELETE go without a body.
            body = "POST".equals(method) || "PUT".equals(method) ? RequestBody.create(null, new byte[0]) : null;
        }
        new Task(method, url, body, headers, cacheKey, requestId, Events.DATA) {

            @Override
            Events.Event success(byte[] data, int code) throws Exception {
                if (parser == null) return creator.success(requestId, null);
                final String text = new String(data, StandardCharsets.UTF_8).trim();
                // An empty body parses as {}. A top-level value that is neither an object nor an
                // array fails the cast below with ClassCastException, which finish turns into the
                // failure event.
                final Object value = text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
                // A top-level array reaches the parser as {"array":[…]}.
                JSONObject json = value instanceof JSONArray
                        ? new JSONObject().put("array", value) : (JSONObject) value;
                // A missing "status" or "result" throws JSONException, which finish handles like a
                // false success flag.
                if (envelope) {
                    if (!json.getJSONObject("status").getBoolean("success")) {
                        // Caught in finish, so the event becomes failure(code) with the HTTP
                        // status, e.g. 200, which an ExtendedEventCreator receives.
                        throw new NoDataException("Request failed: " + json.get("status"));
                    }
                    json = json.getJSONObject("result");
                }
                // code is 200 for a cache hit, else the HTTP status of the response.
                return creator.success(requestId, parser.parse(json, code));
            }

            @Override
            Events.Event failure(int code) {
                return NetworkRequests.failure(creator, requestId, code);
            }
        }.start();
    }

    /**
     * code is the HTTP status, or 0 when none was received.
     */
    private static Events.Event failure(Requests.EventCreator<?> creator, int requestId, int code) {
        // A 404 reaches an ExtendedEventCreator as failure(requestId, 404); a network error (code
        // 0), or a plain creator, gets failure(requestId).
        return creator instanceof Requests.ExtendedEventCreator && code != 0
                ? ((Requests.ExtendedEventCreator<?>) creator).failure(requestId, code) : creator.failure(requestId);
    }

    /**
     * Thrown when the envelope's success flag is false, and caught in finish like any other
     * exception.
     */
    public static class NoDataException extends RuntimeException {

        public NoDataException(String message) {
            super(message);
        }
    }

    /**
     * One request: answered from the cache when it holds the key (cacheKey, or else the URL),
     * otherwise over the network. Posts one event on mBus, or none when mBus is null or the
     * request was cancelled.
     */
    private abstract class Task implements Runnable, Callback {

        private final String mMethod;
        private final String mUrl;
        private final RequestBody mBody;
        private final Map<String, String> mHeaders;
        private final String mKey;
        private final int mId;
        private final Events mBus;
        /**
         * Written by run on an executor thread and read by cancel from any thread, hence volatile.
         */
        private volatile Call mCall;

        Task(String method, String url, RequestBody body, Map<String, String> headers, String cacheKey, int id,
             Events bus) {
            mMethod = method;
            mUrl = url;
            mBody = body;
            mHeaders = headers;
            // A null cacheKey falls back to the URL, so a GET without a key is cached by its full
            // URL string.
            mKey = cacheKey == null ? url : cacheKey;
            mId = id;
            mBus = bus;
        }

        /**
         * Throws when data cannot be turned into a result.
         */
        abstract Events.Event success(byte[] data, int code) throws Exception;

        abstract Events.Event failure(int code);

        void start() {
            // Added before the task is queued, so a cancel issued right after start already finds
            // it.
            if (mId != 0) PENDING.add(this);
            CLIENT.dispatcher().executorService().execute(this);
        }

        void cancel() {
            if (PENDING.remove(this)) {
                final Call call = mCall;
                if (call != null) call.cancel();
            }
        }

        @Override
        public void run() {
            final byte[] data;
            try {
                // load runs here on the executor thread, so a disk read never blocks the caller.
                data = load(mKey);
                // request() can throw, e.g. IllegalArgumentException from Request.Builder.url for
                // a malformed URL.
                if (data == null) mCall = CLIENT.newCall(request());
            } catch (RuntimeException e) {
                Log.e("TALRIRA", "Failed to request \"" + mUrl + "\".", e);
                // Code 0 means no HTTP status was received, so the plain failure callback is used.
                finish(0, null, false);
                return;
            }
            if (data != null) {
                // A cached body is handled as a 200 and is not stored again, because fresh is
                // false.
                finish(200, data, false);
            } else if (mId == 0 || PENDING.contains(this)) {
                // Checked after mCall is set: a cancel that came before could not cancel the call.
                mCall.enqueue(this);
            }
        }

        private Request request() {
            final ApplicationContext app = App.getI();
            // Gives e.g. talrira/<source>/android/<version>; a User-Agent entry in mHeaders is
            // added next to this value, not in its place.
            final Request.Builder builder = new Request.Builder().url(mUrl).method(mMethod, mBody)
                    .header("User-Agent", "talrira/" + app.getSource() + "/android/" + app.getVersionName());
            if (mHeaders != null) {
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    // OkHttp refuses null values.
                    if (header.getValue() != null) builder.addHeader(header.getKey(), header.getValue());
                }
            }
            return builder.build();
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // A cancelled call also ends here, but finish posts nothing, since cancel already took
            // the task out of PENDING.
            finish(0, null, false);
        }

        @Override
        public void onResponse(Call call, Response response) {
            byte[] data = null;
            try {
                // Only 2xx answers keep their body; other statuses, or a body that fails to read,
                // leave data null and lead to failure with the status code.
                if (response.isSuccessful()) data = response.body().bytes();
            } catch (IOException ignored) {
            } finally {
                // Closed in every case so the connection is released; code() stays readable after
                // close.
                response.close();
            }
            finish(response.code(), data, true);
        }

        private void finish(int code, byte[] data, boolean fresh) {
            Events.Event event = null;
            if (data != null) {
                try {
                    // Any exception from success (JSON, cast or NoDataException) leaves event null
                    // and skips store, so a body that cannot be handled is never cached.
                    event = success(data, code);
                    if (fresh) store(mKey, data);
                } catch (Exception e) {
                    Log.e("TALRIRA", "Failed to handle \"" + mUrl + "\".", e);
                }
            }
            // A null returned by success also ends in failure(code).
            if (event == null) event = failure(code);
            // PENDING.remove succeeds for only one of finish and cancel, so a cancelled task posts
            // nothing and a finished one can no longer be cancelled; id 0 tasks always post.
            if ((mId == 0 || PENDING.remove(this)) && mBus != null) mBus.post(event);
        }
    }
}
