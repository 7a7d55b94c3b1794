/*
 * Part of the local replacement server (see StubServer.java): the video thumbnail APIs,
 * answered from the video id of the request. Every thumbnail is a made-up image of the media host
 * (Media.java), named after the source and the id.
 *
 *   http://api.dailymotion.com/video/<id>?fields=thumbnail_480_url  {"id","thumbnail_480_url"}
 *   http://vimeo.com/api/v2/video/<id>.json                        {"id","thumbnail_large"}
 *      (the public API answers an array; the app reads an object)
 *   http://img.youtube.com/vi/<id>/0.jpg                           302 to the image
 */

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VideoThumbnails implements StubServer.Handler {

    private static final Pattern DAILYMOTION = Pattern.compile("^/video/([A-Za-z0-9_-]+)$");
    private static final Pattern VIMEO = Pattern.compile("^/api/v2/video/([A-Za-z0-9_-]+)\\.json$");
    private static final Pattern YOUTUBE = Pattern.compile("^/vi/([A-Za-z0-9_-]+)/0\\.jpg$");

    static String image(String source, String id) {
        return "http://" + Media.HOST + "/img/video-" + source + "-" + id + ".jpg";
    }

    @Override
    public void handle(StubServer.Request request) throws Exception {
        String path = request.exchange.getRequestURI().getPath();
        Matcher m;
        if (request.host.equals("api.dailymotion.com") && (m = DAILYMOTION.matcher(path)).matches()) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("id", m.group(1));
            answer.put("thumbnail_480_url", image("dailymotion", m.group(1)));
            request.json(200, answer);
        } else if (request.host.equals("vimeo.com") && (m = VIMEO.matcher(path)).matches()) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("id", m.group(1));
            answer.put("thumbnail_large", image("vimeo", m.group(1)));
            request.json(200, answer);
        } else if (request.host.equals("img.youtube.com") && (m = YOUTUBE.matcher(path)).matches()) {
            request.exchange.getResponseHeaders().set("Location", image("youtube", m.group(1)));
            request.text(302, "see " + image("youtube", m.group(1)));
        } else {
            request.text(404, "no such video");
        }
    }
}
