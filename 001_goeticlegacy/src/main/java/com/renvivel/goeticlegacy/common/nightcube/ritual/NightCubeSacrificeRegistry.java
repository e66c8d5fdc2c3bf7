/*
 * Keeps the effective NightCube sacrifice definitions for each RecipeManager, and the mod and
 * script overlays for each server. load builds a base set from config entries, then pack
 * resources, then JSON files in the config directory, and applies removals last. Only after
 * validation does it store the base, mark it live and rewrite the input recipe JSON map. define
 * and refresh rebuild from that stored base with mod overlays and then script overlays on top,
 * swap the managed recipes in the RecipeManager and can resend recipes to players. Both need load
 * to have run for the server's RecipeManager, and clear drops all stored state for a server.
 */
package com.renvivel.goeticlegacy.common.nightcube.ritual;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryConditions;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

public final class NightCubeSacrificeRegistry {
    /**
     * Snapshot stored by load: the validated definitions, the recipe JSON chosen for each and the
     * ids removed by remove entries. refresh always starts from it.
     */
    private record Base(
            Map<ResourceLocation, NightCubeSacrificeDefinition> definitions,
            Map<ResourceLocation, JsonObject> recipes,
            Set<ResourceLocation> removed
    ) {}

    /**
     * All four maps use weak keys, so held state does not keep a discarded RecipeManager or server
     * reachable. BASES holds the load result, and LIVE holds the definitions currently in effect
     * after overlays.
     */
    private static final Map<RecipeManager, Base> BASES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<RecipeManager, Map<ResourceLocation, NightCubeSacrificeDefinition>> LIVE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-server overlay JSON keyed by definition id. Mods and scripts are kept apart so
     * clearScripts can drop only the script overlays.
     */
    private static final Map<MinecraftServer, Map<ResourceLocation, JsonObject>> MODS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<MinecraftServer, Map<ResourceLocation, JsonObject>> SCRIPTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private NightCubeSacrificeRegistry() {}

    public static void load(
            RecipeManager manager,
            Map<ResourceLocation, JsonElement> input,
            ResourceManager resources
    ) {
        Map<ResourceLocation, NightCubeSacrificeDefinition> definitions = new LinkedHashMap<>();
        Set<ResourceLocation> removed = new HashSet<>();
        Set<ResourceLocation> seen = new HashSet<>();
        // Config strings come first. An entry is skipped without error if it fails to parse,
        // repeats an item already seen or names an item missing from the item registry, so for two
        // entries naming the same item the first one wins.
        for (String raw : Config.NIGHT_CUBE.sacrificeRecipes.get()) {
            SacrificeRecipeConfig rule = SacrificeRecipeConfig.parse(raw);
            if (rule == null) continue;
            if (!seen.add(rule.itemId())) continue;
            if (!ForgeRegistries.ITEMS.containsKey(rule.itemId())) continue;
            ResourceLocation id = NightCubeSacrificeRecipes.id(rule);
            // All config entries share the configured duration and soul cost, and their id is
            // generated from the item, so a pack or config file with that id replaces them.
            definitions.put(id, new NightCubeSacrificeDefinition(
                    id,
                    rule,
                    Config.NIGHT_CUBE.sacrificeDurationSeconds.get(),
                    Config.NIGHT_CUBE.sacrificeSoulCostPerSecond.get()
            ));
        }

        try {
            var converter = FileToIdConverter.m_246568_("nightcube_sacrifices");
            // Resources are applied in sorted key order, so a later entry for the same id
            // overwrites an earlier one predictably. The id comes from the converter applied to
            // the resource key, not from the JSON.
            for (var entry : converter.m_247457_(resources).entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .toList()) {
                try (var reader = entry.getValue().m_215508_()) {
                    apply(
                            definitions,
                            removed,
                            converter.m_245273_(entry.getKey()),
                            JsonParser.parseReader(reader).getAsJsonObject()
                    );
                }
            }
            // Files in the config directory are applied after pack resources, so they override
            // them. Only .json files are read, in sorted path order, and each file names its own
            // id in its id field.
            var directory = FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/nightcube_sacrifices");
            if (Files.isDirectory(directory)) {
                try (var files = Files.list(directory)) {
                    for (var path : files.filter(p -> p.toString().endsWith(".json"))
                            .sorted()
                            .toList()) {
                        try (var reader = Files.newBufferedReader(path)) {
                            JsonObject json = JsonParser.parseReader(reader)
                                    .getAsJsonObject();
                            ResourceLocation id = NightCubeEntryConditions.id(
                                    json.get("id").getAsString()
                            );
                            apply(definitions, removed, id, json);
                        }
                    }
                }
            }
            // Removal runs after every source has been applied, so a remove entry for an id wins
            // even if a definition for that id came later.
            removed.forEach(definitions::remove);
            // validate throws for an unknown material or for two ids sharing one material, which
            // ends the whole load through the catch below.
            validate(definitions);

            Map<ResourceLocation, JsonObject> recipes = new LinkedHashMap<>();
            for (NightCubeSacrificeDefinition definition : definitions.values()) {
                // An existing input recipe with the same id is kept as a deep copy instead of
                // being regenerated, but only if its ritual_type names FACTORY. Anything else
                // under that id aborts the load.
                JsonElement explicit = input.get(definition.id());
                JsonObject json = explicit == null
                        ? definition.recipeJson()
                        : explicit.getAsJsonObject().deepCopy();
                if (!NightCubeSacrificeRecipes.FACTORY.toString()
                        .equals(json.get("ritual_type").getAsString())) {
                    throw new IllegalArgumentException(
                            "Sacrifice ID conflicts with another recipe " + definition.id()
                    );
                }
                recipes.put(definition.id(), json);
            }
            // A remove entry may only delete an input recipe that is a sacrifice ritual, and an
            // absent id is fine. A non-object, a missing ritual_type or a different ritual_type
            // aborts the load.
            for (ResourceLocation id : removed) {
                JsonElement explicit = input.get(id);
                if (explicit != null && (
                        !explicit.isJsonObject()
                                || !explicit.getAsJsonObject().has("ritual_type")
                                || !NightCubeSacrificeRecipes.FACTORY.toString()
                                .equals(explicit.getAsJsonObject().get("ritual_type").getAsString())
                )) {
                    throw new IllegalArgumentException("Cannot remove unrelated recipe " + id);
                }
            }
            Base base = new Base(
                    Map.copyOf(definitions),
                    Map.copyOf(recipes),
                    Set.copyOf(removed)
            );
            // Nothing is stored or written to input until every check above has passed. LIVE
            // starts equal to the base definitions, with no overlays applied.
            BASES.put(manager, base);
            LIVE.put(manager, base.definitions());
            // Removed ids are deleted from input first, then each chosen recipe JSON is put under
            // its definition id.
            removed.forEach(input::remove);
            recipes.forEach(input::put);
        } catch (Exception e) {
            // State is only published after the whole set validates, so a failed
            // reload never exposes a partial set of sacrifice rules.
            throw new IllegalArgumentException(
                    "Rejected NightCube sacrifice definitions; resource reload must not publish partial rules",
                    e
            );
        }
    }

    /**
     * Returns null when this manager has no loaded definitions or when no live definition has this
     * id.
     */
    public static SacrificeRecipeConfig rule(RecipeManager manager, ResourceLocation id) {
        NightCubeSacrificeDefinition definition = LIVE.getOrDefault(manager, Map.of()).get(id);
        return definition == null ? null : definition.rule();
    }

    /**
     * Lists the rules of live definitions for the server's RecipeManager, keeping only those whose
     * id m_44043_ reports as present in that manager. An unloaded manager gives an empty list.
     */
    public static List<SacrificeRecipeConfig> rules(MinecraftServer server) {
        return LIVE.getOrDefault(server.m_129894_(), Map.of()).values().stream()
                .filter(d -> server.m_129894_().m_44043_(d.id()).isPresent())
                .map(NightCubeSacrificeDefinition::rule)
                .toList();
    }

    /**
     * A true remove flag only records the id, and an earlier definition with that id stays in the
     * map until the caller's removal pass. Otherwise decode runs, may throw, and overwrites any
     * earlier definition.
     */
    private static void apply(
            Map<ResourceLocation, NightCubeSacrificeDefinition> definitions,
            Set<ResourceLocation> removed,
            ResourceLocation id,
            JsonObject json
    ) {
        if (json.has("remove") && json.get("remove").getAsBoolean()) {
            removed.add(id);
            return;
        }
        definitions.put(id, NightCubeSacrificeDefinition.decode(id, json));
    }

    /**
     * Checks that each definition's material exists in the item registry and that no two
     * definitions share a material. The first failing definition ends the check with
     * IllegalArgumentException.
     */
    private static void validate(Map<ResourceLocation, NightCubeSacrificeDefinition> definitions) {
        Set<ResourceLocation> materials = new HashSet<>();
        for (NightCubeSacrificeDefinition definition : definitions.values()) {
            if (!ForgeRegistries.ITEMS.containsKey(definition.rule().itemId())) {
                throw new IllegalArgumentException(
                        "Unknown sacrifice material " + definition.rule().itemId()
                );
            }
            if (!materials.add(definition.rule().itemId())) {
                throw new IllegalArgumentException(
                        "Ambiguous sacrifice recipes for material "
                                + definition.rule().itemId()
                );
            }
        }
    }

    /**
     * Adds or replaces a mod or script overlay and rebuilds the recipes from the generation
     * created by {@link #load}. The overlay is rolled back if the rebuild fails.
     */
    public static boolean define(MinecraftServer server, ResourceLocation id, JsonObject json, boolean script) {
        requireThread(server);
        // The decoded definition is thrown away: decoding here only rejects bad JSON before the
        // overlay map is touched. Remove entries skip this step.
        if (!json.has("remove") || !json.get("remove").getAsBoolean()) {
            NightCubeSacrificeDefinition.decode(id, json);
        }
        Map<MinecraftServer, Map<ResourceLocation, JsonObject>> owners =
                script ? SCRIPTS : MODS;
        Map<ResourceLocation, JsonObject> overlays =
                owners.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        // A deep copy is stored so later changes to the caller's object do not alter the overlay.
        // previous keeps the replaced entry for rollback.
        JsonObject previous = overlays.put(id, json.deepCopy());
        try {
            // refresh with sync rebuilds and resends recipes. On any runtime failure the overlay
            // for this id is restored to its prior state and the exception is rethrown, so true is
            // returned only on success.
            refresh(server, true);
            return true;
        } catch (RuntimeException e) {
            if (previous == null) {
                overlays.remove(id);
            } else {
                overlays.put(id, previous);
            }
            throw e;
        }
    }

    public static void refresh(MinecraftServer server, boolean sync) {
        requireThread(server);
        RecipeManager manager = server.m_129894_();
        // Without a base from load this fails, for example when called after clear and before the
        // next reload.
        Base base = BASES.get(manager);
        if (base == null) {
            throw new IllegalStateException("RecipeManager has not loaded sacrifice definitions");
        }
        // Each refresh starts from a copy of the base, so overlays are reapplied from scratch
        // instead of stacking on the previous result.
        Map<ResourceLocation, NightCubeSacrificeDefinition> next =
                new LinkedHashMap<>(base.definitions());
        Set<ResourceLocation> removed = new HashSet<>(base.removed());
        Set<ResourceLocation> overridden = new HashSet<>();
        // Mod overlays are applied before script overlays, so a script entry replaces a mod entry
        // with the same id. Every id touched by either overlay is recorded as overridden.
        for (Map<ResourceLocation, JsonObject> overlay : List.of(
                MODS.getOrDefault(server, Map.of()),
                SCRIPTS.getOrDefault(server, Map.of())
        )) {
            for (var entry : overlay.entrySet()) {
                apply(next, removed, entry.getKey(), entry.getValue());
                overridden.add(entry.getKey());
            }
        }
        removed.forEach(next::remove);
        validate(next);

        // Keep every recipe we don't manage, drop the managed ones and re-add the
        // current definitions, so removed sacrifices don't linger in the RecipeManager.
        Set<ResourceLocation> managed = new HashSet<>(base.recipes().keySet());
        // Ids that were live after the previous refresh are included, so definitions an earlier
        // overlay added are dropped once that overlay is gone.
        managed.addAll(LIVE.getOrDefault(manager, Map.of()).keySet());
        managed.addAll(overridden);
        managed.addAll(removed);
        List<Recipe<?>> recipes = new ArrayList<>();
        // Unmanaged recipes are kept as they are. A managed id held by anything other than a
        // sacrifice ritual aborts the refresh before the manager is changed.
        for (Recipe<?> recipe : manager.m_44051_()) {
            if (!managed.contains(recipe.m_6423_())) {
                recipes.add(recipe);
            } else if (!(
                    recipe instanceof RitualRecipe ritual
                            && ritual.getRitual() instanceof NightCubeSacrificeRitual
            )) {
                throw new IllegalArgumentException(
                        "Sacrifice definition conflicts with unrelated recipe " + recipe.m_6423_()
                );
            }
        }
        // Overlaid ids and ids absent from the base get freshly generated JSON, while others reuse
        // the base recipe JSON, which may be a copy of a pack recipe. For example, a script
        // overlay on a base id regenerates its JSON from the overlay's duration and soul cost.
        for (NightCubeSacrificeDefinition definition : next.values()) {
            JsonObject json = overridden.contains(definition.id())
                    || !base.recipes().containsKey(definition.id())
                    ? definition.recipeJson()
                    : base.recipes().get(definition.id());
            // A serializer failure here still leaves the manager and LIVE unchanged, since both
            // are replaced only below.
            recipes.add(RitualRecipe.SERIALIZER.fromJson(definition.id(), json));
        }
        manager.m_44024_(recipes);
        // LIVE is replaced only after the manager has taken the new recipe list.
        LIVE.put(manager, Collections.unmodifiableMap(new LinkedHashMap<>(next)));
        if (sync) {
            // The packet is built from the manager's recipes after the replacement and sent to
            // each ServerPlayer the server's player list returns.
            var packet = new ClientboundUpdateRecipesPacket(
                    manager.m_44051_()
            );
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                player.f_8906_.m_9829_(packet);
            }
        }
    }

    /**
     * Drops only the script overlays; recipes keep their current state until the next refresh or
     * reload.
     */
    public static void clearScripts(MinecraftServer server) {
        requireThread(server);
        SCRIPTS.remove(server);
    }

    /**
     * Removes the overlays for the server and the base and live definitions for its current
     * RecipeManager, so refresh fails until load runs again.
     */
    public static void clear(MinecraftServer server) {
        MODS.remove(server);
        SCRIPTS.remove(server);
        RecipeManager manager = server.m_129894_();
        BASES.remove(manager);
        LIVE.remove(manager);
    }

    private static void requireThread(MinecraftServer server) {
        // Rejects a null server and any call for which m_18695_ returns false.
        if (server == null || !server.m_18695_()) {
            throw new IllegalStateException("Sacrifice definitions require server thread");
        }
    }
}
