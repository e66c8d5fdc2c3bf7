/*
 * Keeps client-side maps of blueprint state, position and dimension, keyed by blueprint UUID, and
 * hands lookups into them to BlueprintStateCache as providers. BlueprintStateCache sees these maps
 * only after register() has run. put changes one entry and bulkReplace swaps in a whole set. Both
 * clear StructurePreviewCache first, so no preview is kept from the old state. The template calls
 * forward unchanged to BlueprintTemplateCache.
 */
package com.renvivel.goeticlegacy.client.util;

import com.renvivel.goeticlegacy.client.prefab.StructurePreviewCache;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintStateCache;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Client-side facade that wires prefab blueprint state, positions and
 * dimensions into {@link BlueprintStateCache}, and re-exports
 * {@link BlueprintTemplateCache} getters.  Also acts as the bulk-replace
 * consumer (resets {@link StructurePreviewCache} in one place).
 */
public class ClientBlueprintCache {

    /**
     * The three maps share blueprint UUID keys. A state can exist with no position or dimension,
     * and then the providers return null for that id, since HashMap.get returns null for a missing
     * key.
     */
    private static final Map<UUID, PrefabBlueprintItem.BlueprintState> stateMap = new HashMap<>();
    private static final Map<UUID, BlockPos> posMap = new HashMap<>();
    private static final Map<UUID, ResourceKey<Level>> dimMap = new HashMap<>();

    public static void register() {
        // The method references are bound to the maps themselves, so later put, bulkReplace and
        // clear calls show through the providers without registering again.
        BlueprintStateCache.setStateProvider(stateMap::get);
        BlueprintStateCache.setPosProvider(posMap::get);
        BlueprintStateCache.setDimProvider(dimMap::get);
        BlueprintStateCache.setBulkReplaceConsumer(ClientBlueprintCache::bulkReplace);
    }

    // Template helpers delegate to the shared data source
    public static void setTemplateData(List<BlueprintTemplateCache.TemplateInfo> prefabs, List<String> starters) {
        BlueprintTemplateCache.setTemplateData(prefabs, starters);
    }

    public static List<BlueprintTemplateCache.TemplateInfo> getAvailablePrefabs() {
        return BlueprintTemplateCache.getAvailablePrefabs();
    }

    public static List<String> getAvailableStarters() {
        return BlueprintTemplateCache.getAvailableStarters();
    }

    @Nullable
    public static BlueprintTemplateCache.TemplateInfo getPrefabInfo(String templateName) {
        return BlueprintTemplateCache.getPrefabInfo(templateName);
    }

    public static String getRarity(String templateName) {
        return BlueprintTemplateCache.getRarity(templateName);
    }

    // State / position / dim

    public static void put(UUID blueprintId, PrefabBlueprintItem.BlueprintState state, @Nullable BlockPos pos, @Nullable ResourceKey<Level> dim) {
        StructurePreviewCache.clear();
        // READY and EMPTY drop any stored position and dimension, so lookups for those blueprints
        // return null even if pos and dim were passed.
        if (state == PrefabBlueprintItem.BlueprintState.READY || state == PrefabBlueprintItem.BlueprintState.EMPTY) {
            stateMap.put(blueprintId, state);
            posMap.remove(blueprintId);
            dimMap.remove(blueprintId);
        } else {
            stateMap.put(blueprintId, state);
            // A null pos or dim removes the earlier entry instead of leaving one from a previous
            // state. For example, a blueprint moved to another state with pos set and dim null
            // loses its old dimension.
            if (pos != null) posMap.put(blueprintId, pos); else posMap.remove(blueprintId);
            if (dim != null) dimMap.put(blueprintId, dim); else dimMap.remove(blueprintId);
        }
    }

    /**
     * The bulk data carries no dimensions, so dimMap is emptied and not refilled. Every dimension
     * lookup returns null until put sets one again.
     */
    public static void bulkReplace(Map<UUID, PrefabBlueprintItem.BlueprintState> newStates, Map<UUID, BlockPos> newPositions) {
        StructurePreviewCache.clear();
        stateMap.clear();
        posMap.clear();
        dimMap.clear();
        stateMap.putAll(newStates);
        posMap.putAll(newPositions);
    }

    /**
     * Empties the state maps and the shared template data. StructurePreviewCache is not touched
     * here.
     */
    public static void clear() {
        stateMap.clear();
        posMap.clear();
        dimMap.clear();
        BlueprintTemplateCache.clear();
    }
}
