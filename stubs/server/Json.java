/*
 * Part of the local replacement server (see StubServer.java): a tiny JSON reader and writer.
 * Objects are LinkedHashMap<String, Object> (key order kept), arrays ArrayList<Object>, numbers
 * Long (integral) or Double, JSON null is Java null.
 */

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses with one cursor, mPos, which value, string and expect move forward through the text, and
 * writes maps, lists, numbers, booleans and strings back by recursion. It accepts some input that
 * the JSON standard rejects, at the three places noted below.
 */
final class Json {

    private final String mText;
    private int mPos;

    private Json(String text) {
        mText = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.skipSpaces();
        if (json.mPos != text.length()) {
            throw json.error("trailing text");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    /** A deep copy, so answers can be changed without touching the loaded data. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            obj(value).forEach((k, v) -> copy.put(k, copy(v)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            arr(value).forEach(v -> copy.add(copy(v)));
            return copy;
        }
        return value;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder(256);
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : obj(value).entrySet()) {
                out.append(first ? "" : ",");
                first = false;
                write(out, e.getKey());
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object v : arr(value)) {
                out.append(first ? "" : ",");
                first = false;
                write(out, v);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            double d = value instanceof Double || value instanceof Float ? ((Number) value).doubleValue() : 0;
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
        } else {
            String s = value.toString();
            out.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            out.append(String.format("\\u%04x", (int) c));
                        } else {
                            out.append(c);
                        }
                }
            }
            out.append('"');
        }
    }

    private RuntimeException error(String message) {
        return new IllegalArgumentException("JSON: " + message + " at " + mPos);
    }

    private void skipSpaces() {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
    }

    private Object value() {
        skipSpaces();
        if (mPos >= mText.length()) {
            throw error("unexpected end");
        }
        char c = mText.charAt(mPos);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            mPos++;
            skipSpaces();
            if (mText.charAt(mPos) == '}') {
                mPos++;
                return map;
            }
            do {
                skipSpaces();
                String key = string();
                skipSpaces();
                expect(':');
                map.put(key, value());
                skipSpaces();
            } while (mText.charAt(mPos++) == ',');
            if (mText.charAt(mPos - 1) != '}') {
                throw error("expected '}'");
            }
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            mPos++;
            skipSpaces();
            if (mText.charAt(mPos) == ']') {
                mPos++;
                return list;
            }
            do {
                list.add(value());
                skipSpaces();
            } while (mText.charAt(mPos++) == ',');
            if (mText.charAt(mPos - 1) != ']') {
                throw error("expected ']'");
            }
            return list;
        }
        if (c == '"') {
            return string();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (mText.startsWith(word, mPos)) {
                mPos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = mPos;
        // Any run of these characters is taken as a number, so "+5", "007" and ".5" are read as
        // 5.0, 7 and 0.5, although the JSON standard rejects all three.
        while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
            mPos++;
        }
        String number = mText.substring(start, mPos);
        if (number.isEmpty()) {
            throw error("unexpected character '" + c + "'");
        }
        if (number.matches("-?\\d{1,18}")) {
            return Long.valueOf(number);
        }
        return Double.valueOf(number);
    }

    private void expect(char c) {
        if (mPos >= mText.length() || mText.charAt(mPos) != c) {
            throw error("expected '" + c + "'");
        }
        mPos++;
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = mText.charAt(mPos++);
            if (c == '"') {
                return out.toString();
            }
            // Control characters such as a raw newline are kept as they are, although the JSON
            // standard requires them to be escaped inside strings.
            if (c != '\\') {
                out.append(c);
                continue;
            }
            c = mText.charAt(mPos++);
            switch (c) {
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                    mPos += 4;
                    break;
                // An escape that the JSON standard does not define, such as \q, gives the
                // character itself here rather than an error.
                default: out.append(c);
            }
        }
    }
}
