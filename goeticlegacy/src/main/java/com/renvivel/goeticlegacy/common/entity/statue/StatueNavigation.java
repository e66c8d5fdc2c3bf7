/*
 * Ground navigation for statues that refuses to plan or follow paths into unloaded chunks or past
 * the world border. Both path-creation entry points return null up front when the target or search
 * area fails these checks. Each tick it checks the current and next path nodes before letting the
 * base navigation move the mob.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

final class StatueNavigation extends GroundPathNavigation {
    StatueNavigation(Mob mob, Level level) { super(mob, level); }

    @Override
    @Nullable
    public Path m_7864_(BlockPos target, int distance) {
        // The target must be in a loaded chunk and inside the border; otherwise there is no path.
        return this.f_26495_.m_46805_(target) && this.f_26495_.m_6857_().m_61937_(target)
                ? super.m_7864_(target, distance) : null;
    }

    @Override
    public void m_7638_() {
        // Stop when the next path nodes are unloaded or outside the world border.
        if (this.f_26496_ != null && !this.f_26496_.m_77392_()) {
            // Checks the current node and the one after it, never past the path's node count.
            for (int index = this.f_26496_.m_77399_();
                    index <= this.f_26496_.m_77399_() + 1 && index < this.f_26496_.m_77398_(); index++) {
                // Moves the mob's box from its position to the node, so the test covers the space
                // the mob would fill there.
                AABB route = this.f_26494_.m_20191_().m_82383_(
                        this.f_26496_.m_77382_(this.f_26494_, index).m_82546_(this.f_26494_.m_20182_()));
                WorldBorder border = this.f_26495_.m_6857_();
                // Needs chunks loaded from one block under the box up to its top, and the box
                // inside the border on x and z.
                if (!this.f_26495_.m_46832_(
                        BlockPos.m_274561_(route.f_82288_, route.f_82289_ - 1.0D, route.f_82290_),
                        BlockPos.m_274561_(route.f_82291_, route.f_82292_, route.f_82293_))
                        || route.f_82288_ < border.m_61955_() || route.f_82291_ > border.m_61957_()
                        || route.f_82290_ < border.m_61956_() || route.f_82293_ > border.m_61958_()) {
                    // Stops the path and sets the move target to the mob's own spot at speed 0 so
                    // it holds still; the base tick is skipped.
                    this.m_26573_();
                    this.f_26494_.m_21566_().m_6849_(this.f_26494_.m_20185_(),
                            this.f_26494_.m_20186_(), this.f_26494_.m_20189_(), 0.0D);
                    return;
                }
            }
        }
        super.m_7638_();
    }

    @Override
    @Nullable
    protected Path m_148222_(Set<BlockPos> target, int before, boolean above, int accuracy, float distance) {
        // The search origin is the mob's block, one block higher when above is set.
        BlockPos origin = above ? this.f_26494_.m_20183_().m_7494_()
                : this.f_26494_.m_20183_();
        // Truncated sum; e.g. distance 16.5 and before 1 give 17, a cube from -17 to +17 around
        // the origin.
        int reach = (int) (distance + before);
        BlockPos first = origin.m_7918_(-reach, -reach, -reach);
        BlockPos last = origin.m_7918_(reach, reach, reach);
        WorldBorder border = this.f_26495_.m_6857_();
        // The whole cube must be loaded and inside the border on x and z; the +1 covers the far
        // block's full width.
        return this.f_26495_.m_46832_(first, last)
                && !(first.m_123341_() < border.m_61955_())
                && !(last.m_123341_() + 1 > border.m_61957_())
                && !(first.m_123343_() < border.m_61956_())
                && !(last.m_123343_() + 1 > border.m_61958_())
                ? super.m_148222_(target, before, above, accuracy, distance) : null;
    }
}
