/*
 * Binds the listed particle types to their client providers when Forge fires
 * RegisterParticleProvidersEvent on the mod bus. Twenty-two types go through registerSpriteSet
 * with a constructor reference, so their provider receives the SpriteSet Forge loads for that
 * type. Three types (SLAM, SPHERE_EXPLODE and SMASH) use registerSpecial with a ready-made
 * provider and get no sprite set.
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
    /**
     * Only the static event handler is used; the class is never instantiated.
     */
    private AxisMinePulses() {
    }

    @SubscribeEvent
    public static void onRegisterProviders(RegisterParticleProvidersEvent event) {
        // MOTHER_MINE_PULSE is served by AxisMinePulseParticle.Provider, whose particles take
        // their size from the option's size().
        event.registerSpriteSet((ParticleType) ModParticles.MOTHER_MINE_PULSE.get(), AxisMinePulseParticle.Provider::new);
        event.registerSpecial((ParticleType) ModParticles.SLAM.get(), new SlamParticle.Provider());
        event.registerSpriteSet((ParticleType) ModParticles.WIND_BLOW.get(), WindBlowParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.MAGIC_SMOKE.get(), MagicSmokeParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.MAGIC_ASH_SMOKE.get(), MagicAshSmokeParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.DUST_CLOUD.get(), DustCloudParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.SHOCKWAVE.get(), ShockwaveParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.ABSORB_TRAIL.get(), AbsorbTrailParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.AOE_INDICATOR.get(), AoEParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.WIND_GATHER.get(), WindGatherParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.WIND_SHOCKWAVE.get(), WindShockwaveParticle.Provider::new);
        event.registerSpecial((ParticleType) ModParticles.SPHERE_EXPLODE.get(), new SphereExplodeParticle.Provider());
        event.registerSpecial((ParticleType) ModParticles.SMASH.get(), new SmashParticle.Provider());
        // Some types are served by classes with other names: SOUL_HEAL by RisingCircleParticle,
        // and BIG_CULT_SPELL below by BigSpellParticle.MobProvider.
        event.registerSpriteSet((ParticleType) ModParticles.SOUL_HEAL.get(), RisingCircleParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.CIRCLE_EXPLODE.get(), CircleExplodeParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.VERTICAL_CIRCLE_EXPLODE.get(), VerticalCircleExplodeParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.BIG_CULT_SPELL.get(), BigSpellParticle.MobProvider::new);
        // BIG_FIRE_GROUND and BIG_FIRE share FireParticle but go through Provider and
        // ReversibleProvider respectively.
        event.registerSpriteSet((ParticleType) ModParticles.BIG_FIRE_GROUND.get(), FireParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.SUMMON.get(), SummonParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.SOUL_EXPLODE.get(), SoulExplodeParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.RISING_SPIRAL.get(), RisingRollingParticle.SpiralProvider::new);
        // GOD_RAY takes its colour from the speed arguments it is spawned with, as
        // GodRayParticle's constructor shows.
        event.registerSpriteSet((ParticleType) ModParticles.GOD_RAY.get(), GodRayParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.BIG_ELECTRIC.get(), BigElectricParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.BIG_FIRE.get(), FireParticle.ReversibleProvider::new);
        event.registerSpriteSet((ParticleType) ModParticles.STRETCHED_GOD_RAY.get(), StretchedGodRayParticle.Provider::new);
    }
}
