// Stand-in for the Goety mod's com.Polarice3.Goety.utils.ServerParticleUtil (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Particles are not drawn by the stand-in. */
public class ServerParticleUtil {
    public static void addParticlesAroundMiddleSelf(ServerLevel level, ParticleOptions particle, Entity entity) {
    }

    public static void circularParticles(ServerLevel level, ParticleOptions particle, Entity entity, float radius) {
    }
}
