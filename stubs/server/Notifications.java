/*
 * Part of the local replacement server (see StubServer.java): the geo-notifications server
 * (http://notif.prod.appserver.example/notifications.php, also preprod; POST with no body or
 * GET) and the push registration (POST <account API>/push/register, reached through AccountApi).
 *
 * The geo-notifications server answers one "deal nearby" notification per sheet with a coupon
 * (type "sheet_with_coupon") of stubs/server/data/sheets.json that has a geolocation: id
 * "/allsheets/detail/<id>", the sheet's name and position, radius_trigger TRIGGER_M,
 * radius_forget FORGET_M, zone = the request's app; valid from yesterday to next week,
 * except sheet EXPIRED_SHEET, whose notification ended yesterday.
 * The push registration keeps each form (idApp, regId, oldRegId when sent) in memory; GET
 * /push/register lists them as {"registrations":[...]}, oldest first.
 */

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Notifications implements StubServer.Handler {

    static final String[] HOSTS = {"notif.prod.appserver.example", "notif.preprod.appserver.example"};
    static final int TRIGGER_M = 50;
    static final int FORGET_M = 300;
    static final String EXPIRED_SHEET = "7";

    /** The push registrations received, oldest first. */
    private static final List<Object> REGISTRATIONS = new ArrayList<>();

    /** [id, name, latitude, longitude] of the sheets with a coupon and a position */
    private final List<Object[]> mSheets = new ArrayList<>();

    Notifications(File dir) throws Exception {
        Object json = Json.parse(Files.readString(new File(dir, "sheets.json").toPath(), StandardCharsets.UTF_8));
        for (Object o : Json.arr(json)) {
            Map<String, Object> sheet = Json.obj(o);
            Map<String, Object> position = Json.obj(sheet.get("geolocation"));
            if ("sheet_with_coupon".equals(sheet.get("type")) && position != null && position.get("latitude") != null && position.get("longitude") != null) {
                mSheets.add(new Object[] {String.valueOf(sheet.get("id")), sheet.get("name"),
                        position.get("latitude"), position.get("longitude")});
            }
        }
    }

    /** The geo-notifications */
    @Override
    public void handle(StubServer.Request request) throws Exception {
        if (!request.path.equals("/notifications.php") || request.field("app") == null) {
            request.json(404, Map.of("notifications", List.of()));
            return;
        }
        LocalDate today = LocalDate.now();
        List<Object> notifications = new ArrayList<>();
        for (Object[] sheet : mSheets) {
            boolean expired = sheet[0].equals(EXPIRED_SHEET);
            Map<String, Object> notification = new LinkedHashMap<>();
            notification.put("id", "/allsheets/detail/" + sheet[0]);
            notification.put("name", sheet[1]);
            notification.put("lat", sheet[2]);
            notification.put("lng", sheet[3]);
            notification.put("start_date", today.minusDays(expired ? 8 : 1).toString());
            notification.put("end_date", today.plusDays(expired ? -1 : 7).toString());
            notification.put("radius_trigger", TRIGGER_M);
            notification.put("radius_forget", FORGET_M);
            notification.put("zone", request.field("app"));
            notifications.add(notification);
        }
        request.json(200, Map.of("notifications", notifications));
    }

    /** The push registration, called by AccountApi: false when the request is not for /push/register. */
    static boolean register(StubServer.Request request) throws Exception {
        if (!request.path.equals("/push/register")) {
            return false;
        }
        synchronized (REGISTRATIONS) {
            if (request.method.equals("GET")) {
                request.json(200, Map.of("registrations", new ArrayList<>(REGISTRATIONS)));
            } else if (request.field("idApp") == null || request.field("regId") == null) {
                request.json(400, Map.of("code", "bad_request", "message", "idApp and regId expected"));
            } else {
                Map<String, Object> registration = new LinkedHashMap<>();
                registration.put("idApp", request.field("idApp"));
                registration.put("regId", request.field("regId"));
                if (request.field("oldRegId") != null) {
                    registration.put("oldRegId", request.field("oldRegId"));
                }
                REGISTRATIONS.add(registration);
                request.json(200, Map.of());
            }
        }
        return true;
    }
}
