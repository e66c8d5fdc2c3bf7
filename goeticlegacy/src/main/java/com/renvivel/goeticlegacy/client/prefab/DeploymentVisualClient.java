/*
 * Turns a deployment-visual packet into particles and a sound near the packet's chunk. It stops
 * early when no level or player is loaded or the chunk point is out of range, then spawns seeded
 * particles across the chunk and, for SEALED or COMPLETED events, plays one sound.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.renvivel.goeticlegacy.network.prefab.PacketDeploymentVisual;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class DeploymentVisualClient {
    private DeploymentVisualClient() {
    }

    public static void accept(PacketDeploymentVisual event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        double x = event.chunk().m_151390_();
        double z = event.chunk().m_151393_();
        double y = minecraft.f_91074_.m_20186_();
        // The limit is 128 squared, so this compares squared distance; y is the player's own
        // height, so only horizontal distance counts.
        if (minecraft.f_91074_.m_20275_(x, y, z) > 128.0 * 128.0) {
            return;
        }

        // Seeding from the packet makes the particle layout depend only on event.seed().
        RandomSource random = RandomSource.m_216335_(event.seed());
        // PROGRESS gives 4 particles; every other event gives 14.
        int count = event.event() == PacketDeploymentVisual.Event.PROGRESS ? 4 : 14;
        for (int i = 0; i < count; i++) {
            double px = event.chunk().m_45604_() + random.m_188500_() * 16.0;
            double pz = event.chunk().m_45605_() + random.m_188500_() * 16.0;
            // The personal_court_expansion theme pushes particles away from event.origin(); other
            // themes push them away from the chunk point x,z.
            boolean radial = "personal_court_expansion".equals(event.theme());
            double dx = radial
                    ? px - event.origin().m_123341_()
                    : px - x;
            double dz = radial
                    ? pz - event.origin().m_123343_()
                    : pz - z;
            // A floor of 1 avoids dividing by zero; e.g. dx=0.3, dz=0.4 gives length 1, so
            // horizontal speed drops to half of velocity.
            double length = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
            double velocity = radial ? 0.09 : 0.05;
            minecraft.f_91073_.m_7106_(
                    ParticleTypes.f_123760_,
                    px,
                    y + random.m_188500_() * 3.0,
                    pz,
                    dx / length * velocity,
                    velocity,
                    dz / length * velocity
            );
        }

        if (event.event() == PacketDeploymentVisual.Event.SEALED
                || event.event() == PacketDeploymentVisual.Event.COMPLETED) {
            // Pitch ranges from 0.8 to 1.15, and COMPLETED plays louder than SEALED.
            minecraft.f_91073_.m_7785_(
                    x,
                    y,
                    z,
                    SoundEvents.f_144243_,
                    SoundSource.BLOCKS,
                    event.event() == PacketDeploymentVisual.Event.COMPLETED ? 0.9f : 0.35f,
                    0.8f + random.m_188501_() * 0.35f,
                    false
            );
        }
    }
}
