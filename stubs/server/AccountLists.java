/*
 * Part of the local replacement server (see StubServer.java): the account lists of the
 * account API, called by AccountApi for https://api.example and https://api.preprod.example.
 * Sample data: data/account/lists.json (plannings and tickets per user, the guide's alerts and
 * their authors). State is kept in memory.
 *
 * GET  /myaccount/objecttypes/planning/objects      the user's plannings
 * GET  /myaccount/objecttypes/ticket/objects        the user's tickets
 * GET  /myaccount/files/centrals/<central>/tickets/<ticket_id>  {"downloadUrl"} of the PDF
 * GET  /files/tickets/<central>-<ticket_id>.pdf     the PDF (no authorization, as a file host)
 * GET  /myaccount/objecttypes/alert/objects         the alerts (Basic only), with their authors
 * POST /myaccount/objecttypes/alert/objects         a new alert of the user
 * POST /myaccount/objecttypes/alert/moderate        {"uuid","action":"unpublish"}: the author's
 *     own alert is closed ("closed"); another user's first request is recorded
 *     ("pending_confirmation"), a repeated one answers "already_requested"; an unknown or closed
 *     alert, or another action, answers "failed".
 */

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

final class AccountLists {

    private static final String ALERTS = "/myaccount/objecttypes/alert/objects";
    private static final String FILES = "/files/tickets/";

    /** user id -> {"firstname","lastname","avatar"} */
    private final Map<String, Object> mUsers;
    private final Map<String, Object> mPlannings;
    private final Map<String, Object> mTickets;
    /** the alerts as GET .../alert/objects answers them, in the order they were added */
    private final List<Map<String, Object>> mAlerts = new ArrayList<>();
    /** alert uuid -> users who asked to close it */
    private final Map<String, Set<String>> mCloseRequests = new ConcurrentHashMap<>();

    AccountLists(File file) throws Exception {
        Map<String, Object> data = Json.obj(Json.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
        mUsers = Json.obj(data.get("users"));
        mPlannings = Json.obj(data.get("plannings"));
        mTickets = Json.obj(data.get("tickets"));
        for (Object alert : Json.arr(data.get("alerts"))) {
            mAlerts.add(Json.obj(alert));
        }
    }

    /**
     * Answers the request when it is one of this class's calls (true), else false. app: the Basic
     * credentials are an app's; user: the user of the session cookie, or null.
     */
    boolean handle(StubServer.Request request, boolean app, String user) throws Exception {
        String call = request.method + " " + request.path;
        if (call.startsWith("GET " + FILES) && call.endsWith(".pdf")) {
            request.send(200, "application/pdf", Media.pdf("Ticket " + request.path.substring(FILES.length())));
            return true;
        }
        boolean mine = call.equals("GET /myaccount/objecttypes/planning/objects")
                || call.equals("GET /myaccount/objecttypes/ticket/objects")
                || call.matches("GET /myaccount/files/centrals/[^/]+/tickets/[^/]+")
                || call.equals("GET " + ALERTS) || call.equals("POST " + ALERTS)
                || call.equals("POST /myaccount/objecttypes/alert/moderate");
        if (!mine) {
            return false;
        }
        if (!app) {
            request.json(401, Map.of("code", "unauthorized", "message", "Basic api_login:api_password expected"));
        } else if (call.equals("GET " + ALERTS)) {
            request.json(200, alerts());
        } else if (user == null) {
            request.json(403, Map.of("code", "forbidden", "message", "no session"));
        } else if (call.equals("GET /myaccount/objecttypes/planning/objects")) {
            request.json(200, mPlannings.getOrDefault(user, List.of()));
        } else if (call.equals("GET /myaccount/objecttypes/ticket/objects")) {
            request.json(200, mTickets.getOrDefault(user, List.of()));
        } else if (call.startsWith("GET /myaccount/files/")) {
            String[] parts = request.path.split("/");
            String central = parts[4];
            String ticket = parts[6];
            if (!hasTicket(user, central, ticket)) {
                request.json(404, Map.of("code", "not_found", "message", "no ticket " + ticket));
            } else {
                String host = request.exchange.getRequestHeaders().getFirst("Host");
                request.json(200, Map.of("downloadUrl", "https://" + host + FILES + central + "-" + ticket + ".pdf"));
            }
        } else if (call.equals("POST " + ALERTS)) {
            request.json(200, create(user, Json.obj(Json.parse(new String(request.body, StandardCharsets.UTF_8)))));
        } else {
            request.json(200, Map.of("result", moderate(user, Json.obj(Json.parse(new String(request.body, StandardCharsets.UTF_8))))));
        }
        return true;
    }

    private boolean hasTicket(String user, String central, String ticket) {
        for (Object element : Json.arr(mTickets.getOrDefault(user, List.of()))) {
            Map<String, Object> t = Json.obj(element);
            if (central.equals(t.get("central")) && ticket.equals(t.get("ticket_id"))) {
                return true;
            }
        }
        return false;
    }

    private synchronized List<Object> alerts() {
        List<Object> answer = new ArrayList<>();
        for (Map<String, Object> alert : mAlerts) {
            Map<String, Object> copy = new LinkedHashMap<>(alert);
            Object author = mUsers.get(String.valueOf(alert.get("user_id")));
            copy.put("parameters_user", author == null ? Map.of("firstname", "", "lastname", "", "avatar", "") : author);
            answer.add(copy);
        }
        return answer;
    }

    /** A new alert: the alert as sent, by the user, created now. */
    private synchronized Map<String, Object> create(String user, Map<String, Object> body) {
        if (body == null || body.get("uuid") == null || body.get("alert_coordinates") == null) {
            return Map.of("code", "invalid", "message", "uuid and alert_coordinates expected");
        }
        Map<String, Object> alert = new LinkedHashMap<>();
        alert.put("uuid", body.get("uuid"));
        alert.put("user_id", user);
        alert.put("message", body.getOrDefault("message", ""));
        alert.put("alert_type", body.get("alert_type"));
        alert.put("published", body.getOrDefault("published", true));
        alert.put("is_deleted", false);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        alert.put("created", format.format(new Date()));
        alert.put("alert_coordinates", body.get("alert_coordinates"));
        mAlerts.add(alert);
        return alert;
    }

    /** POST /myaccount/objecttypes/alert/moderate */
    private synchronized String moderate(String user, Map<String, Object> body) {
        String uuid = body == null ? null : String.valueOf(body.get("uuid"));
        Map<String, Object> alert = null;
        for (Map<String, Object> a : mAlerts) {
            if (a.get("uuid").equals(uuid) && !Boolean.TRUE.equals(a.get("is_deleted"))) {
                alert = a;
            }
        }
        if (alert == null || !"unpublish".equals(body.get("action"))) {
            return "failed";
        }
        if (user.equals(String.valueOf(alert.get("user_id")))) {
            alert.put("published", false);
            alert.put("is_deleted", true);
            return "closed";
        }
        return mCloseRequests.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(user)
                ? "pending_confirmation" : "already_requested";
    }
}
