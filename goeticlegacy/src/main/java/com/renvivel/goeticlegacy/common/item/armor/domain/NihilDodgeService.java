/*
 * Supports a player dodge through throttled feedback checks per entity and a short sideways
 * displacement to a checked spot. tryConsumeDodgeFeedback and tryConsumeAttackFailFeedback share
 * one throttle that stores the last allowed tick in the entity's persistent data under separate
 * keys, so each kind is limited on its own. displace tries eight evenly spaced directions in
 * random order and moves the player to the first one that safe accepts.
 */
package com.renvivel.goeticlegacy.common.item.armor.domain;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NihilDodgeService {
    /**
     * Minimum gap in f_19797_ ticks between two allowed feedbacks of the same kind.
     */
    public static final int FEEDBACK_THROTTLE_TICKS = 5;

    private static final String DODGE_FEEDBACK_TICK_TAG = "goeticlegacy_nihil_dodge_feedback_tick";
    private static final String ATTACK_FAIL_FEEDBACK_TICK_TAG = "goeticlegacy_nihil_attack_fail_feedback_tick";

    private NihilDodgeService() {
    }

    public static boolean tryConsumeDodgeFeedback(LivingEntity entity) {
        return tryConsumeFeedback(entity, DODGE_FEEDBACK_TICK_TAG);
    }

    public static boolean tryConsumeAttackFailFeedback(LivingEntity entity) {
        return tryConsumeFeedback(entity, ATTACK_FAIL_FEEDBACK_TICK_TAG);
    }

    private static boolean tryConsumeFeedback(LivingEntity entity, String key) {
        if (entity == null) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        int now = entity.f_19797_;
        // Only a stored tag of type 3, the NBT int type, throttles; a missing key or another type
        // lets the call pass and overwrite it.
        if (data.m_128425_(key, 3)) {
            int delta = now - data.m_128451_(key);
            // With a stored tick of 100, a now of 103 gives delta 3 and is refused, while 105
            // gives 5 and passes; a negative delta, where the counter is behind the stored value,
            // also passes.
            if (delta >= 0 && delta < FEEDBACK_THROTTLE_TICKS) {
                return false;
            }
        }
        // Stores the tick only when allowing, so refused calls do not extend the wait.
        data.m_128405_(key, now);
        return true;
    }

    public static boolean displace(ServerPlayer player, DamageSource source) {
        // Any of these six player state checks giving the tested value ends the dodge with no
        // movement.
        if (!player.m_20096_() || player.m_20159_() || player.m_5803_() || player.m_20072_()
                || player.m_20077_() || player.m_21255_()) {
            return false;
        }

        RandomSource random = player.m_217043_();
        double baseAngle = random.m_188500_() * Math.PI * 2.0;
        // Distance lies between 0.3 and 0.6 and the base angle spans a full turn; both are drawn
        // once, so all eight candidates share them.
        double distance = 0.3 + (random.m_188500_() * 0.3);
        int[] directions = {0, 1, 2, 3, 4, 5, 6, 7};
        // Shuffles the order in place by swapping each slot from the end with a randomly chosen
        // slot at or before it, so no direction is always tried first.
        for (int i = directions.length - 1; i > 0; i--) {
            int swapIndex = random.m_188503_(i + 1);
            int temp = directions[i];
            directions[i] = directions[swapIndex];
            directions[swapIndex] = temp;
        }

        for (int direction : directions) {
            // Directions are pi/4 apart; with a baseAngle of pi/2 and direction 3 the angle is
            // 5pi/4, pointing along negative x and negative z.
            double angle = baseAngle + (direction * Math.PI / 4.0);
            Vec3 delta = new Vec3(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            if (!safe(player, delta)) {
                continue;
            }
            Vec3 destination = player.m_20182_().m_82549_(delta);
            // Moves the player through its f_8906_ to the destination, passing its current
            // m_146908_ and m_146909_ values unchanged.
            player.f_8906_.m_9774_(
                    destination.f_82479_,
                    destination.f_82480_,
                    destination.f_82481_,
                    player.m_146908_(),
                    player.m_146909_()
            );
            return true;
        }
        return false;
    }

    private static boolean safe(ServerPlayer player, Vec3 delta) {
        ServerLevel level = player.m_284548_();
        AABB moved = player.m_20191_().m_82369_(delta);

        // The block range reaches one block below the box, so the floor under the destination is
        // covered by the area check and the block scan.
        BlockPos min = BlockPos.m_274561_(moved.f_82288_, moved.f_82289_ - 1.0, moved.f_82290_);
        BlockPos max = BlockPos.m_274561_(moved.f_82291_, moved.f_82292_, moved.f_82293_);
        if (!level.m_46832_(min, max)) {
            return false;
        }
        if (!level.m_6857_().m_61935_(moved)) {
            return false;
        }
        if (!level.m_45756_(player, moved)) {
            return false;
        }

        // Every step along the path must have ground just below it
        for (int i = 1; i <= 4; i++) {
            // Probes sit at quarter steps, for example 0.15, 0.3, 0.45 and 0.6 blocks along for a
            // distance of 0.6, each lowered by 0.12; m_45756_ returning true for a probe rejects
            // the spot, the opposite of its use on the destination box.
            AABB probe = player.m_20191_().m_82383_(delta.m_82490_(i / 4.0));
            if (level.m_45756_(player, probe.m_82386_(0.0, -0.12, 0.0))) {
                return false;
            }
        }

        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            BlockState state = level.m_8055_(pos);
            // Rejects the spot when any block in the range holds a non-empty fluid, matches the
            // tag, or is one of the eight listed blocks.
            if (!state.m_60819_().m_76178_()
                    || (state.m_204336_(BlockTags.f_13076_)
                    || state.m_60713_(Blocks.f_50128_)
                    || state.m_60713_(Blocks.f_50450_)
                    || state.m_60713_(Blocks.f_152499_)
                    || state.m_60713_(Blocks.f_50685_)
                    || state.m_60713_(Blocks.f_50070_)
                    || state.m_60713_(Blocks.f_50142_)
                    || state.m_60713_(Blocks.f_50257_)
                    || state.m_60713_(Blocks.f_50446_))) {
                return false;
            }
        }
        // Reached only when every check above passed.
        return true;
    }
}
