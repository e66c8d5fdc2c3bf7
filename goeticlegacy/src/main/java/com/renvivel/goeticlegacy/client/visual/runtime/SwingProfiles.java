/*
 * Loads swing profiles and multi-stage swing sequences from the JSON files under `vfx/swing` and
 * serves them by id. `reload` fills fresh maps first and replaces the published ones only after
 * every file has been read; a file that fails to parse or validate is logged and dropped while the
 * rest still load. A file with a `stages` array becomes a sequence through `parseSequence`, which
 * runs `parseProfile` once per stage; any other file becomes one profile. Once both maps are
 * replaced, the two authored pose loaders reload from the same resource manager.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class SwingProfiles {
    /**
     * Immutable and empty until the first `reload`, so lookups before then find nothing.
     */
    private static Map<ResourceLocation, SwingProfile> profiles = Map.of();
    private static Map<ResourceLocation, SwingSequence> sequences = Map.of();
    private SwingProfiles() {}

    public static Map<ResourceLocation, SwingProfile> all() { return profiles; }
    public static Optional<SwingProfile> get(ResourceLocation id) { return Optional.ofNullable(profiles.get(id)); }
    public static Optional<SwingSequence> sequence(ResourceLocation id) { return Optional.ofNullable(sequences.get(id)); }

    public static void reload(ResourceManager resources) {
        Map<ResourceLocation, SwingProfile> next = new HashMap<>();
        Map<ResourceLocation, SwingSequence> nextSequences = new HashMap<>();
        // Visits each resource under `vfx/swing` whose path ends in `.json`, as a path-to-resource
        // pair.
        resources.m_214159_("vfx/swing", id -> id.m_135815_().endsWith(".json")).forEach((path, resource) -> {
            try (Reader reader = resource.m_215508_()) {
                JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
                // Strip the "vfx/swing/" prefix and ".json" suffix; files carrying bones or
                // sourceAnimations are not swing profiles and are skipped here.
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(path.m_135827_(), path.m_135815_().substring("vfx/swing/".length(), path.m_135815_().length() - 5));
                if (o.has("bones") || o.has("sourceAnimations")) return;
                if (o.has("stages")) nextSequences.put(id, parseSequence(id, o));
                else next.put(id, parseProfile(id, o));
            } catch (Exception error) {
                // Parse errors, missing keys and the range checks in `SwingProfile` and
                // `SwingSequence` all land here, so one bad file never aborts the reload.
                LogUtils.getLogger().warn("Skipping invalid swing profile {}", path, error);
            }
        });
        // Both maps are swapped only here, so callers never see a half-filled set from this
        // reload.
        profiles = Map.copyOf(next);
        sequences = Map.copyOf(nextSequences);
        GalesWakeAuthoredPose.reload(resources);
        GalesWakeFirstPersonPose.reload(resources);
    }

    /**
     * Stage ids append the stage index, so `goeticlegacy:combo` yields `goeticlegacy:combo/0`,
     * `goeticlegacy:combo/1` and so on. The limit is checked after each add, so a ninth stage is
     * parsed before the throw.
     */
    static SwingSequence parseSequence(ResourceLocation id, JsonObject data) {
        ArrayList<SwingProfile> stages = new ArrayList<>();
        for (JsonElement value : data.getAsJsonArray("stages")) {
            ResourceLocation stageId = ResourceLocation.fromNamespaceAndPath(id.m_135827_(), id.m_135815_() + "/" + stages.size());
            stages.add(parseProfile(stageId, value.getAsJsonObject()));
            if (stages.size() > 8) throw new IllegalArgumentException("At most eight stages");
        }
        return new SwingSequence(stages);
    }

    /**
     * A missing `shape` counts as `arc`. The `timing`, `sweep` and `slash` objects and their keys
     * are required, and a missing one throws; only `sweep.plane` is optional and defaults to 0.
     */
    static SwingProfile parseProfile(ResourceLocation id, JsonObject data) {
        if (data.has("shape") && !data.get("shape").getAsString().equals("arc"))
            throw new IllegalArgumentException("Only arc swing profiles are supported");
        JsonObject timing = data.getAsJsonObject("timing");
        JsonObject sweep = data.getAsJsonObject("sweep");
        JsonObject slash = data.getAsJsonObject("slash");
        ResourceLocation effect = ResourceLocation.m_135820_(slash.get("effect").getAsString());
        return new SwingProfile(id, integer(timing, "recover"), integer(timing, "play"), integer(timing, "impact"),
                sweep.get("from").getAsFloat(), sweep.get("to").getAsFloat(), slash.get("from").getAsFloat(), slash.get("to").getAsFloat(), effect,
                sweep.has("plane") ? sweep.get("plane").getAsFloat() : 0f);
    }
    /**
     * `intValueExact` accepts `3` or `3.0` but throws on `2.5` or on values past the `int` range,
     * instead of truncating them.
     */
    private static int integer(JsonObject data, String key) { return data.get(key).getAsBigDecimal().intValueExact(); }
}
