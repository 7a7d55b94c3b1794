/*
 * Part of the local replacement server (see StubServer.java): a PLAIN STAND-IN for the Facebook
 * sign-in service, https://auth.sample-host.example/facebook/. It is no sign-in
 * service: it keeps in memory which install uuids are "logged" and what they posted.
 *
 * credentials.php?uuid=  {"is_logged":"TRUE"|"FALSE"}
 * login.php?uuid=        an HTML page whose form (POST login.php, field uuid) marks the uuid logged
 *                        and redirects to http://www.city-guide.example/ok; its "cancel" link goes
 *                        to http://www.city-guide.example/ko
 * logout.php?uuid=       marks the uuid not logged
 * post.php?uuid=         records the post (fields version, link_url, path, action, Base64 URL-safe
 *                        for link_url and path); {"is_posted":true|false,"fb_return":"..."}
 */

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class FacebookAuth implements StubServer.Handler {

    static final String OK = "http://www.city-guide.example/ok";
    static final String KO = "http://www.city-guide.example/ko";

    private final Set<String> mLogged = ConcurrentHashMap.newKeySet();
    /** uuid -> posts, each {"link_url","path","action"} decoded */
    private final Map<String, List<Object>> mPosts = new ConcurrentHashMap<>();

    @Override
    public void handle(StubServer.Request request) throws Exception {
        String uuid = request.field("uuid");
        if (uuid == null || uuid.isEmpty()) {
            request.json(400, Map.of("error", "uuid expected"));
            return;
        }
        switch (request.path) {
            case "/facebook/credentials.php":
                request.json(200, Map.of("is_logged", mLogged.contains(uuid) ? "TRUE" : "FALSE"));
                break;
            case "/facebook/login.php":
                if (request.method.equals("POST")) {
                    mLogged.add(uuid);
                    request.exchange.getResponseHeaders().set("Location", OK);
                    request.send(302, "text/html; charset=utf-8", new byte[0]);
                } else {
                    request.send(200, "text/html; charset=utf-8", loginPage(uuid).getBytes(StandardCharsets.UTF_8));
                }
                break;
            case "/facebook/logout.php":
                mLogged.remove(uuid);
                request.json(200, Map.of("is_logged", "FALSE"));
                break;
            case "/facebook/post.php":
                if (!mLogged.contains(uuid)) {
                    request.json(200, Map.of("is_posted", false, "fb_return", "not logged"));
                } else {
                    mPosts.computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>()).add(Map.of(
                            "link_url", String.valueOf(StubServer.b64Text(request.field("link_url"))),
                            "path", String.valueOf(StubServer.b64Text(request.field("path"))),
                            "action", String.valueOf(request.field("action"))));
                    request.json(200, Map.of("is_posted", true, "fb_return", "post " + mPosts.get(uuid).size()));
                }
                break;
            default:
                request.text(404, "no page " + request.path);
        }
    }

    private static String loginPage(String uuid) {
        String safe = uuid.replaceAll("[^A-Za-z0-9-]", "");
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Sign in (stand-in)</title></head><body>"
                + "<p>Sign-in stand-in of the local server.</p>"
                + "<form method=\"post\" action=\"/facebook/login.php\">"
                + "<input type=\"hidden\" name=\"uuid\" value=\"" + safe + "\">"
                + "<button type=\"submit\">Continue</button></form>"
                + "<p><a href=\"" + KO + "\">Cancel</a></p></body></html>";
    }
}
