/*
 * Reports a slot's current stack to NightCubeEntryService each time the slot is marked changed,
 * using the owner player of the slot's Inventory. Only slots whose container is a player Inventory
 * are reported.
 */
package com.renvivel.goeticlegacy.mixin.item;

import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Slot.class)
public abstract class NightCubeAcquisitionSlotMixin {
    @Shadow
    @Final
    public Container f_40218_;

    @Shadow
    public abstract ItemStack m_7993_();

    /**
     * Runs after vanilla on every change, with no check for empty stacks or for whether the stack
     * is new. As a result, the service can receive the same stack more than once.
     */
    @Inject(method = "setChanged", at = @At("RETURN"))
    private void goeticlegacy$afterChanged(CallbackInfo ci) {
        if (f_40218_ instanceof Inventory inventory) {
            // Only slots backed by a player inventory count as acquisition.
            NightCubeEntryService.acquired(inventory.f_35978_, m_7993_());
        }
    }
}
