package com.renvivel.goeticlegacy.common.entity.sage;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.control.BodyRotationControl;

/**
 * Caps body turning at 8 degrees per tick, except while the presentation lock is on or server
 * combat facing is active.
 */
final class SageBodyRotationControl extends BodyRotationControl {
    private final SageEntity sage;

    SageBodyRotationControl(SageEntity sage) {
        super(sage);
        this.sage = sage;
    }

    @Override
    public void m_8121_() {
        // A locked presentation snaps body and head to the yaw with no turn limit.
        if (sage.presentationTransformLocked()) {
            sage.f_20883_ = sage.m_146908_();
            sage.f_20885_ = sage.m_146908_();
            return;
        }
        // Server side: combat facing sets the yaw directly; the head follows it.
        if (!sage.m_9236_().f_46443_ && sage.tickCombatFacing()) {
            sage.f_20885_ = sage.m_146908_();
            return;
        }
        // Client side in combat: turn the body toward the synced yaw and keep the head within range.
        if (sage.m_9236_().f_46443_ && !sage.m_21525_()
                && (sage.currentPhase() == SagePhase.PHASE_ONE
                        || sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER)
                && (sage.syncedTargetUuid().isPresent()
                        || sage.currentSpell() != SageSpellId.NONE)) {
            sage.f_20883_ = Mth.m_14148_(sage.f_20883_, sage.m_146908_(), 8.0F);
            sage.f_20885_ = Mth.m_14094_(sage.f_20885_, sage.f_20883_, sage.m_8085_());
            return;
        }
        // Limit the vanilla body yaw change to 8 degrees per tick.
        float before = sage.f_20883_;
        super.m_8121_();
        sage.f_20883_ = Mth.m_14148_(before, sage.f_20883_, 8.0F);
        sage.f_20885_ = Mth.m_14094_(sage.f_20885_, sage.f_20883_, sage.m_8085_());
    }
}
