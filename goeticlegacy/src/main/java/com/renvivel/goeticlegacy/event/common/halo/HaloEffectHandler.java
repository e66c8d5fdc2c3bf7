package com.renvivel.goeticlegacy.event.common.halo;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HaloEffectHandler {

    /**
     * Determines if an effect should bypass the iframe check.
     */
    private static boolean isBypassEffect(MobEffect effect) {
        // The registry id is compared as text, so the other mod is not needed at compile time.
        ResourceLocation effectId = BuiltInRegistries.f_256974_.m_7981_(effect);
        if (effectId == null) return false;
        return switch (effectId.toString()) {
            // Only this one effect id bypasses the iframe check; every other id, or an
            // unregistered effect, does not.
            case "cataclysm:ghost_sickness" -> true;
            default -> false;
        };
    }

    /**
     * Effects that are ALWAYS allowed regardless of iframe status.
     */
    private static boolean isAlwaysAllowedEffect(MobEffect effect) {
        // Reference equality is enough because registered effects are singletons.
        return (effect == MobEffects.f_19611_) || (effect == MobEffects.f_19594_);
    }

    /**
     * Full Halo armor detection; currently always reports false.
     */
    private static boolean hasFullHaloArmor(LivingEntity entity) {
        // Any halo logic that relies on this check never sees a full set.
        return false;
    }
}
