/*
 * Scales the damage amount a corrupted beam passes to LivingEntity.hurt inside damageEntities. The
 * config multiplier applies only when the beam's owner holds a staff with the corruption beam
 * feature active. Only argument index 1, the amount, changes; the damage source is untouched.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.AbstractBeam;
import com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(CorruptedBeam.class)
public abstract class AxisCorruptionDamageMixin {
    @ModifyArg(method = "damageEntities", index = 1, remap = false, require = 0, at = @At(value = "INVOKE", remap = true, target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private float axis$scaleDamage(float amount) {
        return axis$scale(amount);
    }

    private float axis$scale(float amount) {
        LivingEntity owner = ((AbstractBeam) (Object) this).getOwner();
        if (owner == null) return amount;
        // The staff comes from m_21211_ while m_6117_ is true, and from WandUtil.findWand
        // otherwise. Example: 6.0 damage with multiplier 1.5 becomes 9.0. With no owner or an
        // inactive staff, the amount passes through.
        ItemStack staff = owner.m_6117_() ? owner.m_21211_() : WandUtil.findWand(owner);
        if (!AxisStaffEnhancement.isActive(staff, AxisStaffEnhancement.Feature.CORRUPTION_BEAM)) return amount;
        return (float) (amount * Config.read(Config.TOOLS.axisMundi.corruptionDamageMultiplier));
    }
}
