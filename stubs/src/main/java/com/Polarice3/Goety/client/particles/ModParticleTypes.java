// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.ModParticleTypes (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import com.Polarice3.Goety.Goety;
import com.mojang.serialization.Codec;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * This stub registers only the particle types listed below, while Goety's own class registers many
 * more.
 */
public class ModParticleTypes {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, Goety.MOD_ID);

    public static final RegistryObject<SimpleParticleType> BIG_ELECTRIC = PARTICLE_TYPES.register("big_electric", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> GOD_RAY = PARTICLE_TYPES.register("god_ray", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> RISING_SPIRAL = PARTICLE_TYPES.register("rising_spiral", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> SOUL_EXPLODE = PARTICLE_TYPES.register("soul_explode", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> SUMMON = PARTICLE_TYPES.register("summon", () -> new SimpleParticleType(true));
    public static final RegistryObject<ParticleType<AbsorbTrailParticleOption>> ABSORB_TRAIL = PARTICLE_TYPES.register("absorb_trail", () -> type(AbsorbTrailParticleOption.DESERIALIZER));
    public static final RegistryObject<ParticleType<AoEParticleOption>> AOE = PARTICLE_TYPES.register("aoe", () -> type(AoEParticleOption.DESERIALIZER));
    public static final RegistryObject<ParticleType<CircleExplodeParticleOption>> CIRCLE_EXPLODE = PARTICLE_TYPES.register("circle_explode", () -> type(CircleExplodeParticleOption.DESERIALIZER));
    public static final RegistryObject<ParticleType<SphereExplodeParticleOption>> SPHERE_EXPLODE = PARTICLE_TYPES.register("sphere_explode", () -> type(SphereExplodeParticleOption.DESERIALIZER));
    public static final RegistryObject<ParticleType<VerticalCircleExplodeParticleOption>> VERTICAL_CIRCLE_EXPLODE = PARTICLE_TYPES.register("vertical_circle_explode", () -> type(VerticalCircleExplodeParticleOption.DESERIALIZER));
    public static final RegistryObject<ParticleType<SlamParticleOption>> SLAM = PARTICLE_TYPES.register("slam", () -> type(SlamParticleOption.DESERIALIZER));
    public static final RegistryObject<ParticleType<MagicSmokeParticleOption>> MAGIC_SMOKE = PARTICLE_TYPES.register("magic_smoke", () -> type(MagicSmokeParticleOption.DESERIALIZER));
    public static final RegistryObject<ParticleType<RisingCircleParticleOption>> RISING_CIRCLE = PARTICLE_TYPES.register("rising_circle", () -> type(RisingCircleParticleOption.DESERIALIZER));
    public static final RegistryObject<ParticleType<ShockwaveParticleOption>> SHOCKWAVE = PARTICLE_TYPES.register("shockwave", () -> type(ShockwaveParticleOption.DESERIALIZER));
    public static final RegistryObject<ParticleType<WindBlowParticleOption>> WIND_BLOW = PARTICLE_TYPES.register("wind_blow", () -> type(WindBlowParticleOption.DESERIALIZER));

    /** A particle type read from the network by its deserializer; these options are not kept in data, so there is no codec. */
    private static <T extends ParticleOptions> ParticleType<T> type(ParticleOptions.Deserializer<T> deserializer) {
        return new ParticleType<T>(false, deserializer) {
            @Override
            public Codec<T> m_7652_() {
                return null;
            }
        };
    }
}
