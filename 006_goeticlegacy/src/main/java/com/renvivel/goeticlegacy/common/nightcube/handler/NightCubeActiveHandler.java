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
 * Active-form behaviours applied while the player wears a Night Cube.
 *
 * <p>While worn and a time flow is pending, the following are applied:
 * <ul>
 *   <li><b>Accelerated day time</b> in the Overworld, via {@link NightCubeTimeFlowAccelerator},
 *       until the stored target day time is reached;</li>
 *   <li><b>Area random-tick speed-up</b> via
 *       {@link #speedUpRandomTicks}, which runs extra {@code randomTick}
 *       calls inside a configurable radius;</li>
 *   <li><b>Training and mining of entities are
 *       accelerated</b> (toggled by {@code enableEntityAccel}) via
 *       {@link #accelerateTraining} and {@link #accelerateMining}, which run
 *       extra {@code train} calls / pickaxe uses on {@link ITrainable}
 *       and {@link Prisoner} entities inside the radius.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NightCubeActiveHandler {

    /**
     * Persistent-data key inside {@link ServerPlayer#getPersistentData()}:
     * whether to accelerate time flow in the Overworld.
     */
    private static final String OVERWORLD_TIME_FLOW_TAG = "NightCubeOverworldTimeFlow";
    /**
     * Persistent-data key: the day time to accelerate to in the Overworld.
     */
    private static final String OVERWORLD_TIME_TARGET_TAG = "NightCubeOverworldTimeTarget";
    /**
     * Persistent-data key: the {@code gameTime} at the moment acceleration
     * started, used together with the {@code timeFlowMaxTicks} config value to cap
     * how long acceleration is allowed to last.
     */
    private static final String OVERWORLD_TIME_FLOW_START_TAG = "NightCubeOverworldTimeFlowStart";

    private NightCubeActiveHandler() {
    }

    // -- player tick ----------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Run once per tick, on the END phase, and only on the server side.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!CuriosHelper.hasNightCube(player)) {
            return;
        }
        tickOverworldTimeFlow(player);
    }

    // -- Overworld time flow --------------------------------------------------

    private static void tickOverworldTimeFlow(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Leaving the Overworld cancels any pending flow, so it does not resume when the player
        // returns.
        if (!Level.f_46428_.equals(level.m_46472_())) {
            clearOverworldTimeFlow(player);
            return;
        }
        CompoundTag data = player.getPersistentData();
        // Flow only runs after another part of the mod sets this flag; wearing the Cube alone is
        // not enough.
        if (!data.m_128471_(OVERWORLD_TIME_FLOW_TAG)) {
            return;
        }

        long startTick = data.m_128454_(OVERWORLD_TIME_FLOW_START_TAG);
        // Acceleration is capped by elapsed game time since the start tag was written; a missing
        // start tag reads as 0, so only the game time itself is compared against the bound.
        if (level.m_46467_() - startTick > Config.NIGHT_CUBE_ACTIVE.timeFlowMaxTicks.get()) {
            // Force-stop once the configured upper bound is exceeded.
            clearOverworldTimeFlow(player);
            return;
        }

        long currentDayTime = level.m_46468_();
        long targetDayTime = data.m_128454_(OVERWORLD_TIME_TARGET_TAG);
        // A missing target tag reads as 0, so any day time ends the flow at once; an
        // already-reached target also clears the stored state.
        if (currentDayTime >= targetDayTime) {
            clearOverworldTimeFlow(player);
            return;
        }

        long remaining = targetDayTime - currentDayTime;
        // Clamp the step to the ticks still remaining so the day time cannot overshoot the target,
        // e.g. factor 20 with 7 remaining declares 7.
        int factor = (int) Math.min(Config.NIGHT_CUBE_ACTIVE.overworldTimeFactor.get(), remaining);
        // The declaration is keyed by the player's UUID, so several wearers each hold one entry
        // and revoke only their own.
        NightCubeTimeFlowAccelerator.declare(level, player.m_20148_(), factor);

        // Beyond the global time acceleration, the Cube also grants:
        // * random-tick speed-up -> extra randomTick calls
        // * entity acceleration  -> training / mining ticks
        if (player.f_19797_ % Config.NIGHT_CUBE_ACTIVE.randTickInterval.get() == 0) {
            speedUpRandomTicks(level, player.m_20183_(),
                    Config.NIGHT_CUBE_ACTIVE.randTickRadius.get(),
                    Config.NIGHT_CUBE_ACTIVE.randTickBonus.get());
            speedUpEntityTicks(level, player.m_20183_(),
                    Config.NIGHT_CUBE_ACTIVE.entityAccelRadius.get(),
                    Config.NIGHT_CUBE_ACTIVE.entityAccelBonus.get());
        }

        // With one tick or less remaining, this tick's flow reaches the target, so the flow state
        // is cleared now instead of on the next tick.
        if (remaining <= 1L) {
            // The target is reached with this tick; stop flowing here.
            clearOverworldTimeFlow(player);
        }
    }

    private static void clearOverworldTimeFlow(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128379_(OVERWORLD_TIME_FLOW_TAG, false);
        data.m_128473_(OVERWORLD_TIME_TARGET_TAG);
        data.m_128473_(OVERWORLD_TIME_FLOW_START_TAG);

        // Revoke against the Overworld even when the player stands elsewhere, because declarations
        // are only ever made there.
        ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
        if (overworld != null) {
            NightCubeTimeFlowAccelerator.revoke(overworld, player.m_20148_());
        }
    }
    /**
     * Logging out clears the flow so a declaration does not outlive its player.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearOverworldTimeFlow(player);
        }
    }
    // -- random-tick acceleration ---------------------------------------------

    /**
     * Runs {@code randomTick} an additional {@code bonusTicks} times
     * on randomly ticking blocks in the region spanning {@code radius}
     * horizontally and from the center up to {@code radius} blocks above it.
     */
    private static void speedUpRandomTicks(ServerLevel level, BlockPos center, int radius, int bonusTicks) {
        int minX = center.m_123341_() - radius;
        int minZ = center.m_123343_() - radius;
        int maxX = center.m_123341_() + radius;
        int maxZ = center.m_123343_() + radius;
        // The scanned region starts at the player's own height and extends only upward.
        int minY = center.m_123342_();
        int maxY = center.m_123342_() + radius;

        Iterable<BlockPos> iter = BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ);
        for (BlockPos pos : iter) {
            // Skip unloaded positions so the scan never forces chunk loading.
            if (!level.m_46749_(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (!state.m_60823_()) {
                continue;
            }
            // Each extra tick rereads the state at the position, because a random tick can replace
            // the block.
            for (int i = 0; i < bonusTicks; i++) {
                state.m_222972_(level, pos.m_7949_(), level.f_46441_);
                // randomTick may transform the block into something else (e.g.
                // grass becomes dirt); if it is no longer random-ticking we
                // stop to avoid redundant computation.
                state = level.m_8055_(pos);
                if (!state.m_60823_()) {
                    break;
                }
            }
        }
    }

    // -- entity ticking acceleration -----------------------------------------

    /** Accelerates training and mining of nearby trainable mobs and prisoners. */
    private static void speedUpEntityTicks(ServerLevel level, BlockPos center, int radius, int bonusTicks) {
        if (!Config.NIGHT_CUBE_ACTIVE.enableEntityAccel.get()) {
            return;
        }

        AABB aabb = new AABB(center).m_82400_(radius);
        // Only mobs that are trainable or prisoners are gathered; a mob can be both and then gets
        // both kinds of acceleration.
        List<Mob> mobs = level.m_6443_(Mob.class, aabb,
                e -> e instanceof ITrainable || e instanceof Prisoner);
        for (Mob mob : mobs) {
            if (mob instanceof ITrainable trainable) {
                accelerateTraining(level, trainable, bonusTicks);
            }
            if (mob instanceof Prisoner prisoner) {
                accelerateMining(prisoner, bonusTicks);
            }
        }
    }

    /**
     * Calls {@code train} {@code bonusTicks} extra times while the mob is
     * training at a barrack that can still train it; clears the train
     * position if the barrack is gone.
     */
    private static void accelerateTraining(ServerLevel level, ITrainable trainable, int bonusTicks) {
        if (!trainable.isTraining()) {
            return;
        }

        Optional<BlockPos> optPos = trainable.getTrainPos();
        if (optPos.isEmpty()) {
            return;
        }
        BlockPos barrackPos = optPos.get();
        // If no barrack remains at the stored position, the train position is dropped so the mob
        // stops referring to it.
        if (!(level.m_7702_(barrackPos) instanceof IBarrack barrack)) {
            trainable.setTrainPos(null);
            return;
        }
        EntityType<? extends Mob> trainType = barrack.getTrainedMob(level, barrackPos);
        // No extra training is applied when the barrack names no mob type or the mob cannot train
        // for it.
        if (trainType == null || !trainable.canTrain(level, barrackPos, trainType)) {
            return;
        }
        for (int i = 0; i < bonusTicks; i++) {
            trainable.train(trainType);
        }
    }

    /**
     * Extra mining work: when the prisoner is holding a pickaxe, each pass
     * damages it by one and counts one more mining, stopping before the
     * pickaxe would break.
     */
    private static void accelerateMining(Prisoner prisoner, int bonusTicks) {
        ItemStack pick = prisoner.m_21205_();
        if (!pick.m_204117_(ItemTags.f_271360_)) {
            return;
        }
        for (int i = 0; i < bonusTicks; i++) {
            // Stop while one durability point remains, so the pickaxe is worn down but never
            // broken by this loop.
            if (pick.m_41619_() || pick.m_41773_() >= pick.m_41776_() - 1) {
                break;
            }
            // The empty callback means nothing extra happens when damage is applied.
            pick.m_41622_(1, prisoner, e -> {
            });
            prisoner.mineTimes++;
        }
    }
}
