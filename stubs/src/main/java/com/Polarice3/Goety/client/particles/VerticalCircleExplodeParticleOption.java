// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.VerticalCircleExplodeParticleOption (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.registries.RegistryObject;

/** Particle settings; the particle itself is drawing only, which the stand-in does not do. */
public class VerticalCircleExplodeParticleOption extends ColorRadiusParticleOptionBase<VerticalCircleExplodeParticleOption> {
    public static final ParticleOptions.Deserializer<VerticalCircleExplodeParticleOption> DESERIALIZER = deserializer(VerticalCircleExplodeParticleOption::new);

    public VerticalCircleExplodeParticleOption(float red, float green, float blue, float radius, int duration) {
        super(red, green, blue, radius, duration);
    }

    @Override
    protected RegistryObject<ParticleType<VerticalCircleExplodeParticleOption>> registered() {
        return ModParticleTypes.VERTICAL_CIRCLE_EXPLODE;
    }
}
