// Part of the stub server standing in for the Setcoins backend and the outside web services: a
// small JSON reader (objects keep their key order, numbers become Integer or Double) and writer.
package com.obdanex.setcoins.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json j = new Json(text);
        Object value = j.value();
        j.expect(j.s.length() == j.skip());
        return value;
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private boolean take(char c) {
        boolean found = skip() < s.length() && s.charAt(i) == c;
        i += found ? 1 : 0;
        return found;
    }

    private void expect(boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException("Bad JSON at offset " + i);
        }
    }

    private Object value() {
        if (take('{')) {
            Map<String, Object> map = new LinkedHashMap<>();
            while (!take('}')) {
                expect(map.isEmpty() || take(','));
                String key = string();
                expect(take(':'));
                map.put(key, value());
            }
            return map;
        } else if (take('[')) {
            List<Object> list = new ArrayList<>();
            while (!take(']')) {
                expect(list.isEmpty() || take(','));
                list.add(value());
            }
            return list;
        } else if (take('"')) {
            i--;
            return string();
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, i)) {
                i += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        String number = s.substring(start, i);
        expect(!number.isEmpty());
        return number.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(number) : Double.valueOf(number);
    }

    private String string() {
        expect(take('"'));
        StringBuilder b = new StringBuilder();
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            if (c == '\\') {
                c = s.charAt(i++);
                int at = "nrtbf".indexOf(c);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
                } else if (at >= 0) {
                    c = "\n\r\t\b\f".charAt(at);
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    static String write(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(b.length() == 0 ? "{" : ",").append(write(String.valueOf(e.getKey())))
                        .append(':').append(write(e.getValue()));
            }
            return b.length() == 0 ? "{}" : b.append('}').toString();
        } else if (v instanceof Iterable) {
            for (Object item : (Iterable<?>) v) {
                b.append(b.length() == 0 ? "[" : ",").append(write(item));
            }
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        b.append('"');
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else {
                b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return b.append('"').toString();
    }
}
