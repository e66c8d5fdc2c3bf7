/*
 * Drives the overworld time-flow effect from three tags in each player's persistent data. At every
 * END tick for a server player with the night cube (CuriosHelper.hasNightCube), an active flow
 * declares a speed factor with NightCubeTimeFlowAccelerator, keyed by the player's m_20148_. Every
 * second tick it also gives nearby blocks extra random ticks, speeds up training of ITrainable
 * mobs and adds mining to Prisoners. The flow is cleared, which removes the tags and revokes the
 * declaration, on logout or leaving the overworld. It is also cleared after TIME_FLOW_MAX_TICKS,
 * or once the target time is reached. This class only reads and clears the flag; it never sets it.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.Polarice3.Goety.api.blocks.entities.IBarrack;
import com.Polarice3.Goety.api.entities.ITrainable;
import com.Polarice3.Goety.common.entities.ally.illager.raider.Prisoner;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.query.CuriosHelper;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 夜之匣主动技能处理器。
 *
 * 处理主世界时间流加速：
 * - 主世界：声明时间流加速 + 催熟与实体加速，达到目标时间或超时后结束
 * - 其他维度：清除时间流状态
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NightCubeActiveHandler {

    // ==================== 常量 ====================

    public static final int TIME_FLOW_MAX_TICKS = 12000;
    /**
     * Checked against the player's tick counter (f_19797_), so the boosts fire every second tick.
     */
    public static final int RAND_TICK_INTERVAL = 2;

    /**
     * A boolean that marks the flow as active.
     */
    private static final String OVERWORLD_TIME_FLOW_TAG = "NightCubeOverworldTimeFlow";
    /**
     * The target value compared against level.m_46468_.
     */
    private static final String OVERWORLD_TIME_TARGET_TAG = "NightCubeOverworldTimeTarget";
    /**
     * The level.m_46467_ value when the flow began, used for the timeout.
     */
    private static final String OVERWORLD_TIME_FLOW_START_TAG = "NightCubeOverworldTimeFlowStart";

    private NightCubeActiveHandler() {
    }

    // ==================== 事件处理 ====================

    /**
     * 玩家每 tick 处理主动技能效果。
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only END phase, server players and players with the night cube get past these guards.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer serverPlayer)) return;
        if (!CuriosHelper.hasNightCube(serverPlayer)) return;

        tickOverworldTimeFlow(serverPlayer);
    }

    /**
     * 退出时清理主动技能状态并撤销声明。
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            clearOverworldTimeFlow(serverPlayer);
        }
    }

    // ==================== 主世界时间快进 ====================

    private static void tickOverworldTimeFlow(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // Outside the overworld the flow is cleared and revoked every tick, even if it was never
        // active.
        if (!Level.f_46428_.equals(level.m_46472_())) {
            clearOverworldTimeFlow(player);
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        if (!persistentData.m_128471_(OVERWORLD_TIME_FLOW_TAG)) return;

        long startGameTime = persistentData.m_128454_(OVERWORLD_TIME_FLOW_START_TAG);
        // Example: with the start at 1000, the flow continues at 13000 (elapsed 12000) and is
        // cleared at 13001 (elapsed 12001).
        if (level.m_46467_() - startGameTime > TIME_FLOW_MAX_TICKS) {
            clearOverworldTimeFlow(player);
            return;
        }

        long currentDayTime = level.m_46468_();
        long targetDayTime = persistentData.m_128454_(OVERWORLD_TIME_TARGET_TAG);

        if (currentDayTime >= targetDayTime) {
            clearOverworldTimeFlow(player);
            return;
        }

        long remaining = targetDayTime - currentDayTime;
        // The factor is capped at the remaining gap. For example, a configured factor of 100 with
        // 30 remaining gives 30.
        int factor = (int) Math.min(Config.read(Config.NIGHT_CUBE_ACTIVE.overworldTimeFactor), remaining);

        // 声明高倍时间流
        NightCubeTimeFlowAccelerator.declare(level, player.m_20148_(), factor);

        if (player.f_19797_ % RAND_TICK_INTERVAL == 0) {
            speedUpRandomTicks(level, player.m_20183_(),
                    Config.read(Config.NIGHT_CUBE_ACTIVE.randTickRadius),
                    Config.read(Config.NIGHT_CUBE_ACTIVE.randTickBonus));
            speedUpEntityTicks(level, player.m_20183_(),
                    Config.read(Config.NIGHT_CUBE_ACTIVE.entityAccelRadius),
                    Config.read(Config.NIGHT_CUBE_ACTIVE.entityAccelBonus));
        }

        // 即将达到目标时间，撤销声明
        if (remaining <= 1) {
            // When only one unit remains, the declaration made this tick is revoked straight away.
            clearOverworldTimeFlow(player);
        }
    }

    /**
     * The flag is set false rather than removed, while the two long tags are removed.
     */
    private static void clearOverworldTimeFlow(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        persistentData.m_128379_(OVERWORLD_TIME_FLOW_TAG, false);
        persistentData.m_128473_(OVERWORLD_TIME_TARGET_TAG);
        persistentData.m_128473_(OVERWORLD_TIME_FLOW_START_TAG);

        // 撤销时间流声明
        ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
        // Revoke uses the overworld fetched from the server rather than the player's level, so it
        // works when called from another dimension or at logout.
        if (overworld != null) {
            NightCubeTimeFlowAccelerator.revoke(overworld, player.m_20148_());
        }
    }

    // ==================== 催熟与实体加速 ====================

    /**
     * 对玩家周围（脚下高度及以上）方块执行额外随机刻。
     */
    private static void speedUpRandomTicks(ServerLevel level, BlockPos center, int radius, int bonusTicks) {
        // The box spans ±radius horizontally and from the feet up to feet plus radius vertically.
        // Radius 4 gives 9×5×9 = 405 positions.
        int minX = center.m_123341_() - radius;
        int minZ = center.m_123343_() - radius;
        int maxX = center.m_123341_() + radius;
        int maxZ = center.m_123343_() + radius;
        int minY = center.m_123342_();
        int maxY = center.m_123342_() + radius;

        for (BlockPos pos : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (!level.m_46749_(pos)) continue;

            BlockState state = level.m_8055_(pos);
            if (!state.m_60823_()) continue;

            // 额外执行 bonusTicks 次随机刻
            for (int i = 0; i < bonusTicks; i++) {
                // The state is reread after each tick because the block may change, and the loop
                // stops once the new state fails m_60823_.
                state.m_222972_(level, pos.m_7949_(), level.f_46441_);
                state = level.m_8055_(pos);
                if (!state.m_60823_()) break;
            }
        }
    }

    /**
     * 对玩家周围实体执行加速。
     */
    private static void speedUpEntityTicks(ServerLevel level, BlockPos center, int radius, int bonusTicks) {
        if (!Config.read(Config.NIGHT_CUBE_ACTIVE.enableEntityAccel)) return;

        // Mobs are kept only if they are ITrainable or Prisoner; each type is then handled by its
        // own separate if.
        AABB aabb = new AABB(center).m_82400_(radius);
        List<Mob> entities = level.m_6443_(Mob.class, aabb,
                e -> e instanceof ITrainable || e instanceof Prisoner);

        for (Mob mob : entities) {
            if (mob instanceof ITrainable trainable) {
                accelerateTraining(level, trainable, bonusTicks);
            }
            if (mob instanceof Prisoner prisoner) {
                accelerateMining(prisoner, bonusTicks);
            }
        }
    }

    private static void accelerateTraining(ServerLevel level, ITrainable trainable, int bonusTicks) {
        if (!trainable.isTraining()) return;
        Optional<BlockPos> optPos = trainable.getTrainPos();
        if (optPos.isEmpty()) return;

        BlockPos trainPos = optPos.get();
        // If the train position no longer holds an IBarrack block entity, it is reset to null.
        if (level.m_7702_(trainPos) instanceof IBarrack barrack) {
            EntityType<? extends Mob> trainedMob = barrack.getTrainedMob(level, trainPos);
            // canTrain is checked once before the loop, not between the bonus train calls.
            if (trainedMob != null && trainable.canTrain(level, trainPos, trainedMob)) {
                // 额外训练 bonusTicks 次
                for (int i = 0; i < bonusTicks; i++) {
                    trainable.train(trainedMob);
                }
            }
        } else {
            trainable.setTrainPos(null);
        }
    }

    private static void accelerateMining(Prisoner prisoner, int bonusTicks) {
        ItemStack mainHand = prisoner.m_21205_();
        // Only a main-hand item in the ItemTags.f_271360_ tag qualifies.
        if (!mainHand.m_204117_(ItemTags.f_271360_)) return;

        // 每次加速消耗 1 点耐久，并保留最后 1 点耐久
        for (int i = 0; i < bonusTicks && !mainHand.m_41619_() && mainHand.m_41773_() < mainHand.m_41776_() - 1; i++) {
            mainHand.m_41622_(1, prisoner, e -> {});
            prisoner.mineTimes++;
        }
    }
}
