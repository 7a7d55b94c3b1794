/*
 * Starts the features that depend on Google Play services. start decides whether the Play services
 * check applies, either because it is forced or because the location library is on the classpath.
 * If services are unavailable it posts a sticky GooglePlayServicesErrorEvent on MAIN; if they are
 * available it refreshes push registration and clears a chat flag. Location setup runs in every
 * case. Registration state lives in the default SharedPreferences under Preferences keys, and a
 * fresh Firebase token is sent as a multipart form to the configured URL and stored only when the
 * request reports success.
 */
package fr.talrira.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public enum GMS {

    INSTANCE;

    /**
     * 1000 ms × 60 × 60 × 24 × 15 = 1,296,000,000 ms; a stored registration older than this is
     * renewed.
     */
    private static final long FIFTEEN_DAYS = 1000L * 60 * 60 * 24 * 15;
    /**
     * A stored version below this value forces re-registration, and each successful registration
     * stores exactly this value.
     */
    private static final int LAST_GCM_VERSION_COMPATIBLE = 20191010;
    /**
     * Read once per process; a system update that changes it triggers re-registration on the next
     * start.
     */
    private static final String ANDROID_VERSION_INCREMENTAL = Build.VERSION.INCREMENTAL;


    public void start(boolean always) {

        boolean mandatory = false;

        // Without always, the check applies only when the Play services location class can be
        // loaded.
        if (!always) {
            try {
                Class.forName("com.google.android.gms.location.LocationRequest");
                mandatory = true;
            } catch (ClassNotFoundException e) {}
        } else mandatory = true;

        Events.Sticky.GooglePlayServicesErrorEvent event = null;
        Context context = App.get();
        if (mandatory) {

            // Each known failure maps to its own sticky event, and any other non-success code
            // becomes INVALID.
            switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)) {
                case ConnectionResult.SUCCESS:
                    break;
                case ConnectionResult.SERVICE_MISSING:
                    event = Events.Sticky.GooglePlayServicesErrorEvent.MISSING;
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    event = Events.Sticky.GooglePlayServicesErrorEvent.OUT_OF_DATE;
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    event = Events.Sticky.GooglePlayServicesErrorEvent.DISABLED;
                    break;
                default:
                    event = Events.Sticky.GooglePlayServicesErrorEvent.INVALID;
                    break;
            }

            if (event != null) {
                // The event is sticky, so a screen that registers later still receives the error.
                Events.MAIN.post(event);
            } else {

                String senderId = App.get().getGCMSenderId();
                String registrationServiceUrl = App.get().getGCMRegistrationUrl();

                // Registration is skipped when the app supplies no sender id or no registration
                // URL.
                if (senderId != null && registrationServiceUrl != null)
                    setupGCM(context ,senderId, registrationServiceUrl);

                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .remove("CHAT_IN_PROGRESS")
                        .apply();
            }
        }

        // Runs on every path, including unavailable Play services and a skipped check.
        setupLocations(context);

    }


    public String getRegistrationId() {
        // Returns null until a registration has succeeded and been stored.
        return PreferenceManager.getDefaultSharedPreferences(App.get()).getString(Preferences.GCM_REGISTRATION_ID.key ,null);
    }

    private void setupLocations(Context context) {
        Locations.LISTENER.setup(context);
    }

    private void setupGCM(final Context context, String senderId, String registrationServiceUrl) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String androidVersionIncremental = preferences.getString(Preferences.GCM_REGISTRATION_INCREMENTAL.key ,null);
        int gcmRegistrationVersion = preferences.getInt(Preferences.GCM_REGISTRATION_VERSION.key ,-1);
        long gcmRegistrationWhen = preferences.getLong(Preferences.GCM_REGISTRATION_TIME.key ,0);
        String gcmRegistrationId = preferences.getString(Preferences.GCM_REGISTRATION_ID.key ,null);

        boolean printRegistrationId = context.getResources().getBoolean(R.bool.print_gms_id);

        // Renews when any one of these holds: no stored id, a stored version below the constant, a
        // different OS incremental build, or a last success more than fifteen days ago. A missing
        // time reads as 0, which makes the age exceed 1,296,000,000 ms.
        if (gcmRegistrationId == null
                || gcmRegistrationVersion < LAST_GCM_VERSION_COMPATIBLE
                || !ANDROID_VERSION_INCREMENTAL.equals(androidVersionIncremental)
                || System.currentTimeMillis() - gcmRegistrationWhen > FIFTEEN_DAYS)
            requestNewGCMRegistrationId(context ,senderId, registrationServiceUrl ,gcmRegistrationId ,preferences ,printRegistrationId);
        else if (printRegistrationId) {
            // Otherwise the stored id is reused, and it is logged only when the print_gms_id
            // resource flag is set.
            Log.e("GMS_REGISTRATION_ID" ,gcmRegistrationId);
        }

    }

    private void requestNewGCMRegistrationId(final Context context, final String senderId, final String registrationServiceUrl, final String previousRegId ,final SharedPreferences preferences ,final boolean printRegistrationId) {

        final boolean connected = ConnectivityReceiver.Connectivity.MANAGER.isConnected();
        // When offline, nothing is sent and the stored values stay as they are, so the next start
        // retries.
        if (connected) {

            // The token request is started from a separate thread rather than the calling one.
            new Thread() {

                @Override
                public void run() {

                    // Exceptions thrown while requesting the token are logged and not rethrown;
                    // exceptions raised later inside the success listener are not caught by this
                    // block.
                    try {

                        final FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
                        firebaseInstanceId.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {

                                // The token is sent as regId, next to idApp, which holds the app
                                // source, and oldRegId when a previous id exists.
                                final String registrationId = instanceIdResult.getToken();
                                Log.e("FCM registration id" , "*************************************");
                                Log.e("FCM registration id" , registrationId);
                                Log.e("FCM registration id" , "*************************************");


                                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                                try {
                                    // Each part is preceded by two dashes plus the boundary
                                    // marker; the boundary passed to postJSON omits those dashes,
                                    // as a multipart header expects.
                                    stream.write("--~~~B*O*U*N*D*A*R*Y*~~~~".getBytes());
                                    //noinspection StringBufferReplaceableByString
                                    stream.write(new StringBuilder()
                                            .append("\n")
                                            .append("Content-Disposition: form-data;name=\"")
                                            .append("idApp")
                                            .append("\"")
                                            .append("\n")
                                            .append("\n")
                                            .append(App.get().getSource())
                                            .append("\n")
                                            .toString().getBytes()
                                    );


                                    stream.write("--~~~B*O*U*N*D*A*R*Y*~~~~".getBytes());

                                    //noinspection StringBufferReplaceableByString
                                    stream.write(new StringBuilder()
                                            .append("\n")
                                            .append("Content-Disposition: form-data;name=\"")
                                            .append("regId")
                                            .append("\"")
                                            .append("\n")
                                            .append("\n")
                                            .append(registrationId)
                                            .append("\n")
                                            .toString().getBytes()
                                    );

                                    stream.write("--~~~B*O*U*N*D*A*R*Y*~~~~".getBytes());

                                    // A null or empty previous id adds no oldRegId part, for
                                    // example on a first registration.
                                    if (previousRegId != null && previousRegId.length() > 0) {

                                        //noinspection StringBufferReplaceableByString
                                        stream.write(new StringBuilder()
                                                .append("\n")
                                                .append("Content-Disposition: form-data;name=\"")
                                                .append("oldRegId")
                                                .append("\"")
                                                .append("\n")
                                                .append("\n")
                                                .append(previousRegId)
                                                .append("\n")
                                                .toString().getBytes()
                                        );

                                        stream.write("--~~~B*O*U*N*D*A*R*Y*~~~~".getBytes());
                                    }

                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                } finally {
                                    // Closing a ByteArrayOutputStream has no effect, so
                                    // toByteArray below still returns the written bytes.
                                    try { stream.close(); } catch (IOException ignored) {}
                                }

                                byte[] data = stream.toByteArray();

                                NetworkRequests.NOT_CACHED.postJSON(registrationServiceUrl
                                        , data
                                        , "~~~B*O*U*N*D*A*R*Y*~~~~"
                                        , null
                                        , null
                                        , new JSONParser<String>() {
                                            // The response body is ignored: the parsed value is
                                            // always the token that was sent, and success receives
                                            // it as id.
                                            @Override
                                            public String parse(JSONObject json, int responseCode) {
                                                return registrationId;
                                            }
                                        }
                                        , new Requests.EventCreator<String>() {
                                            @Override
                                            public Events.Event success(int statusCode, String id) {
                                                try {

                                                    long now = System.currentTimeMillis();
                                                    // All four values are written together, so the next
                                                    // setupGCM compares against one record of build,
                                                    // version constant, time and id.
                                                    preferences.edit()
                                                            .putString(Preferences.GCM_REGISTRATION_INCREMENTAL.key ,ANDROID_VERSION_INCREMENTAL)
                                                            .putInt(Preferences.GCM_REGISTRATION_VERSION.key ,LAST_GCM_VERSION_COMPATIBLE)
                                                            .putLong(Preferences.GCM_REGISTRATION_TIME.key ,now)
                                                            .putString(Preferences.GCM_REGISTRATION_ID.key ,id)
                                                            .apply();
                                                    if (printRegistrationId) Log.e("GMS_REGISTRATION_ID" ,id);

                                                    return GCMRegistrationEvent.INSTANCE;
                                                } catch (Exception e) {
                                                    throw new RuntimeException(e);
                                                }
                                            }

                                            @Override
                                            public Events.Event failure(int statusCode) {
                                                // Nothing is stored on failure, so the next start
                                                // attempts registration again.
                                                return GCMRegistrationEvent.INSTANCE;
                                            }
                                        }
                                        , 0
                                        , false);

                            }
                        });

                    } catch (Exception e) {
                        Log.e("Talrira" ,"Failed to register gcm" ,e);
                    }




                }

            }.start();

        }

    }

    /**
     * Returned on both success and failure, so it signals that the attempt finished, not how it
     * ended.
     */
    private enum GCMRegistrationEvent implements Events.Event {
        INSTANCE
    }

}
