/*
 * Holds client-side blueprint state, position and dimension keyed by blueprint UUID. register
 * hands these maps to BlueprintStateCache as lookup functions, along with a bulk-replace callback.
 * Template queries simply delegate to BlueprintTemplateCache. Each mutation clears
 * StructurePreviewCache or invalidates its entry first, so previews are rebuilt from current data.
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

public class ClientBlueprintCache {

    /**
     * The three maps share UUID keys; a missing key makes the registered providers return null.
     */
    private static final Map<UUID, PrefabBlueprintItem.BlueprintState> stateMap = new HashMap<>();
    private static final Map<UUID, BlockPos> posMap = new HashMap<>();
    private static final Map<UUID, ResourceKey<Level>> dimMap = new HashMap<>();

    public static void register() {
        BlueprintStateCache.setStateProvider(stateMap::get);
        BlueprintStateCache.setPosProvider(posMap::get);
        BlueprintStateCache.setDimProvider(dimMap::get);
        BlueprintStateCache.setBulkReplaceConsumer(ClientBlueprintCache::bulkReplace);
    }

    // --- Template data delegated to BlueprintTemplateCache ---

    public static void setTemplateData(List<BlueprintTemplateCache.TemplateInfo> prefabs, List<String> starters) {
        // Previews are cleared first because the templates they were built from may change.
        StructurePreviewCache.clear();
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

    // --- Blueprint state/pos/dim ---

    public static void put(UUID id, PrefabBlueprintItem.BlueprintState state, @Nullable BlockPos pos, @Nullable ResourceKey<Level> dim) {
        StructurePreviewCache.invalidateBlueprint(id);
        // READY and EMPTY drop any stored position and dimension even if arguments are given;
        // other states store them, and a null argument removes a stale value.
        if (state == PrefabBlueprintItem.BlueprintState.READY || state == PrefabBlueprintItem.BlueprintState.EMPTY) {
            stateMap.put(id, state);
            posMap.remove(id);
            dimMap.remove(id);
        } else {
            stateMap.put(id, state);
            if (pos != null) posMap.put(id, pos); else posMap.remove(id);
            if (dim != null) dimMap.put(id, dim); else dimMap.remove(id);
        }
    }

    /**
     * No dimensions arrive here, so dimMap stays empty afterwards until put adds entries.
     */
    public static void bulkReplace(Map<UUID, PrefabBlueprintItem.BlueprintState> states, Map<UUID, BlockPos> positions) {
        StructurePreviewCache.clear();
        stateMap.clear();
        posMap.clear();
        dimMap.clear();
        stateMap.putAll(states);
        posMap.putAll(positions);
    }

    /**
     * Unlike bulkReplace, this also drops template data.
     */
    public static void clear() {
        StructurePreviewCache.clear();
        stateMap.clear();
        posMap.clear();
        dimMap.clear();
        BlueprintTemplateCache.clear();
    }
}
