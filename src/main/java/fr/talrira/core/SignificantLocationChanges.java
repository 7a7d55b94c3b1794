/*
 * Reports the device location to the server's account events endpoint as a LOCATION event. The
 * event carries the app uuid, the current time, the destination id, the coordinates and, when a
 * user is signed in, the user id. A signed-in user's own auth headers go with the request;
 * otherwise the header map is used, with Basic Authorization built from the login and password
 * configured for the current source. The response is parsed to null and both outcomes yield an
 * empty DummyEvent, so the result is not passed back to the caller.
 */
package fr.talrira.core;

import android.util.Log;

import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.types.Account;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignificantLocationChanges {

    private static final String SERVER = App.API.getServer();
    private static final String EVENTS_URL = SERVER + "/myaccount/events";
    /**
     * Formats the date field with milliseconds and a numeric zone offset.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

    private SignificantLocationChanges() {

    }

    public static void update(float latitude, float longitude, String destinationId) {
        try {
            Account.User user = Account.Connection.MANAGER.getUser();

            Map<String, String> headers = new HashMap<>(2);
            headers.put("Cookie", null);


            String source = App.get().getSource();
            String login = App.API.LOGIN.get(source);
            String password = App.API.PASSWORD.get(source);
            // Basic authentication here encodes login:password with the standard Base64 alphabet,
            // not the URL-safe one used elsewhere.
            String authorization = B64.NORMAL.encode(login + ":" + password);

            headers.put("Authorization", "Basic " + authorization);

            JSONObject coordinates = new JSONObject();
            coordinates.put("latitude", latitude);
            coordinates.put("longitude", longitude);

            JSONObject body = new JSONObject();
            body.put("uuid", App.get().getUuid());
            body.put("action", "add");
            body.put("event_type", "LOCATION");

            body.put("date", SDF.format(new Date()));
            if (user != null) {
                body.put("user_id", user.id);
            }
            body.put("destination_id", destinationId);
            body.put("coordinates", coordinates);

            NetworkRequests.NOT_CACHED.postJSON(EVENTS_URL, null, null, body.toString().getBytes("UTF-8"), user != null ? user.auth : headers, new JSONParser<String>() {
                @Override
                public String parse(JSONObject pJSON, int pRequestId) {
                    return null;
                }
            }, new Requests.EventCreator<String>() {
                @Override
                public Events.Event success(int requestId, String pItem) {
                    return new DummyEvent();
                }

                @Override
                public Events.Event failure(int requestId) {
                    return new DummyEvent();
                }
            }, 0, false);
        } catch (Exception e) {
            // Catches every exception, including JSONException and UnsupportedEncodingException
            // from the body encoding, so a failed report is only logged and never reaches the
            // caller.
            Log.e("SignificantLoc", e.getMessage(), e);
        }
    }

    private static class DummyEvent implements Events.Event {

    }

}
