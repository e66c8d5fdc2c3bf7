/*
 * Idle random strolling for the sage, allowed only while it is free to move, has no combat target,
 * has no evade destination, and stands somewhere the evasion tracker accepts. Candidate positions
 * are filtered through the same tracker, and a path that crosses recent damage is cancelled on
 * start or ends the goal.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class SageWanderGoal extends RandomStrollGoal {
    private final SageEntity sage;

    SageWanderGoal(SageEntity sage) {
        // Walks at 0.75 speed, with 80 as the random interval between stroll attempts.
        super(sage, 0.75D, 80, false);
        this.sage = sage;
    }

    @Override
    public boolean m_8036_() {
        return this.ordinaryWanderAllowed() && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return this.ordinaryWanderAllowed() && this.pathAvoidsRecentDamage() && super.m_8045_();
    }

    @Nullable
    protected Vec3 m_7037_() {
        // Tries up to 8 samples within 10 horizontally and 7 vertically, preferring a land
        // position. It returns null if none is accepted, and the stroll is then skipped.
        for (int sample = 0; sample < 8; sample++) {
            Vec3 land = LandRandomPos.m_148488_(this.sage, 10, 7);
            Vec3 candidate = land != null ? land : DefaultRandomPos.m_148403_(this.sage, 10, 7);
            if (candidate != null && this.sage.combatRuntime().evasion.avoids(
                    this.sage.m_9236_().m_46467_(), candidate
            )) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public void m_8056_() {
        super.m_8056_();
        // The path only exists after the parent start, so the damage check has to run here
        // afterwards.
        if (!this.pathAvoidsRecentDamage()) {
            this.sage.m_21573_().m_26573_();
        }
    }

    private boolean ordinaryWanderAllowed() {
        return this.sage.isLocomotionFree()
                && this.sage.combatTarget() == null
                && this.sage.combatRuntime().evadeDestination == null
                && this.sage.combatRuntime().evasion.avoids(
                this.sage.m_9236_().m_46467_(), this.sage.m_20182_()
        );
    }

    private boolean pathAvoidsRecentDamage() {
        return SagePathSafety.avoidsRecentDamage(this.sage, this.sage.m_21573_().m_26570_());
    }
}
