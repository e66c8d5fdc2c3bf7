/*
 * Computes shard velocity for retract sessions by taking the shared vortex field and, for released
 * shards of completed sessions, steering them into the anchor so that they arrive by a deadline.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.renvivel.goeticlegacy.client.visual.shared.VortexFlowField;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class RetractFlowField {
    private RetractFlowField() {
    }

    static Vec3 velocity(RetractDirector.Session session, RetractDirector.Shard shard, Vec3 position, double time) {
        Vec3 original = VortexFlowField.velocity(session.center, session.anchor, session.radius, shard.holdingHeight(session), session.seed, position, time, shard.captureReady(), session.drainStrength(), session.completed());
        if (!session.completed() || !shard.captureReady()) return original;
        return terminalVelocity(original, session.anchor.m_82546_(position), session.terminalAge / 20.0);
    }

    static Vec3 terminalVelocity(Vec3 original, Vec3 toMouth, double elapsed) {
        // Steering ramps in with a smoothstep from 0.35 to 3.65 seconds after completion.
        double steering = Mth.m_14008_((elapsed - 0.35) / 3.3, 0, 1);
        steering = steering * steering * (3 - 2 * steering);
        Vec3 direction = original.m_82541_().m_165921_(toMouth.m_82541_(), steering).m_82541_();
        // The deadline speed spreads the remaining distance over the time left before 6 seconds,
        // at least 0.45 s, in ticks: 10 blocks at 2 s gives 10 / 80 = 0.125. The result never
        // drops below the field speed and is capped at 1.65.
        double deadlineSpeed = toMouth.m_82553_() / (20.0 * Math.max(.45, 6.0 - elapsed));
        return direction.m_82490_(Math.min(1.65, Math.max(original.m_82553_(), deadlineSpeed * steering)));
    }
}
