/* Host stand-in: the seed data (users, projects, issues, ...) that the host's in-memory services start from. */
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class Seed {
    public static final String RESOURCE = "/host-seed.json";

    private Seed() {
    }

    public static JsonObject load() {
        try (Reader reader = new InputStreamReader(Seed.class.getResourceAsStream(RESOURCE), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the host's seed data " + RESOURCE, e);
        }
    }

    public static JsonArray array(JsonObject seed, String section) {
        JsonElement element = seed.get(section);
        return element == null ? new JsonArray() : element.getAsJsonArray();
    }

    public static String string(JsonObject object, String member, String orElse) {
        JsonElement element = object.get(member);
        return element == null || element.isJsonNull() ? orElse : element.getAsString();
    }
}
