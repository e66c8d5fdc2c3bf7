package com.renvivel.goeticlegacy.client.personalcourt;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.client.gui.widgets.UiDecoration;
import com.renvivel.goeticlegacy.config.ConfigFiles;
import com.renvivel.goeticlegacy.config.ConfigMigration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client personal UI config. The theme picks the palette
 * ({@link Palette#AURORA} vs {@link Palette#CLASSIC}); {@code glow} and {@code stars}
 * toggle the UI decorations. Consumers read it via {@link ClientUiConfig#theme()} /
 * {@link #glow()} / {@link #stars()}; the static initializer feeds {@link Palette} and
 * {@link UiDecoration} from it automatically.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientUiConfig {
    public enum Theme { AURORA, CLASSIC }

    private static final String FILE_NAME = "goeticlegacy_ui.json";

    private static Theme theme = Theme.AURORA;
    private static boolean glow = false;
    private static boolean stars = false;
    private static boolean loaded = false;

    /** Bridge the palette and decorations to the live config. */
    static {
        // Runs when ClientUiConfig is first initialized, and only from then on do Palette and
        // UiDecoration follow this config. Each bridge calls the getters on every use, so later
        // setters take effect without re-registering. Any theme other than AURORA maps to the
        // classic palette.
        Palette.setProvider(() -> ClientUiConfig.theme() == Theme.AURORA ? Palette.AURORA : Palette.CLASSIC);
        UiDecoration.setSource(new UiDecoration.Source() {
            @Override public boolean glow() { return ClientUiConfig.glow(); }
            @Override public boolean stars() { return ClientUiConfig.stars(); }
        });
    }

    private ClientUiConfig() {
    }

    /**
     * Reads the file at most once, on first access. loaded is set up front so that a missing or
     * broken file is not retried on every call.
     */
    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            Path file = configFile();
            if (!Files.exists(file)) {
                return;
            }
            JsonObject json = ConfigMigration.readJson(file);
            if (json == null) return;
            // A missing theme or an unknown name keeps the current value, since valueOf is
            // case-sensitive.
            try { theme = Theme.valueOf(json.get("theme").getAsString()); }
                catch (Exception ignored) { }
            glow = readBool(json, "glow", glow);
            stars = readBool(json, "stars", stars);
        } catch (Exception failure) {
            // A malformed client setting must never take the client down; log and
            // fall back to the in-memory defaults. Never regenerate/overwrite the
            // user's file from defaults on this path.
            LogUtils.getLogger().warn(
                    "Cannot load local Goetic config; using in-memory defaults, original files retained", failure);
        }
    }

    private static boolean readBool(JsonObject json, String key, boolean fallback) {
        try { return json.has(key) ? json.get(key).getAsBoolean() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static Path configFile() {
        return ConfigFiles.local("ui.json", FILE_NAME);
    }

    /**
     * Loads first so that saving before any read writes the file's values rather than bare
     * defaults. If the write fails, the in-memory values stay unsaved.
     */
    public static void save() {
        ensureLoaded();
        try {
            JsonObject json = new JsonObject();
            json.addProperty("theme", theme.name());
            json.addProperty("glow", glow);
            json.addProperty("stars", stars);
            Path file = configFile();
            ConfigMigration.saveJson(file, json);
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Cannot save local Goetic config; existing files retained", failure);
        }
    }

    /** Reset to the default Aurora theme + both effects off, then persist. */
    public static void reset() {
        theme = Theme.AURORA;
        glow = false;
        stars = false;
        save();
    }

    public static Theme theme() {
        ensureLoaded();
        return theme;
    }

    /**
     * Not persisted until save() is called.
     */
    public static void setTheme(Theme newTheme) {
        ensureLoaded();
        theme = newTheme;
    }

    public static boolean glow() {
        ensureLoaded();
        return glow;
    }

    public static void setGlow(boolean enabled) {
        ensureLoaded();
        glow = enabled;
    }

    public static boolean stars() {
        ensureLoaded();
        return stars;
    }

    public static void setStars(boolean enabled) {
        ensureLoaded();
        stars = enabled;
    }
}
