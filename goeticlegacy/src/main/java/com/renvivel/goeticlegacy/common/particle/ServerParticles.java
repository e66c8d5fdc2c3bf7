/*
 * Broadcasts particles from a ServerLevel to players. The god ray and undead-summon helpers go
 * through sendAlwaysVisibleParticles, which builds one packet and sends it to each nearby player
 * of the level. addParticlesAroundMiddleSelf instead uses the level's own particle call. The class
 * has only static methods, and its private constructor blocks instances.
 */
package com.renvivel.goeticlegacy.common.particle;

import com.renvivel.goeticlegacy.registries.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ServerParticles {
    private ServerParticles() {}

    public static void addParticlesAroundMiddleSelf(ServerLevel level, ParticleOptions option, Entity entity) {
        // Makes five separate sends of count 0. Each has its own delta from three level-random
        // draws scaled by 0.02, and speed 0.5.
        for (int i = 0; i < 5; ++i) {
            double deltaX = level.f_46441_.m_188583_() * 0.02D;
            double deltaY = level.f_46441_.m_188583_() * 0.02D;
            double deltaZ = level.f_46441_.m_188583_() * 0.02D;
            level.m_8767_(
                    option,
                    entity.m_20208_(1.0D),
                    entity.m_20187_(),
                    entity.m_20262_(1.0D),
                    0,
                    deltaX, deltaY, deltaZ,
                    0.5D);
        }
    }

    public static void sendGodRay(ServerLevel level, double x, double y, double z, double red, double green, double blue) {
        // The colour travels in the offset slots, with count 0 and speed 1.0.
        sendAlwaysVisibleParticles(level, ModParticles.GOD_RAY.get(), x, y, z, 0, red, green, blue, 1.0D);
    }

    public static void summonUndeadParticles(ServerLevel level, Entity entity) {
        summonUndeadParticles(
                level,
                entity,
                143f / 255f, 230f / 255f, 223f / 255f,
                1552608, 0xFFFFFF);
    }

    public static void summonUndeadParticles(ServerLevel level, Entity entity, float r, float g, float b, int from, int to) {
        sendGodRay(level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), r, g, b);

        // The random bound is recomputed on every check of the condition, so the number of passes
        // is not drawn once up front.
        for (int i = 0; i < level.f_46441_.m_188503_(10) + 10; ++i) {
            ParticleOptions smokeParticle = new MagicSmokeParticleOption(
                    from,
                    to,
                    10 + level.f_46441_.m_188503_(10),
                    0.2f);
            sendAlwaysVisibleParticles(
                    level,
                    smokeParticle,
                    entity.m_20208_(1.5),
                    entity.m_20187_(),
                    entity.m_20262_(1.5),
                    0,
                    0.0D, 0.0D, 0.0D,
                    1.0D);
        }
    }

    /**
     * Send particles visible to the client and that are always visible. Unlike the server API {@link
     * net.minecraft.server.level.ServerLevel#m_8767_(ParticleOptions, double, double, double, int, double, double,
     * double, double)} which can't send particles that are always visible.
     *
     * @param particle The type of particle.
     */
    public static <T extends ParticleOptions> void sendAlwaysVisibleParticles(
            ServerLevel level,
            T particle,
            double x, double y, double z,
            int particleCount,
            double offsetX,
            double offsetY,
            double offsetZ,
            double speed) {
        // The true flag is what makes these particles always visible, per the javadoc above;
        // offsets and speed are narrowed to float to fit the packet.
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                particle,
                true,
                x, y, z,
                (float) offsetX,
                (float) offsetY,
                (float) offsetZ,
                (float) speed,
                particleCount);
        Vec3 source = new Vec3(x, y, z);

        // Players that fail the 512 distance check against the source receive nothing.
        for (ServerPlayer player : level.m_6907_()) {
            BlockPos playerPos = player.m_20183_();
            if (playerPos.m_203195_(source, 512D)) {
                player.f_8906_.m_9829_(packet);
            }
        }
    }
}
