/*
 * Builds and publishes, per running server, an immutable snapshot of NightCube entry definitions.
 * reload layers sources in a fixed order: built-in contents, data-pack JSON under
 * nightcube_entries, JSON files in the config directory, then mod overlays and script overlays.
 * Each layer can build on the definition an earlier layer gave the same id, or mark the id for
 * removal. A snapshot is published only when no source was rejected. Publishing clears script
 * effects and sessions, swaps in the snapshot with a bumped revision, and resynchronizes online
 * players, while PUBLISHING blocks re-entrant reloads and registrations. Per-server state lives in
 * weak maps and clear drops it.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NightCubeEntryRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NightCubeEntryRegistry.class);
    /**
     * Weak keys let a server that is no longer referenced be collected along with its snapshot.
     */
    private static final Map<MinecraftServer, Snapshot> SERVERS = new WeakHashMap<>();
    /**
     * Script and mod overlays are stored as deep copies and replayed on every reload.
     */
    private static final Map<MinecraftServer, Map<ResourceLocation, JsonObject>> SCRIPT_DEFINITIONS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<ResourceLocation, JsonObject>> MOD_DEFINITIONS = new WeakHashMap<>();
    /**
     * Holds a server only while it is inside the publication block of reload.
     */
    private static final Set<MinecraftServer> PUBLISHING = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Returned before anything is published, so the first published snapshot gets revision 1.
     */
    private static final Snapshot EMPTY = new Snapshot(0L, Map.of());

    /**
     * The compact constructor copies entries into an unmodifiable LinkedHashMap, so later changes
     * to the caller's map do not reach the snapshot and insertion order is kept.
     */
    public record Snapshot(long revision, Map<ResourceLocation, NightCubeEntryDefinition> entries) {
        public Snapshot {
            entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }

        /**
         * Tests every definition's matcher in snapshot order and returns an empty list when none
         * match.
         */
        public List<NightCubeEntryDefinition> matching(ItemStack stack) {
            List<NightCubeEntryDefinition> result = new ArrayList<>();
            for (NightCubeEntryDefinition definition : entries.values()) {
                if (definition.acquisitionMatcher().test(stack)) result.add(definition);
            }
            return result;
        }
    }

    private NightCubeEntryRegistry() {}

    public static Snapshot get(MinecraftServer server) { return SERVERS.getOrDefault(server, EMPTY); }

    public static void reload(MinecraftServer server) {
        requireThread(server);
        // A reload requested while this server is already publishing is ignored without error.
        if (isPublishing(server)) {
            return;
        }
        Map<ResourceLocation, NightCubeEntryDefinition> next = new LinkedHashMap<>();
        Set<ResourceLocation> removed = new HashSet<>();
        // A one-element array so the lambda below can set the flag.
        boolean[] rejected = {false};
        for (INightCubeContent content : NightCubeContentHandler.getAllContents()) {
            if (content.getContentId() == null) continue;
            NightCubeEntryDefinition definition = NightCubeEntryDefinition.builtin(content);
            // A duplicate built-in id throws before any source is read or published.
            if (next.putIfAbsent(definition.id(), definition) != null) throw new IllegalStateException("Duplicate built-in NightCube identity: " + definition.id());
        }

        FileToIdConverter converter = FileToIdConverter.m_246568_("nightcube_entries");
        Map<ResourceLocation, Resource> resources = converter.m_247457_(server.m_177941_());
        // Sorting by resource key gives a fixed order, which decides the order new entries take in
        // the snapshot.
        resources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            ResourceLocation resourceId = converter.m_245273_(entry.getKey());
            try (BufferedReader reader = entry.getValue().m_215508_()) {
                apply(next, removed, resourceId, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception e) {
                rejected[0] = true;
                LOGGER.error("Rejected NightCube data definition {}", resourceId, e);
            }
        });

        Path directory = FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/nightcube_entries");
        if (Files.isDirectory(directory)) try (Stream<Path> paths = Files.list(directory)) {
            // The entry id comes from each file's "id" field, not its name. Files are read in
            // sorted path order, so a later file with the same id builds on an earlier one.
            for (Path path : paths.filter(candidate -> candidate.getFileName().toString().endsWith(".json")).sorted().toList()) {
                try (BufferedReader reader = Files.newBufferedReader(path)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    ResourceLocation id = ResourceLocation.m_135820_(json.get("id").getAsString());
                    if (id == null) throw new IllegalArgumentException("Invalid entry ID");
                    apply(next, removed, id, json);
                } catch (Exception e) { rejected[0] = true; LOGGER.error("Rejected NightCube config {}", path, e); }
            }
        } catch (IOException e) { rejected[0] = true; LOGGER.error("Could not read NightCube config directory", e); }

        Map<ResourceLocation, JsonObject> modDefinitions = MOD_DEFINITIONS.get(server);
        // Mod overlays are applied before script overlays, so a script overlay for the same id
        // builds on the mod result.
        if (modDefinitions != null) for (Map.Entry<ResourceLocation, JsonObject> mod : modDefinitions.entrySet()) {
            try { apply(next, removed, mod.getKey(), mod.getValue()); } catch (Exception e) { rejected[0] = true; LOGGER.error("Rejected mod NightCube definition {}", mod.getKey(), e); }
        }
        Map<ResourceLocation, JsonObject> scriptDefinitions = SCRIPT_DEFINITIONS.get(server);
        if (scriptDefinitions != null) for (Map.Entry<ResourceLocation, JsonObject> script : scriptDefinitions.entrySet()) {
            try { apply(next, removed, script.getKey(), script.getValue()); } catch (Exception e) { rejected[0] = true; LOGGER.error("Rejected KubeJS NightCube definition {}", script.getKey(), e); }
        }

        // Any rejected source aborts publication. The existing snapshot, or EMPTY on first load,
        // stays in use.
        if (rejected[0]) { LOGGER.error("NightCube definitions not published: keeping previous valid snapshot (empty on first load)"); return; }
        // Removals are applied only after every layer. A remove marker in any layer therefore
        // drops the id even if a later layer defines it again.
        removed.forEach(next::remove);
        // Entries without a display stack are dropped with a warning instead of rejecting the
        // whole reload.
        next.entrySet().removeIf(entry -> {
            if (!entry.getValue().displayStack().m_41619_()) return false;
            LOGGER.warn("Skipping NightCube entry {}: missing representative icon", entry.getKey());
            return true;
        });
        // Authoritative definitions are complete before the session service is reconciled.
        PUBLISHING.add(server);
        try {
            long revision = get(server).revision() + 1L;
            // Clear effects and sessions before the definition set changes, then resynchronize players against the new set.
            NightCubeContentHandler.clearScriptEffects(server, "definitions_reloaded");
            NightCubeSessionService.closeForServer(server, "definitions_reloaded");
            SERVERS.put(server, new Snapshot(revision, next));
            // Runs after the new snapshot is stored, so players are synchronized against the new
            // set.
            for (ServerPlayer player : server.m_6846_().m_11314_()) NightCubeContentHandler.synchronizeContents(player);
            LOGGER.info("Loaded {} NightCube entries, revision {}", next.size(), revision);
        } finally {
            // The flag is cleared even when publication throws. The exception still propagates,
            // which lets publishDefinition restore its overlay.
            PUBLISHING.remove(server);
        }
    }

    /**
     * A remove marker ignores the rest of the JSON. Otherwise decode receives the definition
     * already held for this id, or null, as its base.
     */
    private static void apply(Map<ResourceLocation, NightCubeEntryDefinition> entries, Set<ResourceLocation> removed, ResourceLocation id, JsonObject json) {
        if (json.has("remove") && json.get("remove").getAsBoolean()) { removed.add(id); return; }
        entries.put(id, NightCubeEntryDefinition.decode(id, json, entries.get(id)));
    }

    public static Collection<NightCubeEntryDefinition> entries(MinecraftServer server) { return get(server).entries().values(); }

    /**
     * Stores a copy without validating or reloading. It takes effect at the next reload.
     */
    public static void registerScriptDefinition(MinecraftServer server, ResourceLocation id, JsonObject json) {
        requireThread(server);
        if (isPublishing(server)) {
            throw new IllegalStateException("NightCube definition publication is already in progress");
        }
        SCRIPT_DEFINITIONS.computeIfAbsent(server, ignored -> new LinkedHashMap<>()).put(id, json.deepCopy());
    }

    public static boolean publishDefinition(MinecraftServer server, ResourceLocation id, JsonObject json, boolean script) {
        requireThread(server);
        if (id == null || json == null) throw new IllegalArgumentException("Definition ID and object required");
        if (isPublishing(server)) return false;
        // Validate before retaining any caller-mutable representation.
        if (!json.has("remove") || !json.get("remove").getAsBoolean()) {
            // Decoding against the same base reload would use catches bad JSON here, before the
            // overlay maps are touched. The base falls back to built-in content when the snapshot
            // lacks the id.
            NightCubeEntryDefinition base = get(server).entries().get(id);
            if (base == null) {
                for (INightCubeContent content : NightCubeContentHandler.getAllContents()) if (id.equals(content.getContentId())) { base = NightCubeEntryDefinition.builtin(content); break; }
            }
            NightCubeEntryDefinition.decode(id, json, base);
        }
        Map<MinecraftServer, Map<ResourceLocation, JsonObject>> owners = script ? SCRIPT_DEFINITIONS : MOD_DEFINITIONS;
        Map<ResourceLocation, JsonObject> overlays = owners.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        JsonObject previous = overlays.put(id, json.deepCopy());
        // reload returns without publishing when any source is rejected. An unchanged revision
        // detects that, and the overlay is rolled back to its previous value and false returned.
        long before = get(server).revision();
        try {
            reload(server);
        } catch (RuntimeException e) {
            if (previous == null) overlays.remove(id); else overlays.put(id, previous);
            throw e;
        }
        if (get(server).revision() <= before) {
            if (previous == null) overlays.remove(id); else overlays.put(id, previous);
            return false;
        }
        return true;
    }

    public static void registerModDefinition(MinecraftServer server, ResourceLocation id, JsonObject json) {
        requireThread(server);
        if (isPublishing(server)) {
            throw new IllegalStateException("NightCube definition publication is already in progress");
        }
        MOD_DEFINITIONS.computeIfAbsent(server, ignored -> new LinkedHashMap<>()).put(id, json.deepCopy());
    }

    private static void requireThread(MinecraftServer server) {
        if (server == null || !server.m_18695_()) throw new IllegalStateException("Definitions require the server thread");
    }

    /**
     * Drops every piece of per-server state, so get returns EMPTY and later reloads see no
     * overlays.
     */
    public static void clear(MinecraftServer server) {
        SERVERS.remove(server);
        MOD_DEFINITIONS.remove(server);
        SCRIPT_DEFINITIONS.remove(server);
        PUBLISHING.remove(server);
    }

    public static boolean isPublishing(MinecraftServer server) { return PUBLISHING.contains(server); }

    /**
     * Does not reload, so script-defined entries stay in the current snapshot until the next
     * reload.
     */
    public static void clearScriptDefinitions(MinecraftServer server) { SCRIPT_DEFINITIONS.remove(server); }
}
