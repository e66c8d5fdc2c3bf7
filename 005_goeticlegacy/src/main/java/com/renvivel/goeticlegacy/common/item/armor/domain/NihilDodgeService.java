/*
 * Moves a player a short random distance sideways when the checks below allow it. displace draws a
 * base angle and a distance, then shuffles the eight 45-degree offsets from that angle and tries
 * them in that order. safe vets each offset against loaded blocks, collisions, ground along the
 * path and a set of rejected blocks. The first offset that passes is applied, and displace returns
 * true.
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

public final class NihilDodgeService {
    private NihilDodgeService() {
    }

    public static boolean displace(ServerPlayer player, DamageSource source) {
        if (!player.m_20096_() || player.m_20159_() || player.m_5803_() || player.m_20072_() || player.m_20077_() || player.m_21255_())
            return false;
        RandomSource random = player.m_217043_();
        double base = random.m_188500_() * Math.PI * 2.0;
        // The distance lies in [0.3, 0.6). For example, base 1.0 rad and a draw of 0.5 give 0.45
        // blocks; step 2 then aims at 1.0 + π/2 ≈ 2.571 rad, a delta of about (-0.38, 0, 0.24).
        double distance = 0.3 + random.m_188500_() * 0.3;
        // Shuffle the eight candidate directions so the first safe one is random.
        int[] order = {0, 1, 2, 3, 4, 5, 6, 7};
        // Fisher–Yates shuffle: walking down from the last slot, position i swaps with a j from
        // m_188503_(i + 1).
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        for (int step : order) {
            double angle = base + step * Math.PI / 4.0;
            Vec3 delta = new Vec3(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            if (!safe(player, delta)) continue;
            Vec3 to = player.m_20182_().m_82549_(delta);
            // Only the first passing direction is applied, and the rotation keeps the player's
            // m_146908_ and m_146909_ values.
            player.f_8906_.m_9774_(to.f_82479_, to.f_82480_, to.f_82481_, player.m_146908_(), player.m_146909_());
            return true;
        }
        return false;
    }

    private static boolean safe(ServerPlayer player, Vec3 delta) {
        ServerLevel level = player.m_284548_();
        AABB box = player.m_20191_().m_82369_(delta);
        // The lower corner drops one block below the shifted box, so the floor layer is included
        // in both the loaded-area check and the block scan.
        BlockPos min = BlockPos.m_274561_(box.f_82288_, box.f_82289_ - 1.0, box.f_82290_);
        BlockPos max = BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_);
        if (!level.m_46832_(min, max) || !level.m_6857_().m_61935_(box) || !level.m_45756_(player, box)) return false;
        // Every point along the path must have ground just below it.
        for (int i = 1; i <= 4; i++)
            if (level.m_45756_(player, player.m_20191_().m_82383_(delta.m_82490_(i / 4.0)).m_82386_(0.0, -0.12, 0.0))) return false;
        // Every position from min to max must pass. Failing the fluid check, matching the tag or
        // matching any of the eight listed blocks rejects the offset.
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13076_) || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50450_) ||
                    state.m_60713_(Blocks.f_152499_) || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_50070_) || state.m_60713_(Blocks.f_50142_) ||
                    state.m_60713_(Blocks.f_50257_) || state.m_60713_(Blocks.f_50446_)) return false;
        }
        return true;
    }
}
