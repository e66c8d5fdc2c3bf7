/*
 * Adjusts the castUp value that Goety's soul energy HUD reads for charging spells. The wrapped
 * call always runs first, and its result either becomes Integer.MAX_VALUE or is passed through
 * SpellPreparationSnapshot.readCastUp.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.client.gui.overlay.SoulEnergyGui;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.api.attribute.SpellTimingProfiles;
import com.renvivel.goeticlegacy.common.attribute.SpellPreparationSnapshot;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SoulEnergyGui.class)
public abstract class SoulEnergyTimingMixin {
    @WrapOperation(method = "drawHUD",
            at = @At(value = "INVOKE", remap = false, target = "Lcom/Polarice3/Goety/api/magic/IChargingSpell;castUp(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;)I"),
            remap = false)
    private static int goeticlegacy$frozenCastUp(
            IChargingSpell spell,
            LivingEntity caster,
            ItemStack stack,
            Operation<Integer> original) {
        int upstream = original.call(spell, caster, stack);
        // Where m_9236_() reports f_46443_, a spell with a positive upstream castUp and a castUp
        // timing profile, but no castUp stored in the stack's snapshot, is held at
        // Integer.MAX_VALUE until a snapshot value exists. If any of the four checks fails, the
        // snapshot read decides.
        if (caster.m_9236_().f_46443_ && upstream > 0
                && SpellTimingProfiles.get(spell).castUp() != null
                && !SpellPreparationSnapshot.hasCastUp(stack, spell)) {
            return Integer.MAX_VALUE;
        }
        return SpellPreparationSnapshot.readCastUp(stack, spell, upstream);
    }
}
