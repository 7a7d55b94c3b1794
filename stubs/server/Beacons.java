/*
 * Part of the local replacement server (see StubServer.java): the beacon API,
 * GET https://api.beacon.orange.fr/v1/ibeacons with "Authorization: Basic <login>:<password>",
 * the app's strings orange_beacon_login / orange_beacon_pwd (src/main/res/values/beacons.xml).
 * Answers the made-up beacons of Valbourg, stubs/server/data/beacons/ibeacons.json: an array of
 * {"id","uuid","major","minor","actions":[{"proximity","direction":"ENTER|LEAVE","title","action":
 * "<link>","weekly_start"?,"weekly_end"? (seconds from Monday 00:00, numbers or numeric strings)}]}.
 * Other credentials get 401, other paths 404.
 */

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

final class Beacons implements StubServer.Handler {

    static final String HOST = "api.beacon.orange.fr";
    private static final String LOGIN = "valbourg-beacons";
    private static final String PASSWORD = "beacons-demo";

    private final Object mBeacons;

    Beacons(File dir) throws Exception {
        mBeacons = Json.parse(Files.readString(new File(dir, "beacons/ibeacons.json").toPath(), StandardCharsets.UTF_8));
    }

    @Override
    public void handle(StubServer.Request request) throws Exception {
        if (!request.method.equals("GET") || !request.path.equals("/v1/ibeacons")) {
            request.json(404, Map.of("code", "not_found", "message", request.method + " " + request.path));
            return;
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString((LOGIN + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        String header = request.exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.trim().equals(expected)) {
            request.json(401, Map.of("code", "unauthorized", "message", "Basic login:password expected"));
            return;
        }
        request.json(200, mBeacons);
    }
}
