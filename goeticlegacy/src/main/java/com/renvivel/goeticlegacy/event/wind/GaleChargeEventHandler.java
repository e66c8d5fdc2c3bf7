/*
 * Turns a left click with a gale charge in either hand into a throw request sent to the server as
 * PacketGaleChargeThrow. Left clicks on empty air and on blocks both go through handleLeftClick.
 * That method takes the main-hand charge first, falls back to the off hand, and sends nothing
 * while the item is on cooldown. A block click that sent a request is cancelled for non-creative
 * players.
 */
package com.renvivel.goeticlegacy.event.wind;

import com.renvivel.goeticlegacy.common.item.wind.GaleChargeItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.wind.PacketGaleChargeThrow;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GaleChargeEventHandler {

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        // The result is ignored because a click on empty air has no block action to cancel.
        handleLeftClick(event.getEntity());
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only the client-side firing continues, since that is the side that sends the request to
        // the server.
        if (!event.getSide().isClient()) return;
        if (handleLeftClick(event.getEntity())) {
            // Cancel the block breaking if we threw a charge 
            // Only if the player is not creative, so creative players still break the block
            if (!event.getEntity().m_7500_()) {
                // Cancelling keeps a survival player's click from also mining the block.
                event.setCanceled(true);
            }
        }
    }

    private static boolean handleLeftClick(Player player) {
        ItemStack stack = null;
        // The main hand wins when both hands hold a charge.
        if (player.m_21205_().m_41720_() instanceof GaleChargeItem) {
            stack = player.m_21205_();
        } else if (player.m_21206_().m_41720_() instanceof GaleChargeItem) {
            stack = player.m_21206_();
        }

        if (stack == null) return false;

        // While the player's m_36335_ tracker reports the item through m_41519_, no request is
        // sent and false is returned.
        if (player.m_36335_().m_41519_(stack.m_41720_())) return false;

        // Ask the server to throw the charge
        ModNetwork.INSTANCE.sendToServer(new PacketGaleChargeThrow());
        
        // True tells the block-click handler that a request went out, so the click may be
        // cancelled.
        return true;
    }
}
