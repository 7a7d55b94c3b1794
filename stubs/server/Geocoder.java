/*
 * Part of the local replacement server (see StubServer.java): reverse geocoding,
 * http://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=<lat>,<lng> (POST with no
 * body or GET). Answers the nearest place of the small made-up gazetteer stubs/server/data/
 * gazetteer.tsv (one place a line: address, latitude, longitude, tab-separated; # starts a
 * comment) as results[0].formatted_address, with status "OK"; "ZERO_RESULTS" and no results when
 * the point is more than MAX_KM from every place, "INVALID_REQUEST" when latlng is not two numbers.
 */

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Geocoder implements StubServer.Handler {

    static final String HOST = "maps.googleapis.com";
    private static final double MAX_KM = 50;

    private final List<String> mNames = new ArrayList<>();
    private final List<double[]> mPoints = new ArrayList<>();

    Geocoder(File dir) throws Exception {
        for (String line : Files.readAllLines(new File(dir, "gazetteer.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t");
            mNames.add(fields[0].trim());
            mPoints.add(new double[] {Double.parseDouble(fields[1].trim()), Double.parseDouble(fields[2].trim())});
        }
    }

    @Override
    public void handle(StubServer.Request request) throws Exception {
        if (!request.path.equals("/maps/api/geocode/json")) {
            request.json(404, Map.of("status", "NOT_FOUND", "results", List.of()));
            return;
        }
        String latlng = request.field("latlng");
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            request.json(400, Map.of("status", "INVALID_REQUEST", "results", List.of()));
            return;
        }
        int nearest = -1;
        double best = MAX_KM;
        for (int i = 0; i < mPoints.size(); i++) {
            double km = ContentApi.metres(lat, lng, mPoints.get(i)[0], mPoints.get(i)[1]) / 1000;
            if (km <= best) {
                best = km;
                nearest = i;
            }
        }
        if (nearest < 0) {
            request.json(200, Map.of("status", "ZERO_RESULTS", "results", List.of()));
            return;
        }
        double[] point = mPoints.get(nearest);
        request.json(200, Map.of("status", "OK", "results", List.of(Map.of(
                "formatted_address", mNames.get(nearest),
                "geometry", Map.of("location", Map.of("lat", point[0], "lng", point[1]))))));
    }
}
