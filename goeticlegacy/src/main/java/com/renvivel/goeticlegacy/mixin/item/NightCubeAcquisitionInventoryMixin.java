/*
 * Reports item stacks that enter a player's Inventory to NightCubeEntryService. Three paths are
 * covered: setItem, addResource merging into a slot, and the direct list writes inside add and
 * setPickedItem. Each hook runs after the vanilla write, so the service sees the stack already in
 * place.
 */
package com.renvivel.goeticlegacy.mixin.item;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Inventory.class)
public abstract class NightCubeAcquisitionInventoryMixin {
    @Shadow
    @Final
    public Player f_35978_;

    @Shadow
    public abstract ItemStack m_8020_(int slot);

    @Inject(method = "setItem", at = @At("RETURN"))
    private void goeticlegacy$afterSet(int slot, ItemStack stack, CallbackInfo ci) {
        // Indices below 0, or at or beyond the size reported through the owner player, are dropped
        // before m_8020_ is asked for them.
        if (slot < 0 || slot >= f_35978_.m_150109_().m_6643_()) {
            return;
        }
        // Only report the stack if the slot now holds that exact instance.
        if (m_8020_(slot) == stack) {
            NightCubeEntryService.acquired(f_35978_, stack);
        }
    }

    @Inject(method = "addResource(ILnet/minecraft/world/item/ItemStack;)I", at = @At("RETURN"))
    private void goeticlegacy$afterAddResource(int slot, ItemStack copied, CallbackInfoReturnable<Integer> cir) {
        // The return value is the count left over, so anything below the offered count means items
        // went in. For example, 16 offered and 10 returned means 6 were added. The whole slot
        // stack is then reported, not only the added part.
        if (cir.getReturnValueI() < copied.m_41613_()) {
            NightCubeEntryService.acquired(f_35978_, m_8020_(slot));
        }
    }

    @WrapOperation(method = {"add(ILnet/minecraft/world/item/ItemStack;)Z", "setPickedItem"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/core/NonNullList;set(ILjava/lang/Object;)Ljava/lang/Object;"))
    private Object goeticlegacy$afterDirectSet(NonNullList<?> items, int slot, Object stack, Operation<Object> original) {
        // The original write runs first and its previous value is returned, so the wrapped methods
        // behave as before.
        Object previous = original.call(items, slot, stack);
        // Values that are not ItemStacks pass through without a report.
        if (stack instanceof ItemStack added) {
            NightCubeEntryService.acquired(f_35978_, added);
        }
        return previous;
    }
}
