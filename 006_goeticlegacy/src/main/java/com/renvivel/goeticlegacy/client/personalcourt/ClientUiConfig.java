/*
 * Keeps the menu theme and two display toggles in static fields, loaded lazily. Every accessor and
 * save first call ensureLoaded, which reads the JSON once and overlays readable keys on the
 * defaults. Setters change memory only, and save writes all three keys. Palette.current calls
 * theme on each lookup, so the first palette request triggers the file read.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side Personal Court menu appearance: which {@link Palette theme} is
 * active plus a few subtle embellishment toggles, persisted to a small JSON file
 * in the game's config directory so the choice survives restarts.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientUiConfig {
    private static final String FILE_NAME = "goeticlegacy_ui.json";
    private static final Gson GSON = new Gson();

    public enum Theme { AURORA, CLASSIC }

    /**
     * AURORA is both the default and what reset restores; an unreadable theme entry leaves this
     * value unchanged.
     */
    private static Theme theme = Theme.AURORA;
    private static boolean glow = true;
    private static boolean stars = true;
    private static boolean loaded = false;

    private ClientUiConfig() {}

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set before reading, so a failed read is not retried and the defaults stay for the rest
        // of the session.
        loaded = true;
        try {
            Path file = configFile();
            if (!Files.exists(file)) {
                return;
            }
            JsonObject o = GSON.fromJson(Files.readString(file), JsonObject.class);
            if (o == null) {
                return;
            }
            try {
                // Throws and is ignored when the key is missing, is not a string or is not an
                // exact enum name; for example lowercase "aurora" keeps the current theme because
                // valueOf is case-sensitive.
                theme = Theme.valueOf(o.get("theme").getAsString());
            } catch (Exception ignored) {
            }
            glow = readBool(o, "glow", glow);
            stars = readBool(o, "stars", stars);
        } catch (Exception ignored) {
            // best-effort persistence: a corrupt/missing file just means defaults
        }
    }

    /**
     * Returns fallback for an absent key or for a value that can't be read as a boolean, so glow
     * and stars load independently.
     */
    private static boolean readBool(JsonObject o, String key, boolean fallback) {
        try {
            return o.has(key) ? o.get(key).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static Path configFile() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve(FILE_NAME);
    }

    public static void save() {
        ensureLoaded();
        try {
            JsonObject o = new JsonObject();
            o.addProperty("theme", theme.name());
            o.addProperty("glow", glow);
            o.addProperty("stars", stars);
            Path file = configFile();
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(o));
        } catch (IOException ignored) {
            // best-effort
        }
    }

    /**
     * Unlike the setters, restores the three defaults and saves at once.
     */
    public static void reset() {
        theme = Theme.AURORA;
        glow = true;
        stars = true;
        save();
    }

    public static Theme theme() {
        ensureLoaded();
        return theme;
    }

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
}
