/*
 * Wraps the single IOwned.dismiss() call in the dismiss-servants packet handler lambda so that
 * each dismissal runs inside a LanternSoulCaptureService redstone control scope. The scope is
 * opened for the packet's sender and the dismissed servant, and try-with-resources closes it
 * whether or not the dismissal throws.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.network.client.CDismissServantsPacket;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin({CDismissServantsPacket.class})
public abstract class LanternSoulRedstoneBatchReceiptMixin {
    @WrapOperation(
            method = {"lambda$consume$0(Ljava/util/function/Supplier;)V"},
            remap = false,
            at = {@At(value = "INVOKE", target = "Lcom/Polarice3/Goety/api/entities/IOwned;dismiss()V", remap = false)},
            require = 1,
            allow = 1
    )
    private static void goeticlegacy$redstoneBatch(IOwned owned, Operation<Void> original, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The servant is passed only when it is an Entity, otherwise null, and the scope is open
        // before dismiss so it is in force while the original call runs.
        try (LanternSoulCaptureService.RedstoneControlScope control = LanternSoulCaptureService.redstoneControl(
                context.getSender(),
                owned instanceof Entity entity ? entity : null,
                true
        )) {
            original.call(owned);
            // Reached only when dismiss returns normally; if it throws, close still runs but
            // completed() is skipped.
            control.completed();
        }
    }
}
