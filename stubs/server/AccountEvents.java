/*
 * Part of the local replacement server (see StubServer.java): the account API's location events,
 * POST /myaccount/events (JSON {"uuid","action","event_type":"LOCATION",
 * "date","user_id"?,"destination_id","coordinates":{"latitude","longitude"}}), reached through
 * AccountApi. Needs the Basic credentials of a guide (its destination); the session cookie is
 * optional (a signed-out install sends none). Each event is kept in memory with the destination
 * and the user of the session (or null); GET /myaccount/events lists them as {"events":[...]}.
 */

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AccountEvents {

    private final List<Object> mEvents = new ArrayList<>();

    /** False when the call is not for /myaccount/events; destination null: no valid Basic credentials. */
    boolean handle(StubServer.Request request, String destination, String user) throws Exception {
        if (!request.path.equals("/myaccount/events")) {
            return false;
        }
        if (destination == null) {
            request.json(401, Map.of("code", "unauthorized", "message", "Basic api_login:api_password expected"));
            return true;
        }
        synchronized (mEvents) {
            if (request.method.equals("GET")) {
                request.json(200, Map.of("events", new ArrayList<>(mEvents)));
                return true;
            }
            Map<String, Object> event = Json.obj(Json.parse(new String(request.body, StandardCharsets.UTF_8)));
            if (event == null || !"LOCATION".equals(event.get("event_type")) || Json.obj(event.get("coordinates")) == null) {
                request.json(400, Map.of("code", "bad_request", "message", "a LOCATION event with coordinates expected"));
                return true;
            }
            Map<String, Object> stored = new LinkedHashMap<>(event);
            stored.put("received_destination", destination);
            stored.put("received_user", user == null ? "" : user);
            mEvents.add(stored);
        }
        request.json(200, Map.of());
        return true;
    }
}
