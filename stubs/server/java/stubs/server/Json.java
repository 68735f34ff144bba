// Stand-in server for the tests and the start, not the real service: small JSON helpers.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;
import java.util.Map;

final class Json {
    private Json() {}

    /** o("a", 1, "b", "x") builds {"a":1,"b":"x"}; values may be JSON elements, strings, numbers, booleans, collections or maps. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) j.add((String) kv[i], of(kv[i + 1]));
        return j;
    }

    static JsonArray a(Object... items) {
        JsonArray a = new JsonArray();
        for (Object i : items) a.add(of(i));
        return a;
    }

    static JsonElement of(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object i : (Collection<?>) v) a.add(of(i));
            return a;
        }
        if (v instanceof Map) {
            JsonObject j = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.add(String.valueOf(e.getKey()), of(e.getValue()));
            return j;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    /** Parameter i as a string: null when absent or JSON null; objects and arrays as their JSON text. */
    static String str(JsonArray p, int i) {
        if (p == null || i >= p.size() || p.get(i).isJsonNull()) return null;
        JsonElement e = p.get(i);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonArray p, int i, int dflt) {
        String s = str(p, i);
        try { return s == null ? dflt : (int) Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    static JsonObject obj(JsonArray p, int i) {
        if (p == null || i >= p.size() || !p.get(i).isJsonObject()) return null;
        return p.get(i).getAsJsonObject();
    }

    static JsonArray arr(JsonArray p, int i) {
        if (p == null || i >= p.size() || !p.get(i).isJsonArray()) return null;
        return p.get(i).getAsJsonArray();
    }
}
