/*
 * Talks to remote Facebook endpoints to check whether this device is logged in, log it out, and
 * post a sheet link. Each request is identified by a device UUID kept in shared preferences.
 * checkCredentials and logout register the singleton on Events.DATA and turn the network result
 * into private relay events. The onEvent handlers repost these as public events on Events.MAIN
 * with the same request id. A counter of outstanding requests keeps the DATA registration alive
 * until the last relay event arrives; post builds a multipart body by hand and reports through
 * PostEvent.
 */
package fr.talrira.core.json.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Sheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public enum Facebook {

    VIA_FLUX;

    private static final String CREDENTIALS_URI = "https://auth.sample-host.example/facebook/credentials.php";
    private static final String LOGIN_URI = "https://auth.sample-host.example/facebook/login.php";
    private static final String LOGOUT_URI = "https://auth.sample-host.example/facebook/logout.php";
    private static final String POST_URI = "https://auth.sample-host.example/facebook/post.php";

    public enum PostEvent implements Events.Event {
        SUCCESS, FAILURE;
    }

    /**
     * Posted on Events.MAIN when the check fails and the caller asked to log in; the fragment is
     * the one passed to checkCredentials.
     */
    public static class NeedCredentialEvent implements Events.Event {

        public final int requestId;
        public final Fragment fragment;

        public NeedCredentialEvent(int requestId, Fragment fragment) {
            this.requestId = requestId;
            this.fragment = fragment;
        }
    }

    public static class ConnectedEvent implements Events.Event {

        public final int requestId;

        public ConnectedEvent(int requestId) {
            this.requestId = requestId;
        }
    }

    public static class CancelEvent implements Events.Event {

        public final int requestId;

        public CancelEvent(int requestId) {
            this.requestId = requestId;
        }
    }

    public static class NotConnectedEvent implements Events.Event {

        public final int requestId;

        public NotConnectedEvent(int requestId) {
            this.requestId = requestId;
        }
    }

    /**
     * isDisconnected is true when the logout request succeeded and false when it failed.
     */
    public static class DisconnectedEvent implements Events.Event {

        public final int requestId;

        public final boolean isDisconnected;

        public DisconnectedEvent(int requestId, boolean isDisconnected) {
            this.requestId = requestId;
            this.isDisconnected = isDisconnected;
        }
    }

    /**
     * Relay events carry the same fields as their public twins. They let this enum see completion
     * on Events.DATA, drop its registration, and only then post the public event on Events.MAIN.
     */
    private static class RelayNeedCredentialEvent implements Events.Event {

        public final int requestId;
        public final Fragment fragment;

        public RelayNeedCredentialEvent(int requestId, Fragment fragment) {
            this.requestId = requestId;
            this.fragment = fragment;
        }
    }

    private static class RelayConnectedEvent implements Events.Event {

        public final int requestId;

        public RelayConnectedEvent(int requestId) {
            this.requestId = requestId;
        }
    }

    private static class RelayNotConnectedEvent implements Events.Event {

        public final int requestId;

        public RelayNotConnectedEvent(int requestId) {
            this.requestId = requestId;
        }
    }

    private static class RelayDisconnectedEvent implements Events.Event {

        public final int requestId;

        public final boolean isDisconnected;

        public RelayDisconnectedEvent(int requestId, boolean isDisconnected) {
            this.requestId = requestId;
            this.isDisconnected = isDisconnected;
        }
    }

    /**
     * Counts checkCredentials and logout calls still waiting for their relay event. Going from 0
     * to 1 registers on Events.DATA and from 1 to 0 unregisters, so two overlapping checks
     * register once and unregister after the second answer. post does not touch it.
     */
    private AtomicInteger mCounter = new AtomicInteger();

    @SuppressWarnings("unused")
    public void onEvent(RelayConnectedEvent event) {
        if (mCounter.decrementAndGet() == 0)
            Events.DATA.unregister(this);
        Events.MAIN.post(new ConnectedEvent(event.requestId));
    }

    @SuppressWarnings("unused")
    public void onEvent(RelayNeedCredentialEvent event) {
        if (mCounter.decrementAndGet() == 0)
            Events.DATA.unregister(this);
        Events.MAIN.post(new NeedCredentialEvent(event.requestId, event.fragment));
    }

    @SuppressWarnings("unused")
    public void onEvent(RelayNotConnectedEvent event) {
        if (mCounter.decrementAndGet() == 0)
            Events.DATA.unregister(this);
        Events.MAIN.post(new NotConnectedEvent(event.requestId));
    }

    @SuppressWarnings("unused")
    public void onEvent(RelayDisconnectedEvent event) {
        if (mCounter.decrementAndGet() == 0)
            Events.DATA.unregister(this);
        Events.MAIN.post(new DisconnectedEvent(event.requestId, event.isDisconnected));
    }

    public int checkCredentials(Context context, final boolean wantToLogin, final Fragment fragment) {
        // The id is taken before the request starts and returned, so the caller can match it
        // against the requestId of the public event.
        int requestId = JSONRequests.RequestsId.nextRequestId();
        if (mCounter.incrementAndGet() == 1)
            Events.DATA.register(this);
        NetworkRequests.NOT_CACHED.postJSON(CREDENTIALS_URI + "?uuid=" + getUUID(context), null, null, null, null, new JSONParser<Void>() {
            @Override
            public Void parse(JSONObject json, int id) {
                try {
                    String isLogged = json.getString("is_logged");
                    if (isLogged.equalsIgnoreCase("TRUE") || isLogged.equalsIgnoreCase("YES"))
                        return null;
                } catch (JSONException ignored) {
                }
                throw new NetworkRequests.NoDataException("No connected.");
            }
        }, new Requests.EventCreator<Void>() {
            @Override
            public Events.Event success(int requestId, Void result) {
                return new RelayConnectedEvent(requestId);
            }

            @Override
            public Events.Event failure(int requestId) {
                return wantToLogin ? new RelayNeedCredentialEvent(requestId, fragment) : new RelayNotConnectedEvent(requestId);
            }
        }, requestId, false);
        return requestId;
    }

    public int logout(Context context) {
        int requestId = JSONRequests.RequestsId.nextRequestId();
        if (mCounter.incrementAndGet() == 1)
            Events.DATA.register(this);
        NetworkRequests.NOT_CACHED.postJSON(LOGOUT_URI + "?uuid=" + getUUID(context), null, null, null, null, new Requests.EventCreator<Void>() {
            @Override
            public Events.Event success(int requestId, Void result) {
                return new RelayDisconnectedEvent(requestId, true);
            }

            @Override
            public Events.Event failure(int requestId) {
                return new RelayDisconnectedEvent(requestId, false);
            }
        }, requestId, true);
        return requestId;
    }

    public void post(Context context, Sheet.Detailed sheet) {
        try {
            Online.JSONServer jsonServer = Online.DATA.mJSONServer;
            String subject = App.Links.APP.getUrl();
            // The sheet's full id is turned into a URL and the query part is cut off: for example
            // "a/b?page=2" becomes "a/b".
            String path = jsonServer.idToUrl(sheet.getFullId()).replaceAll("[?].*$", "");
            final String boundary = "~~~B*O*U*N*D*A*R*Y*~~~~";
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                // Each part starts with "--" plus the boundary, then its header and a blank line
                // using \n line endings. The same boundary string is passed to postJSON so the
                // body and the request agree.
                stream.write(("--" + boundary).getBytes());
                // version code of the current build
                stream.write(("\nContent-Disposition: form-data;name=\"version\"\n\n" + 81 + "\n").getBytes());
                stream.write(("--" + boundary).getBytes());
                // The app link and the sheet path are Base64-encoded with the URL-safe alphabet
                // before being sent.
                stream.write(("\nContent-Disposition: form-data;name=\"link_url\"\n\n" + B64.URL_SAFE.encode(subject) + "\n").getBytes());
                stream.write(("--" + boundary).getBytes());
                stream.write(("\nContent-Disposition: form-data;name=\"path\"\n\n" + B64.URL_SAFE.encode(path) + "\n").getBytes());
                stream.write(("--" + boundary).getBytes());
                stream.write(("\nContent-Disposition: form-data;name=\"action\"\n\n" + "postSheet" + "\n").getBytes());
                stream.write(("--" + boundary).getBytes());
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            @SuppressWarnings("UnnecessaryLocalVariable") byte[] data = stream.toByteArray();
            // Request id 0 is used, which nextRequestId never hands out. The counter is not
            // incremented because the PostEvent results are not relay events.
            NetworkRequests.NOT_CACHED.postJSON(POST_URI + "?uuid=" + getUUID(context), data, boundary, null, null, new JSONParser<Boolean>() {
                @Override
                public Boolean parse(JSONObject json, int requestId) {
                    if (json.has("is_posted")){
                        try {
                            boolean posted = json.getBoolean("is_posted");
                            if( json.has("fb_return") && !posted){
                                Log.e("Facebook",json.getString("fb_return"));
                            }
                            return posted;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return true;
                        }
                    }else{
                        return true;
                    }
                }
            }, new Requests.EventCreator<Boolean>() {
                @Override
                public Events.Event success(int requestId, Boolean result) {
                    return result ? PostEvent.SUCCESS : PostEvent.FAILURE;
                }

                @Override
                public Events.Event failure(int requestId) {
                    return PostEvent.FAILURE;
                }
            },0,false);
        } catch (Exception e) {
            // Any exception while building or sending is rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a random UUID on first use and stores it under "UUID" in the default shared
     * preferences. An empty stored value counts as absent, so later calls return the same id.
     */
    private String getUUID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = preferences.getString("UUID", "");
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("UUID", uuid).apply();
        }
        return uuid;
    }

    /**
     * Uses the application object from App.get() as the context, so no caller context is needed.
     */
    public String getLoginUri() {
        return LOGIN_URI + "?uuid=" + getUUID(App.get());
    }

}
