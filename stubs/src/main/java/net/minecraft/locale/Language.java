// Stand-in for net.minecraft.locale.Language (host type; only what the game's own flow uses).
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The game's built-in language: the en_us table in its jar (the stand-in's entries); a key without an entry stands for itself. */
public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries;

    private Language() {
        try (Reader reader = new InputStreamReader(Language.class.getResourceAsStream("/assets/minecraft/lang/en_us.json"),
                StandardCharsets.UTF_8)) {
            this.entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
