// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectUtil (host type; only what the mod uses).
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    public static boolean m_19584_(LivingEntity entity) {
        return entity.m_21023_(MobEffects.f_19598_);
    }

    public static int m_19586_(LivingEntity entity) {
        MobEffectInstance haste = entity.m_21124_(MobEffects.f_19598_);
        return haste == null ? 0 : haste.m_19564_();
    }
}
