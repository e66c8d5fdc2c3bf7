/*
 * Server-side helpers for prefab deployment: soul-cost pricing and capping, per-dimension block
 * filtering, chunk-load checks, yaw-to-rotation mapping and capturing an area into CaptureManager.
 * Failures are reported through PacketShowPrefabMessage, which only server players receive. On
 * login, every blueprint deploy state in the overworld's BlueprintSavedData is pushed to the
 * player in one bulk packet.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.Polarice3.Goety.config.MainConfig;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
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

    /** 撤回退灵魂比例：70% */
    public static final double RETRACT_REFUND_RATIO = 0.7;

    private PrefabStructureDeployer() {
    }

    public static double soulCostPerBlock() {
        return Config.PREFAB_CONFIG.soulCostPerBlock.get();
    }

    /**
     * A cost of zero or below passes through unchanged, and a non-positive soul maximum disables
     * the cap. Otherwise the cost is limited to floor(max * ratio); for example, max 10000 and
     * ratio 0.5 cap a raw 7200 at 5000.
     */
    public static int capSoulCost(Player player, int rawCost) {
        if (rawCost <= 0) return rawCost;
        int maxSoul = MainConfig.MaxArcaSouls.get();
        if (maxSoul <= 0) return rawCost;
        double ratio = Config.PREFAB_CONFIG.soulCostRatioCap.get();
        return Math.min(rawCost, (int) Math.floor(maxSoul * ratio));
    }

    public static boolean hasActiveJob(Player player) {
        // Returns false when no job runtime is active; jobs are looked up by the player's UUID.
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        return runtime != null && runtime.hasActiveJob(player.m_20148_());
    }

    // ---------------------------------------------------------------
    // 方块过滤
    // ---------------------------------------------------------------

    public static boolean isBlockAllowedInDimension(BlockState state, ServerLevel level) {
        // With the filter off every state is allowed. With it on, two specific blocks are refused,
        // but only in dimensions whose type has the flag tested below.
        if (!Config.PREFAB_CONFIG.enableDimensionFilter.get()) return true;
        if (level.m_6042_().f_63857_()) {
            return !state.m_60713_(Blocks.f_49990_)
                && !state.m_60713_(Blocks.f_50628_);
        }
        return true;
    }

    // ---------------------------------------------------------------
    // 共用捕捉辅助方法
    // ---------------------------------------------------------------

    /**
     * 执行快照并通过 CaptureManager 保存。
     */
    @Nullable
    public static String captureSnapshot(
            ServerLevel world,
            BlockPos min,
            BlockPos max,
            Player player,
            @Nullable String displayName) {

        // The chunk check runs first and has already messaged the player when it fails.
        if (!checkChunksLoaded(world, min, max, player)) return null;

        WorldSnapshotHelper.SnapshotResult snapshot =
            WorldSnapshotHelper.snapshotArea(world, min, max);

        // A missing snapshot, or one with no positions and no entities key, counts as nothing
        // captured and is reported rather than saved.
        if (snapshot == null || (snapshot.positions().isEmpty()
                && !snapshot.structureNBT().m_128441_("entities"))) {
            sendMsg(player, "message.goeticlegacy.prefab.nothing_to_retract", 1, 80);
            return null;
        }

        return CaptureManager.saveCapture(
            snapshot.structureNBT(), displayName,
            CaptureManager.CaptureSource.CREATED);
    }

    // ---------------------------------------------------------------
    // 辅助方法
    // ---------------------------------------------------------------

    public static int calculateSoulCost(Vec3i size) {
        // The cost covers the whole bounding volume and is rounded up: a 5x4x3 area at 0.33 per
        // block is 60 * 0.33 = 19.8, charged as 20.
        int totalBlocks = size.m_123341_() * size.m_123342_() * size.m_123343_();
        return (int) Math.ceil(totalBlocks * soulCostPerBlock());
    }

    public static boolean checkChunksLoaded(ServerLevel world, BlockPos min, BlockPos max,
            Player player) {
        // Shifting by 4 converts block coordinates to chunk coordinates. The loops assume min is
        // not above max on each axis; otherwise they run zero times and the area passes.
        int minChunkX = min.m_123341_() >> 4;
        int maxChunkX = max.m_123341_() >> 4;
        int minChunkZ = min.m_123343_() >> 4;
        int maxChunkZ = max.m_123343_() >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // Stops at the first chunk that is not loaded, sending one message rather than one
                // per chunk.
                if (!world.m_7232_(cx, cz)) {
                    sendMsg(player, "message.goeticlegacy.prefab.chunk_not_loaded", 1, 80);
                    return false;
                }
            }
        }
        return true;
    }

    private static void sendMsg(Player player, String langKey, int slotId, int ticks, Object... args) {
        // Players that are not server players get no message.
        if (player instanceof ServerPlayer sp) {
            PacketShowPrefabMessage.sendToPlayer(sp, langKey, slotId, ticks, args);
        }
    }

    public static Rotation getRotationFromPlayer(Player player) {
        float yaw = player.m_146908_();
        // Adding 360 once moves a negative yaw into 0..360. The bands are 90 degrees wide and
        // centered on 0, 90, 180 and 270, so yaw -100 becomes 260 and maps to COUNTERCLOCKWISE_90.
        if (yaw < 0) yaw += 360;
        if (yaw < 45 || yaw >= 315) return Rotation.NONE;
        if (yaw < 135) return Rotation.CLOCKWISE_90;
        if (yaw < 225) return Rotation.CLOCKWISE_180;
        return Rotation.COUNTERCLOCKWISE_90;
    }

    // ---------------------------------------------------------------
    // 玩家登录事件：推送所有存储的蓝图状态给客户端
    // ---------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            ServerLevel overworld = serverPlayer.m_284548_().m_7654_().m_129783_();
            // Every stored entry is sent, read from the overworld's saved data whatever dimension
            // the player logs in to.
            Map<UUID, DeployState> all = BlueprintSavedData.get(overworld).getAllEntries();

            // 无数据则跳过
            if (all.isEmpty()) {
                return;
            }

            // 转换为分离的 Map 格式（同时传递坐标和维度）
            Map<UUID, PrefabBlueprintItem.BlueprintState> stateMap = new HashMap<>();
            Map<UUID, BlockPos> posMap = new HashMap<>();
            Map<UUID, ResourceKey<Level>> dimMap = new HashMap<>();

            for (Map.Entry<UUID, DeployState> entry : all.entrySet()) {
                UUID uuid = entry.getKey();
                DeployState state = entry.getValue();

                stateMap.put(uuid, state.getState());
                // Position and dimension are added only when set, so the client may get pos and
                // dim maps that lack keys present in the state map.
                if (state.getDeployPos() != null) {
                    posMap.put(uuid, state.getDeployPos());
                }
                if (state.getDeployDim() != null) {
                    dimMap.put(uuid, state.getDeployDim());
                }
            }

            // 发送完整状态数据
            PacketSyncBlueprintStates.sendBulkToPlayer(serverPlayer, stateMap, posMap, dimMap);

            LOGGER.debug("[BlueprintSavedData] Synced {} entries to player {} on login", all.size(), serverPlayer.m_7755_().getString());
        }
    }
}
