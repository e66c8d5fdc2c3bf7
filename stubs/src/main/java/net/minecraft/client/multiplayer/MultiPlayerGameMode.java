// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The client side of player actions, which it sends to the server. There is no server connection
 * here: actions are not carried out and block use passes.
 */
public class MultiPlayerGameMode {
    private int lastButtonContainer = -1;
    private int lastButton = -1;

    public void m_105208_(int containerId, int buttonId) {
        this.lastButtonContainer = containerId;
        this.lastButton = buttonId;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        m_105208_(containerId, buttonId);
    }

    public void m_105276_() {
    }

    public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
}
