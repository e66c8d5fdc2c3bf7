/*
 * Injects at the head of every container click but acts only in Goety's SoulItemContainer. When
 * BoundFocusBagAccess says the click on the wand slot should open a bound bag, it calls the
 * shadowed menu method and cancels the click. On the server it then schedules the nested pack to
 * open from the wand that hosts the clicked stack. Other menus and clicks pass through unchanged.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.client.inventory.container.SoulItemContainer;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class SoulItemContainerBoundBagMixin {
	/**
	 * Shadowed so the injected code can call the target menu's own method, which runs just before
	 * the click is cancelled.
	 */
	@Shadow
	protected abstract void m_38951_();

	@Inject(method = "clicked(IILnet/minecraft/world/inventory/ClickType;Lnet/minecraft/world/entity/player/Player;)V", at = @At("HEAD"), cancellable = true, require = 1)
	private void goeticlegacy$openBoundBagFromWandSlot(int slotId, int button, ClickType clickType, Player player, CallbackInfo ci) {
		// clicked is declared on AbstractContainerMenu, so the instanceof narrows to soul menus.
		// An empty f_38839_ returns early, so get(0) below cannot fail.
		if (!((Object) this instanceof SoulItemContainer soulMenu) || soulMenu.f_38839_.isEmpty()) {
			return;
		}

		ItemStack slotStack = soulMenu.f_38839_.get(0).m_7993_();
		if (!BoundFocusBagAccess.shouldOpenFromWandSlot(slotId, button, clickType, soulMenu.m_142621_(), slotStack)) {
			return;
		}

		this.m_38951_();
		ci.cancel();

		// The nested pack is opened on the server thread.
		if (player instanceof ServerPlayer serverPlayer && serverPlayer.m_20194_() != null) {
			// An empty host wand means nothing opens, though the click stays cancelled. On the
			// client only the cancel happens.
			ItemStack hostWand = BoundFocusBagAccess.findHostWand(serverPlayer, slotStack);
			if (!hostWand.m_41619_()) {
				// execute defers the open to a later server task, so it runs after this click
				// handler has returned rather than inside it.
				serverPlayer.m_20194_().execute(() -> BoundFocusBagAccess.openNestedPackFromWandMenu(serverPlayer, soulMenu, hostWand, slotStack));
			}
		}
	}
}
