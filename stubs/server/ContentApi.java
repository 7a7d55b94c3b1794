/*
 * Part of the local replacement server (see StubServer.java): the content JSON API,
 * http://{prod,preprod}.tourguide.example/<source>/<lang>/<device><path>.
 *
 * Data (stubs/server/data): <source>.json maps item paths ("/", "/home", "/restaurants"...) to
 * items; a zone's file holds only what differs from the guide that lists the zone, and an item
 * with "extends": "<source>:<path>" is that item with its own keys merged over it. sheets.json
 * holds every object that listings show (sheets, routes, pdf, pictures...), addressed as
 * ".../detail/<id>". A string "today", "today+N" or "today-N" anywhere is a date N days away.
 * Server-side keys: a listing's "select" ({field: [allowed values]}) picks its objects, and each
 * of its "facets" reads the object field named by "field" (default: the facet id). Objects carry
 * the fields that esTermFilter names: "zone" (zone_filter_id) and "routes" (route_section_filter_id).
 *
 * Every answer is the envelope {"status":{"success":true},"result":{...}}. Listings are computed
 * per request: select, esTermFilter, search, facets; sorted by distance from lat/lng; count,
 * content[start, start + limit), geolocs of all matches when geolocAlso=true, facets with counts.
 * Comments and pictures posted to a sheet (action=postComment|postAudioComment|postPhoto) are
 * kept in memory and shown in later answers. For tests, ".../detail/<id>?action=received" lists
 * every comment form posted to that sheet as received: each field decoded (Base64 values as
 * text), the audio part as its size in bytes ("audio_bytes").
 */

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Loads the JSON data once, at construction: sheets.json fills the object table, each other .json
 * file except pages.json becomes one source's path-to-item map, and each source's root
 * metadata.app.zones ties zone labels to that source and to their esTermValue. In handle, post
 * actions go to submit, which keeps comments and pictures in concurrent maps that detail, overview
 * and summary read back. Other requests go to answer, which serves an object, the /allsheets
 * selection, a listing or a plain item, resolving items through the zone's guide and their extends
 * chain. Listings filter objects with matches, and facetsWithCounts reruns it leaving out one
 * facet at a time.
 */
final class ContentApi implements StubServer.Handler {

    private static final Pattern DETAIL = Pattern.compile("^(.*)/detail/([^/]+)$");
    private static final Pattern RELATIVE_DATE = Pattern.compile("^today(?:([+-]\\d+))?$");
    private static final Set<String> LISTINGS = Set.of("list", "list2", "closable_list", "list_highlighted",
            "aroundme", "search");
    private static final Set<String> CHOICES = Set.of("checkboxes", "check", "avis_checkboxes", "radio");
    private static final Set<String> RANGES = Set.of("numberrange", "number_range", "range_slider", "slider");
    private static final Set<String> DATES = Set.of("daterange", "date_range");
    /** The object field a zone's esTermValue is matched against (the app's zone_filter_id). */
    private static final String ZONE_FIELD = "zone";
    /** What a row (overview) keeps of an object or item. */
    private static final List<String> OVERVIEW_KEYS = List.of("type", "name", "img", "neighborhood", "city",
            "start_date", "end_date", "geolocation", "can_display_as_menu", "available_offline", "has_coupon",
            "comment_summary", "ratings", "bordereau", "subtheme", "fairguest", "has_ze_visit", "coupon_name",
            "description", "catchphrase", "length", "coordinates", "color", "transportations", "url",
            "url_params", "document", "picture", "postcard_frames_url", "count", "display_count", "id_playlist");

    private final Media mMedia;
    /** source -> path -> item */
    private final Map<String, Map<String, Object>> mItems = new HashMap<>();
    /** zone label -> the source whose side menu lists it */
    private final Map<String, String> mGuideOfZone = new HashMap<>();
    private final Map<String, String> mZoneTerm = new HashMap<>();
    /** object id -> object, in file order */
    private final Map<String, Map<String, Object>> mObjects = new LinkedHashMap<>();
    private final Map<String, List<Object>> mPostedComments = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> mPostedPictures = new ConcurrentHashMap<>();
    /** object id -> comment forms as received, newest last */
    private final Map<String, List<Object>> mReceivedComments = new ConcurrentHashMap<>();

    ContentApi(File dir, Media media) throws Exception {
        mMedia = media;
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json") && !name.equals("pages.json"));
        Arrays.sort(files);
        for (File file : files) {
            Object json = relativeDates(Json.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
            String name = file.getName().replaceFirst("\\.json$", "");
            if (name.equals("sheets")) {
                Json.arr(json).forEach(o -> mObjects.put(String.valueOf(Json.obj(o).get("id")), Json.obj(o)));
            } else {
                mItems.put(name, Json.obj(json));
            }
        }
        mItems.forEach((source, items) -> {
            Map<String, Object> app = path(items.get("/"), "metadata", "app");
            List<Object> zones = app == null ? null : Json.arr(app.get("zones"));
            for (Object zone : zones == null ? List.of() : zones) {
                String label = String.valueOf(Json.obj(zone).get("label"));
                mGuideOfZone.put(label, source);
                Object term = Json.obj(zone).get("esTermValue");
                if (term != null) {
                    mZoneTerm.put(label, term.toString());
                }
            }
        });
    }

    @Override
    public void handle(StubServer.Request request) throws Exception {
        String[] segments = request.exchange.getRequestURI().getPath().split("/", 5);
        if (segments.length < 4 || !(mItems.containsKey(segments[1]) || mGuideOfZone.containsKey(segments[1]))) {
            request.json(404, failure("expected /<source>/<lang>/<device>/<path> with a known source"));
            return;
        }
        String source = segments[1];
        String path = "/" + (segments.length > 4 ? segments[4] : "");
        path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;

        String action = request.field("action");
        if (action != null && action.startsWith("post")) {
            submit(request, path, action);
            return;
        }
        if ("received".equals(action)) {
            Matcher detail = DETAIL.matcher(path);
            List<Object> received = detail.matches() ? mReceivedComments.get(detail.group(2)) : null;
            request.json(200, Map.of("status", Map.of("success", true), "result",
                    Map.of("received", received == null ? List.of() : received)));
            return;
        }
        Object result = answer(source, path, new Query(request));
        if (result == null) {
            request.json(404, failure("no item " + source + ":" + path));
        } else {
            request.json(200, Map.of("status", Map.of("success", true), "result", result));
        }
    }

    private static Map<String, Object> failure(String message) {
        return Map.of("status", Map.of("success", false, "message", message));
    }

    // ------------------------------------------------------- offline archives (OfflineArchives)

    boolean isSource(String source) {
        return mItems.containsKey(source) || mGuideOfZone.containsKey(source);
    }

    /** A guide (its zones use its offline map). */
    boolean isGuide(String source) {
        return mItems.containsKey(source) && !mGuideOfZone.containsKey(source);
    }

    /**
     * Path -> envelope of every item of a source (a zone's and its guide's), its listings whole
     * and, for a zone, kept to the zone's objects, and of every object that they show.
     */
    Map<String, Object> offlineItems(String source) {
        Set<String> paths = new TreeSet<>(mItems.getOrDefault(source, Map.of()).keySet());
        String guide = mGuideOfZone.get(source);
        if (guide != null) {
            paths.addAll(mItems.get(guide).keySet());
        }
        Map<String, Object> items = new LinkedHashMap<>();
        for (String path : paths) {
            Query query = new Query();
            String term = mZoneTerm.get(source);
            if (term != null) {
                query.terms.add(Map.of("field", ZONE_FIELD, "values", List.of(term)));
            }
            Map<String, Object> result = answer(source, path, query);
            if (result == null) {
                continue;
            }
            items.put(path, Map.of("status", Map.of("success", true), "result", result));
            for (Object row : listOrEmpty(result.get("content"))) {
                Object id = row instanceof Map ? Json.obj(row).get("id") : null;
                Matcher detail = DETAIL.matcher(String.valueOf(id));
                if (id != null && detail.matches() && mObjects.containsKey(detail.group(2))) {
                    items.put(id.toString(), Map.of("status", Map.of("success", true), "result", detail(detail.group(2), id.toString())));
                }
            }
        }
        return items;
    }

    // ---------------------------------------------------------------------------------- items

    private Map<String, Object> answer(String source, String path, Query query) {
        Matcher detail = DETAIL.matcher(path);
        if (detail.matches()) {
            return detail(detail.group(2), path);
        }
        if (path.equals("/allsheets")) {
            return sheetsByIds(query);
        }
        Map<String, Object> item = item(source, path);
        if (item == null) {
            return null;
        }
        if (LISTINGS.contains(String.valueOf(item.get("type")))) {
            return listing(path, item, query);
        }
        List<Object> content = Json.arr(item.get("content"));
        if (content != null) {
            item.put("content", content.stream().map(e -> reference(source, Json.obj(e))).collect(Collectors.toList()));
        }
        return item;
    }

    /** A copy of the item at path for source, looked up in the source, then in its guide. */
    private Map<String, Object> item(String source, String path) {
        Object item = mItems.getOrDefault(source, Map.of()).get(path);
        if (item == null) {
            String guide = mGuideOfZone.get(source);
            return guide == null ? null : item(guide, path);
        }
        Map<String, Object> copy = Json.obj(Json.copy(item));
        Object base = copy.remove("extends");
        if (base != null) {
            String ref = base.toString();
            int colon = ref.indexOf(':');
            Map<String, Object> merged = item(ref.substring(0, colon), ref.substring(colon + 1));
            merge(merged, copy);
            return merged;
        }
        return copy;
    }

    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((key, value) -> {
            if (value instanceof Map && into.get(key) instanceof Map) {
                merge(Json.obj(into.get(key)), Json.obj(value));
            } else {
                into.put(key, value);
            }
        });
    }

    /**
     * A content entry that names an item or object by "id" becomes its overview, with the
     * entry's own keys kept over it; a listing's overview gets its count (zone-filtered).
     */
    private Map<String, Object> reference(String source, Map<String, Object> entry) {
        if (entry == null || entry.get("id") == null) {
            return entry;
        }
        String id = entry.get("id").toString();
        Matcher detail = DETAIL.matcher(id);
        Map<String, Object> overview = null;
        if (detail.matches() && mObjects.containsKey(detail.group(2))) {
            overview = overview(mObjects.get(detail.group(2)), id);
        } else if (!detail.matches()) {
            Map<String, Object> item = item(source, id);
            if (item != null) {
                overview = overview(item, id);
                if (LISTINGS.contains(String.valueOf(item.get("type"))) && !item.containsKey("count")) {
                    Query zone = new Query();
                    String term = mZoneTerm.get(source);
                    if (term != null) {
                        zone.terms.add(Map.of("field", ZONE_FIELD, "values", List.of(term)));
                    }
                    overview.put("count", matches(item, zone, facetSpecs(item), zone.facets, null).size());
                }
            }
        }
        if (overview == null) {
            return entry;
        }
        overview.putAll(entry);
        return overview;
    }

    private Map<String, Object> overview(Map<String, Object> item, String id) {
        Map<String, Object> overview = new LinkedHashMap<>();
        overview.put("id", id);
        for (String key : OVERVIEW_KEYS) {
            if (item.containsKey(key)) {
                overview.put(key, Json.copy(item.get(key)));
            }
        }
        Object summary = summary(String.valueOf(item.get("id")), item);
        if (summary != null) {
            overview.put("comment_summary", summary);
        }
        return overview;
    }

    private List<Object> comments(String objectId, Map<String, Object> object) {
        List<Object> all = new ArrayList<>(mPostedComments.getOrDefault(objectId, List.of()));
        List<Object> given = Json.arr(object.get("comments"));
        all.addAll(given == null ? List.of() : given);
        return all;
    }

    private Map<String, Object> summary(String objectId, Map<String, Object> object) {
        if (mObjects.get(objectId) != object) {
            return null;
        }
        List<Object> comments = comments(objectId, object);
        if (comments.isEmpty()) {
            return null;
        }
        double total = 0;
        for (Object comment : comments) {
            total += number(Json.obj(comment).get("score"));
        }
        return Map.of("count", comments.size(), "average", Math.round(total / comments.size()));
    }

    /** A sheet, route or other object, with its posted comments and pictures. */
    private Map<String, Object> detail(String objectId, String path) {
        Map<String, Object> object = mObjects.get(objectId);
        if (object == null) {
            return null;
        }
        Map<String, Object> result = Json.obj(Json.copy(object));
        result.put("id", path);
        List<Object> comments = comments(objectId, object);
        if (!comments.isEmpty()) {
            result.put("comments", Json.copy(comments));
            result.put("comment_summary", summary(objectId, object));
        }
        List<Object> posted = mPostedPictures.get(objectId);
        if (posted != null) {
            List<Object> pictures = Json.arr(result.get("pictures"));
            if (pictures == null) {
                pictures = new ArrayList<>();
                Map<String, Object> img = Json.obj(result.get("img"));
                if (img != null) {
                    pictures.add(Map.of("url", img.get("url")));
                }
                result.put("pictures", pictures);
            }
            pictures.addAll(Json.arr(Json.copy(posted)));
        }
        // A route's POI media naming an object by "id" alone gets that object's overview.
        for (Object poi : listOrEmpty(result.get("pois"))) {
            List<Object> medias = Json.arr(Json.obj(poi).get("medias"));
            for (int i = 0; medias != null && i < medias.size(); i++) {
                Map<String, Object> media = Json.obj(medias.get(i));
                Object id = media.get("id");
                if (id != null && !media.containsKey("type") && mObjects.containsKey(id.toString())) {
                    Map<String, Object> overview = overview(mObjects.get(id.toString()), id.toString());
                    overview.putAll(media);
                    medias.set(i, overview);
                }
            }
        }
        return result;
    }

    /** The sheets whose ids the app sends (object ids or ids ending in /detail/<id>). */
    private Map<String, Object> sheetsByIds(Query query) {
        List<Object> content = new ArrayList<>();
        for (String id : query.ids) {
            String objectId = id.substring(id.lastIndexOf('/') + 1);
            if (mObjects.containsKey(objectId)) {
                content.add(overview(mObjects.get(objectId), "/allsheets/detail/" + objectId));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", "/allsheets");
        result.put("type", "list");
        result.put("name", query.name == null ? "Sélection" : query.name);
        result.put("count", content.size());
        result.put("content", slice(content, query));
        return result;
    }

    // ------------------------------------------------------------------------------- listings

    private Map<String, Object> listing(String path, Map<String, Object> listing, Query query) {
        List<Map<String, Object>> specs = facetSpecs(listing);
        List<Map<String, Object>> matches = matches(listing, query, specs, query.facets, null);
        if (!Double.isNaN(query.lat)) {
            // Objects without a position first, as the app's own DistanceComparator does.
            matches.sort(Comparator.comparingDouble(o -> Double.isNaN(distance(o, query)) ? -1 : distance(o, query)));
        }
        Map<String, Object> result = listing;
        result.remove("select");
        result.put("id", path);
        result.put("count", matches.size());
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> object : matches) {
            rows.add(overview(object, path + "/detail/" + object.get("id")));
        }
        result.put("content", slice(rows, query));
        if (query.geolocs) {
            List<Object> geolocs = new ArrayList<>();
            for (Map<String, Object> object : matches) {
                Map<String, Object> position = Json.obj(object.get("geolocation"));
                if (position != null) {
                    geolocs.add(Map.of("id", String.valueOf(object.get("id")),
                            "lat", position.get("latitude"), "lng", position.get("longitude")));
                }
            }
            result.put("geolocs", geolocs);
        }
        if (!specs.isEmpty()) {
            result.put("facets", facetsWithCounts(listing, query, specs));
        }
        if (query.search != null || "search".equals(result.get("type"))) {
            result.put("search", query.search == null ? "" : query.search);
        }
        return result;
    }

    private static List<Object> slice(List<Object> rows, Query query) {
        int from = Math.min(rows.size(), Math.max(0, query.start));
        int to = (int) Math.min(rows.size(), (long) from + query.limit);
        return new ArrayList<>(rows.subList(from, to));
    }

    private static List<Map<String, Object>> facetSpecs(Map<String, Object> listing) {
        return listOrEmpty(listing.get("facets")).stream().map(Json::obj).collect(Collectors.toList());
    }

    /** The listing's objects that pass select, esTermFilter, search and every facet but one. */
    private List<Map<String, Object>> matches(Map<String, Object> listing, Query query,
            List<Map<String, Object>> specs, Map<String, Object> facets, String exceptFacet) {
        Map<String, Object> select = Json.obj(listing.get("select"));
        List<Map<String, Object>> result = new ArrayList<>();
        objects:
        for (Map<String, Object> object : mObjects.values()) {
            for (Map.Entry<String, Object> rule : (select == null ? Map.<String, Object>of() : select).entrySet()) {
                if (!intersects(values(object, rule.getKey()), strings(rule.getValue()))) {
                    continue objects;
                }
            }
            for (Map<String, Object> term : query.terms) {
                if (!intersects(values(object, String.valueOf(term.get("field"))), strings(term.get("values")))) {
                    continue objects;
                }
            }
            if (query.search != null && !matchesText(object, query.search)) {
                continue;
            }
            for (Map<String, Object> spec : specs) {
                Map<String, Object> filter = Json.obj(facets.get(String.valueOf(spec.get("id"))));
                if (filter != null && !spec.get("id").equals(exceptFacet) && !matches(spec, filter, object, query)) {
                    continue objects;
                }
            }
            result.add(object);
        }
        return result;
    }

    private static boolean matches(Map<String, Object> spec, Map<String, Object> filter, Map<String, Object> object,
            Query query) {
        String type = String.valueOf(spec.get("type"));
        Object values = filter.get("values");
        List<String> field = values(object, field(spec));
        if (CHOICES.contains(type)) {
            return strings(values).isEmpty() || intersects(field, strings(values));
        }
        if (type.equals("expandable_checkboxes")) {
            List<String> keys = strings(values);
            Map<String, Object> subFilters = Json.obj(filter.get("subValues"));
            for (String key : keys.isEmpty() ? field : keys) {
                if (!field.contains(key)) {
                    continue;
                }
                Map<String, Object> subSpec = subFacet(spec, key);
                Map<String, Object> sub = subFilters == null ? null : Json.obj(subFilters.get(key));
                Map<String, Object> subFilter = sub == null || subSpec == null ? null
                        : Json.obj(sub.get(String.valueOf(subSpec.get("id"))));
                if (subFilter == null || matches(subSpec, subFilter, object, query)) {
                    return true;
                }
            }
            return false;
        }
        if (type.equals("slider") && "distance".equals(spec.get("displayAs"))) {
            double max = number(Json.obj(values) == null ? values : Json.obj(values).get("max"));
            return Double.isNaN(query.lat) || distance(object, query) <= max;
        }
        if (type.equals("slider") && !(values instanceof Map)) {
            return field.stream().anyMatch(v -> number(v) <= number(values));
        }
        if (RANGES.contains(type)) {
            Map<String, Object> range = Json.obj(values);
            double min = range == null ? Double.NaN : number(range.get("min"));
            double max = range == null ? Double.NaN : number(range.get("max"));
            return field.stream().anyMatch(v -> !(number(v) < min) && !(number(v) > max));
        }
        if (DATES.contains(type)) {
            Map<String, Object> range = Json.obj(values);
            Object start = object.get("start_date");
            if (range == null || start == null) {
                return true;
            }
            Object end = object.getOrDefault("end_date", start);
            return start.toString().compareTo(String.valueOf(range.get("end"))) <= 0
                    && end.toString().compareTo(String.valueOf(range.get("start"))) >= 0;
        }
        return true;
    }

    /** The facets as the app reads them: choice counts over the matches of every other facet. */
    private List<Object> facetsWithCounts(Map<String, Object> listing, Query query, List<Map<String, Object>> specs) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> spec : specs) {
            Map<String, Object> facet = Json.obj(Json.copy(spec));
            facet.remove("field");
            String type = String.valueOf(spec.get("type"));
            if (CHOICES.contains(type) || type.equals("expandable_checkboxes")) {
                List<Map<String, Object>> others = matches(listing, query, specs, query.facets, String.valueOf(spec.get("id")));
                for (Object c : listOrEmpty(facet.get("choices"))) {
                    Map<String, Object> choice = Json.obj(c);
                    String key = String.valueOf(choice.get("key"));
                    List<Map<String, Object>> having = others.stream()
                            .filter(o -> values(o, field(spec)).contains(key)).collect(Collectors.toList());
                    choice.put("count", having.size());
                    Map<String, Object> subSpec = subFacet(spec, key);
                    if (subSpec != null) {
                        Map<String, Object> sub = Json.obj(Json.arr(choice.get("subValues")).get(0));
                        sub.remove("field");
                        for (Object sc : listOrEmpty(sub.get("choices"))) {
                            String subKey = String.valueOf(Json.obj(sc).get("key"));
                            Json.obj(sc).put("count", having.stream()
                                    .filter(o -> values(o, field(subSpec)).contains(subKey)).count());
                        }
                    }
                }
            }
            result.add(facet);
        }
        return result;
    }

    private static Map<String, Object> subFacet(Map<String, Object> spec, String key) {
        for (Object c : listOrEmpty(spec.get("choices"))) {
            Map<String, Object> choice = Json.obj(c);
            List<Object> subValues = Json.arr(choice.get("subValues"));
            if (key.equals(String.valueOf(choice.get("key"))) && subValues != null && subValues.size() == 1) {
                return Json.obj(subValues.get(0));
            }
        }
        return null;
    }

    private static String field(Map<String, Object> spec) {
        return String.valueOf(spec.getOrDefault("field", spec.get("id")));
    }

    private static boolean matchesText(Map<String, Object> object, String search) {
        StringBuilder text = new StringBuilder();
        for (String key : List.of("name", "subtitle", "description", "catchphrase", "address", "city",
                "neighborhood", "theme", "cuisine")) {
            text.append(' ').append(object.getOrDefault(key, ""));
        }
        String haystack = normalize(text.toString().replaceAll("<[^>]*>", " "));
        for (String word : normalize(search).split("\\s+")) {
            if (!word.isEmpty() && !haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    // -------------------------------------------------------------------- comments, pictures

    private void submit(StubServer.Request request, String path, String action) throws Exception {
        Matcher detail = DETAIL.matcher(path);
        String objectId = detail.matches() ? detail.group(2) : null;
        if (objectId == null || !mObjects.containsKey(objectId)) {
            request.json(404, failure("no sheet " + path));
            return;
        }
        Map<String, Object> posted = new LinkedHashMap<>();
        if (action.equals("postPhoto")) {
            byte[] photo = request.files.get("photo");
            if (photo == null || photo.length == 0) {
                request.json(400, failure("no photo"));
                return;
            }
            posted.put("url", mMedia.store(photo, "jpg"));
            posted.put("author", StubServer.b64Text(request.field("author")));
            posted.put("copyright", "");
            mPostedPictures.computeIfAbsent(objectId, k -> new CopyOnWriteArrayList<>()).add(posted);
        } else if (action.equals("postComment") || action.equals("postAudioComment")) {
            String date = StubServer.b64Text(request.field("date"));
            posted.put("date", date == null ? LocalDate.now().toString() : date);
            posted.put("title", StubServer.b64Text(request.field("title")));
            posted.put("author", StubServer.b64Text(request.field("author")));
            posted.put("score", (long) number(StubServer.b64Text(request.field("score"))));
            if (action.equals("postComment")) {
                posted.put("message", StubServer.b64Text(request.field("comment")));
            } else {
                byte[] audio = request.files.get("audio");
                if (audio == null || audio.length == 0) {
                    request.json(400, failure("no audio"));
                    return;
                }
                posted.put("urlAudio", mMedia.store(audio, "aif"));
            }
            mPostedComments.computeIfAbsent(objectId, k -> new CopyOnWriteArrayList<>()).add(0, posted);
            Map<String, Object> received = new LinkedHashMap<>();
            request.fields.forEach((name, values) -> received.put(name,
                    name.equals("version") || name.equals("action") || name.equals("uuid") ? values.get(0)
                            : StubServer.b64Text(values.get(0))));
            request.files.forEach((name, bytes) -> received.put(name + "_bytes", (long) bytes.length));
            mReceivedComments.computeIfAbsent(objectId, k -> new CopyOnWriteArrayList<>()).add(received);
        } else {
            request.json(400, failure("unknown action " + action));
            return;
        }
        request.json(200, Map.of("status", Map.of("success", true), "result", Map.of()));
    }

    // ------------------------------------------------------------------------------- helpers

    /** What the app sends: start, limit, lat, lng, geolocAlso, search, facets, esTermFilter, idsSheets, name. */
    static final class Query {
        double lat = Double.NaN;
        double lng = Double.NaN;
        int start;
        int limit = Integer.MAX_VALUE;
        boolean geolocs;
        String search;
        String name;
        Map<String, Object> facets = new HashMap<>();
        final List<Map<String, Object>> terms = new ArrayList<>();
        List<String> ids = new ArrayList<>();

        Query() {
        }

        Query(StubServer.Request request) {
            lat = number(request.field("lat"));
            lng = number(request.field("lng"));
            start = (int) orZero(number(request.field("start")));
            double max = number(request.field("limit"));
            limit = Double.isNaN(max) ? Integer.MAX_VALUE : (int) max;
            geolocs = "true".equals(request.field("geolocAlso"));
            String text = StubServer.b64Text(request.field("search"));
            search = text == null || text.isBlank() ? null : text.trim();
            name = StubServer.b64Text(request.field("name"));
            if (request.field("facets") != null) {
                facets = Json.obj(Json.parse(StubServer.b64Text(request.field("facets"))));
            }
            for (String term : request.all("esTermFilter")) {
                terms.add(Json.obj(Json.parse(StubServer.b64Text(term))));
            }
            if (request.field("idsSheets") != null) {
                ids = strings(Json.parse(StubServer.b64Text(request.field("idsSheets"))));
            }
        }
    }

    private static double orZero(double value) {
        return Double.isNaN(value) ? 0 : value;
    }

    static double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? Double.NaN : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static List<Object> listOrEmpty(Object value) {
        List<Object> list = Json.arr(value);
        return list == null ? List.of() : list;
    }

    /** A field's value as strings: each element of an array, or the single value, or none. */
    private static List<String> values(Map<String, Object> object, String field) {
        return strings(object.get(field));
    }

    private static List<String> strings(Object value) {
        if (value == null) {
            return List.of();
        }
        List<Object> list = Json.arr(value);
        return (list == null ? List.of(value) : list).stream().map(String::valueOf).collect(Collectors.toList());
    }

    private static boolean intersects(List<String> a, List<String> b) {
        return a.stream().anyMatch(b::contains);
    }

    private static Map<String, Object> path(Object root, String... keys) {
        Map<String, Object> map = Json.obj(root);
        for (String key : keys) {
            map = map == null ? null : Json.obj(map.get(key));
        }
        return map;
    }

    /** Metres from the request's lat/lng to the object's geolocation; NaN without one. */
    private static double distance(Map<String, Object> object, Query query) {
        Map<String, Object> position = Json.obj(object.get("geolocation"));
        if (position == null || Double.isNaN(query.lat)) {
            return Double.NaN;
        }
        return metres(query.lat, query.lng, number(position.get("latitude")), number(position.get("longitude")));
    }

    /** Great-circle distance in metres (haversine). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dLat = p2 - p1;
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    private static Object relativeDates(Object value) {
        if (value instanceof Map) {
            Json.obj(value).replaceAll((k, v) -> relativeDates(v));
        } else if (value instanceof List) {
            Json.arr(value).replaceAll(ContentApi::relativeDates);
        } else if (value instanceof String) {
            Matcher m = RELATIVE_DATE.matcher((String) value);
            if (m.matches()) {
                return LocalDate.now().plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1))).toString();
            }
        }
        return value;
    }
}
