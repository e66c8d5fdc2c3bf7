/*
 * Registers, on the client only and on the mod event bus, a sprite-set particle provider for
 * MOTHER_MINE_PULSE, so each such particle is built as an AxisMinePulseParticle when the game asks
 * mods for particle providers.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.renvivel.goeticlegacy.registries.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AxisMinePulses {
    private AxisMinePulses() {
    }

    @SubscribeEvent
    public static void onRegisterProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet((ParticleType) ModParticles.MOTHER_MINE_PULSE.get(), AxisMinePulseParticle.Provider::new);
    }
}
