/*
 * Wraps the task Goety's bag-key packet queues on the server. The new task first tries to open a
 * bound focus bag nested in the sender's held wand, and runs Goety's original task only if that
 * did not happen. The wrapper still goes through enqueueWork, so both paths run on the main
 * thread, at the point the original would.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.network.client.CBagKeyPacket;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagAccess;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(CBagKeyPacket.class)
public abstract class CBagKeyPacketBoundBagMixin {

	/**
	 * Replaces the queued work so a bound bag in the held wand is opened first; otherwise the original work runs.
	 */
	@WrapOperation(
			method = "consume(Lcom/Polarice3/Goety/common/network/client/CBagKeyPacket;Ljava/util/function/Supplier;)V",
			at = @At(value = "INVOKE", target = "Lnet/minecraftforge/network/NetworkEvent$Context;enqueueWork(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;"),
			remap = false,
			require = 1,
			allow = 1
	)
	private static CompletableFuture<Void> goeticlegacy$preferBoundBagInHeldWand(NetworkEvent.Context context, Runnable original, Operation<CompletableFuture<Void>> operation) {
		return operation.call(context, (Runnable) () -> {
			// The sender is read inside the task. With no sender player, the task skips straight
			// to the original work.
			ServerPlayer player = context.getSender();
			if (player != null && BoundFocusBagAccess.tryOpenNestedPackFromHeldWand(player)) {
				return;
			}
			// Reached only when no nested pack was opened, so the two actions never both happen
			// for one packet.
			original.run();
		});
	}
}
