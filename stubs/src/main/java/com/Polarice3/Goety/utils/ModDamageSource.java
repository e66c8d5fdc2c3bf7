// Stand-in for the Goety mod's com.Polarice3.Goety.utils.ModDamageSource (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public class ModDamageSource {
    public static final ResourceKey<DamageType> DISMISSED = key("dismissed");
    public static final ResourceKey<DamageType> HELLFIRE = key("hellfire");
    public static final ResourceKey<DamageType> MAGIC_FIRE = key("magic_fire");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("goety", name));
    }

    public static DamageSource hellfire(LivingEntity attacker, LivingEntity indirect) {
        return new DamageSource(attacker.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(HELLFIRE), attacker, indirect);
    }

    public static boolean hellfireAttacks(DamageSource source) {
        return source.m_276093_(HELLFIRE);
    }
}
