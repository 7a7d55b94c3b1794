/*
 * Part of the local replacement server (see StubServer.java): the account API of servers.md B.4,
 * https://api.example and https://api.preprod.example. State is kept in memory.
 *
 * Every call needs "Authorization: Basic <api_login>:<api_password>" of a guide's side menu
 * (metadata.app of a data file); the login gives the destination (api_destination_id). A user's
 * calls also need "Cookie: stub_session=<session>" with a session the server knows (else 403).
 * One user is signed in from the start: session SEEDED_SESSION. A later sign-in form (A1) adds its
 * sessions to mSessions.
 *
 * Served so far: A7 (POST /myaccount/user: the profile), A11 (POST /myaccount/bulks/events:
 * bookmark actions applied to the user's set, one result per action, {"code","uuid"} for an
 * action refused), A12 (GET /myaccount/events/bookmark/actions/add: the user's bookmarks).
 * Another call of B.4 is one more case in handle(); the others answer 404 for now.
 */

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class AccountApi implements StubServer.Handler {

    static final String COOKIE_NAME = "stub_session";
    static final String SEEDED_SESSION = "valbourg-demo";

    /** One app of a side menu: its Basic password and destination. */
    private static final class App {
        final String password;
        final String destination;

        App(String password, String destination) {
            this.password = password;
            this.destination = destination;
        }
    }

    /** api_login -> app */
    private final Map<String, App> mApps = new ConcurrentHashMap<>();
    /** sheet ids of the guide (sheets.json): the objects that can be bookmarked */
    private final Set<String> mSheets = ConcurrentHashMap.newKeySet();
    /** session -> user id */
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    /** user id -> profile, as A7 answers it */
    private final Map<String, Map<String, Object>> mUsers = new ConcurrentHashMap<>();
    /** destination + " " + user id -> bookmarked sheet ids, in the order they were added */
    private final Map<String, Set<String>> mBookmarks = new ConcurrentHashMap<>();

    AccountApi(File dir) throws Exception {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        for (File file : files) {
            Object json = Json.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            if (file.getName().equals("sheets.json")) {
                Json.arr(json).forEach(o -> mSheets.add(String.valueOf(Json.obj(o).get("id"))));
                continue;
            }
            Map<String, Object> root = Json.obj(Json.obj(json) == null ? null : Json.obj(json).get("/"));
            Map<String, Object> metadata = Json.obj(root == null ? null : root.get("metadata"));
            Map<String, Object> app = Json.obj(metadata == null ? null : metadata.get("app"));
            if (app != null && app.get("api_login") != null) {
                mApps.put(String.valueOf(app.get("api_login")), new App(String.valueOf(app.get("api_password")),
                        String.valueOf(app.get("api_destination_id"))));
            }
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", "1001");
        user.put("firstname", "Camille");
        user.put("lastname", "Martin");
        user.put("email", "camille.martin@example.org");
        user.put("avatar", "");
        user.put("last_login", "");
        user.put("updated", "");
        user.put("identity_providers", new ArrayList<>());
        mUsers.put("1001", user);
        mSessions.put(SEEDED_SESSION, "1001");
    }

    @Override
    public void handle(StubServer.Request request) throws Exception {
        String call = request.method + " " + request.path;
        if (!call.equals("POST /myaccount/user") && !call.equals("POST /myaccount/bulks/events")
                && !call.equals("GET /myaccount/events/bookmark/actions/add")) {
            request.json(404, Map.of("code", "not_found", "message", call));
            return;
        }
        App app = app(request);
        String user = user(request);
        if (app == null) {
            request.json(401, Map.of("code", "unauthorized", "message", "Basic api_login:api_password expected"));
        } else if (user == null) {
            request.json(403, Map.of("code", "forbidden", "message", "no session"));
        } else if (call.equals("POST /myaccount/user")) {
            request.json(200, mUsers.get(user));
        } else if (call.equals("POST /myaccount/bulks/events")) {
            request.json(200, events(app, user, Json.arr(Json.parse(new String(request.body, StandardCharsets.UTF_8)))));
        } else {
            List<Object> answer = new ArrayList<>();
            for (String id : bookmarks(app, user)) {
                answer.add(Map.of("destination_id", app.destination, "user_id", user, "object_id", id));
            }
            request.json(200, answer);
        }
    }

    /** A11: applies the bookmark actions in order; the trailing {"coordinates"} object is no action. */
    private List<Object> events(App app, String user, List<Object> actions) {
        List<Object> results = new ArrayList<>();
        Set<String> bookmarks = bookmarks(app, user);
        for (Object element : actions == null ? List.of() : actions) {
            Map<String, Object> action = Json.obj(element);
            if (action == null || action.get("event_type") == null) {
                continue;
            }
            String uuid = String.valueOf(action.get("uuid"));
            String id = String.valueOf(action.get("object_id"));
            if (!"bookmark".equals(action.get("event_type"))) {
                results.add(Map.of("uuid", uuid));
            } else if (!"sheet".equals(action.get("object_type")) || !mSheets.contains(id)) {
                results.add(Map.of("uuid", uuid, "code", "unknown_object", "message", "no sheet " + id));
            } else if ("add".equals(action.get("action"))) {
                bookmarks.add(id);
                results.add(Map.of("uuid", uuid));
            } else if ("delete".equals(action.get("action"))) {
                bookmarks.remove(id);
                results.add(Map.of("uuid", uuid));
            } else {
                results.add(Map.of("uuid", uuid, "code", "unknown_action", "message", String.valueOf(action.get("action"))));
            }
        }
        return results;
    }

    private Set<String> bookmarks(App app, String user) {
        return mBookmarks.computeIfAbsent(app.destination + " " + user,
                k -> java.util.Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private App app(StubServer.Request request) {
        String header = request.exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        App app = colon < 0 ? null : mApps.get(pair.substring(0, colon));
        return app != null && app.password.equals(pair.substring(colon + 1)) ? app : null;
    }

    /** The user of the request's session cookie, or null. */
    private String user(StubServer.Request request) {
        for (String header : request.exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE_NAME) && mSessions.containsKey(pair[1])) {
                    return mSessions.get(pair[1]);
                }
            }
        }
        return null;
    }
}
