/*
 * Finds and performs sage relocations of three kinds: portal, blink and walk. plan rotates a
 * horizontal "away" direction through fixed angles and radii and scans each column from the top
 * down, returning the first spot that passes validDestination. commit re-runs the same checks on
 * the chosen destination before moving the sage, so a plan that has gone stale is rejected. A
 * non-null danger point switches both methods from keeping a standoff from the target to fleeing
 * that point.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class SageTeleportService {
    /**
     * Vertical search reaches this many blocks above and below the search centre, clamped to the
     * world's height limits.
     */
    private static final int SUPPORT_SEARCH_HEIGHT = 6;

    public enum Kind { BLINK, PORTAL, WALK }

    private static final double[] PORTAL_RADII = {32, 36, 40};
    private static final double[] BLINK_RADII = {8, 10, 12, 6};
    /**
     * Angles are tried in order: straight away first, then ±45°, ±90°, directly back, and ±135°.
     */
    private static final double[] ANGLES = {0, Math.PI / 4, -Math.PI / 4, Math.PI / 2, -Math.PI / 2, Math.PI,
            Math.PI * 3 / 4, -Math.PI * 3 / 4};

    private SageTeleportService() {
    }

    @Nullable
    public static Vec3 plan(ServerLevel level, SageEntity sage, LivingEntity target) {
        return plan(level, sage, target, Kind.PORTAL, null);
    }

    @Nullable
    public static Vec3 plan(ServerLevel level, SageEntity sage, @Nullable LivingEntity target, Kind kind, @Nullable Vec3 danger) {
        if (!validParticipants(level, sage, target, kind, danger)) {
            return null;
        }
        if (!validTarget(level, sage, target)) {
            target = null;
        }
        Vec3 reference = danger != null ? danger
                : target != null ? target.m_20182_() : sage.m_20182_();
        Vec3 away = sage.m_20182_().m_82546_(reference).m_82542_(1, 0, 1);
        // If the sage stands on the reference point, the code tries the direction from the target.
        // If that is also degenerate, it falls back to the sage's facing direction.
        if (away.m_82556_() < 1.0e-6) {
            if (target != null) {
                away = sage.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
            }
            if (away.m_82556_() < 1.0e-6) {
                double yaw = Math.toRadians(sage.m_146908_());
                away = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));
            }
        }
        away = away.m_82541_();

        // Portal moves without danger search around the target; all other moves search around the
        // sage. The target cannot be null here, because validParticipants only accepts a null
        // target for WALK.
        Vec3 center = kind == Kind.PORTAL && danger == null ? target.m_20182_() : sage.m_20182_();
        int centerY = Mth.m_14107_(center.f_82480_);
        int topY = Math.min(level.m_151558_() - Mth.m_14167_(sage.m_20206_()), centerY + SUPPORT_SEARCH_HEIGHT);
        int bottomY = Math.max(level.m_141937_() + 1, centerY - SUPPORT_SEARCH_HEIGHT);
        double[] radii = kind == Kind.PORTAL ? PORTAL_RADII : BLINK_RADII;
        for (double radius : radii) {
            if (kind != Kind.WALK) {
                // Portal and blink radii shrink by 0.85, matching the 0.85 scale in
                // validDestination. For example, 32 becomes 27.2 and 8 becomes 6.8.
                radius *= 0.85D;
            }
            for (double angle : ANGLES) {
                double cos = Math.cos(angle), sin = Math.sin(angle);
                // Rotates the away vector by the angle in the xz plane.
                double dx = away.f_82479_ * cos - away.f_82481_ * sin;
                double dz = away.f_82479_ * sin + away.f_82481_ * cos;
                // Snaps to the centre of the block column, so y stays integral as validDestination
                // requires.
                double x = Mth.m_14107_(center.f_82479_ + dx * radius) + 0.5D;
                double z = Mth.m_14107_(center.f_82481_ + dz * radius) + 0.5D;
                for (int y = topY; y >= bottomY; y--) {
                    Vec3 destination = new Vec3(x, y, z);
                    if (validDestination(level, sage, target, destination, kind, danger)) {
                        return destination;
                    }
                }
            }
        }
        return null;
    }

    public static boolean commit(ServerLevel level, SageEntity sage, Vec3 destination, LivingEntity lockedTarget) {
        return commit(level, sage, destination, lockedTarget, Kind.PORTAL, null);
    }

    public static boolean commit(ServerLevel level, SageEntity sage, Vec3 destination, @Nullable LivingEntity lockedTarget, Kind kind, @Nullable Vec3 danger) {
        // WALK is only ever planned, never committed here.
        if (kind == Kind.WALK || !validParticipants(level, sage, lockedTarget, kind, danger)) {
            return false;
        }
        if (!validTarget(level, sage, lockedTarget)) {
            lockedTarget = null;
        }
        if (!validDestination(level, sage, lockedTarget, destination, kind, danger)) {
            return false;
        }
        // Stops navigation and clears movement, speeds and fall distance before the position is
        // set. The following flag marks the sage as moved.
        sage.m_21573_().m_26573_();
        sage.m_7910_(0.0F);
        sage.m_21570_(0.0F);
        sage.m_21564_(0.0F);
        sage.m_20256_(Vec3.f_82478_);
        sage.f_19789_ = 0.0F;
        sage.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        sage.f_19812_ = true;
        return true;
    }

    private static boolean validParticipants(ServerLevel level, SageEntity sage, @Nullable LivingEntity target, Kind kind, @Nullable Vec3 danger) {
        // A danger point only has to be finite. Without one, a null target is allowed only for
        // WALK. The sage must also be alive and on the ground, must not be riding or ridden, and
        // must be in one of the two listed phases.
        return level != null && sage != null && sage.m_9236_() == level
                && (danger != null ? finite(danger) : target == null ? kind == Kind.WALK : validTarget(level, sage, target))
                && sage.m_6084_() && !sage.m_213877_() && !sage.m_21525_()
                && sage.m_20096_() && !sage.m_20072_() && !sage.m_20077_()
                && !sage.m_20159_() && !sage.m_20160_()
                && (sage.currentPhase() == SagePhase.PHASE_ONE
                || sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER)
                && finite(sage.m_20182_());
    }

    private static boolean validTarget(ServerLevel level, SageEntity sage, @Nullable LivingEntity target) {
        return target != null && target.m_9236_() == level
                && sage.isValidCombatTarget(target) && finite(target.m_20182_());
    }

    private static boolean validDestination(ServerLevel level, SageEntity sage, @Nullable LivingEntity target, @Nullable Vec3 destination, Kind kind, @Nullable Vec3 danger) {
        // The destination's y must be a whole number to within 1e-6.
        if (!finite(destination) || Math.abs(destination.f_82480_ - Math.rint(destination.f_82480_)) > 1.0e-6) {
            return false;
        }
        double displacement = SageDamageEvasion.horizontalDistanceSqr(destination, sage.m_20182_());
        double scale = kind == Kind.WALK ? 1.0D : 0.85D;
        double minDisplacement = (kind == Kind.PORTAL ? 24D : 6D) * scale;
        // Horizontal move limits are 20.4–54.4 for PORTAL, 5.1–10.8375 for BLINK, and 6–12.75 for
        // WALK.
        double maxDisplacement = (kind == Kind.PORTAL ? 64D : 12.75D) * scale;
        if (displacement < minDisplacement * minDisplacement || displacement > maxDisplacement * maxDisplacement) {
            return false;
        }
        if (danger == null && target != null) {
            double targetDistance = destination.m_82557_(target.m_20182_());
            // The three-dimensional distance to the target must be at least 20.4 for PORTAL, 10.2
            // for BLINK or 8 for WALK. The upper limit is 34, or 40 for WALK.
            double minStandoff = (kind == Kind.PORTAL ? 24D : kind == Kind.BLINK ? 12D : 8D) * scale;
            if (targetDistance < minStandoff * minStandoff
                    || targetDistance > 40.0D * scale * 40.0D * scale) {
                return false;
            }
        }
        // When fleeing, the destination must be at least 6 blocks from the danger horizontally.
        if (danger != null && SageDamageEvasion.horizontalDistanceSqr(destination, danger) < 36.0D) {
            return false;
        }
        if (!sage.combatRuntime().evasion.avoids(level.m_46467_(), destination)) {
            return false;
        }
        // The sage's bounding box is shifted to the destination. It must leave at least one block
        // above the world's minimum height, fit under the maximum height and lie inside the world
        // border. Its chunks must be loaded with a one-block margin. It also needs solid support
        // below, no collision, and no liquid inside.
        AABB box = sage.m_20191_().m_82383_(destination.m_82546_(sage.m_20182_()));
        if (box.f_82289_ - 1.0D < level.m_141937_() || box.f_82292_ > level.m_151558_()
                || !level.m_6857_().m_61935_(box) || !loaded(level, box.m_82400_(1.0D))) {
            return false;
        }
        if (!supported(level, box) || !level.m_45756_(sage, box) || level.m_46855_(box)) {
            return false;
        }
        // Line of sight is only checked for portal and blink moves toward a target.
        if (target == null || kind == Kind.WALK || danger != null) {
            return true;
        }
        Vec3 eye = destination.m_82520_(0, sage.m_20192_(), 0);
        Vec3 aim = target.m_146892_();
        if (!loaded(level, new AABB(eye, aim).m_82400_(1.0D))) {
            return false;
        }
        // Traces from the sage's eye at the destination to the target's eye, ignoring fluids. Any
        // block hit rejects the spot.
        return level.m_45547_(new ClipContext(
                eye, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sage
        )).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean supported(ServerLevel level, AABB box) {
        // Checks the single block layer just under the box. The ±0.001 insets stop a box edge
        // lying exactly on a block boundary from pulling in the neighbouring column.
        int y = Mth.m_14107_(box.f_82289_ - 0.001D);
        for (int x = Mth.m_14107_(box.f_82288_ + 0.001D);
             x <= Mth.m_14107_(box.f_82291_ - 0.001D); x++) {
            for (int z = Mth.m_14107_(box.f_82290_ + 0.001D);
                 z <= Mth.m_14107_(box.f_82293_ - 0.001D); z++) {
                BlockPos support = new BlockPos(x, y, z);
                BlockState state = level.m_8055_(support);
                // Every block under the footprint must hold no fluid, present a sturdy upward
                // face, and not be in the unsafe set.
                if (!state.m_60819_().m_76178_() || !state.m_60783_(level, support, Direction.UP)
                        || unsafeSupport(state)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean unsafeSupport(BlockState state) {
        // Rejects one block tag plus a fixed list of blocks, even when they present a sturdy top.
        return state.m_204336_(BlockTags.f_13076_)
                || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_152499_) || state.m_60713_(Blocks.f_50685_);
    }

    private static boolean loaded(ServerLevel level, AABB box) {
        // Converts block coordinates to chunk coordinates with >> 4.
        int minX = Mth.m_14107_(box.f_82288_) >> 4, maxX = Mth.m_14107_(box.f_82291_) >> 4;
        int minZ = Mth.m_14107_(box.f_82290_) >> 4, maxZ = Mth.m_14107_(box.f_82293_) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // A chunk the chunk source returns as null counts as unloaded.
                if (level.m_7726_().m_7131_(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }
}
