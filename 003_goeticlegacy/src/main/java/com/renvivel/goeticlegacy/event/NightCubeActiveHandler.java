/*
 * Drives a time-acceleration effect for server players wearing the night cube. At the end of each
 * player tick, if the player is in the Level.f_46428_ dimension and its persistent data has the
 * NightCubeOverworldTimeFlow flag, it declares a speed factor to NightCubeTimeFlowAccelerator.
 * Every second tick it also adds extra random ticks to nearby blocks. This goes on until the
 * level's m_46468_ value reaches the stored target. Leaving that dimension, reaching the target or
 * hitting the last tick clears both the flag and the target.
 */
package com.renvivel.goeticlegacy.event;

import com.renvivel.goeticlegacy.utils.CuriosHelper;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTimeFlowAccelerator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NightCubeActiveHandler {

    private static final String OVERWORLD_TIME_FLOW_TAG = "NightCubeOverworldTimeFlow";
    private static final String OVERWORLD_TIME_TARGET_TAG = "NightCubeOverworldTimeTarget";
    /**
     * Upper bound on the factor declared each tick; the factor is smaller when fewer ticks remain
     * before the target.
     */
    private static final int OVERWORLD_TIME_FACTOR = 80;
    private static final int OVERWORLD_RANDOM_TICK_RADIUS = 4;
    private static final int OVERWORLD_RANDOM_TICK_BONUS = 4;
    private static final int OVERWORLD_RANDOM_TICK_INTERVAL = 2;

    private NightCubeActiveHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs, so the work happens once per player tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player player = event.player;
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (!CuriosHelper.hasNightCube(serverPlayer)) {
            return;
        }

        tickOverworldTimeFlow(serverPlayer);
    }

    private static void tickOverworldTimeFlow(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Being in any other dimension cancels the pending flow, so coming back later does not
        // resume it.
        if (!Level.f_46428_.equals(level.m_46472_())) {
            clearOverworldTimeFlow(player);
            return;
        }

        CompoundTag persistent = player.getPersistentData();
        // The flag is set outside this handler; without it, this handler does nothing for the
        // player tick.
        if (!persistent.m_128471_(OVERWORLD_TIME_FLOW_TAG)) {
            return;
        }

        long now = level.m_46468_();
        long target = persistent.m_128454_(OVERWORLD_TIME_TARGET_TAG);
        if (now >= target) {
            clearOverworldTimeFlow(player);
            return;
        }

        long remaining = target - now;
        // Caps the factor at the remaining distance, e.g. 30 remaining declares 30 and 500
        // remaining declares 80. The int cast never truncates because the value is at most 80.
        int preferredFactor = (int) Math.min((long) OVERWORLD_TIME_FACTOR, remaining);
        NightCubeTimeFlowAccelerator.declare(level, player.m_20148_(), preferredFactor);

        // Runs only when f_19797_ is a multiple of OVERWORLD_RANDOM_TICK_INTERVAL, which means
        // even values.
        if (player.f_19797_ % OVERWORLD_RANDOM_TICK_INTERVAL == 0) {
            speedUpRandomTicks(level, player.m_20183_(), OVERWORLD_RANDOM_TICK_RADIUS, OVERWORLD_RANDOM_TICK_BONUS);
        }

        // With one tick or less left, the flow ends now instead of waiting for the next tick's
        // now-versus-target check.
        if (remaining <= 1L) {
            clearOverworldTimeFlow(player);
        }
    }

    private static void clearOverworldTimeFlow(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        persistent.m_128379_(OVERWORLD_TIME_FLOW_TAG, false);
        persistent.m_128473_(OVERWORLD_TIME_TARGET_TAG);
    }

    private static void speedUpRandomTicks(ServerLevel level, BlockPos center, int radius, int bonusEachRandomTick) {
        // The bounds span the centre plus or minus the radius on each axis, e.g. radius 4 around
        // y=64 covers y 60 to 68.
        int minX = center.m_123341_() - radius;
        int minY = center.m_123342_() - radius;
        int minZ = center.m_123343_() - radius;
        int maxX = center.m_123341_() + radius;
        int maxY = center.m_123342_() + radius;
        int maxZ = center.m_123343_() + radius;

        for (BlockPos pos : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            // Positions failing m_46749_ are skipped before their block state is read.
            if (!level.m_46749_(pos)) {
                continue;
            }

            BlockState state = level.m_8055_(pos);
            if (!state.m_60823_()) {
                continue;
            }

            // Each qualifying block gets bonusEachRandomTick extra calls of m_222972_, which is
            // four per pass with the constants above.
            for (int i = 0; i < bonusEachRandomTick; i++) {
                state.m_222972_(level, pos.m_7949_(), level.f_46441_);
            }
        }
    }
}
