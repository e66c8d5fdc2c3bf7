// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.SphereExplodeParticleOption (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.registries.RegistryObject;

/** Particle settings; the particle itself is drawing only, which the stand-in does not do. */
public class SphereExplodeParticleOption extends ColorRadiusParticleOptionBase<SphereExplodeParticleOption> {
    public static final ParticleOptions.Deserializer<SphereExplodeParticleOption> DESERIALIZER = deserializer(SphereExplodeParticleOption::new);

    public SphereExplodeParticleOption(float red, float green, float blue, float radius, int duration) {
        super(red, green, blue, radius, duration);
    }

    @Override
    protected RegistryObject<ParticleType<SphereExplodeParticleOption>> registered() {
        return ModParticleTypes.SPHERE_EXPLODE;
    }
}
