/*
 * Server-side helpers for prefab work: soul cost pricing and its config cap, a check for an active
 * job, dimension block filtering, a loaded-chunk check, and capture of a world region into a
 * stored snapshot. captureSnapshot runs the policy checks, then the chunk check, then
 * WorldSnapshotHelper, and hands the result to CaptureManager, reporting failures to the player as
 * chat text or prefab message packets. A Forge event handler also pushes every stored blueprint
 * deploy state to each player on login in one bulk packet.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.Polarice3.Goety.config.MainConfig;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PrefabStructureDeployer {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabStructureDeployer.class);

    public static final double RETRACT_REFUND_RATIO = 0.7;

    private PrefabStructureDeployer() {}

    public static double soulCostPerBlock() {
        return Config.read(Config.PREFAB_CONFIG.soulCostPerBlock);
    }

    public static int capSoulCost(Player player, int rawCost) {
        // Zero or negative costs, and a non-positive soul maximum, pass through uncapped. Example:
        // a maximum of 1000 with ratio 0.4 gives a cap of 400, so a raw 650 becomes 400 while a
        // raw 300 stays 300.
        if (rawCost <= 0) return rawCost;
        int maxSoul = MainConfig.MaxArcaSouls.get();
        if (maxSoul <= 0) return rawCost;
        double ratio = Config.read(Config.PREFAB_CONFIG.soulCostRatioCap);
        return Math.min(rawCost, (int) Math.floor(maxSoul * ratio));
    }

    public static boolean hasActiveJob(Player player) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // Gives false when no job runtime exists, so callers need no null check.
        return runtime != null && runtime.hasActiveJob(player.m_20148_());
    }

    public static boolean isBlockAllowedInDimension(BlockState state, ServerLevel level) {
        // With the filter off every block is allowed; with it on, only dimensions whose type flag
        // is set reject the two listed blocks.
        if (!Config.read(Config.PREFAB_CONFIG.enableDimensionFilter)) return true;
        return !level.m_6042_().f_63857_() || (!state.m_60713_(Blocks.f_49990_) && !state.m_60713_(Blocks.f_50628_));
    }

    @Nullable
    public static String captureSnapshot(ServerLevel world, BlockPos min, BlockPos max, Player player,
                                         @Nullable String displayName) {
        // Delegates with capture-all off, so only decorative entities join the snapshot.
        return captureSnapshot(world, min, max, player, displayName, false);
    }

    public static String captureSnapshot(ServerLevel world, BlockPos min, BlockPos max, Player player,
                                          @Nullable String displayName, boolean captureAllEntities) {
        // Needs a server player in the same level being captured; otherwise returns null without
        // any message.
        if (!(player instanceof ServerPlayer actor) || actor.m_284548_() != world) return null;
        WorldSnapshotHelper.SnapshotResult snapshot;
        try {
            // The policy checks signal refusal by throwing IllegalStateException; the catch sends
            // that message to the player and stops before any snapshot is taken.
            PrefabServerPolicy.requireDesignCapture();
            PrefabServerPolicy.requireContainerContents(true);
            // A failed chunk check has already messaged the player, so this just returns null.
            if (!checkChunksLoaded(world, min, max, player)) return null;
            snapshot = WorldSnapshotHelper.snapshotAccessibleArea(actor, min, max, captureAllEntities);
        } catch (IllegalStateException denied) {
            player.m_213846_(Component.m_237113_(denied.getMessage()));
            return null;
        }
        // && binds tighter than ||, so this fails when the snapshot is null, or when it has no
        // block positions and no entities key; an entities-only capture still gets saved.
        if (snapshot == null || snapshot.positions().isEmpty() && !snapshot.structureNBT().m_128441_("entities")) {
            sendMsg(player, "message.goeticlegacy.prefab.nothing_to_retract", 1, 80);
            return null;
        }
        // Returns whatever identifier CaptureManager gives for the stored NBT, marked as a created
        // capture.
        return CaptureManager.saveCapture(
                snapshot.structureNBT(), displayName,
                CaptureManager.CaptureSource.CREATED);
    }

    public static int calculateSoulCost(Vec3i size) {
        int totalBlocks = size.m_123341_() * size.m_123342_() * size.m_123343_();
        // The ceiling rounds partial souls up: a 3x3x3 region at 0.5 per block costs 27 * 0.5 =
        // 13.5, charged as 14.
        return (int) Math.ceil(totalBlocks * soulCostPerBlock());
    }

    public static boolean checkChunksLoaded(ServerLevel world, BlockPos min, BlockPos max, Player player) {
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives; x
        // from -1 to 17 spans chunks -1 through 1, and every column in the rectangle is tested.
        for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                // Stops at the first chunk the level check rejects, sending one message rather
                // than one per chunk.
                if (!world.m_7232_(cx, cz)) {
                    sendMsg(player, "message.goeticlegacy.prefab.chunk_not_loaded", 1, 80);
                    return false;
                }
            }
        }
        return true;
    }

    private static void sendMsg(Player player, String langKey, int slotId, int ticks, Object... args) {
        // Players that are not server players are skipped, so a client-side call sends nothing.
        if (player instanceof ServerPlayer serverPlayer) {
            PacketShowPrefabMessage.sendToPlayer(serverPlayer, langKey, slotId, ticks, args);
        }
    }

    /**
     * Get rotation from player facing direction.
     * @param player the player
     * @return the rotation to apply
     */
    public static Rotation getRotationFromPlayer(Player player) {
        float yaw = player.m_146908_();
        // Shifts a negative yaw into the 0 to 360 range: -90 becomes 270, which falls in
        // COUNTERCLOCKWISE_90, while 100 falls in CLOCKWISE_90.
        if (yaw < 0) {
            yaw += 360;
        }
        
        // Each band spans 90 degrees around a cardinal yaw, with the 315 to 45 band wrapping
        // through 0.
        if (yaw < 45f || yaw >= 315f) {
            return Rotation.NONE;
        } else if (yaw < 135f) {
            return Rotation.CLOCKWISE_90;
        } else if (yaw < 225f) {
            return Rotation.CLOCKWISE_180;
        } else {
            return Rotation.COUNTERCLOCKWISE_90;
        }
    }

    // ==================== Session Data Handling ====================

    /**
     * Sync blueprint states to client on player login.
     * Uses world-persistent BlueprintSavedData with bulk sync.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Get world-level BlueprintSavedData from overworld
            ServerLevel overworld = player.m_284548_().m_7654_().m_129783_();
            // The saved data is always read from the overworld, whatever dimension the player logs
            // into.
            BlueprintSavedData savedData = BlueprintSavedData.get(overworld);
            
            // Collect all entries into maps for bulk sync
            java.util.Map<java.util.UUID, DeployState> allEntries = savedData.getAllEntries();
            if (allEntries.isEmpty()) {
                // No blueprints to sync
                return;
            }
            
            // Build maps for bulk packet
            java.util.Map<java.util.UUID, com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem.BlueprintState> states = new java.util.HashMap<>();
            java.util.Map<java.util.UUID, net.minecraft.core.BlockPos> positions = new java.util.HashMap<>();
            java.util.Map<java.util.UUID, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>> dimensions = new java.util.HashMap<>();
            
            for (java.util.Map.Entry<java.util.UUID, DeployState> entry : allEntries.entrySet()) {
                java.util.UUID bindId = entry.getKey();
                DeployState state = entry.getValue();
                states.put(bindId, state.getState());
                // Entries with no deploy position or dimension are left out of those maps, while
                // their state is sent regardless.
                if (state.getDeployPos() != null) {
                    positions.put(bindId, state.getDeployPos());
                }
                if (state.getDeployDim() != null) {
                    dimensions.put(bindId, state.getDeployDim());
                }
            }
            
            // Send a single bulk packet
            PacketSyncBlueprintStates.sendBulkToPlayer(player, states, positions, dimensions);
            
            LOGGER.debug("[BlueprintSavedData] Synced {} entries to player {} on login", 
                allEntries.size(), player.m_7755_().getString());
        }
    }
}
