package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.beam.StaffBeamSocket;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeWeaponSocket;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes the entity whose held item is drawn, in first and in third person, the owner of that draw
 * for the staff beam socket and for Gale's Wake's blade socket.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class HeldItemOwnerMixin {
    /**
     * The staff's previous owner is put back in finally, so a nested or failed draw leaves the outer
     * one's; the blade socket's owner is cleared there.
     */
    @WrapMethod(method = "renderItem")
    private void goeticlegacy$heldOwner(LivingEntity entity, ItemStack stack, ItemDisplayContext context,
                                        boolean leftHand, PoseStack pose, MultiBufferSource buffers,
                                        int light, Operation<Void> original) {
        LivingEntity previous = StaffBeamSocket.pushOwner(entity);
        GalesWakeWeaponSocket.pushOwner(entity, leftHand, context);
        try {
            original.call(entity, stack, context, leftHand, pose, buffers, light);
        } finally {
            GalesWakeWeaponSocket.popOwner();
            StaffBeamSocket.pushOwner(previous);
        }
    }
}
