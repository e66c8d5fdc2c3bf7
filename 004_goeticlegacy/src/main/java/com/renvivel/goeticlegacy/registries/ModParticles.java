/*
 * Registers one particle type, goeticlegacy:mother_mine_pulse, whose options are carried by
 * AxisMinePulseOption. register hooks the deferred register onto the mod bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.common.axis.AxisMinePulseOption;

import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModParticles {
    private static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "goeticlegacy");

    /**
     * An anonymous subclass is needed because ParticleType leaves its codec-returning method
     * abstract. The override returns AxisMinePulseOption.CODEC, while the deserializer passed to
     * the constructor covers the other decode path.
     */
    public static final RegistryObject<ParticleType<AxisMinePulseOption>> MOTHER_MINE_PULSE =
            PARTICLE_TYPES.register("mother_mine_pulse", () -> new ParticleType<AxisMinePulseOption>(false, AxisMinePulseOption.DESERIALIZER) {
                @Override
                public Codec<AxisMinePulseOption> m_7652_() {
                    return AxisMinePulseOption.CODEC;
                }
            });

    private ModParticles() {
    }

    public static void register(IEventBus modBus) {
        PARTICLE_TYPES.register(modBus);
    }
}
