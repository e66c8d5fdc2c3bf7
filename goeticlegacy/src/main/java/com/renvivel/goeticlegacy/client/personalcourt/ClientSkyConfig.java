/*
 * Keeps the sky renderer's settings in static fields and loads them lazily from a JSON file the
 * first time any getter, setter, save or preset runs. Setters only change memory; save() writes
 * every field back, so a caller must call it to persist a change. applyQuality rewrites the
 * quality tier plus five layer toggles, while lodProxy and oculusSky are left alone by presets and
 * by reset(). Any load or save failure is logged and the in-memory values stay in use.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.config.ConfigFiles;
import com.renvivel.goeticlegacy.config.ConfigMigration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client personal config for the custom sky renderers. The quality tiers are a
 * one-click preset; each individual layer can then be switched on or off on its own.
 * All default to the highest tier (full).
 */
@OnlyIn(Dist.CLIENT)
public final class ClientSkyConfig {
    /** Rendering tier. */
    public enum Quality { HIGH, MEDIUM, LOW }

    private static final String FILE_NAME = "goeticlegacy_skybox.json";

    /**
     * Quality only records the last preset; the per-layer setters do not change it, so it can
     * disagree with the toggles after a manual change.
     */
    private static Quality quality = Quality.HIGH;
    private static boolean starSphere = true;
    private static boolean atmosphere = true;
    private static boolean aurora = true;
    private static boolean clouds = true;
    private static boolean fog = true;
    /**
     * lodProxy and oculusSky belong to no preset and start off.
     */
    private static boolean lodProxy = false;
    private static boolean oculusSky = false;
    /**
     * Set true before the file is read, so a failed or partial read is not retried and whatever
     * values were in memory at that point stay for the session.
     */
    private static boolean loaded = false;

    private ClientSkyConfig() {
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            Path file = configFile();
            // No file means the defaults stay and nothing is written until save() is called.
            if (!Files.exists(file)) {
                return;
            }
            JsonObject json = ConfigMigration.readJson(file);
            if (json == null) return;
            // A missing key makes get() return null and a name outside Quality makes valueOf
            // throw; either way the exception is swallowed and the current tier is kept, so
            // "ULTRA" leaves HIGH.
            try { quality = Quality.valueOf(json.get("quality").getAsString()); }
                catch (Exception ignored) { }
            // Each key is read on its own, so one absent or unreadable value keeps just that
            // field's current value while the others still load.
            starSphere = readBool(json, "starSphere", starSphere);
            atmosphere = readBool(json, "atmosphere", atmosphere);
            aurora = readBool(json, "aurora", aurora);
            clouds = readBool(json, "clouds", clouds);
            fog = readBool(json, "fog", fog);
            lodProxy = readBool(json, "lodProxy", lodProxy);
            oculusSky = readBool(json, "oculusSky", oculusSky);
        } catch (Exception failure) {
            LogUtils.getLogger().warn(
                    "Cannot load local Goetic config; using in-memory defaults, original files retained", failure);
        }
    }

    private static boolean readBool(JsonObject json, String key, boolean fallback) {
        try { return json.has(key) ? json.get(key).getAsBoolean() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static Path configFile() {
        return ConfigFiles.local("skybox.json", FILE_NAME);
    }

    public static void save() {
        // Loading first means a save before any read writes the file's values back rather than
        // overwriting them with defaults.
        ensureLoaded();
        try {
            JsonObject json = new JsonObject();
            json.addProperty("quality", quality.name());
            json.addProperty("starSphere", starSphere);
            json.addProperty("atmosphere", atmosphere);
            json.addProperty("aurora", aurora);
            json.addProperty("clouds", clouds);
            json.addProperty("fog", fog);
            json.addProperty("lodProxy", lodProxy);
            json.addProperty("oculusSky", oculusSky);
            Path file = configFile();
            ConfigMigration.saveJson(file, json);
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Cannot save local Goetic config; existing files retained", failure);
        }
    }

    public static void reset() {
        // reset goes through the HIGH preset, so lodProxy and oculusSky keep their current values
        // and are saved as they are.
        applyQuality(Quality.HIGH);
        save();
    }

    /** Apply a quality preset (sets the layer toggles to that tier). */
    public static void applyQuality(Quality q) {
        ensureLoaded();
        quality = q;
        // Example: LOW leaves starSphere and fog on and turns atmosphere, aurora and clouds off;
        // MEDIUM differs from HIGH only by turning clouds off.
        switch (q) {
            case HIGH -> { starSphere = true; atmosphere = true; aurora = true; clouds = true; fog = true; }
            case MEDIUM -> { starSphere = true; atmosphere = true; aurora = true; clouds = false; fog = true; }
            case LOW -> { starSphere = true; atmosphere = false; aurora = false; clouds = false; fog = true; }
        }
    }

    public static Quality quality() {
        ensureLoaded();
        return quality;
    }

    public static boolean starSphere() {
        ensureLoaded();
        return starSphere;
    }

    public static boolean atmosphere() {
        ensureLoaded();
        return atmosphere;
    }

    public static boolean aurora() {
        ensureLoaded();
        return aurora;
    }

    public static boolean clouds() {
        ensureLoaded();
        return clouds;
    }

    public static boolean fog() {
        ensureLoaded();
        return fog;
    }

    /**
     * The layer setters leave quality unchanged and do not save.
     */
    public static void setStarSphere(boolean enabled) {
        ensureLoaded();
        starSphere = enabled;
    }

    public static void setAtmosphere(boolean enabled) {
        ensureLoaded();
        atmosphere = enabled;
    }

    public static void setAurora(boolean enabled) {
        ensureLoaded();
        aurora = enabled;
    }

    public static void setClouds(boolean enabled) {
        ensureLoaded();
        clouds = enabled;
    }

    public static void setFog(boolean enabled) {
        ensureLoaded();
        fog = enabled;
    }

    /** Whether the LOD proxy is enabled. Default off. */
    public static boolean lodProxy() {
        ensureLoaded();
        return lodProxy;
    }

    public static void setLodProxy(boolean enabled) {
        ensureLoaded();
        lodProxy = enabled;
    }

    /** Whether the custom sky is applied while Oculus shaders run. Default off. */
    public static boolean oculusSky() {
        ensureLoaded();
        return oculusSky;
    }

    public static void setOculusSky(boolean enabled) {
        ensureLoaded();
        oculusSky = enabled;
    }
}
