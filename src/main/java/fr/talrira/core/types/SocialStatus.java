/*
 * Keeps the signed-in user's social status (visibility, location sharing, status text, pro-advisor
 * flag) in a private SharedPreferences file and keeps it in step with the server through the event
 * buses. A local change arrives as SocialStatusChangeEvent and is saved with a TIME stamp. commit
 * pushes it when TIME is newer than the stored LAST_UPDATE. A successful push resets TIME and
 * posts UpdateEvent, which makes sync fetch the server record. That record replaces the whole
 * preference file and CHANGED is posted, while login-loss events wipe the file instead.
 * Data.MANAGER also uploads and removes the user's avatar.
 */
package fr.talrira.core.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface SocialStatus{
    boolean isVisibleToOthers();
    boolean isProAdvisor();
    boolean isShareLocation();
    String getStatus();
    /**
     * Server "updated" time in milliseconds of the last synced record; get() reports -1 when no
     * record has been stored, and sync stores -1 when the server list holds no usable entry.
     */
    long getLastUpdate();
    String getConversationKey();

    enum SocialStatusEvent implements Events.Event {
        CHANGED
    }
    /**
     * Asks for a status change; the optional success runnable is posted as soon as the change is
     * saved locally, before any server push, and failure is posted only when no user is signed in.
     */
    class SocialStatusChangeEvent implements Events.Event {
        public final boolean visible;
        public final String status;
        public final Runnable success;
        public final Runnable failure;
        public final boolean shareLocation;

        public SocialStatusChangeEvent(boolean visible,boolean shareLocation, String status, Runnable success, Runnable failure) {
            this.visible = visible;
            this.status = status;
            this.success = success;
            this.failure = failure;
            this.shareLocation=shareLocation;
        }
        public SocialStatusChangeEvent(boolean visible,boolean shareLocation, String status) {
            this(visible,shareLocation, status, null, null);
        }
    }
    /**
     * Carries the user whose status should be fetched; onEvent(UpdateEvent) starts sync with it,
     * and a successful push posts one.
     */
    class UpdateEvent implements Events.Event {
        public final Account.User user;
        public UpdateEvent(Account.User user) {
            this.user = user;
        }
    }
    /**
     * OFFLINE is posted when sync finds no connectivity, FAILED when the status GET fails.
     */
    enum NoUpdateEvent implements Events.Event {
        OFFLINE, FAILED
    }

    /**
     * Posted at the start of sync when days is 0, which is the value onEvent(UpdateEvent) passes.
     */
    enum SyncingEvent implements Events.Event{
        INSTANCE
    }

    /**
     * Single-instance manager; its field initializers read App when MANAGER is first touched, and
     * the constructor registers it on both buses so the handler methods below receive events.
     */
    enum Data{
        MANAGER;
        private final String SOURCE = App.get().getSource();
        private final String SERVER = App.API.getServer();
        private final String SOCIAL_STATUS_URL = SERVER + "/myaccount/objecttypes/socialStatus/objects";
        private final String USER_URL = SERVER + "/myaccount/user";
        private final String UPLOAD_AVATAR_URL = USER_URL + "/upload/avatar";
        /**
         * Keys: TIME is the local edit time still waiting to be pushed (0 once pushed or synced),
         * LAST_UPDATE the server time, plus UUID, STATUS, VISIBLE, SHARE_LOCATION and PRO_ADVISOR.
         */
        private SharedPreferences mPrefs = App.get().getSharedPreferences("socialstatus", Context.MODE_PRIVATE);
        /**
         * Held by get, clear and the server-record rewrite so a reader never sees the file half
         * cleared or half rewritten by them.
         */
        private Lock mLock = new ReentrantLock();

        Data() {
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }

        /**
         * Shrinks the image, re-encodes it as JPEG and posts it as a single multipart part to the
         * avatar endpoint; does nothing without a signed-in user.
         */
        public void uploadAvatar(byte[] avatarFile) {
            if (Account.Connection.MANAGER.getUser() == null)
                return;
            /* Resize bitmap */
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(avatarFile, 0, avatarFile.length, options);

            final int imageWidth = options.outWidth;
            final int imageHeight = options.outHeight;

            if (imageWidth > 512 || imageHeight > 512) {
                final int size = Math.max(imageWidth, imageHeight);
                // Example: a 2048x1536 image gives size 2048 and inSampleSize 4, decoded at
                // 512x384; a 1000-pixel side gives 1000/512 = 1, so it is decoded at full size
                // since the decoder treats the sample size as a power of two.
                options.inSampleSize = size / 512;
            }

            options.inJustDecodeBounds = false;
            // Second decode with the same options now returns real pixels, scaled by inSampleSize
            // when set.
            final Bitmap img = BitmapFactory.decodeByteArray(avatarFile, 0, avatarFile.length, options);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 80 regardless of the input format.
            img.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] jpeg = stream.toByteArray();

            // Marks the start and end of the single part; the same string is handed to postJSON
            // together with the body.
            final String boundary = "~~~B*O*U*N*D*A*R*Y*~~~~";

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try {
                // Body is opening boundary, part headers, a blank line, the JPEG bytes, a newline,
                // then the boundary again.
                result.write(("--" + boundary).getBytes());
                result.write("\nContent-Disposition: form-data;Content-Type: application/octet-stream;Content-Transfer-Encoding: binary;id=\"avatarUpload\";name=\"avatarUpload\";filename=\"avatarUpload.jpg\"\n\n".getBytes());
                result.write(jpeg);
                result.write("\n".getBytes());
                result.write(("--" + boundary).getBytes());
            }catch (IOException e){
                throw new RuntimeException(e);
            }finally {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                    // returns the written bytes.
                    result.close();
                } catch (IOException e) {
                }
            }

            byte[] file = result.toByteArray();

            // The response body is ignored; reaching the parser counts as success.
            JSONParser<Boolean> parser = new JSONParser<Boolean>() {
                @Override
                public Boolean parse(JSONObject data, int statusCode) {
                    return true;
                }
            };

            Requests.EventCreator<Boolean> creator = new Requests.EventCreator<Boolean>() {
                @Override
                public Events.Event success(int statusCode, Boolean value) {
                    // Refreshes the account first so the UserUpdateEvent carries the user as
                    // returned by getUser after the check.
                    Account.Connection.MANAGER.check();
                    return new Account.UserUpdateEvent(Account.Connection.MANAGER.getUser());
                }

                @Override
                public Events.Event failure(int statusCode) {
                    // No handler in this class receives DummyEvent, so a failed upload is silently
                    // dropped here.
                    return DummyEvent.INSTANCE;
                }
            };

            NetworkRequests.NOT_CACHED.postJSON(UPLOAD_AVATAR_URL, file, boundary, null, Account.Connection.MANAGER.getUser().auth, parser, creator, 0, true);
        }

        /**
         * Clears the avatar by sending an empty avatar string to the user endpoint; does nothing
         * without a signed-in user.
         */
        public void removeAvatar(){
            if (Account.Connection.MANAGER.getUser() == null)
                return;
            try {
                final JSONObject json = new JSONObject();
                json.put("avatar","");

                JSONParser<Boolean> parser = new JSONParser<Boolean>() {
                    @Override
                    public Boolean parse(JSONObject data, int statusCode) {
                        return true;
                    }
                };

                Requests.EventCreator<Boolean> creator = new Requests.EventCreator<Boolean>() {
                    @Override
                    public Events.Event success(int statusCode, Boolean value) {
                        Account.Connection.MANAGER.check();
                        return new Account.UserUpdateEvent(Account.Connection.MANAGER.getUser());
                    }

                    @Override
                    public Events.Event failure(int statusCode) {
                        return DummyEvent.INSTANCE;
                    }
                };
                // PUT with the UTF-8 JSON body; success follows the same refresh-and-notify path
                // as uploadAvatar.
                NetworkRequests.NOT_CACHED.putJSON(USER_URL, null, null,json.toString().getBytes("UTF-8"), Account.Connection.MANAGER.getUser().auth, parser, creator, 0,true);
            }catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs a success or failure runnable that onEventAsync wrapped and posted on the MAIN bus.
         */
        public void onEventMainThread(CallbackEvent event) {
            event.callback.run();
        }

        /**
         * Saves the requested status with the current time as TIME, then tries to push it; with no
         * user nothing is saved and only the failure runnable is posted.
         */
        public void onEventAsync(SocialStatusChangeEvent event) {
            Account.User user = Account.Connection.MANAGER.getUser();
            if (user != null) {
                mPrefs
                        .edit()
                        .putLong("TIME", System.currentTimeMillis())
                        .putString("STATUS", event.status)
                        .putBoolean("VISIBLE", event.visible)
                        .putBoolean("SHARE_LOCATION", event.shareLocation)
                        .commit();
                // Success is reported once the local save is done, so it does not mean the server
                // accepted the change.
                if (event.success != null)
                    Events.MAIN.post(new CallbackEvent(event.success));
                // With TIME just set to now, commit's LAST_UPDATE < TIME check passes unless the
                // stored server time is later than the clock.
                commit(user);
            } else if (event.failure != null)
                Events.MAIN.post(new CallbackEvent(event.failure));
        }

        /**
         * Fresh user info triggers a status fetch through UpdateEvent.
         */
        public void onEvent(Account.GetUserInfoEvent event) {
            Events.DATA.post(new UpdateEvent(event.user));
        }

        /**
         * Losing the login wipes the stored status through ClearEvent.
         */
        public void onEvent(Account.NeedLoginEvent event) {
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        public void onEvent(Account.DisconnectionEvent event) {
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        /**
         * Retries a pending push after reconnection. Example: TIME 5000 and stored LAST_UPDATE
         * 1000 calls commit; with no pending edit TIME is 0, and an empty file gives 0 > -1, yet
         * commit then reads LAST_UPDATE as 0 and 0 < 0 fails, so nothing is sent.
         */
        public void onEvent(ConnectivityReceiver.ConnectivityRestoredEvent event) {
            SocialStatus status = get();
            long time = mPrefs.getLong("TIME", 0);
            if (time > status.getLastUpdate()) {
                Account.User user = Account.Connection.MANAGER.getUser();
                if (user != null)
                    commit(user);
            }
        }

        /**
         * Builds a snapshot from the preference file under the lock; the conversation key is
         * always null here.
         */
        public SocialStatus get() {
            mLock.lock();
            try {
                SharedPreferences prefs = mPrefs;
                boolean visible = prefs.getBoolean("VISIBLE", false);
                boolean shareLocation=prefs.getBoolean("SHARE_LOCATION",false);
                boolean pro = prefs.getBoolean("PRO_ADVISOR",false);
                String status = prefs.getString("STATUS", null);
                // -1 marks that no server record has been stored.
                long time = prefs.getLong("LAST_UPDATE", -1);
                String uuid = prefs.getString("UUID",null);
                return new SocialStatusImpl(uuid,visible,shareLocation,status,time,pro,null);
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Pushes the locally saved status when TIME is newer than LAST_UPDATE: a PUT to the known
         * record when a UUID is stored, otherwise a POST creating one. Any error, including JSON
         * and encoding errors, is rethrown as RuntimeException.
         */
        private void commit(final Account.User user) {
            try {
                final SharedPreferences prefs=mPrefs;
                // Both default to 0, so an empty file gives 0 < 0 and sends nothing.
                long lastUpdate = prefs.getLong("LAST_UPDATE", 0);
                long time = prefs.getLong("TIME", 0);
                String uuid = prefs.getString("UUID", null);
                if (lastUpdate<time) {
                    // A stored, non-empty UUID means the server record exists and is updated in
                    // place.
                    if (uuid != null && uuid.length() > 0) {
                        JSONObject json = new JSONObject();
                        String status = prefs.getString("STATUS", null);
                        if (status != null)
                            json.put("status", status);
                        json.put("visibility", prefs.getBoolean("VISIBLE", false));
                        json.put("share_location", prefs.getBoolean("SHARE_LOCATION", false));
                        // TIME is sent as the record's updated time; with six S letters
                        // SimpleDateFormat pads the milliseconds, so 123 ms is written as 000123,
                        // followed by the zone offset.
                        json.put("updated", DATE_FORMAT.format(new Date(time)));
                        // Coordinates are added only when the account helper returns a location.
                        JSONObject location = Account.Helper.createUserLocation();
                        if (location != null) {
                            json.put("coordinates", location);
                        }

                        JSONParser<Boolean> parser = new JSONParser<Boolean>() {
                            @Override
                            public Boolean parse(JSONObject data, int statusCode) {
                                return true;
                            }
                        };

                        Requests.EventCreator<Boolean> creator = new Requests.EventCreator<Boolean>() {
                            @Override
                            public Events.Event success(int statusCode, Boolean value) {
                                // Zeroing TIME marks the edit as pushed, so later commits and
                                // reconnections skip it until the next change.
                                prefs.edit().putLong("TIME", 0).commit();
                                return new UpdateEvent(user);
                            }

                            @Override
                            public Events.Event failure(int statusCode) {
                                return DummyEvent.INSTANCE;
                            }
                        };

                        NetworkRequests.NOT_CACHED.putJSON(SOCIAL_STATUS_URL + "/" + uuid, null, null, json.toString().getBytes("UTF-8"), user.auth, parser, creator, 0,true);
                    } else {
                        JSONObject json = new JSONObject();
                        // The random UUID is not written to prefs here; it reaches the UUID key
                        // only when the following sync stores the server record.
                        json.put("uuid", UUID.randomUUID().toString());
                        String status = prefs.getString("STATUS", null);
                        if (status != null)
                            json.put("status", status);
                        json.put("visibility", prefs.getBoolean("VISIBLE", false));
                        json.put("share_location", prefs.getBoolean("SHARE_LOCATION", false));
                        json.put("updated", DATE_FORMAT.format(new Date(time)));
                        JSONObject location = Account.Helper.createUserLocation();
                        if (location != null) {
                            json.put("coordinates", location);
                        }

                        JSONParser<Boolean> parser = new JSONParser<Boolean>() {
                            @Override
                            public Boolean parse(JSONObject data, int statusCode) {
                                return true;
                            }
                        };

                        Requests.EventCreator<Boolean> creator = new Requests.EventCreator<Boolean>() {
                            @Override
                            public Events.Event success(int statusCode, Boolean value) {
                                prefs.edit().putLong("TIME", 0).commit();
                                return new UpdateEvent(user);
                            }

                            @Override
                            public Events.Event failure(int statusCode) {
                                return DummyEvent.INSTANCE;
                            }
                        };

                        NetworkRequests.NOT_CACHED.postJSON(SOCIAL_STATUS_URL, null, null, json.toString().getBytes("UTF-8"), user.auth, parser, creator, 0, false);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void onEventAsync(ClearEvent event) {
            clear();
        }

        public void onEvent(UpdateEvent event) {
            sync(event.user, 0);
        }

        /**
         * Fetches the status list and turns the first usable record into a SocialStatusDataEvent;
         * without connectivity it posts OFFLINE and makes no request.
         */
        private void sync(final Account.User user, int days) {
            if(days==0)
                Events.DATA.post(SyncingEvent.INSTANCE);
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {

                JSONParser<SocialStatusImpl> parser = new JSONParser<SocialStatusImpl>() {

                    @Override
                    public SocialStatusImpl parse(JSONObject data, int statusCode) {
                        // Takes the first entry that is not deleted, has no user_id or this user's
                        // id, has a non-empty uuid and a readable updated field.
                        JSONArray array = data.optJSONArray("array");
                        final int length = array == null ? 0 : array.length();
                        for (int i = 0;i < length; ++i) {
                            final JSONObject json = array.optJSONObject(i);
                            if (json != null) {
                                final boolean deleted = json.optBoolean("is_deleted", false);
                                if (deleted)
                                    continue;

                                final String uid = json.optString("user_id", null);
                                // Entries without a user_id are accepted; only a different id
                                // excludes one.
                                if (uid != null && !uid.equals(user.id))
                                    continue;

                                String uuid = json.optString("uuid", null);
                                if (uuid != null && uuid.length() != 0) {
                                    String time = json.optString("updated", null);
                                    String status = json.optString("status", null);
                                    boolean visible = json.optBoolean("visibility", false);
                                    boolean shareLocation = json.optBoolean("share_location", false);
                                    boolean proAdvisor = json.optBoolean("pro_advisor", false);

                                    if (time != null) {
                                        try {
                                            // An empty updated string maps to time 0; a value that
                                            // fails to parse skips the entry and the loop
                                            // continues.
                                            final Date dt = time.isEmpty() ? new Date(0) : DATE_FORMAT.parse(Account.toMillisFraction(time));
                                            return new SocialStatusImpl(uuid,visible,shareLocation, status, dt.getTime(),proAdvisor,null);
                                        } catch (ParseException e) {
                                        }
                                    }
                                }
                            }
                        }
                        // No usable entry yields an empty status with null UUID and time -1, which
                        // still replaces the stored file.
                        return new SocialStatusImpl(null,false,false,null,-1,false,null);
                    }
                };
                NetworkRequests.NOT_CACHED.getJSON(SOCIAL_STATUS_URL, null, null, user.auth, parser, new Requests.EventCreator<SocialStatusImpl>() {
                    @Override
                    public Events.Event success(int statusCode, SocialStatusImpl value) {
                        return new SocialStatusDataEvent(value);
                    }

                    @Override
                    public NoUpdateEvent failure(int statusCode) {
                            return NoUpdateEvent.FAILED;

                    }
                }, 0);
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        /**
         * Wipes every key under the lock, then posts CHANGED so listeners reread through get.
         */
        private void clear() {
            mLock.lock();
            try {
                mPrefs.edit().clear().commit();
            } finally {
                mLock.unlock();
            }
            Events.DATA.post(SocialStatusEvent.CHANGED);
        }

        public void onEventAsync(SocialStatusDataEvent event) {
            mLock.lock();
            try {
                // Clearing first removes keys the new record lacks; putString with null also
                // removes the key, so a null UUID leaves the next commit to POST a new record.
                mPrefs.edit().clear().commit();
                final SharedPreferences.Editor mEditor=mPrefs.edit();
                mEditor.putString("UUID", event.data.getUUID());
                mEditor.putString("STATUS", event.data.getStatus());
                mEditor.putLong("LAST_UPDATE", event.data.getLastUpdate());
                mEditor.putBoolean("VISIBLE", event.data.isVisibleToOthers());
                mEditor.putBoolean("SHARE_LOCATION", event.data.isShareLocation());
                mEditor.putBoolean("PRO_ADVISOR",event.data.isProAdvisor());
                // Storing the server record discards any local edit still waiting to be pushed.
                mEditor.putLong("TIME",0);
                mEditor.commit();
            } finally {
                mLock.unlock();
            }
            Events.DATA.post(SocialStatusEvent.CHANGED);
        }

        void start() {

        }

        /**
         * EVENTS
         */

        private enum ClearEvent implements Events.Event {
            /**
             * Lets clearing run from the async handler instead of the posting thread.
             */
            INSTANCE
        }

        /**
         * Carries the record parsed by sync to the async handler that writes it to prefs.
         */
        private static class SocialStatusDataEvent implements Events.Event {
            public final SocialStatusImpl data;

            public SocialStatusDataEvent(SocialStatusImpl data){
                this.data=data;
            }
        }
        /**
         * Wraps a caller's runnable so it is run by onEventMainThread.
         */
        private static class CallbackEvent implements Events.Event {
            public final Runnable callback;

            public CallbackEvent(Runnable callback) {
                this.callback = callback;
            }
        }
        /**
         * Returned by failure callbacks in this class; no handler here receives it.
         */
        private enum DummyEvent implements Events.Event {
            INSTANCE
        }


        /**
         * Implementations
         */

        private static class SocialStatusImpl implements SocialStatus {
            private String mUUID;
            private boolean mVisible;
            private boolean mShareLocation;
            private String mStatus;
            private long mLastUpdate;
            private boolean mProAdvisor;
            private String mConversationKey;

            /**
             * Every construction in this class passes null for conversationKey.
             */
            public SocialStatusImpl(String UUID,boolean visible,boolean share_location,String status,long lastUpdate,boolean mProAdvisor,String conversationKey){
                mUUID=UUID;
                mVisible=visible;
                mStatus=status;
                mLastUpdate=lastUpdate;
                mShareLocation=share_location;
                this.mProAdvisor=mProAdvisor;
                mConversationKey=conversationKey;
            }

            @Override
            public String getConversationKey() {
                return mConversationKey;
            }

            @Override
            public boolean isProAdvisor() {
                return mProAdvisor;
            }

            @Override
            public boolean isShareLocation() {
                return mShareLocation;
            }

            @Override
            public boolean isVisibleToOthers() {
                return mVisible;
            }

            @Override
            public String getStatus() {
                return mStatus;
            }

            @Override
            public long getLastUpdate() {
                return mLastUpdate;
            }

            /**
             * Outside the SocialStatus interface; used when the synced record is written back to
             * prefs.
             */
            public String getUUID(){
                return mUUID;
            }
        }

        /**
         * REST formatter
         */

        private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
    }
}
