/*
 * Part of the local replacement server (see StubServer.java): the people and chat calls of the
 * account API, called by AccountApi for a request with a valid app and session. Users, their
 * social statuses and positions, and the conversations come from data/people.dat; what the app
 * sends is kept in memory.
 *
 * POST /myaccount/chat/contacts: every user (the caller too: the app skips its own entry),
 *     nearest first from the request's position (within maxDistance metres unless 0), with
 *     "blacklisted" (blocked by the caller), "unread_count" (messages to the caller newer than
 *     the caller last read that conversation) and "conversation_key".
 * POST /myaccount/objecttypes/message/objects/history: the messages between the caller and
 *     "user_to", oldest first; reading them marks them read.
 * POST /myaccount/chat/messages: stores "message" from the caller to "to", in the conversation
 *     of "conversation_key" or of the pair (made when there is none); answers its key.
 * POST /myaccount/objecttypes/userReport/objects: stores a report of "userToBan"; GET lists
 *     the reports (for tests: what the server received).
 * POST / DELETE /myaccount/user/blacklist/<userId>: blocks / unblocks that user.
 */

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

final class AccountChat {

    private static final String BLACKLIST = "/myaccount/user/blacklist/";

    /** One conversation: its key, its two users, its messages and when each user last read it. */
    private static final class Conversation {
        final String key;
        final Set<String> users;
        final List<Map<String, Object>> messages = new ArrayList<>();
        final Map<String, Long> read = new ConcurrentHashMap<>();

        Conversation(String key, Set<String> users) {
            this.key = key;
            this.users = users;
        }
    }

    /** user id -> {"profile", "social_status", "coordinates"} as the contacts call answers them, in file order */
    private final Map<String, Map<String, Object>> mUsers = new LinkedHashMap<>();
    private final List<Conversation> mConversations = new ArrayList<>();
    /** user id -> the users this user blocked */
    private final Map<String, Set<String>> mBlacklists = new ConcurrentHashMap<>();
    private final List<Object> mReports = new ArrayList<>();

    AccountChat(File dir) throws Exception {
        Map<String, Object> root = Json.obj(Json.parse(Files.readString(new File(dir, "people.dat").toPath(),
                StandardCharsets.UTF_8)));
        long now = System.currentTimeMillis();
        for (Object element : Json.arr(root.get("users"))) {
            Map<String, Object> user = Json.obj(element);
            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put("id", user.get("id"));
            profile.put("is_deleted", false);
            profile.put("last_activity", date(now - minutes(user.get("last_activity"))));
            profile.put("avatar", "");
            profile.put("firstname", user.get("firstname"));
            profile.put("lastname", user.get("lastname"));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("profile", profile);
            entry.put("social_status", user.get("social_status"));
            entry.put("coordinates", user.get("coordinates"));
            mUsers.put(String.valueOf(user.get("id")), entry);
        }
        for (Object element : Json.arr(root.get("conversations"))) {
            Map<String, Object> json = Json.obj(element);
            Conversation conversation = new Conversation(String.valueOf(json.get("key")), ConcurrentHashMap.newKeySet());
            Json.arr(json.get("users")).forEach(u -> conversation.users.add(String.valueOf(u)));
            Json.obj(json.get("read")).forEach((u, m) -> conversation.read.put(u, now - minutes(m)));
            for (Object m : Json.arr(json.get("messages"))) {
                Map<String, Object> message = Json.obj(m);
                conversation.messages.add(message(String.valueOf(message.get("from")), String.valueOf(message.get("to")),
                        String.valueOf(message.get("message")), now - minutes(message.get("created"))));
            }
            mConversations.add(conversation);
        }
    }

    /** Answers a people or chat call of the signed-in user; false when the call is not one of them. */
    boolean handle(StubServer.Request request, String user) throws Exception {
        String call = request.method + " " + request.path;
        // JSON objects only: the account API's other POST calls (an avatar upload) come through too.
        Map<String, Object> body = request.method.equals("POST") && request.body != null && request.body.length > 0
                && request.body[0] == '{' ? Json.obj(Json.parse(new String(request.body, StandardCharsets.UTF_8))) : Map.of();
        if (call.equals("POST /myaccount/chat/contacts")) {
            request.json(200, contacts(user, body));
        } else if (call.equals("POST /myaccount/objecttypes/message/objects/history")) {
            request.json(200, history(user, String.valueOf(body.get("user_to"))));
        } else if (call.equals("POST /myaccount/chat/messages")) {
            String to = String.valueOf(body.get("to"));
            if (!mUsers.containsKey(to) || body.get("message") == null) {
                request.json(400, Map.of("code", "bad_request", "message", "to and message expected"));
                return true;
            }
            request.json(200, Map.of("conversation_key", send(user, to, String.valueOf(body.get("message")),
                    (String) body.get("conversation_key"))));
        } else if (call.equals("POST /myaccount/objecttypes/userReport/objects")) {
            synchronized (mReports) {
                mReports.add(Map.of("from", user, "userToBan", String.valueOf(body.get("userToBan"))));
            }
            request.json(200, Map.of());
        } else if (call.equals("GET /myaccount/objecttypes/userReport/objects")) {
            synchronized (mReports) {
                request.json(200, new ArrayList<>(mReports));
            }
        } else if (request.path.startsWith(BLACKLIST) && (request.method.equals("POST") || request.method.equals("DELETE"))) {
            String other = request.path.substring(BLACKLIST.length());
            if (!mUsers.containsKey(other)) {
                request.json(404, Map.of("code", "not_found", "message", "no user " + other));
            } else if (request.method.equals("POST")) {
                blacklist(user).add(other);
                request.json(200, Map.of());
            } else {
                blacklist(user).remove(other);
                request.json(200, Map.of());
            }
        } else {
            return false;
        }
        return true;
    }

    /** POST /myaccount/chat/contacts */
    private List<Object> contacts(String user, Map<String, Object> body) {
        double latitude = number(body.get("latitude")), longitude = number(body.get("longitude"));
        double maxDistance = body.get("maxDistance") == null ? 0 : number(body.get("maxDistance"));
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : mUsers.entrySet()) {
            Map<String, Object> position = Json.obj(e.getValue().get("coordinates"));
            double distance = ContentApi.metres(latitude, longitude, number(position.get("latitude")), number(position.get("longitude")));
            if (maxDistance > 0 && distance > maxDistance) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>(e.getValue());
            Conversation conversation = conversation(user, e.getKey());
            entry.put("blacklisted", blacklist(user).contains(e.getKey()));
            entry.put("unread_count", conversation == null ? 0 : unread(conversation, user));
            entry.put("conversation_key", conversation == null ? null : conversation.key);
            entry.put("distance", distance);
            answer.add(entry);
        }
        answer.sort((a, b) -> Double.compare((Double) a.get("distance"), (Double) b.get("distance")));
        return new ArrayList<>(answer);
    }

    /** POST /myaccount/objecttypes/message/objects/history */
    private List<Object> history(String user, String other) {
        Conversation conversation = conversation(user, other);
        List<Object> answer = new ArrayList<>();
        if (conversation != null) {
            synchronized (conversation) {
                for (Map<String, Object> message : conversation.messages) {
                    Map<String, Object> copy = new LinkedHashMap<>(message);
                    copy.put("created", date((Long) message.get("created")));
                    answer.add(copy);
                }
            }
            conversation.read.put(user, System.currentTimeMillis());
        }
        return answer;
    }

    /** POST /myaccount/chat/messages: the conversation's key */
    private String send(String user, String to, String text, String key) {
        Conversation conversation = null;
        synchronized (mConversations) {
            for (Conversation c : mConversations) {
                if (key != null ? c.key.equals(key) : c.users.equals(new HashSet<>(List.of(user, to)))) {
                    conversation = c;
                }
            }
            if (conversation == null) {
                conversation = new Conversation(key != null ? key : "conv-" + user + "-" + to, ConcurrentHashMap.newKeySet());
                conversation.users.add(user);
                conversation.users.add(to);
                mConversations.add(conversation);
            }
        }
        synchronized (conversation) {
            conversation.messages.add(message(user, to, text, System.currentTimeMillis()));
        }
        return conversation.key;
    }

    private Conversation conversation(String user, String other) {
        synchronized (mConversations) {
            for (Conversation c : mConversations) {
                if (c.users.equals(new HashSet<>(List.of(user, other)))) {
                    return c;
                }
            }
        }
        return null;
    }

    private static int unread(Conversation conversation, String user) {
        long read = conversation.read.getOrDefault(user, 0L);
        int count = 0;
        synchronized (conversation) {
            for (Map<String, Object> message : conversation.messages) {
                count += user.equals(message.get("to")) && (Long) message.get("created") > read ? 1 : 0;
            }
        }
        return count;
    }

    private Set<String> blacklist(String user) {
        return mBlacklists.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
    }

    private static Map<String, Object> message(String from, String to, String text, long created) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("from", from);
        message.put("to", to);
        message.put("message", text);
        message.put("is_deleted", false);
        message.put("created", created);
        return message;
    }

    /** As the app parses it (Account.DATE_FORMAT), in UTC */
    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'000000'Z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time / 1000 * 1000));
    }

    private static long minutes(Object value) {
        return value == null ? 0 : ((Number) value).longValue() * 60_000L;
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}
