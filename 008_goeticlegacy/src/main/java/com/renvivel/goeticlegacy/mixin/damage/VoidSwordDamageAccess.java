package com.renvivel.goeticlegacy.mixin.damage;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Getter and setter for the private lastHurt field of LivingEntity.
 */
@Mixin(LivingEntity.class)
public interface VoidSwordDamageAccess {
    @Accessor("lastHurt")
    float voidSword$lastHurt();

    @Accessor("lastHurt")
    void voidSword$lastHurt(float amount);
}
