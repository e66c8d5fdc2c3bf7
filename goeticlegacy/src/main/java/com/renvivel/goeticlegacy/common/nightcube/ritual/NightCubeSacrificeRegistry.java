/*
 * Keeps the NightCube sacrifice definitions for each recipe manager and turns them into ritual
 * recipes. load runs while recipes are read: it merges config entries, data-pack files and
 * config-directory files into a base snapshot and writes the resulting recipe JSON into the
 * incoming recipe map. define stores per-server overlays from mods or scripts, and refresh layers
 * them over that base, checks them, rebuilds the manager's recipe list and can push it to
 * connected players. refresh, and so define, fail until load has run for the server's manager, and
 * both, like clearScripts, must run on the server thread.
 */
package com.renvivel.goeticlegacy.common.nightcube.ritual;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryConditions;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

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
     * Snapshot made by load holding the merged definitions, the recipe JSON used for each and the
     * removed ids; refresh restarts from it every time, so overlays never stack on earlier overlay
     * results.
     */
    private record Base(
            Map<ResourceLocation, NightCubeSacrificeDefinition> definitions,
            Map<ResourceLocation, JsonObject> recipes,
            Set<ResourceLocation> removed
    ) {}

    /**
     * Weak keys let an entry go once its manager or server is no longer referenced elsewhere;
     * BASES holds the load snapshot and LIVE the definitions in effect after overlays.
     */
    private static final Map<RecipeManager, Base> BASES = java.util.Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<RecipeManager, Map<ResourceLocation, NightCubeSacrificeDefinition>> LIVE =
            java.util.Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Overlay JSON per server; refresh applies mod overlays first and script overlays second, so a
     * script entry wins over a mod entry with the same id.
     */
    private static final Map<MinecraftServer, Map<ResourceLocation, JsonObject>> MODS =
            java.util.Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<MinecraftServer, Map<ResourceLocation, JsonObject>> SCRIPTS =
            java.util.Collections.synchronizedMap(new WeakHashMap<>());

    private NightCubeSacrificeRegistry() {}

    public static void load(
            RecipeManager manager,
            Map<ResourceLocation, JsonElement> input,
            ResourceManager resources
    ) {
        Map<ResourceLocation, NightCubeSacrificeDefinition> definitions = new LinkedHashMap<>();
        Set<ResourceLocation> removed = new HashSet<>();
        Set<ResourceLocation> seen = new HashSet<>();
        // Config entries come first, with a fixed duration of 3 and soul cost of 1; an item
        // repeated in config keeps its first entry, and unparsable lines or unregistered items are
        // skipped rather than rejected.
        for (String raw : Config.NIGHT_CUBE_RECIPES.sacrificeRecipes.get()) {
            SacrificeRecipeConfig rule = SacrificeRecipeConfig.parse(raw);
            if (rule != null && seen.add(rule.itemId()) && ForgeRegistries.ITEMS.containsKey(rule.itemId())) {
                ResourceLocation id = NightCubeSacrificeRecipes.id(rule);
                definitions.put(id, new NightCubeSacrificeDefinition(
                        id,
                        rule,
                        3,
                        1));
            }
        }
        try {
            FileToIdConverter converter = FileToIdConverter.m_246568_("nightcube_sacrifices");
            // Data-pack files are applied in sorted id order, then config-directory files in
            // sorted path order, so a later file replaces an earlier definition with the same id.
            for (var entry : converter.m_247457_(resources).entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .toList()) {
                try (BufferedReader reader = entry.getValue().m_215508_()) {
                    apply(definitions, removed, converter.m_245273_(entry.getKey()),
                            JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
            Path directory = FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/nightcube_sacrifices");
            if (Files.isDirectory(directory)) {
                try (Stream<Path> files = Files.list(directory)) {
                    for (Path path : files.filter(p -> p.toString().endsWith(".json"))
                            .sorted().toList()) {
                        try (BufferedReader reader = Files.newBufferedReader(path)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            // Config-directory files take their recipe id from an "id" field, not
                            // from the file path.
                            apply(definitions, removed, NightCubeEntryConditions.id(json.get("id").getAsString()), json);
                        }
                    }
                }
            }
            // An id marked removed by any file stays removed even if a later file defines it
            // again.
            removed.forEach(definitions::remove);
            validate(definitions);
            Map<ResourceLocation, JsonObject> recipes = new LinkedHashMap<>();
            for (NightCubeSacrificeDefinition definition : definitions.values()) {
                // A recipe JSON already supplied under the same id is copied and used instead of
                // the generated one, but it must still name the sacrifice ritual type.
                JsonElement explicit = input.get(definition.id());
                JsonObject json = explicit == null
                        ? definition.recipeJson()
                        : explicit.getAsJsonObject().deepCopy();
                if (!NightCubeSacrificeRecipes.FACTORY.toString()
                        .equals(json.get("ritual_type").getAsString())) {
                    throw new IllegalArgumentException("Sacrifice ID conflicts with another recipe " + definition.id());
                }
                // Passes the duration to NightCubeSacrificeTiming.tailStart, so anything it throws
                // fails the whole load.
                NightCubeSacrificeTiming.tailStart(json.get("duration").getAsBigDecimal().intValueExact());
                recipes.put(definition.id(), json);
            }
            // Only sacrifice recipes may be removed through a definition
            for (ResourceLocation id : removed) {
                JsonElement explicit = input.get(id);
                if (explicit != null
                        && (!explicit.isJsonObject()
                                || !explicit.getAsJsonObject().has("ritual_type")
                                || !NightCubeSacrificeRecipes.FACTORY.toString()
                                        .equals(explicit.getAsJsonObject().get("ritual_type").getAsString()))) {
                    throw new IllegalArgumentException("Cannot remove unrelated recipe " + id);
                }
            }
            // BASES, LIVE and the input map are written only after every check has passed, so a
            // failed load leaves all three untouched.
            Base base = new Base(Map.copyOf(definitions), Map.copyOf(recipes), Set.copyOf(removed));
            BASES.put(manager, base);
            LIVE.put(manager, base.definitions());
            // Removed ids leave the recipe map and the merged recipes are added, replacing any
            // entry with the same id.
            removed.forEach(input::remove);
            recipes.forEach(input::put);
        } catch (Exception exception) {
            throw new IllegalArgumentException(
                    "Rejected NightCube sacrifice definitions; resource reload must not publish partial rules",
                    exception);
        }
    }

    /**
     * Returns null when no definitions are loaded for the manager or the id is unknown.
     */
    public static SacrificeRecipeConfig rule(RecipeManager manager, ResourceLocation id) {
        NightCubeSacrificeDefinition definition = LIVE.getOrDefault(manager, Map.of()).get(id);
        return definition == null ? null : definition.rule();
    }

    public static List<SacrificeRecipeConfig> rules(MinecraftServer server) {
        // Keeps only definitions for which m_44043_ on the server's recipe manager returns a
        // present value, in LIVE's insertion order.
        return LIVE.getOrDefault(server.m_129894_(), Map.of()).values().stream()
                .filter(definition -> server.m_129894_().m_44043_(definition.id()).isPresent())
                .map(NightCubeSacrificeDefinition::rule)
                .toList();
    }

    private static void apply(
            Map<ResourceLocation, NightCubeSacrificeDefinition> definitions,
            Set<ResourceLocation> removed,
            ResourceLocation id,
            JsonObject json
    ) {
        // A true "remove" flag only marks the id, and callers delete it from the map afterwards;
        // "remove": false is decoded like any other definition.
        if (json.has("remove") && json.get("remove").getAsBoolean()) {
            removed.add(id);
        } else {
            definitions.put(id, NightCubeSacrificeDefinition.decode(id, json));
        }
    }

    /**
     * Each material must be a registered item used by only one definition, so one item never maps
     * to two sacrifice recipes.
     */
    private static void validate(Map<ResourceLocation, NightCubeSacrificeDefinition> definitions) {
        Set<ResourceLocation> materials = new HashSet<>();
        for (NightCubeSacrificeDefinition definition : definitions.values()) {
            if (!ForgeRegistries.ITEMS.containsKey(definition.rule().itemId())) {
                throw new IllegalArgumentException("Unknown sacrifice material " + definition.rule().itemId());
            }
            if (!materials.add(definition.rule().itemId())) {
                throw new IllegalArgumentException("Ambiguous sacrifice recipes for material "
                        + definition.rule().itemId());
            }
        }
    }

    public static boolean define(
            MinecraftServer server,
            ResourceLocation id,
            JsonObject json,
            boolean script
    ) {
        requireThread(server);
        // Decoding up front rejects a malformed definition before the overlay is touched; removal
        // entries need no other fields.
        if (!json.has("remove") || !json.get("remove").getAsBoolean()) {
            NightCubeSacrificeDefinition.decode(id, json);
        }
        Map<MinecraftServer, Map<ResourceLocation, JsonObject>> owners = script ? SCRIPTS : MODS;
        Map<ResourceLocation, JsonObject> overlays = owners.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        // Storing a deep copy keeps later changes to the caller's object out of the overlay.
        JsonObject previous = overlays.put(id, json.deepCopy());
        try {
            // refresh runs all its checks and parses before changing the manager or LIVE, so
            // restoring the overlay entry is enough to undo a rejected call.
            refresh(server, true);
            return true;
        } catch (RuntimeException exception) {
            // Roll back the overlay so a rejected definition leaves no trace
            if (previous == null) {
                overlays.remove(id);
            } else {
                overlays.put(id, previous);
            }
            throw exception;
        }
    }

    public static void refresh(MinecraftServer server, boolean sync) {
        requireThread(server);
        RecipeManager manager = server.m_129894_();
        Base base = BASES.get(manager);
        if (base == null) {
            throw new IllegalStateException("RecipeManager has not loaded sacrifice definitions");
        }
        Map<ResourceLocation, NightCubeSacrificeDefinition> next = new LinkedHashMap<>(base.definitions());
        // Ids removed at load stay removed; an overlay can remove more ids but cannot bring one of
        // those back.
        Set<ResourceLocation> removed = new HashSet<>(base.removed());
        Set<ResourceLocation> overridden = new HashSet<>();
        for (Map<ResourceLocation, JsonObject> overlay : List.of(
                MODS.getOrDefault(server, Map.of()),
                SCRIPTS.getOrDefault(server, Map.of()))) {
            for (var entry : overlay.entrySet()) {
                apply(next, removed, entry.getKey(), entry.getValue());
                overridden.add(entry.getKey());
            }
        }
        removed.forEach(next::remove);
        validate(next);
        // The managed set covers every id this registry has produced or may now produce; including
        // LIVE keys means an id that only a cleared script overlay added is dropped on the next
        // refresh.
        Set<ResourceLocation> managed = new HashSet<>(base.recipes().keySet());
        managed.addAll(LIVE.getOrDefault(manager, Map.of()).keySet());
        managed.addAll(overridden);
        managed.addAll(removed);
        List<Recipe<?>> recipes = new ArrayList<>();
        for (Recipe<?> recipe : manager.m_44051_()) {
            if (!managed.contains(recipe.m_6423_())) {
                recipes.add(recipe);
            } else if (!(recipe instanceof RitualRecipe ritual)
                    || !(ritual.getRitual() instanceof NightCubeSacrificeRitual)) {
                throw new IllegalArgumentException("Sacrifice definition conflicts with unrelated recipe "
                        + recipe.m_6423_());
            }
        }
        for (NightCubeSacrificeDefinition definition : next.values()) {
            // Load-time JSON, which may be a data-pack recipe, is reused unless an overlay touched
            // the id or the id has no base recipe.
            JsonObject json = overridden.contains(definition.id())
                    || !base.recipes().containsKey(definition.id())
                    ? definition.recipeJson()
                    : base.recipes().get(definition.id());
            recipes.add(RitualRecipe.SERIALIZER.fromJson(definition.id(), json));
        }
        manager.m_44024_(recipes);
        LIVE.put(manager, Collections.unmodifiableMap(new LinkedHashMap<>(next)));
        // With sync, every player from server.m_6846_().m_11314_() receives a full recipe update
        // built from the manager's recipes.
        if (sync) {
            ClientboundUpdateRecipesPacket packet = new ClientboundUpdateRecipesPacket(manager.m_44051_());
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                player.f_8906_.m_9829_(packet);
            }
        }
    }

    public static void clearScripts(MinecraftServer server) {
        requireThread(server);
        // Only drops the script overlays; recipes they added stay in the manager until refresh
        // runs again.
        SCRIPTS.remove(server);
    }

    public static void clear(MinecraftServer server) {
        // Drops all state for this server and its manager, and unlike the other mutators skips the
        // thread check.
        MODS.remove(server);
        SCRIPTS.remove(server);
        RecipeManager manager = server.m_129894_();
        BASES.remove(manager);
        LIVE.remove(manager);
    }

    private static void requireThread(MinecraftServer server) {
        if (server == null || !server.m_18695_()) {
            throw new IllegalStateException("Sacrifice definitions require server thread");
        }
    }
}
