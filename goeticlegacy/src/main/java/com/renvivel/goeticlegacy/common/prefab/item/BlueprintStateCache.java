/*
 * Static hook points through which providers installed elsewhere answer blueprint state, deploy
 * position and dimension lookups by UUID, plus a bulk-replace callback. The class stores no
 * blueprint data itself; every answer comes from whichever function was set last. Each getter
 * reads its volatile field once into a local, so a provider cleared concurrently cannot become
 * null between the check and the call. With nothing installed the getters return null and
 * bulkReplace does nothing.
 */
package com.renvivel.goeticlegacy.common.prefab.item;

import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class BlueprintStateCache {
    @Nullable
    private static volatile Function<UUID, PrefabBlueprintItem.BlueprintState> stateProvider;
    @Nullable
    private static volatile Function<UUID, BlockPos> posProvider;
    @Nullable
    private static volatile Function<UUID, ResourceKey<Level>> dimProvider;
    @Nullable
    private static volatile BiConsumer<Map<UUID, PrefabBlueprintItem.BlueprintState>, Map<UUID, BlockPos>> bulkReplaceConsumer;

    /**
     * Passing null uninstalls the provider, after which getState returns null for every id.
     */
    public static void setStateProvider(@Nullable Function<UUID, PrefabBlueprintItem.BlueprintState> provider) {
        stateProvider = provider;
    }

    public static void setPosProvider(@Nullable Function<UUID, BlockPos> provider) {
        posProvider = provider;
    }

    public static void setDimProvider(@Nullable Function<UUID, ResourceKey<Level>> provider) {
        dimProvider = provider;
    }

    public static void setBulkReplaceConsumer(
            @Nullable BiConsumer<Map<UUID, PrefabBlueprintItem.BlueprintState>, Map<UUID, BlockPos>> consumer) {
        bulkReplaceConsumer = consumer;
    }

    @Nullable
    public static PrefabBlueprintItem.BlueprintState getState(UUID uuid) {
        Function<UUID, PrefabBlueprintItem.BlueprintState> provider = stateProvider;
        return provider != null ? provider.apply(uuid) : null;
    }

    @Nullable
    public static BlockPos getDeployPos(UUID uuid) {
        Function<UUID, BlockPos> provider = posProvider;
        return provider != null ? provider.apply(uuid) : null;
    }

    @Nullable
    public static ResourceKey<Level> getDeployDim(UUID uuid) {
        Function<UUID, ResourceKey<Level>> provider = dimProvider;
        return provider != null ? provider.apply(uuid) : null;
    }

    /**
     * Both maps are handed to the consumer as they are, without copying; the call is dropped
     * silently when no consumer is set.
     */
    public static void bulkReplace(
            Map<UUID, PrefabBlueprintItem.BlueprintState> states,
            Map<UUID, BlockPos> positions) {
        BiConsumer<Map<UUID, PrefabBlueprintItem.BlueprintState>, Map<UUID, BlockPos>> consumer =
                bulkReplaceConsumer;
        if (consumer != null) {
            consumer.accept(states, positions);
        }
    }
}
