/*
 * Loads lazily: every getter, setter, save and applyQuality first calls ensureLoaded, which reads
 * the JSON file once and overlays any readable keys on the in-code defaults. Setters and
 * applyQuality change memory only, and nothing reaches disk until save runs. reset is the only
 * method that saves by itself. Read failures are swallowed, so a missing or unreadable file leaves
 * the defaults in place.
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
 * Client-side Personal Court sky/clarity options: a quality preset plus
 * individual component toggles (star sphere, atmosphere, aurora, clouds, fog),
 * persisted as JSON in the game's config directory.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientSkyConfig {
    private static final String FILE_NAME = "goeticlegacy_skybox.json";
    private static final Gson GSON = new Gson();

    public enum Quality { HIGH, MEDIUM, LOW }

    /**
     * Records the last preset applied or loaded; the individual setters change components without
     * touching it, so quality can disagree with the current toggles.
     */
    private static Quality quality = Quality.HIGH;

    private static boolean starSphere = true;
    private static boolean atmosphere = true;
    private static boolean aurora = true;
    private static boolean clouds = true;
    private static boolean fog = true;
    /**
     * lodProxy and oculusSky default off and are saved and loaded, but applyQuality leaves them
     * unchanged.
     */
    private static boolean lodProxy = false;
    private static boolean oculusSky = false;

    private static boolean loaded = false;

    private ClientSkyConfig() {}

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Marked loaded before any I/O, so a failed or partial read is never retried this session;
        // fields assigned before the failure keep their loaded values and the rest keep defaults.
        loaded = true;
        try {
            Path file = configFile();
            if (!Files.exists(file)) {
                return;
            }
            // Gson returns null for an empty file, which the check below turns into keeping all
            // defaults.
            JsonObject o = GSON.fromJson(Files.readString(file), JsonObject.class);
            if (o == null) {
                return;
            }
            // A missing key, a non-string value or an unknown name throws here and is ignored,
            // keeping the current quality; for example "ULTRA" leaves HIGH. The loaded quality
            // does not reapply its preset, so the toggles come only from their own keys.
            try { quality = Quality.valueOf(o.get("quality").getAsString()); } catch (Exception ignored) {}
            starSphere = readBool(o, "starSphere", starSphere);
            atmosphere = readBool(o, "atmosphere", atmosphere);
            aurora = readBool(o, "aurora", aurora);
            clouds = readBool(o, "clouds", clouds);
            fog = readBool(o, "fog", fog);
            lodProxy = readBool(o, "lodProxy", lodProxy);
            oculusSky = readBool(o, "oculusSky", oculusSky);
        } catch (Exception ignored) {
            // best-effort persistence
        }
    }

    /**
     * Returns fallback when the key is absent or its value can't be read as a boolean, so one bad
     * entry does not stop the other keys from loading.
     */
    private static boolean readBool(JsonObject o, String key, boolean fallback) {
        try {
            return o.has(key) ? o.get(key).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Resolves the file under a config subdirectory of the path taken from f_91069_ on the object
     * Minecraft.m_91087_ returns.
     */
    private static Path configFile() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve(FILE_NAME);
    }

    /**
     * Calls ensureLoaded first so that saving before any read writes the file's own values back
     * instead of overwriting them with defaults. Writes all eight keys and creates the config
     * directory if needed.
     */
    public static void save() {
        ensureLoaded();
        try {
            JsonObject o = new JsonObject();
            o.addProperty("quality", quality.name());
            o.addProperty("starSphere", starSphere);
            o.addProperty("atmosphere", atmosphere);
            o.addProperty("aurora", aurora);
            o.addProperty("clouds", clouds);
            o.addProperty("fog", fog);
            o.addProperty("lodProxy", lodProxy);
            o.addProperty("oculusSky", oculusSky);
            Path file = configFile();
            Files.createDirectories(file.getParent());
            // Only IOException is caught here, while ensureLoaded catches any Exception; other
            // failures propagate to the caller.
            Files.writeString(file, GSON.toJson(o));
        } catch (IOException ignored) {
        }
    }

    /**
     * The HIGH preset sets the five component toggles but leaves lodProxy and oculusSky as they
     * were, and then the result is persisted.
     */
    public static void reset() {
        applyQuality(Quality.HIGH);
        save();
    }

    /**
     * Overwrites the five component toggles with the preset's values, discarding individual
     * choices; starSphere and fog stay on at every level. MEDIUM differs from HIGH only by turning
     * clouds off, and LOW also turns atmosphere and aurora off. Does not save.
     */
    public static void applyQuality(Quality q) {
        ensureLoaded();
        quality = q;
        switch (q) {
            case HIGH -> {
                starSphere = true;
                atmosphere = true;
                aurora = true;
                clouds = true;
                fog = true;
            }
            case MEDIUM -> {
                starSphere = true;
                atmosphere = true;
                aurora = true;
                clouds = false;
                fog = true;
            }
            case LOW -> {
                starSphere = true;
                atmosphere = false;
                aurora = false;
                clouds = false;
                fog = true;
            }
        }
    }

    public static Quality quality() { ensureLoaded(); return quality; }
    public static boolean starSphere() { ensureLoaded(); return starSphere; }
    public static boolean atmosphere() { ensureLoaded(); return atmosphere; }
    public static boolean aurora() { ensureLoaded(); return aurora; }
    public static boolean clouds() { ensureLoaded(); return clouds; }
    public static boolean fog() { ensureLoaded(); return fog; }

    public static void setStarSphere(boolean v) { ensureLoaded(); starSphere = v; }
    public static void setAtmosphere(boolean v) { ensureLoaded(); atmosphere = v; }
    public static void setAurora(boolean v) { ensureLoaded(); aurora = v; }
    public static void setClouds(boolean v) { ensureLoaded(); clouds = v; }
    public static void setFog(boolean v) { ensureLoaded(); fog = v; }

    public static boolean lodProxy() { ensureLoaded(); return lodProxy; }
    public static void setLodProxy(boolean v) { ensureLoaded(); lodProxy = v; }

    public static boolean oculusSky() { ensureLoaded(); return oculusSky; }
    public static void setOculusSky(boolean v) { ensureLoaded(); oculusSky = v; }
}
