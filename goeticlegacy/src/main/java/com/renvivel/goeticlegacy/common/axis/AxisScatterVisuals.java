/*
 * Particle helpers for the axis effects that keep no state apart from the shared AMETHYST dust
 * options. chargeArc scatters five particles around a caster, amethystBurst sends one batch of
 * amethyst dust at a point, and minePulse adds a single particle through a plain Level using a
 * caller-supplied random source.
 */
package com.renvivel.goeticlegacy.common.axis;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public final class AxisScatterVisuals {
    /**
     * One immutable dust options object, reused by chargeArc and amethystBurst so each call builds
     * no new options.
     */
    private static final DustParticleOptions AMETHYST =
            new DustParticleOptions(new Vector3f(0.58F, 0.36F, 0.86F), 1.05F);

    private AxisScatterVisuals() {
    }

    /**
     * Emits three particles of the f_175830_ type and then two amethyst dust particles, each with
     * count 0 and 0.5 as the last argument. Each particle sits at the caster's m_20208_(0.5D) and
     * m_20262_(0.5D) position, and its height is caster.m_20188_() lowered by a whole number drawn
     * from m_188503_(5). Its three axis values are random draws times 0.02, all taken from the
     * level's own random field.
     */
    public static void chargeArc(ServerLevel level, LivingEntity caster) {
        RandomSource random = level.f_46441_;
        for (int index = 0; index < 3; index++) {
            double velocityX = random.m_188583_() * 0.02D;
            double velocityY = random.m_188583_() * 0.02D;
            double velocityZ = random.m_188583_() * 0.02D;
            level.m_8767_(
                    ParticleTypes.f_175830_,
                    caster.m_20208_(0.5D),
                    caster.m_20188_() - random.m_188503_(5),
                    caster.m_20262_(0.5D),
                    0,
                    velocityX,
                    velocityY,
                    velocityZ,
                    0.5D
            );
        }
        for (int index = 0; index < 2; index++) {
            double velocityX = random.m_188583_() * 0.02D;
            double velocityY = random.m_188583_() * 0.02D;
            double velocityZ = random.m_188583_() * 0.02D;
            level.m_8767_(
                    AMETHYST,
                    caster.m_20208_(0.5D),
                    caster.m_20188_() - random.m_188503_(5),
                    caster.m_20262_(0.5D),
                    0,
                    velocityX,
                    velocityY,
                    velocityZ,
                    0.5D
            );
        }
    }

    /**
     * Sends count particles in a single call, using the same spread on all three axes and a fixed
     * 0.02 as the final argument.
     */
    public static void amethystBurst(
            ServerLevel level,
            double x,
            double y,
            double z,
            int count,
            double spread
    ) {
        level.m_8767_(
                AMETHYST,
                x,
                y,
                z,
                count,
                spread,
                spread,
                spread,
                0.02D
        );
    }

    /**
     * Each velocity component is -0.05 plus 0.05 times a draw from m_188500_; for example, a draw
     * of 0.5 gives -0.025.
     */
    public static void minePulse(Level level, double x, double y, double z, RandomSource random) {
        level.m_7106_(
                ParticleTypes.f_175830_,
                x,
                y,
                z,
                -0.05D + random.m_188500_() * 0.05D,
                -0.05D + random.m_188500_() * 0.05D,
                -0.05D + random.m_188500_() * 0.05D
        );
    }
}
