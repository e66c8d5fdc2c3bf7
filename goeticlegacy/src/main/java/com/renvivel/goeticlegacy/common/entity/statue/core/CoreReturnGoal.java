/*
 * AI goal that walks a marked, returning, living statue guard back to its core's home through the
 * guard's playerMovementBody. On start it cancels player movement and clears the target. Each tick
 * it replans at most every ten ticks and nudges the body onto the exact home point once a path
 * ends near it. Stopping halts that body's navigation.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class CoreReturnGoal extends Goal {
    private final StatueEntity guard;
    /**
     * Ticks until the next replan; zero on start, so the first tick plans immediately.
     */
    private int retry;

    public CoreReturnGoal(StatueEntity guard) {
        this.guard = guard;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return CoreGuards.marked(guard) && CoreGuards.returning(guard) && guard.m_6084_();
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        retry = 0;
        guard.cancelPlayerMovement();
        guard.m_6710_(null);
    }

    @Override
    public void m_8037_() {
        CompoundTag record = CoreGuards.record(guard);
        if (record == null) {
            return;
        }
        // A retry timer avoids replanning every tick.
        Mob body = guard.playerMovementBody();
        if (--retry <= 0) {
            retry = 10;
            Vec3 pos = CorePostService.home(record);
            Path path = body.m_21573_().m_7864_(BlockPos.m_274446_(pos), 0);
            if (path != null) {
                body.m_21573_().m_26536_(path, 1.0);
            }
        }
        // Once the path ends close to home, step onto the exact post position.
        Path path = body.m_21573_().m_26570_();
        Vec3 home = CorePostService.home(record);
        // A squared distance below 4.0 means within 2 blocks, and the height gap must be at most
        // 0.6.
        if (path != null && path.m_77403_() && path.m_77392_() && body.m_20238_(home) < 4.0 && Math.abs(body.m_20186_() - home.f_82480_) <= 0.6) {
            body.m_21566_().m_6849_(home.f_82479_, home.f_82480_, home.f_82481_, 1.0);
        }
    }

    @Override
    public void m_8041_() {
        guard.playerMovementBody().m_21573_().m_26573_();
    }
}
