package com.renvivel.goeticlegacy.mixin.damage;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Getter and setter for the private lastHurt field of LivingEntity, so the nihil sword and the
 * nihil armor can save and restore it around their forced hits.
 */
@Mixin(LivingEntity.class)
public interface NihilSwordDamageAccess {
    @Accessor("lastHurt")
    float nihilSword$lastHurt();

    @Accessor("lastHurt")
    void nihilSword$lastHurt(float amount);
}
