/*
 * Holds three client UI preferences (theme, glow, stars) in static fields. They are read lazily
 * from a JSON file in the game directory's config folder on the first call to any getter, setter,
 * save or reset. Setters change only memory, and save writes all three values back. The static
 * initializer gives Palette a provider and UiDecoration a source that both read through these
 * getters, so those widgets pick up a changed value without further wiring.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.client.gui.widgets.UiDecoration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client-local UI prefs: theme, glow decoration, star decoration. Persisted to config/goeticlegacy_ui.json. */
@OnlyIn(Dist.CLIENT)
public final class ClientUiConfig {
    public enum Theme { AURORA, CLASSIC }

    private static final String FILE_NAME = "goeticlegacy_ui.json";
    private static final Gson GSON = new Gson();
    private static Theme theme = Theme.AURORA;
    private static boolean glow = false;     // default OFF
    private static boolean stars = false;
    private static boolean loaded = false;

    static {
        // Wire the widget-centric theme/decoration layer to our persisted prefs.
        Palette.setProvider(() -> theme() == Theme.AURORA ? Palette.AURORA : Palette.CLASSIC);
        UiDecoration.setSource(new UiDecoration.Source() {
            @Override public boolean glow()  { return ClientUiConfig.glow(); }
            @Override public boolean stars() { return ClientUiConfig.stars(); }
        });
    }

    private ClientUiConfig() {}

    private static void ensureLoaded() {
        if (loaded) return;
        // The flag is set before reading, so a missing or unreadable file is tried only once per
        // session and the defaults stay in force.
        loaded = true;
        try {
            Path file = configFile();
            if (!Files.exists(file)) return;
            JsonObject json = GSON.fromJson(Files.readString(file), JsonObject.class);
            if (json == null) return;
            // A missing, non-string or unknown theme value keeps the current theme without
            // aborting the glow and stars reads that follow.
            try { theme = Theme.valueOf(json.get("theme").getAsString()); } catch (Exception ignored) {}
            glow = readBool(json, "glow", glow);
            stars = readBool(json, "stars", stars);
        } catch (Exception ignored) {
            // corrupt config: keep defaults
        }
    }

    private static boolean readBool(JsonObject json, String key, boolean fallback) {
        // A key that is absent or not a boolean yields the fallback, which is the value already
        // held.
        try { return json.has(key) ? json.get(key).getAsBoolean() : fallback; } catch (Exception e) { return fallback; }
    }

    private static Path configFile() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve(FILE_NAME);
    }

    public static void save() {
        // Loading first stops a save made before any getter ran from replacing the file's stored
        // values with the defaults.
        ensureLoaded();
        try {
            JsonObject json = new JsonObject();
            json.addProperty("theme", theme.name());
            json.addProperty("glow", glow);
            json.addProperty("stars", stars);
            Path file = configFile();
            // On a first run the config folder may not exist yet, and writeString would fail
            // without it.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json));
        } catch (IOException ignored) {
            // best-effort persistence; the UI still works for the session
        }
    }

    /** Resets prefs to defaults and saves them. */
    public static void reset() {
        ensureLoaded();
        theme = Theme.AURORA;
        glow = false;
        stars = false;
        save();
    }

    public static Theme theme() { ensureLoaded(); return theme; }
    /**
     * None of the setters persist anything; call save to keep the change.
     */
    public static void setTheme(Theme t) { ensureLoaded(); theme = t; }

    public static boolean glow() { ensureLoaded(); return glow; }
    public static void setGlow(boolean v) { ensureLoaded(); glow = v; }

    public static boolean stars() { ensureLoaded(); return stars; }
    public static void setStars(boolean v) { ensureLoaded(); stars = v; }
}
