// Minimal JSON reader and writer for the backend stand-in (BackendServer), a small working
// replacement for the backend the SDK talks to, used by tests and local runs. org.json is not on a
// plain JVM, so this one is self-contained. Objects are LinkedHashMap, arrays ArrayList, numbers
// Long or Double, plus String, Boolean and null.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses one JSON value; anything malformed or trailing throws IllegalArgumentException. */
    public static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i != text.length()) throw p.error();
        return v;
    }

    public static String write(Object v, boolean pretty) {
        StringBuilder sb = new StringBuilder();
        write(v, sb, pretty ? "\n" : null);
        return sb.toString();
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("bad JSON at " + i);
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean take(char c) {
        ws();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) throw error();
    }

    private Object value() {
        ws();
        if (i >= s.length()) throw error();
        char c = s.charAt(i);
        if (take('{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (take('}')) return m;
            do {
                ws();
                String k = string();
                expect(':');
                m.put(k, value());
            } while (take(','));
            expect('}');
            return m;
        }
        if (take('[')) {
            List<Object> l = new ArrayList<>();
            if (take(']')) return l;
            do l.add(value()); while (take(','));
            expect(']');
            return l;
        }
        if (c == '"') return string();
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, i)) {
                i += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w.equals("true"));
            }
        }
        // Takes any run of sign, digit, dot and exponent characters, so "+5" gives Double 5.0 and
        // "01" gives Long 1, both of which strict JSON rejects. An integer past the Long range,
        // such as 20 digits, throws here instead of parsing.
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        try {
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    private String string() {
        if (i >= s.length() || s.charAt(i++) != '"') throw error();
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw error();
            char c = s.charAt(i++);
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (i >= s.length()) throw error();
            char e = s.charAt(i++);
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) throw error();
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                    break;
                // An unknown escape such as \x keeps the character and gives x, where strict JSON
                // rejects it.
                default: sb.append(e);
            }
        }
    }

    private static void write(Object v, StringBuilder sb, String nl) {
        String inner = nl == null ? null : nl + "  ";
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                if (inner != null) sb.append(inner);
                quote(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb, inner);
                sep = ",";
            }
            if (nl != null && !sep.isEmpty()) sb.append(nl);
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                if (inner != null) sb.append(inner);
                write(o, sb, inner);
                sep = ",";
            }
            if (nl != null && !sep.isEmpty()) sb.append(nl);
            sb.append(']');
        } else if (v instanceof String) {
            quote((String) v, sb);
        } else {
            sb.append(v);
        }
    }

    private static void quote(String str, StringBuilder sb) {
        sb.append('"');
        for (char c : str.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
