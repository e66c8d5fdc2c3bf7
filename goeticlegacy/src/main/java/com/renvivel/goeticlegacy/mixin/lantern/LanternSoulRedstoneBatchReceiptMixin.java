/*
 * Wraps the one IOwned.dismiss call inside the lambda that handles CDismissServantsPacket. Each
 * dismissal runs inside a redstone-control scope opened by LanternSoulCaptureService for the
 * sending player and the servant.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.network.client.CDismissServantsPacket;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(CDismissServantsPacket.class)
public abstract class LanternSoulRedstoneBatchReceiptMixin {
    /**
     * require = 1 and allow = 1 make the injection match exactly one dismiss call in that lambda.
     */
    @WrapOperation(
            method = "lambda$consume$0(Ljava/util/function/Supplier;)V",
            remap = false,
            at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/api/entities/IOwned;dismiss()V",
                    remap = false),
            require = 1,
            allow = 1
    )
    @Dynamic("Synthetic lambda in Goety 2.5.57.3; absent from javac element model, checked by the runtime selector")
    private static void goeticlegacy$redstoneBatch(IOwned owned, Operation<Void> original,
                                                   Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // Owners that are not an Entity pass null to the scope.
        Entity entity = owned instanceof Entity value ? value : null;
        try (LanternSoulCaptureService.RedstoneControlScope redstone =
                     LanternSoulCaptureService.redstoneControl(player, entity, true)) {
            original.call(owned);
            // completed is reached only if dismiss returns normally, while the scope is closed
            // either way by try-with-resources.
            redstone.completed();
        }
    }
}
