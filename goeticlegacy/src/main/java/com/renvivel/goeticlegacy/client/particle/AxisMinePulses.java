/*
 * Hooks the client-only, mod-bus particle provider registration event and binds each listed mod
 * particle type to the client factory that builds its particle. Most types get a sprite-set
 * factory, built from the constructor reference and handed the sprites loaded for that type; SLAM,
 * SPHERE_EXPLODE and SMASH instead get a ready-made provider instance that receives no sprites.
 * The class holds no state of its own.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.renvivel.goeticlegacy.registries.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the shared client particle factories through the mod event bus.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AxisMinePulses {
    /**
     * Never instantiated; Forge finds the static subscriber through the class annotation.
     */
    private AxisMinePulses() {
    }

    /**
     * Runs on the mod event bus while the client sets up its particle factories; a mod particle
     * type left out of this method has no client factory from this class.
     */
    @SubscribeEvent
    public static void onRegisterProviders(RegisterParticleProvidersEvent event) {
        // Each type comes from its registry holder via get(), so this must run after registration
        // has filled those holders; the raw ParticleType cast lets the generic factory bind
        // without the compiler matching its option type to the holder's declared type.
        event.registerSpriteSet((ParticleType) ModParticles.MOTHER_MINE_PULSE.get(),
                AxisMinePulseParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.NIHIL_DODGE_SQUARE.get(),
                NihilDodgeSquareParticle.Provider::new);
        // registerSpecial takes a single provider instance rather than a constructor reference,
        // since no sprite set is passed to it.
        event.registerSpecial((ParticleType) ModParticles.SLAM.get(), new SlamParticle.Provider());
        event.registerSpriteSet((ParticleType) ModParticles.WIND_BLOW.get(),
                WindBlowParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.MAGIC_SMOKE.get(),
                MagicSmokeParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.MAGIC_ASH_SMOKE.get(),
                MagicAshSmokeParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.DUST_CLOUD.get(),
                DustCloudParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.SHOCKWAVE.get(),
                ShockwaveParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.ABSORB_TRAIL.get(),
                AbsorbTrailParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.AOE_INDICATOR.get(),
                AoEParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.WIND_GATHER.get(),
                WindGatherParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.WIND_SHOCKWAVE.get(),
                WindShockwaveParticle.Provider::new);
        event.registerSpecial((ParticleType) ModParticles.SPHERE_EXPLODE.get(), new SphereExplodeParticle.Provider());
        event.registerSpecial((ParticleType) ModParticles.SMASH.get(), new SmashParticle.Provider());
        // Several types reuse a particle class under a different name, such as SOUL_HEAL with
        // RisingCircleParticle, so type names and class names need not match when tracing one to
        // the other.
        event.registerSpriteSet((ParticleType) ModParticles.SOUL_HEAL.get(),
                RisingCircleParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.CIRCLE_EXPLODE.get(),
                CircleExplodeParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.VERTICAL_CIRCLE_EXPLODE.get(),
                VerticalCircleExplodeParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.BIG_CULT_SPELL.get(),
                BigSpellParticle.MobProvider::new);
        // BIG_FIRE_GROUND and BIG_FIRE both build FireParticle, but through its two different
        // providers.
        event.registerSpriteSet((ParticleType) ModParticles.BIG_FIRE_GROUND.get(),
                FireParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.SUMMON.get(),
                SummonParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.SOUL_EXPLODE.get(),
                SoulExplodeParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.RISING_SPIRAL.get(),
                RisingRollingParticle.SpiralProvider::new);
        event.registerSpriteSet((ParticleType) ModParticles.GOD_RAY.get(),
                GodRayParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.BIG_ELECTRIC.get(),
                BigElectricParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.BIG_FIRE.get(),
                FireParticle.ReversibleProvider::new);
        event.registerSpriteSet((ParticleType) ModParticles.STRETCHED_GOD_RAY.get(),
                StretchedGodRayParticle.Provider::new);
    }
}
