/*
 * Keeps the client UI preferences in memory and loads them lazily from a local JSON file the first
 * time any getter, setter or save runs. The static block hooks Palette and UiDecoration to the
 * getters, so they read current values without being told of changes. Setters change only memory;
 * save writes all four values back. Load and save failures are logged, and the defaults or current
 * values stay in use.
 */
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

@OnlyIn(Dist.CLIENT)
public final class ClientUiConfig {
    private static final String FILE_NAME = "goeticlegacy_ui.json";

    public enum Theme { AURORA, CLASSIC }

    private static Theme theme = Theme.AURORA;
    private static boolean glow = false;
    private static boolean stars = false;
    private static boolean legacyTexturesEnabled = false;
    private static boolean loaded = false;

    // Wire the palette + decoration layers to this config; all values are read on demand.
    static {
        // The lambda calls theme() on each use, so the palette follows setTheme without
        // registering again.
        Palette.setProvider(() -> theme() == Theme.AURORA ? Palette.AURORA : Palette.CLASSIC);
        UiDecoration.setSource(new UiDecoration.Source() {
            @Override public boolean glow() {
                return ClientUiConfig.glow();
            }

            @Override public boolean stars() {
                return ClientUiConfig.stars();
            }
        });
    }

    private ClientUiConfig() {
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set before reading so that a missing or unreadable file is not retried on every access.
        loaded = true;
        try {
            Path file = configFile();
            // With no file the defaults stay, and nothing is written until save.
            if (!Files.exists(file)) {
                return;
            }
            JsonObject json = ConfigMigration.readJson(file);
            if (json == null) {
                return;
            }
            // A missing, non-string or unknown theme keeps the current value, e.g. "DARK" makes
            // valueOf throw and AURORA remains.
            try {
                theme = Theme.valueOf(json.get("theme").getAsString());
            } catch (Exception ignored) {
                // keep default
            }
            glow = readBool(json, "glow", glow);
            stars = readBool(json, "stars", stars);
            legacyTexturesEnabled = readBool(json, "legacyTexturesEnabled", legacyTexturesEnabled);
        } catch (Exception failure) {
            LogUtils.getLogger().warn("Cannot load local Goetic config; using in-memory defaults, original files retained", failure);
        }
    }

    /**
     * A missing key or a value that is not a boolean gives the fallback.
     */
    private static boolean readBool(JsonObject json, String key, boolean fallback) {
        try {
            return json.has(key) ? json.get(key).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static Path configFile() {
        return ConfigFiles.local("ui.json", FILE_NAME);
    }

    public static void save() {
        // Loads first so that saving before any read does not overwrite stored values with
        // defaults.
        ensureLoaded();
        try {
            JsonObject json = new JsonObject();
            json.addProperty("theme", theme.name());
            json.addProperty("glow", glow);
            json.addProperty("stars", stars);
            json.addProperty("legacyTexturesEnabled", legacyTexturesEnabled);
            Path file = configFile();
            ConfigMigration.saveJson(file, json);
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Cannot save local Goetic config; existing files retained", failure);
        }
    }

    /**
     * Restores theme, glow and stars, but leaves legacyTexturesEnabled as it is, then saves.
     */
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
     * Changes memory only; call save to persist the value.
     */
    public static void setTheme(Theme t) {
        ensureLoaded();
        theme = t;
    }

    public static boolean glow() {
        ensureLoaded();
        return glow;
    }

    public static void setGlow(boolean v) {
        ensureLoaded();
        glow = v;
    }

    public static boolean stars() {
        ensureLoaded();
        return stars;
    }

    public static void setStars(boolean v) {
        ensureLoaded();
        stars = v;
    }

    public static boolean legacyTexturesEnabled() {
        ensureLoaded();
        return legacyTexturesEnabled;
    }

    public static void setLegacyTexturesEnabled(boolean enabled) {
        ensureLoaded();
        legacyTexturesEnabled = enabled;
    }
}
