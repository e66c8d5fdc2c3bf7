/*
 * Reroutes inventory clicks in a Night Cube menu to a custom packet. When the player's open
 * f_36096_ menu is a NightCubeMenu whose f_38840_ matches the clicked menuId, a
 * PacketNightCubeClick is sent to the server carrying the menu's page revision, slot, button and
 * click type. The vanilla click handling is then cancelled, so the standard click is neither
 * processed nor sent. Clicks in any other menu pass through.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeClick;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class NightCubeInventoryClickMixin {
    @Inject(method = "handleInventoryMouseClick", at = @At("HEAD"), cancellable = true)
    private void nightcube$click(int menuId, int slot, int button, ClickType type, Player player, CallbackInfo ci) {
        if (player.f_36096_ instanceof NightCubeMenu menu && menu.f_38840_ == menuId) {
            ModNetwork.INSTANCE.sendToServer(new PacketNightCubeClick(menuId, menu.getPageRevision(), slot, button, type));
            ci.cancel();
        }
    }
}
