// Stand-in for net.minecraft.client.resources.language.I18n (host/library type; only what the mod uses).
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import java.util.Map;

/** Translates keys with the language the host set (the key itself when it has no entry). */
public class I18n {
    private static volatile Map<String, String> language = Map.of();

    public static void setLanguage(Map<String, String> entries) {
        language = Map.copyOf(entries);
    }

    public static boolean m_118936_(String key) {
        return language.containsKey(key);
    }

    public static String m_118938_(String key, Object... args) {
        String pattern = language.getOrDefault(key, key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
