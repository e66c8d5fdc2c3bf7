/*
 * Moves a player a short random horizontal distance, but only to a spot that passes collision,
 * ground and block checks. displace picks a random base heading and a distance of 0.3 to 0.6
 * blocks, then tries the eight headings 45 degrees apart in shuffled order. It asks safe about
 * each one and moves the player through their connection to the first offset that passes, keeping
 * their current rotation.
 */
package com.renvivel.goeticlegacy.common.item.armor.domain;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VoidDodgeService {
    private VoidDodgeService() { }

    /** Moves the hit player to a collision-free horizontal offset. */
    public static boolean displace(ServerPlayer owner, DamageSource source) {
        // Any of these six player-state checks ends the attempt before any random value is drawn
        // or any position is probed.
        if (!owner.m_20096_() || owner.m_20159_() || owner.m_5803_() || owner.m_20072_()
            || owner.m_20077_() || owner.m_21255_()) return false;
        RandomSource random = owner.m_217043_();
        double yaw = random.m_188500_() * Math.PI * 2.0;
        // A draw of 0.5 gives 0.3 + 0.15 = 0.45 blocks.
        double distance = .3 + random.m_188500_() * .3;
        int[] probes = { 0, 1, 2, 3, 4, 5, 6, 7 };
        // Fisher-Yates shuffle: j ranges over 0..i inclusive, so every order of the eight probe
        // indices can come out and each index is tried exactly once.
        for (int i = probes.length - 1; i > 0; --i) {
            int j = random.m_188503_(i + 1);
            int t = probes[i];
            probes[i] = probes[j];
            probes[j] = t;
        }
        for (int probe : probes) {
            // With yaw 0 and probe 2 the angle is π/2, so the offset is about (0, 0, distance).
            double angle = yaw + probe * Math.PI / 4.0;
            Vec3 offset = new Vec3(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
            if (!safe(owner, offset)) continue;
            Vec3 target = owner.m_20182_().m_82549_(offset);
            // The offset's Y is 0, so the target keeps the player's current height.
            owner.f_8906_.m_9774_(target.f_82479_, target.f_82480_, target.f_82481_, owner.m_146908_(), owner.m_146909_());
            return true;
        }
        // All eight headings were rejected, so the player stays where they are.
        return false;
    }

    private static boolean safe(ServerPlayer owner, Vec3 offset) {
        ServerLevel level = owner.m_284548_();
        AABB start = owner.m_20191_();
        AABB target = start.m_82369_(offset);
        // The lower corner reaches one block below the box, so the floor layer is included in both
        // the loaded-area check and the block scan.
        BlockPos lower = BlockPos.m_274561_(target.f_82288_, target.f_82289_ - 1, target.f_82290_);
        BlockPos upper = BlockPos.m_274561_(target.f_82291_, target.f_82292_, target.f_82293_);
        if (!level.m_46832_(lower, upper) || !level.m_6857_().m_61935_(target) || !level.m_45756_(owner, target)) return false;
        // Every quarter of the path must have ground right beneath it; this rejects cliffs and gaps.
        for (int i = 1; i <= 4; ++i) {
            // The fractions 0.25, 0.5, 0.75 and 1.0 of the offset; at distance 0.4 the steps fall
            // every 0.1 blocks.
            AABB step = owner.m_20191_().m_82383_(offset.m_82490_(i / 4.0));
            // This is the same test the target box had to pass above; if a box lowered by 0.12
            // also passes it, nothing solid lies beneath that step.
            if (level.m_45756_(owner, step.m_82386_(0, -.12, 0))) return false;
        }
        // The scan is inclusive of both corners; any fluid, any block in the tag, or any of the
        // listed blocks rejects the spot.
        for (BlockPos pos : BlockPos.m_121940_(lower, upper)) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13076_)
                || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_152499_) || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50070_) || state.m_60713_(Blocks.f_50142_)
                || state.m_60713_(Blocks.f_50257_) || state.m_60713_(Blocks.f_50446_)) return false;
        }
        return true;
    }
}
