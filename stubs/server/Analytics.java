/*
 * Part of the local replacement server (see StubServer.java): the usage analytics of the account
 * API (AccountApi.java), POST /myaccount/bulks/events with a JSON array of
 * analytics actions and "Authorization: Basic <api_login>:<api_password>" only (no session: the
 * app sends them for the device, signed in or not). A batch holding a bookmark action is
 * AccountApi's. Each action gets one result, {"uuid"} when accepted, {"uuid","code","message"}
 * when refused: an object_type "sheet" whose object_id is no sheet of the guide, or an action
 * other than add/delete. The trailing {"coordinates"} object is no action.
 *
 * For tests, GET /myaccount/bulks/events?mobile_uid=<uuid> lists the batches received from that
 * device, oldest first, each as {"accepted":[actions as received],"rejected":[uuids]}.
 */

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Analytics {

    private static final String PATH = "/myaccount/bulks/events";

    /** the guide's sheet ids (AccountApi's set) */
    private final Set<String> mSheets;
    /** mobile_uid -> batches received, oldest first */
    private final Map<String, List<Object>> mBatches = new ConcurrentHashMap<>();

    Analytics(Set<String> sheets) {
        mSheets = sheets;
    }

    /**
     * Answers the analytics calls; false for any other call. destination: that of the request's
     * Basic credentials, or null when they are wrong.
     */
    boolean handle(StubServer.Request request, String destination) throws Exception {
        if (!request.path.equals(PATH)) {
            return false;
        }
        if (request.method.equals("GET") && request.field("mobile_uid") != null) {
            request.json(200, Map.of("batches", mBatches.getOrDefault(request.field("mobile_uid"), List.of())));
            return true;
        }
        List<Object> actions = request.method.equals("POST")
                ? Json.arr(Json.parse(new String(request.body, StandardCharsets.UTF_8))) : null;
        if (actions == null) {
            return false;
        }
        for (Object element : actions) {
            Map<String, Object> action = Json.obj(element);
            if (action != null && "bookmark".equals(action.get("event_type"))) {
                return false;
            }
        }
        if (destination == null) {
            request.json(401, Map.of("code", "unauthorized", "message", "Basic api_login:api_password expected"));
            return true;
        }
        List<Object> results = new ArrayList<>();
        List<Object> accepted = new ArrayList<>();
        List<Object> rejected = new ArrayList<>();
        String device = null;
        for (Object element : actions) {
            Map<String, Object> action = Json.obj(element);
            if (action == null || action.get("event_type") == null) {
                continue;
            }
            String uuid = String.valueOf(action.get("uuid"));
            String id = String.valueOf(action.get("object_id"));
            device = String.valueOf(action.get("mobile_uid"));
            if ("sheet".equals(action.get("object_type")) && !mSheets.contains(id)) {
                results.add(Map.of("uuid", uuid, "code", "unknown_object", "message", "no sheet " + id));
                rejected.add(uuid);
            } else if (!"add".equals(action.get("action")) && !"delete".equals(action.get("action"))) {
                results.add(Map.of("uuid", uuid, "code", "unknown_action", "message", String.valueOf(action.get("action"))));
                rejected.add(uuid);
            } else {
                results.add(Map.of("uuid", uuid));
                accepted.add(action);
            }
        }
        if (device != null) {
            mBatches.computeIfAbsent(device, k -> java.util.Collections.synchronizedList(new ArrayList<>()))
                    .add(Map.of("accepted", accepted, "rejected", rejected));
        }
        request.json(200, results);
        return true;
    }
}
