/*
 * Declares the mod's particle types and registers them with Forge under the goeticlegacy namespace
 * through one shared DeferredRegister. Plain particles use SimpleParticleType. Parameterized ones
 * wrap an options class in an anonymous ParticleType subclass that supplies that class's
 * DESERIALIZER and CODEC. Each field only queues a supplier when the class initializes. The types
 * are created, and each RegistryObject resolves, only after register has attached the register to
 * a bus and Forge fires the registry event on it.
 */
package com.renvivel.goeticlegacy.registries;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.common.axis.AxisMinePulseOption;
import com.renvivel.goeticlegacy.common.particle.AbsorbTrailParticleOption;
import com.renvivel.goeticlegacy.common.particle.AoEParticleOption;
import com.renvivel.goeticlegacy.common.particle.CircleExplodeParticleOption;
import com.renvivel.goeticlegacy.common.particle.DustCloudParticleOption;
import com.renvivel.goeticlegacy.common.particle.MagicAshSmokeParticleOption;
import com.renvivel.goeticlegacy.common.particle.MagicSmokeParticleOption;
import com.renvivel.goeticlegacy.common.particle.RisingCircleParticleOption;
import com.renvivel.goeticlegacy.common.particle.ShockwaveParticleOption;
import com.renvivel.goeticlegacy.common.particle.SlamParticleOption;
import com.renvivel.goeticlegacy.common.particle.SmashParticleOption;
import com.renvivel.goeticlegacy.common.particle.SphereExplodeParticleOption;
import com.renvivel.goeticlegacy.common.particle.VerticalCircleExplodeParticleOption;
import com.renvivel.goeticlegacy.common.particle.WindBlowParticleOption;
import com.renvivel.goeticlegacy.common.particle.WindGatherParticleOption;
import com.renvivel.goeticlegacy.common.particle.WindShockwaveParticleOption;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModParticles {
	/**
	 * This must come before every particle field, because static initializers run in source order
	 * and the initializers below call PARTICLE_TYPES.register, which would hit null otherwise. Its
	 * namespace prefixes each id, e.g. goeticlegacy:shockwave.
	 */
	private static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "goeticlegacy");
	
	/**
	 * The registry id is void_dodge_square, not the field's name, so anything that refers to this
	 * particle by id must use that string.
	 */
	public static final RegistryObject<SimpleParticleType> NIHIL_DODGE_SQUARE = PARTICLE_TYPES.register("void_dodge_square", () -> new SimpleParticleType(false));

	/**
	 * ParticleType is abstract, so it is subclassed inline so that m_7652_ can return the options'
	 * CODEC. The type parameter ties that codec and the DESERIALIZER passed to the constructor to
	 * the same AxisMinePulseOption class, so a mismatched pair does not compile. Every
	 * parameterized type below repeats this pattern. The leading false is the override-limiter
	 * flag, off for all of them.
	 */
	public static final RegistryObject<ParticleType<AxisMinePulseOption>> MOTHER_MINE_PULSE =
		PARTICLE_TYPES.register("mother_mine_pulse", () -> new ParticleType<>(false, AxisMinePulseOption.DESERIALIZER) {
			@Override
			public Codec<AxisMinePulseOption> m_7652_() {
				return AxisMinePulseOption.CODEC;
			}
		});

	public static final RegistryObject<ParticleType<AbsorbTrailParticleOption>> ABSORB_TRAIL =
		PARTICLE_TYPES.register("absorb_trail", () -> new ParticleType<>(false, AbsorbTrailParticleOption.DESERIALIZER) {
			@Override
			public Codec<AbsorbTrailParticleOption> m_7652_() {
				return AbsorbTrailParticleOption.CODEC;
			}
		});

	public static final RegistryObject<ParticleType<AoEParticleOption>> AOE_INDICATOR = PARTICLE_TYPES.register(
		"aoe_indicator",
		() -> new ParticleType<>(false, AoEParticleOption.DESERIALIZER) {
			@Override
			public Codec<AoEParticleOption> m_7652_() {
				return AoEParticleOption.CODEC;
			}
		});

	public static final RegistryObject<ParticleType<CircleExplodeParticleOption>> CIRCLE_EXPLODE =
		PARTICLE_TYPES.register("circle_explode", () -> new ParticleType<>(false, CircleExplodeParticleOption.DESERIALIZER) {
			@Override
			public Codec<CircleExplodeParticleOption> m_7652_() {
				return CircleExplodeParticleOption.CODEC;
			}
		});

	public static final RegistryObject<ParticleType<DustCloudParticleOption>> DUST_CLOUD =
		PARTICLE_TYPES.register("dust_cloud", () -> new ParticleType<>(false, DustCloudParticleOption.DESERIALIZER) {
			@Override
			public Codec<DustCloudParticleOption> m_7652_() {
				return DustCloudParticleOption.CODEC;
			}
		});

	public static final RegistryObject<ParticleType<MagicAshSmokeParticleOption>> MAGIC_ASH_SMOKE =
						PARTICLE_TYPES.register("magic_ash_smoke", () -> new ParticleType<>(false, MagicAshSmokeParticleOption.DESERIALIZER) {
							@Override
							public Codec<MagicAshSmokeParticleOption> m_7652_() {
								return MagicAshSmokeParticleOption.CODEC;
							}
						});

	public static final RegistryObject<ParticleType<MagicSmokeParticleOption>> MAGIC_SMOKE =
						PARTICLE_TYPES.register("magic_smoke", () -> new ParticleType<>(false, MagicSmokeParticleOption.DESERIALIZER) {
							@Override
							public Codec<MagicSmokeParticleOption> m_7652_() {
								return MagicSmokeParticleOption.CODEC;
							}
						});

	public static final RegistryObject<ParticleType<ShockwaveParticleOption>> SHOCKWAVE =
		PARTICLE_TYPES.register("shockwave", () -> new ParticleType<>(false, ShockwaveParticleOption.DESERIALIZER) {
			@Override
			public Codec<ShockwaveParticleOption> m_7652_() {
				return ShockwaveParticleOption.CODEC;
			}
		});

	public static final RegistryObject<ParticleType<SlamParticleOption>> SLAM =
					PARTICLE_TYPES.register("slam", () -> new ParticleType<>(false, SlamParticleOption.DESERIALIZER) {
						@Override
						public Codec<SlamParticleOption> m_7652_() {
							return SlamParticleOption.CODEC;
						}
					});

	public static final RegistryObject<ParticleType<SmashParticleOption>> SMASH =
					PARTICLE_TYPES.register("smash", () -> new ParticleType<>(false, SmashParticleOption.DESERIALIZER) {
						@Override
						public Codec<SmashParticleOption> m_7652_() {
							return SmashParticleOption.CODEC;
						}
					});

	/**
	 * Registered as soul_heal but parameterized by RisingCircleParticleOption, so spawning it
	 * takes an instance of that option class.
	 */
	public static final RegistryObject<ParticleType<RisingCircleParticleOption>> SOUL_HEAL =
		PARTICLE_TYPES.register("soul_heal", () -> new ParticleType<>(false, RisingCircleParticleOption.DESERIALIZER) {
			@Override
			public Codec<RisingCircleParticleOption> m_7652_() {
				return RisingCircleParticleOption.CODEC;
			}
		});

	public static final RegistryObject<ParticleType<SphereExplodeParticleOption>> SPHERE_EXPLODE =
		PARTICLE_TYPES.register("sphere_explode", () -> new ParticleType<>(false, SphereExplodeParticleOption.DESERIALIZER) {
			@Override
			public Codec<SphereExplodeParticleOption> m_7652_() {
				return SphereExplodeParticleOption.CODEC;
			}
		});

	public static final RegistryObject<ParticleType<VerticalCircleExplodeParticleOption>> VERTICAL_CIRCLE_EXPLODE = PARTICLE_TYPES.register(
		"vertical_circle_explode",
		() -> new ParticleType<>(false, VerticalCircleExplodeParticleOption.DESERIALIZER) {
			@Override
			public Codec<VerticalCircleExplodeParticleOption> m_7652_() {
				return VerticalCircleExplodeParticleOption.CODEC;
			}
		});

	public static final RegistryObject<ParticleType<WindBlowParticleOption>> WIND_BLOW =
					PARTICLE_TYPES.register("wind_blow", () -> new ParticleType<>(false, WindBlowParticleOption.DESERIALIZER) {
						@Override
						public Codec<WindBlowParticleOption> m_7652_() {
							return WindBlowParticleOption.CODEC;
						}
					});

	public static final RegistryObject<ParticleType<WindGatherParticleOption>> WIND_GATHER =
					PARTICLE_TYPES.register("wind_gather", () -> new ParticleType<>(false, WindGatherParticleOption.DESERIALIZER) {
						@Override
						public Codec<WindGatherParticleOption> m_7652_() {
							return WindGatherParticleOption.CODEC;
						}
					});

	public static final RegistryObject<ParticleType<WindShockwaveParticleOption>> WIND_SHOCKWAVE =
		PARTICLE_TYPES.register("wind_shockwave", () -> new ParticleType<>(false, WindShockwaveParticleOption.DESERIALIZER) {
			@Override
			public Codec<WindShockwaveParticleOption> m_7652_() {
				return WindShockwaveParticleOption.CODEC;
			}
		});

	/**
	 * true sets the override-limiter flag, letting these particles bypass the client's particle
	 * distance and density limiting. Five simple types pass true: big_cult_spell, summon,
	 * soul_explode, god_ray and stretched_god_ray. The others here pass false.
	 */
	public static final RegistryObject<SimpleParticleType> BIG_CULT_SPELL = PARTICLE_TYPES.register("big_cult_spell", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> BIG_FIRE_GROUND = PARTICLE_TYPES.register("big_fire_ground", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> SUMMON = PARTICLE_TYPES.register("summon", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> SOUL_EXPLODE = PARTICLE_TYPES.register("soul_explode", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> RISING_SPIRAL = PARTICLE_TYPES.register("rising_spiral", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> GOD_RAY = PARTICLE_TYPES.register("god_ray", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> BIG_ELECTRIC = PARTICLE_TYPES.register("big_electric", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> BIG_FIRE = PARTICLE_TYPES.register("big_fire", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> STRETCHED_GOD_RAY = PARTICLE_TYPES.register("stretched_god_ray", () -> new SimpleParticleType(true));
	
	/**
	 * There are no instances; the class only holds static registry entries.
	 */
	private ModParticles() {
	}
	
	/**
	 * Calling this initializes the class first, so all particle entries are queued before the
	 * register is attached. It has to run before Forge fires the particle registry event on that
	 * bus, or no RegistryObject here will ever resolve.
	 */
	public static void register(IEventBus bus) {
		PARTICLE_TYPES.register(bus);
	}
}
