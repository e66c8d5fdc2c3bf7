/*
 * Supplies blueprint state, deploy position and deploy dimension by UUID, and replaces them in
 * bulk, by forwarding each call to a callback installed elsewhere. Each setter installs a callback
 * and the matching accessor forwards to it. Until a callback is installed, the getters return null
 * and bulkReplace does nothing, so callers must treat null as "not known yet" rather than as a
 * missing blueprint.
 */
package com.renvivel.goeticlegacy.common.item;

import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Accessor for blueprint state and deploy-position data.
 * Providers default to null and must be installed; every accessor null-checks before calling.
 */
public class BlueprintStateCache {

    /**
     * Volatile, so a provider installed on one thread is seen by accessors running on another;
     * null means none is installed.
     */
    @Nullable private static volatile Function<UUID, PrefabBlueprintItem.BlueprintState> stateProvider;
    @Nullable private static volatile Function<UUID, BlockPos>          posProvider;
    @Nullable private static volatile Function<UUID, ResourceKey<Level>> dimProvider;
    /**
     * Takes the whole state map and position map in one call; dimensions are not part of a bulk
     * replace.
     */
    @Nullable private static volatile BiConsumer<Map<UUID, PrefabBlueprintItem.BlueprintState>,
                                                Map<UUID, BlockPos>>  bulkReplaceConsumer;

    // ── Setup ────────────────────────────────────────────────────────────────

    public static void setStateProvider(@Nullable Function<UUID, PrefabBlueprintItem.BlueprintState> p) {
        stateProvider = p;
    }

    public static void setPosProvider(@Nullable Function<UUID, BlockPos> p) {
        posProvider = p;
    }

    public static void setDimProvider(@Nullable Function<UUID, ResourceKey<Level>> p) {
        dimProvider = p;
    }

    public static void setBulkReplaceConsumer(
            @Nullable BiConsumer<Map<UUID, PrefabBlueprintItem.BlueprintState>,
                                 Map<UUID, BlockPos>> c) {
        bulkReplaceConsumer = c;
    }

    // ── Accessors ────────────────────────────────────────────────────────────

    @Nullable
    public static PrefabBlueprintItem.BlueprintState getState(UUID uuid) {
        // Copying the volatile field into a local first means the null check and apply() use the
        // same provider, even if setStateProvider(null) runs between them.
        Function<UUID, PrefabBlueprintItem.BlueprintState> p = stateProvider;
        return p != null ? p.apply(uuid) : null;
    }

    @Nullable
    public static BlockPos getDeployPos(UUID uuid) {
        Function<UUID, BlockPos> p = posProvider;
        return p != null ? p.apply(uuid) : null;
    }

    @Nullable
    public static ResourceKey<Level> getDeployDim(UUID uuid) {
        Function<UUID, ResourceKey<Level>> d = dimProvider;
        // A null result covers both "no provider installed" and whatever null the provider itself
        // returns for an unknown UUID.
        return d != null ? d.apply(uuid) : null;
    }

    public static void bulkReplace(Map<UUID, PrefabBlueprintItem.BlueprintState> states,
                                   Map<UUID, BlockPos> positions) {
        BiConsumer<Map<UUID, PrefabBlueprintItem.BlueprintState>, Map<UUID, BlockPos>> c = bulkReplaceConsumer;
        // With no consumer installed, both maps are dropped without any error or return value, so
        // callers cannot tell whether the replace happened.
        if (c != null) c.accept(states, positions);
    }

}
