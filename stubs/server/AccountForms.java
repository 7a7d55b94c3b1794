/*
 * Part of the local replacement server (see StubServer.java): the HTML forms of the account API,
 * which the app shows in a web view. State is kept in memory, in the maps (sessions,
 * users) and here (passwords, pending activations and recoveries).
 *
 * GET  /myaccount/forms/offline/login     sign-in form (fields email, password)
 * POST /myaccount/forms/offline/login     right password of an active account: a new session,
 *                                         "Set-Cookie: stub_session=<session>" and a redirect to
 *                                         /myaccount/forms/offline/login_success; else the form
 *                                         again with its error
 * GET  /myaccount/forms/offline/register  registration form (email, password, firstname, lastname,
 *                                         cgu); POST adds an inactive account and shows the
 *                                         activation link a mail would carry
 * GET  /myaccount/forms/offline/cgu       the terms
 * GET  /myaccount/activate?code=          activates the account of that code
 * GET  /myaccount/recovery                form (email); POST shows the link a mail would carry
 * GET  /myaccount/confirmation?token=     new password form; POST sets it
 *
 * Links between the forms go to <host>/<register|login|cgu|activate|recovery|confirmation>, host
 * being the query's "host" (http://<package>), which the app routes back here. The seeded user
 * 1001 signs in with camille.martin@example.org / valbourg.
 */

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class AccountForms {

    private static final String FORMS = "/myaccount/forms/offline/";

    /** One account: its user id, password and whether it is activated. */
    private static final class Login {
        final String user;
        volatile String password;
        volatile boolean active;

        Login(String user, String password, boolean active) {
            this.user = user;
            this.password = password;
            this.active = active;
        }
    }

    private final Map<String, String> mSessions;
    private final Map<String, Map<String, Object>> mUsers;
    /** email -> account */
    private final Map<String, Login> mLogins = new ConcurrentHashMap<>();
    /** activation code -> email */
    private final Map<String, String> mActivations = new ConcurrentHashMap<>();
    /** recovery token -> email */
    private final Map<String, String> mRecoveries = new ConcurrentHashMap<>();
    private final AtomicInteger mNextId = new AtomicInteger(2000);

    AccountForms(Map<String, String> sessions, Map<String, Map<String, Object>> users) {
        mSessions = sessions;
        mUsers = users;
        mLogins.put("camille.martin@example.org", new Login("1001", "valbourg", true));
    }

    /** Answers the form calls; false when the path is none of them. */
    boolean handle(StubServer.Request request) throws Exception {
        boolean post = request.method.equals("POST");
        switch (request.path) {
            case FORMS + "login":
                if (post) {
                    login(request);
                } else {
                    page(request, "Sign in", loginForm(request, null));
                }
                return true;
            case FORMS + "login_success":
                page(request, "Signed in", "<p>You are signed in.</p>");
                return true;
            case FORMS + "register":
                register(request, post);
                return true;
            case FORMS + "cgu":
                page(request, "Terms of use", "<p>Terms of use of the Valbourg guide account (sample).</p>"
                        + "<p><a href=\"" + link(request, "register") + "\">Back</a></p>");
                return true;
            case "/myaccount/activate":
                activate(request);
                return true;
            case "/myaccount/recovery":
                recover(request, post);
                return true;
            case "/myaccount/confirmation":
                confirm(request, post);
                return true;
            default:
                return false;
        }
    }

    private void login(StubServer.Request request) throws Exception {
        String email = String.valueOf(request.field("email")).trim().toLowerCase();
        Login login = mLogins.get(email);
        if (login == null || !login.password.equals(request.field("password"))) {
            page(request, "Sign in", loginForm(request, "Wrong e-mail or password."));
        } else if (!login.active) {
            page(request, "Sign in", loginForm(request, "This account is not activated yet."));
        } else {
            String session = UUID.randomUUID().toString();
            mSessions.put(session, login.user);
            request.exchange.getResponseHeaders().add("Set-Cookie", AccountApi.COOKIE_NAME + "=" + session + "; Path=/");
            request.exchange.getResponseHeaders().set("Location", "https://" + request.host + FORMS + "login_success?"
                    + request.exchange.getRequestURI().getRawQuery());
            request.send(302, "text/html; charset=utf-8", new byte[0]);
        }
    }

    private void register(StubServer.Request request, boolean post) throws Exception {
        if (!post) {
            page(request, "Create an account", registerForm(request, null));
            return;
        }
        String email = String.valueOf(request.field("email")).trim().toLowerCase();
        String password = request.field("password");
        String firstname = request.field("firstname");
        String lastname = request.field("lastname");
        String error = null;
        if (!email.matches("[^@\\s]+@[^@\\s]+") || password == null || password.length() < 6) {
            error = "An e-mail address and a password of 6 characters or more are needed.";
        } else if (firstname == null || firstname.isBlank() || lastname == null || lastname.isBlank()) {
            error = "Your first and last names are needed.";
        } else if (!"on".equals(request.field("cgu"))) {
            error = "Please accept the terms of use.";
        } else if (mLogins.containsKey(email)) {
            error = "An account already uses this e-mail address.";
        }
        if (error != null) {
            page(request, "Create an account", registerForm(request, error));
            return;
        }
        String id = String.valueOf(mNextId.incrementAndGet());
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("firstname", firstname.trim());
        user.put("lastname", lastname.trim());
        user.put("email", email);
        user.put("avatar", "");
        user.put("last_login", "");
        user.put("updated", "");
        user.put("identity_providers", new ArrayList<>());
        mUsers.put(id, user);
        mLogins.put(email, new Login(id, password, false));
        String code = UUID.randomUUID().toString();
        mActivations.put(code, email);
        page(request, "Create an account", "<p class=\"done\">Your account is created. The activation mail holds this link:</p>"
                + "<p><a id=\"activate\" href=\"" + link(request, "activate") + "?code=" + code + "\">Activate my account</a></p>");
    }

    private void activate(StubServer.Request request) throws Exception {
        String email = request.field("code") == null ? null : mActivations.remove(request.field("code"));
        if (email == null) {
            page(request, "Activation", "<p class=\"error\">This activation link is not valid.</p>");
        } else {
            mLogins.get(email).active = true;
            page(request, "Activation", "<p class=\"done\">Your account is activated.</p><p><a href=\""
                    + link(request, "login") + "\">Sign in</a></p>");
        }
    }

    private void recover(StubServer.Request request, boolean post) throws Exception {
        String email = String.valueOf(request.field("email")).trim().toLowerCase();
        if (!post) {
            page(request, "Forgotten password", "<form method=\"post\" action=\"" + self(request) + "\">"
                    + "<input type=\"email\" name=\"email\"><button type=\"submit\">Send</button></form>");
        } else if (!mLogins.containsKey(email)) {
            page(request, "Forgotten password", "<p class=\"error\">No account uses this e-mail address.</p>");
        } else {
            String token = UUID.randomUUID().toString();
            mRecoveries.put(token, email);
            page(request, "Forgotten password", "<p class=\"done\">The recovery mail holds this link:</p>"
                    + "<p><a id=\"confirmation\" href=\"" + link(request, "confirmation") + "?token=" + token + "\">Choose a new password</a></p>");
        }
    }

    private void confirm(StubServer.Request request, boolean post) throws Exception {
        String token = request.field("token");
        String email = token == null ? null : mRecoveries.get(token);
        String password = request.field("password");
        if (email == null) {
            page(request, "New password", "<p class=\"error\">This link is not valid.</p>");
        } else if (!post || password == null || password.length() < 6) {
            page(request, "New password", (post ? "<p class=\"error\">A password of 6 characters or more is needed.</p>" : "")
                    + "<form method=\"post\" action=\"" + self(request) + "\">"
                    + "<input type=\"password\" name=\"password\"><button type=\"submit\">Save</button></form>");
        } else {
            mRecoveries.remove(token);
            mLogins.get(email).password = password;
            page(request, "New password", "<p class=\"done\">Your password is changed.</p><p><a href=\""
                    + link(request, "login") + "\">Sign in</a></p>");
        }
    }

    private String loginForm(StubServer.Request request, String error) {
        return (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + self(request) + "\">"
                + "<input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\">"
                + "<button type=\"submit\">Sign in</button></form>"
                + "<p><a href=\"" + link(request, "register") + "\">Create an account</a> - <a href=\""
                + link(request, "recovery") + "\">Forgotten password</a></p>";
    }

    private String registerForm(StubServer.Request request, String error) {
        return (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + self(request) + "\">"
                + "<input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\">"
                + "<input type=\"text\" name=\"firstname\"><input type=\"text\" name=\"lastname\">"
                + "<label><input type=\"checkbox\" name=\"cgu\"> I accept the <a href=\"" + link(request, "cgu")
                + "\">terms of use</a></label><button type=\"submit\">Create</button></form>"
                + "<p><a href=\"" + link(request, "login") + "\">I have an account</a></p>";
    }

    /** The page's own address with its query, for the form to post to. */
    private static String self(StubServer.Request request) {
        String query = request.exchange.getRequestURI().getRawQuery();
        return escape(request.path + (query == null ? "" : "?" + query));
    }

    /** A link the app routes to another form: <host>/<form>. */
    private static String link(StubServer.Request request, String form) {
        String host = request.field("host");
        return escape((host == null || !host.startsWith("http") ? "http://localhost" : host) + "/" + form);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void page(StubServer.Request request, String title, String body) throws Exception {
        request.send(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
