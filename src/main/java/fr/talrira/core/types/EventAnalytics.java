/*
 * Queues analytics actions on disk and uploads them in batches to the server's bulk events
 * endpoint. add turns each action into a comma-separated string, stores it under a unique key in
 * the events_analytics SharedPreferences and counts the additions. A Handler runs a check every 60
 * seconds and calls sync when three minutes have passed since LAST_UPDATE or more than 20 actions
 * have been added. sync parses the stored strings back into actions and passes them to commit,
 * which posts them with Basic authentication. Only a successful reply deletes the keys that sync
 * read and records a new LAST_UPDATE.
 */
package fr.talrira.core.types;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public interface EventAnalytics {
    public static class DummyEvent implements Events.Event {}

    /**
     * An Account.Action plus free-form key/value pairs, which commit sends as extra top-level JSON
     * fields. The map is live, so callers fill it through getExtraData before calling add.
     */
    public static class AnalyticAction extends Account.Action {
        private final Map<String, String> extraData = new HashMap<String, String>();

        public AnalyticAction(String eventType, String action, String objectType, String objectId, long date) {
            super(eventType, action, objectType, objectId, date);
        }

        public Map<String, String> getExtraData() {
            return extraData;
        }
    }

    public static enum Instance {
        MANAGER;

        /**
         * sync uses this pattern to read back the fifth stored field.
         */
        static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");

        private final String SOURCE = App.get().getSource();
        private final String SERVER = App.API.getServer();
        private final String COMMIT_URL = SERVER + "/myaccount/bulks/events";

        private Lock mLock = new ReentrantLock();
        /**
         * Counts actions added since the last successful upload; a value above 20 forces an early
         * sync.
         */
        private int addCpt = 0;
        /**
         * Holds the keys read by the latest sync and is passed to commit, so a success removes
         * just those keys. It is null when commit runs without a sync before it.
         */
        private Set<String> mSentKeys;
        private SharedPreferences mPrefs = App.get().getSharedPreferences("events_analytics", 0);
        /**
         * Example: with LAST_UPDATE unset (0), the first run syncs. With LAST_UPDATE at time t, a
         * run at t+120 s waits and a run at t+181 s syncs. The finally block reschedules the check
         * even if sync throws.
         */
        private final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    final long lastSync = mPrefs.getLong("LAST_UPDATE", 0);

                    if (lastSync + (3 * 60 * 1000)/*3 min*/ < new Date().getTime() || addCpt > 20) {
                        sync();
                    }
                } finally {
                    mHandler.postDelayed(mRunnable, 60 * 1000);
                }
            }
        };
        /**
         * new Handler() binds to the Looper of the creating thread, so the first use of MANAGER,
         * and startLooper, must happen on a thread that has one; the checks then run on that
         * thread.
         */
        private Handler mHandler = new Handler();

        private Instance() {
            // Field initialisers, mHandler included, run before this constructor body, so the
            // handler exists when the first check is scheduled.
            mHandler.postDelayed(mRunnable, 60 * 1000);
        }

        public void startLooper() {
            // Acts only after stopLooper has nulled the handler, so calling it while the loop runs
            // does not schedule a second loop.
            if (mHandler == null) {
                mHandler = new Handler();
                mHandler.postDelayed(mRunnable, 60 * 1000);
            }
        }

        public void stopLooper() {
            // After this, add still stores actions but no longer triggers an early run, and
            // nothing is uploaded until startLooper is called.
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        public  void add(final AnalyticAction action) {
            // Stored format: "eventType,action,objectType,objectId,date", then ",key;value" for
            // each extra entry. sync splits on ',' and ';', so the fields must not contain ',' and
            // extra keys and values must not contain ';'.
            final StringBuilder sb = new StringBuilder();
            sb
                    .append(action.eventType).append(",")
                    .append(action.action).append(",")
                    .append(action.objectType).append(",")
                    .append(action.objectId).append(",")
                    .append(action.date);

            for(Map.Entry<String, String> entry : action.getExtraData().entrySet()) {
                sb.append(",").append(entry.getKey()).append(";").append(entry.getValue());
            }

            mLock.lock();
            try {
                // Adding Math.random() to the date keeps two actions with the same date from
                // overwriting each other.
                mPrefs.edit().putString("" + action.date + Math.random(), sb.toString()).apply();
                ++addCpt;
            } finally {
                mLock.unlock();
            }
            // Example: the 21st add makes addCpt 21, so the pending check is cancelled and run at
            // once instead of waiting up to 60 s. The count is read here outside the lock.
            if (addCpt > 20 && mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler.post(mRunnable);
            }
        }

        /**
         * Runs only when connected. The key snapshot is taken under the lock before parsing, so
         * every key read, whether malformed or LAST_UPDATE, goes into mSentKeys.
         */
        private void sync() {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                final List<AnalyticAction> saved = new ArrayList<AnalyticAction>();
                mLock.lock();
                try {

                    final Map<String, ?> prefs = mPrefs.getAll();
                    if (prefs != null) {
                        mSentKeys = new HashSet<String>(prefs.keySet());
                        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                            try {
                                final Object obj = entry.getValue();
                                // Values that are not strings, such as the long under LAST_UPDATE,
                                // are skipped.
                                if (obj instanceof String) {
                                    final String s = (String) obj;

                                    if (s.length() <= 0)
                                        continue;

                                    final String[] a = s.split(",");
                                    // Fewer than five fields throw, and the catch below skips just
                                    // that entry; an extra entry without ';' fails on aa[1] and is
                                    // skipped the same way.
                                    if (a.length >= 5) {
                                        final AnalyticAction analyticAction =
                                                new AnalyticAction(
                                                        a[0],
                                                        a[1],
                                                        a[2],
                                                        a[3],
                                                        DATE_FORMAT.parse(a[4]).getTime());
                                        if (a.length > 5) {
                                            for (int i = 5; i < a.length; ++i) {
                                                final String[] aa = a[i].split(";");
                                                analyticAction.getExtraData().put(aa[0], aa[1]);
                                            }
                                        }
                                        saved.add(analyticAction);
                                    } else {
                                        throw new RuntimeException("Invalid number of elements");
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } finally {
                    mLock.unlock();
                }

                // When nothing parsed, no post is made and the stored entries stay.
                if (saved.size() > 0)
                    commit(saved);
            }
        }

        /**
         * Sends one JSON object per action, then a last object holding only coordinates, which is
         * empty when there is no location. user_id is included only when a user is logged in. The
         * sent keys are swapped out under the lock, so keys from a later sync are not consumed by
         * this call.
         */
        public <T extends AnalyticAction> void commit(final List<T> aList) {
            final Account.User user = Account.Connection.MANAGER.getUser();
            final Set<String> sentKeys;
            mLock.lock();
            try {
                sentKeys = mSentKeys;
                mSentKeys = null;
            } finally {
                mLock.unlock();
            }
            try {
                final JSONArray postBody = new JSONArray();
                int index = 0;
                for (final T it : aList) {
                    final JSONObject json = new JSONObject();
                    json.put("destination_id", App.API.DESTINATION_ID.get(SOURCE));
                    if (user != null)
                        json.put("user_id", user.id);
                    json.put("uuid", it.uuid);
                    json.put("mobile_uid", App.get().getUuid());
                    json.put("event_type", it.eventType);
                    json.put("action", it.action);
                    json.put("object_type", it.objectType);
                    json.put("object_id", it.objectId);
                    json.put("date", it.date);

                    for(Map.Entry<String, String> entry : it.getExtraData().entrySet()) {
                        json.put(entry.getKey(), entry.getValue());
                    }

                    postBody.put(index++, json);
                }

                final JSONObject o = new JSONObject();
                final JSONObject userloc = Account.Helper.createUserLocation();
                if (userloc != null)
                    o.put("coordinates", userloc);

                postBody.put(o);

                // The Authorization header uses the application's login and password for SOURCE,
                // Base64-encoded as "key:secret", not the user's auth.
                final String key = App.API.LOGIN.get(SOURCE);
                final String secret = App.API.PASSWORD.get(SOURCE);
                final Map<String, String> headers = new HashMap<String, String>(1);
                headers.put("Authorization", "Basic " + B64.NORMAL.encode(key + ":" + secret));

                NetworkRequests.NOT_CACHED.postJSON(COMMIT_URL, null, null, postBody.toString().getBytes("UTF-8"), headers,
                    new JSONParser<String[]>() {
                        @Override
                        public String[] parse(final JSONObject aJson, final int aResponseCode) {
                            Log.i("Analytics", "code=" + aResponseCode + " " + aJson);
                            final JSONArray array = aJson.optJSONArray("array");
                            final List<String> list = new ArrayList<String>(aList.size());
                            if (array != null) {
                                for (int i = 0, length = array.length(); i < length; ++i) {
                                    final JSONObject json = array.optJSONObject(i);
                                    if (json != null) {
                                        final String stringCode = json.optString("code", null);
                                        if (stringCode != null && stringCode.length() > 0) {
                                            final String uuid = json.optString("uuid", null);
                                            if (uuid == null)
                                                continue;
                                            if (uuid.length() <= 0)
                                                continue;
                                            list.add(uuid);
                                        }
                                    }
                                }
                            }
                            return list.toArray(new String[list.size()]);
                        }
                    }, new Requests.EventCreator<String[]>() {
                        @Override
                        public DummyEvent success(final int requestId, final String[] data) {
                            Log.i("Analytics", "success");
                            // Runs only when the server accepts the post. It clears the entries
                            // read for this post and stamps LAST_UPDATE, which restarts the 3-minute wait.
                            addCpt = 0;
                            try {
                                mLock.lock();
                                final SharedPreferences.Editor editor = mPrefs.edit();
                                // A null set clears the whole store, including actions added since
                                // the post was built.
                                if (sentKeys == null) {
                                    editor.clear();
                                } else {
                                    for (final String k : sentKeys)
                                        editor.remove(k);
                                }
                                editor.putLong("LAST_UPDATE", new Date().getTime()).apply();
                            } finally {
                                mLock.unlock();
                            }
                            return new DummyEvent();
                        }

                        @Override
                        public DummyEvent failure(final int requestId) {
                            // On failure the stored entries and the counter are kept, so the next
                            // check tries again.
                            Log.e("Analytics", "fail");
                            return new DummyEvent();
                        }
                    },0, false);
            } catch (Exception e) {
                // JSON or encoding errors are rethrown unchecked to the caller.
                throw new RuntimeException(e);
            }
        }
    }
}
