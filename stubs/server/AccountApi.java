/*
 * Part of the local replacement server (see StubServer.java): the account API,
 * https://api.example and https://api.preprod.example. State is kept in memory.
 *
 * Every call needs "Authorization: Basic <api_login>:<api_password>" of a guide's side menu
 * (metadata.app of a data file); the login gives the destination (api_destination_id). A user's
 * calls also need "Cookie: stub_session=<session>" with a session the server knows (else 403).
 * One user is signed in from the start: session SEEDED_SESSION. A later sign-in through
 * the form adds its sessions to mSessions.
 *
 * Served so far: the HTML forms (sign-in, registration, activation, recovery, in
 * AccountForms.java), POST /myaccount/user (the profile), PUT /myaccount/user (names,
 * "updated", or "avatar":"" to remove the avatar), POST /myaccount/user/upload/avatar (the
 * file part avatarUpload becomes the avatar, served at GET /myaccount/avatars/<user>-<n>.jpg),
 * POST /myaccount/signout (the session is forgotten), POST /myaccount/bulks/events (bookmark
 * actions applied to the user's set, one result per action, {"code","uuid"} for an action
 * refused), GET /myaccount/events/bookmark/actions/add (the user's bookmarks), the user's social
 * status (GET/POST /myaccount/objecttypes/socialStatus/objects, PUT .../objects/<uuid>) and
 * GET /content/meteos/langs/<lang>?latitude=&longitude= (Basic only: three hourly readings up to
 * now and one to come, computed from the place and the hour).
 * Another call of the account API is one more case in handle(); the others answer 404 for now.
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
    private final Analytics mAnalytics = new Analytics(mSheets);
    /** session -> user id */
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    /** user id -> profile, as POST /myaccount/user answers it */
    private final Map<String, Map<String, Object>> mUsers = new ConcurrentHashMap<>();
    /** destination + " " + user id -> bookmarked sheet ids, in the order they were added */
    private final Map<String, Set<String>> mBookmarks = new ConcurrentHashMap<>();
    /** user id -> social status record, as GET .../socialStatus/objects lists it */
    final Map<String, Map<String, Object>> mStatuses = new ConcurrentHashMap<>();
    /** avatar path -> JPEG bytes of the uploaded avatars */
    private final Map<String, byte[]> mAvatars = new ConcurrentHashMap<>();
    private final AccountChat mChat;
    private final AccountEvents mEvents = new AccountEvents();
    private final AccountForms mForms = new AccountForms(mSessions, mUsers);
    /** plannings, tickets and alerts (AccountLists.java) */
    private final AccountLists mLists;

    AccountApi(File dir) throws Exception {
        mLists = new AccountLists(new File(dir, "account/lists.json"));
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
        mChat = new AccountChat(dir);
    }

    @Override
    public void handle(StubServer.Request request) throws Exception {
        if (mAnalytics.handle(request, app(request) == null ? null : app(request).destination)) {
            return;
        }
        String call = request.method + " " + request.path;
        if (app(request) != null && user(request) != null && mChat.handle(request, user(request))) {
            return;
        }
        if (mEvents.handle(request, app(request) == null ? null : app(request).destination, user(request)) || Notifications.register(request)) {
            return;
        }
        if (mLists.handle(request, app(request) != null, user(request))) {
            return;
        }
        if (mForms.handle(request)) {
            return;
        } else if (request.method.equals("GET") && mAvatars.containsKey(request.path)) {
            request.send(200, "image/jpeg", mAvatars.get(request.path));
            return;
        } else if (request.method.equals("GET") && request.path.startsWith("/content/meteos/langs/")) {
            if (app(request) == null) {
                request.json(401, Map.of("code", "unauthorized", "message", "Basic api_login:api_password expected"));
            } else {
                request.json(200, Map.of("data", Map.of("meteos", weather(request))));
            }
            return;
        }
        if (!call.equals("POST /myaccount/user") && !call.equals("POST /myaccount/bulks/events")
                && !call.equals("GET /myaccount/events/bookmark/actions/add") && !call.equals("PUT /myaccount/user")
                && !call.equals("POST /myaccount/user/upload/avatar") && !call.equals("POST /myaccount/signout")
                && !request.path.startsWith("/myaccount/objecttypes/socialStatus/objects")) {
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
        } else if (call.equals("PUT /myaccount/user")) {
            Map<String, Object> body = Json.obj(Json.parse(new String(request.body, StandardCharsets.UTF_8)));
            Map<String, Object> profile = mUsers.get(user);
            for (String key : List.of("firstname", "lastname", "email", "updated", "avatar")) {
                if (body != null && body.get(key) instanceof String) {
                    profile.put(key, body.get(key));
                }
            }
            request.json(200, Map.of());
        } else if (call.equals("POST /myaccount/user/upload/avatar")) {
            byte[] jpeg = request.files.get("avatarUpload");
            if (jpeg == null || jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
                request.json(400, Map.of("code", "bad_file", "message", "a JPEG part avatarUpload expected"));
                return;
            }
            String path = "/myaccount/avatars/" + user + "-" + (mAvatars.size() + 1) + ".jpg";
            mAvatars.put(path, jpeg);
            mUsers.get(user).put("avatar", "https://" + request.host + path);
            request.json(200, Map.of());
        } else if (call.equals("POST /myaccount/signout")) {
            mSessions.remove(session(request));
            request.json(200, Map.of());
        } else if (request.path.startsWith("/myaccount/objecttypes/socialStatus/objects")) {
            socialStatus(request, call, user);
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

    /** POST /myaccount/bulks/events: applies the bookmark actions in order; the trailing {"coordinates"} object is no action. */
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
        String session = session(request);
        return session == null ? null : mSessions.get(session);
    }

    /** The request's known session, or null. */
    private String session(StubServer.Request request) {
        for (String header : request.exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE_NAME) && mSessions.containsKey(pair[1])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** GET lists the user's record, POST makes it, PUT .../objects/<uuid> changes that record. */
    private void socialStatus(StubServer.Request request, String call, String user) throws Exception {
        Map<String, Object> body = Json.obj(Json.parse(request.body.length == 0 ? "{}" : new String(request.body, StandardCharsets.UTF_8)));
        Map<String, Object> record = mStatuses.get(user);
        String uuid = request.path.substring("/myaccount/objecttypes/socialStatus/objects".length()).replaceFirst("^/", "");
        if (call.equals("GET /myaccount/objecttypes/socialStatus/objects")) {
            request.json(200, record == null ? List.of() : List.of(record));
            return;
        } else if (call.equals("POST /myaccount/objecttypes/socialStatus/objects") && body != null && body.get("uuid") != null) {
            record = new LinkedHashMap<>();
            record.put("uuid", String.valueOf(body.get("uuid")));
            record.put("user_id", user);
            record.put("is_deleted", false);
            record.put("pro_advisor", false);
        } else if (!request.method.equals("PUT") || record == null || !record.get("uuid").equals(uuid) || body == null) {
            request.json(404, Map.of("code", "not_found", "message", "no social status " + uuid));
            return;
        }
        for (String key : List.of("status", "visibility", "share_location", "updated")) {
            if (body.containsKey(key)) {
                record.put(key, body.get(key));
            }
        }
        mStatuses.put(user, record);
        request.json(200, Map.of());
    }

    /** The weather: readings of the last three hours and of the next one, from the place and the hour. */
    private static List<Object> weather(StubServer.Request request) {
        double latitude = Double.parseDouble(String.valueOf(request.field("latitude")));
        double longitude = Double.parseDouble(String.valueOf(request.field("longitude")));
        String[] icons = {"clear-day", "clear-night", "partly-cloudy-day", "partly-cloudy-night", "cloudy", "rain",
                "sleet", "snow", "wind", "fog"};
        long hour = System.currentTimeMillis() / 3600000L;
        List<Object> meteos = new ArrayList<>();
        for (long h = hour - 2; h <= hour + 1; h++) {
            int temperature = (int) Math.round(30 - Math.abs(latitude) / 2 + (h % 24 > 6 && h % 24 < 19 ? 4 : 0));
            int icon = (int) Math.floorMod(Math.round(Math.abs(latitude) * 10 + Math.abs(longitude) * 10) + h, 10L);
            meteos.add(Map.of("time", h * 3600000L, "temperature", temperature, "icon", icons[icon]));
        }
        return meteos;
    }
}
