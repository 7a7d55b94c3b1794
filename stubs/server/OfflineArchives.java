/*
 * Part of the local replacement server (see StubServer.java): the offline data and offline map
 * update servers and the archives they hand out.
 *
 * http://offline.{prod,preprod}.tourguide.example
 *   /latest.php?version=&lang=<xx>&app=<source>[,<zone>...]&device=  (GET or POST) per source
 *       {"version":3,"url":".../<source>_<xx>_3.zip","size":..,"diffs":[{"from":1,"to":2,..},{"from":2,"to":3,..}]}
 *       ({"version":0} for a source this server does not know)
 *   /<source>_<xx>_<N>.zip (N 1 to 3)  a full archive: data/<B64URL(path)> (data/<B64URL("root")> for
 *       "/") holding the envelope that the content API (ContentApi) answers for every item of the
 *       source and every object its listings show, and medias/<B64(url)> holding the media files
 *       of the sample data that they name (images at 320x240)
 *   /<source>_<xx>_diff_<from>_<to>.zip  a diff archive: the side menu and the home again
 * http://carto.{prod,preprod}.tourguide.example
 *   /latest.php?...&app=<sources>  {"url":".../<source>_2026-12-01.mbtiles","size":..,"date":"2026-12-01"}
 *       for a guide ({"url":"","size":0,"date":"0"} for its zones, which use the guide's map)
 *   /<source>_2026-12-01.mbtiles  data/map.mbtiles: an MBTiles file (made once with python3's
 *       sqlite3) with 2 x 2 plain tiles of Valbourg at zoom levels 12, 13 and 14
 * The archives are built from the sample data on first use and kept. Downloads answer
 * "Range: bytes=<n>-" with 206 and the rest.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class OfflineArchives {

    static final int VERSION = 3;
    static final String MAP_DATE = "2026-12-01";

    private static final Pattern FULL = Pattern.compile("^/([A-Za-z0-9-]+)_[a-z]{2}_([0-9]+)\\.zip$");
    private static final Pattern DIFF = Pattern.compile("^/([A-Za-z0-9-]+)_[a-z]{2}_diff_([0-9]+)_([0-9]+)\\.zip$");
    private static final Pattern MAP = Pattern.compile("^/([A-Za-z0-9-]+)_" + MAP_DATE + "\\.mbtiles$");
    private static final Pattern MEDIA = Pattern.compile("http://" + Pattern.quote(Media.HOST) + "/[^\"\\s?\\\\]+");

    private final ContentApi mContent;
    private final byte[] mMap;
    /** "full:<source>" or "diff:<source>" -> archive bytes */
    private final Map<String, byte[]> mArchives = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mMedias = new ConcurrentHashMap<>();

    OfflineArchives(File dir, ContentApi content) throws IOException {
        mContent = content;
        mMap = Files.readAllBytes(new File(dir, "map.mbtiles").toPath());
        // Built ahead in the background (a few seconds), once this server answers
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        Thread warm = new Thread(() -> {
            try {
                Thread.sleep(500);
                for (File file : files) {
                    String source = file.getName().replaceFirst("\\.json$", "");
                    if (mContent.isSource(source)) {
                        full(source);
                        diff(source);
                    }
                }
            } catch (Exception e) {
                System.out.println("offline archives not built ahead: " + e);
            }
        });
        warm.setDaemon(true);
        warm.start();
    }

    /** The offline data updates and their archives. */
    void data(StubServer.Request request) throws Exception {
        String path = request.exchange.getRequestURI().getPath();
        Matcher full = FULL.matcher(path);
        Matcher diff = DIFF.matcher(path);
        if (path.equals("/latest.php")) {
            String lang = request.field("lang") == null ? "fr" : request.field("lang");
            Map<String, Object> answer = new LinkedHashMap<>();
            for (String source : sources(request)) {
                if (!mContent.isSource(source)) {
                    answer.put(source, Map.of("version", 0));
                    continue;
                }
                String base = "http://" + request.host + "/" + source + "_" + lang;
                Map<String, Object> latest = new LinkedHashMap<>();
                latest.put("version", VERSION);
                latest.put("url", base + "_" + VERSION + ".zip");
                latest.put("size", full(source).length);
                latest.put("diffs", List.of(
                        Map.of("from", 1, "to", 2, "url", base + "_diff_1_2.zip", "size", diff(source).length),
                        Map.of("from", 2, "to", 3, "url", base + "_diff_2_3.zip", "size", diff(source).length)));
                answer.put(source, latest);
            }
            request.json(200, answer);
        } else if (full.matches() && mContent.isSource(full.group(1)) && between(full.group(2), 1, VERSION)) {
            download(request, "application/zip", full(full.group(1)));
        } else if (diff.matches() && mContent.isSource(diff.group(1)) && between(diff.group(2), 1, VERSION - 1)
                && Integer.parseInt(diff.group(3)) == Integer.parseInt(diff.group(2)) + 1) {
            download(request, "application/zip", diff(diff.group(1)));
        } else {
            request.text(404, "no such archive");
        }
    }

    /** The offline map updates and the maps. */
    void map(StubServer.Request request) throws Exception {
        String path = request.exchange.getRequestURI().getPath();
        Matcher map = MAP.matcher(path);
        if (path.equals("/latest.php")) {
            Map<String, Object> answer = new LinkedHashMap<>();
            for (String source : sources(request)) {
                answer.put(source, mContent.isGuide(source)
                        ? Map.of("url", "http://" + request.host + "/" + source + "_" + MAP_DATE + ".mbtiles",
                                "size", mMap.length, "date", MAP_DATE)
                        : Map.of("url", "", "size", 0, "date", "0"));
            }
            request.json(200, answer);
        } else if (map.matches() && mContent.isGuide(map.group(1))) {
            download(request, "application/vnd.sqlite3", mMap);
        } else {
            request.text(404, "no such map");
        }
    }

    private static List<String> sources(StubServer.Request request) {
        String app = request.field("app");
        return app == null || app.isEmpty() ? List.of() : Arrays.asList(app.split(","));
    }

    private static boolean between(String number, int min, int max) {
        int n = Integer.parseInt(number);
        return n >= min && n <= max;
    }

    /** The whole file, or from byte n on with 206 for "Range: bytes=n-". */
    private static void download(StubServer.Request request, String type, byte[] bytes) throws IOException {
        String range = request.exchange.getRequestHeaders().getFirst("Range");
        Matcher from = range == null ? null : Pattern.compile("^bytes=([0-9]+)-$").matcher(range.trim());
        request.exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from != null && from.matches()) {
            int start = (int) Math.min(Long.parseLong(from.group(1)), bytes.length);
            if (start >= bytes.length) {
                request.exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                request.text(416, "range not satisfiable");
                return;
            }
            request.exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
            request.send(206, type, Arrays.copyOfRange(bytes, start, bytes.length));
        } else {
            request.send(200, type, bytes);
        }
    }

    private synchronized byte[] full(String source) throws Exception {
        byte[] zip = mArchives.get("full:" + source);
        if (zip == null) {
            Map<String, Object> items = mContent.offlineItems(source);
            Set<String> medias = new TreeSet<>();
            Matcher media = MEDIA.matcher(Json.write(items));
            while (media.find()) {
                medias.add(media.group());
            }
            zip = zip(items, medias);
            mArchives.put("full:" + source, zip);
        }
        return zip;
    }

    private synchronized byte[] diff(String source) throws Exception {
        byte[] zip = mArchives.get("diff:" + source);
        if (zip == null) {
            Map<String, Object> items = new LinkedHashMap<>(mContent.offlineItems(source));
            items.keySet().retainAll(Set.of("/", "/home"));
            zip = zip(items, Set.of());
            mArchives.put("diff:" + source, zip);
        }
        return zip;
    }

    private byte[] zip(Map<String, Object> items, Set<String> medias) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, Object> item : items.entrySet()) {
                String path = item.getKey().equals("/") ? "root" : item.getKey().substring(1);
                put(zip, "data/" + Base64.getUrlEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8)),
                        Json.write(item.getValue()).getBytes(StandardCharsets.UTF_8));
            }
            for (String url : medias) {
                byte[] bytes = media(url);
                if (bytes != null) {
                    put(zip, "medias/" + Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8)), bytes);
                }
            }
        }
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    /** A media file of the sample data, fetched from this same server (images smaller). */
    private byte[] media(String url) throws IOException {
        byte[] bytes = mMedias.get(url);
        if (bytes == null) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.endsWith(".jpg") ? url + "?w=320&h=240" : url).openConnection();
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                bytes = in.readAllBytes();
            }
            mMedias.put(url, bytes);
        }
        return bytes;
    }
}
