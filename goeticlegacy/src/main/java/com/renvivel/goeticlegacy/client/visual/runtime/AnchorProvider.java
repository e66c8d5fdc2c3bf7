/*
 * Supplies an attachment point and orientation for a living entity at a partial tick. A Sample
 * checks its vectors when it is built and turns them into a VisualTransform, and fixed wraps one
 * constant Sample.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Resolves an attachment basis for a subject at a partial tick. */
@FunctionalInterface
public interface AnchorProvider {
    record Sample(Vec3 origin, Vec3 direction, Vec3 up, boolean firstPerson) {
        public Sample {
            // The constructor throws on any null vector, on any non-finite m_82556_ value, and on
            // a value under 1.0e-10 for direction or for direction.m_82537_(up), so transform
            // never receives a degenerate basis.
            if (origin == null || direction == null || up == null || !Double.isFinite(origin.m_82556_())
                    || !Double.isFinite(direction.m_82556_()) || !Double.isFinite(up.m_82556_())
                    || direction.m_82556_() < 1.0e-10D || direction.m_82537_(up).m_82556_() < 1.0e-10D) {
                throw new IllegalArgumentException("Invalid anchor basis");
            }
        }

        /**
         * z comes from direction, x from up and z, and y from z and x, each passed through
         * m_82541_; setFromNormalized then reads the column matrix as a pure rotation.
         */
        public VisualTransform transform(VisualTransform previous) {
            Vec3 z = direction.m_82541_();
            Vec3 x = up.m_82537_(z).m_82541_();
            Vec3 y = z.m_82537_(x).m_82541_();
            Matrix3f basis = new Matrix3f().setColumn(0, vec(x)).setColumn(1, vec(y)).setColumn(2, vec(z));
            return previous.withPosition(origin).withRotation(new Quaternionf().setFromNormalized(basis));
        }

        private static Vector3f vec(Vec3 v) { return new Vector3f((float)v.f_82479_, (float)v.f_82480_, (float)v.f_82481_); }
    }

    Optional<Sample> sample(ClientLevel level, LivingEntity subject, float partialTick);

    /**
     * Ignores level, subject and tick, and returns the same non-empty sample on every call.
     */
    static AnchorProvider fixed(Sample sample) { return (level, subject, partial) -> Optional.of(sample); }
}
