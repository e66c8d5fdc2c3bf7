/*
 * Handles a goblet request from a client on the server side. It first checks the player's state,
 * and that the held goblet and the chosen source still match the stacks the client expected. It
 * then either opens the goblet menu or moves one item from an inventory slot into the goblet,
 * handing back the previous drink. Any failed check returns with nothing changed.
 */
package com.renvivel.goeticlegacy.common.item.goblet;

import com.renvivel.goeticlegacy.common.menus.GobletMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

public final class GobletActions {
    private GobletActions() {}

    public static void handle(
            ServerPlayer player,
            InteractionHand hand,
            int gobletSlot,
            int sourceSlot,
            ItemStack expectedGoblet,
            ItemStack expectedSource
    ) {
        // Rejects the request while the cursor stack on f_36095_ is non-empty, or while another
        // menu is open.
        if (!player.m_6084_() || player.m_5833_() || player.m_6117_()
                || player.f_36096_ != player.f_36095_
                || !player.f_36095_.m_142621_().m_41619_()) {
            return;
        }
        // 40 is the offhand slot
        int heldSlot = hand == InteractionHand.MAIN_HAND
                ? player.m_150109_().f_35977_ : 40;
        ItemStack goblet = player.m_21120_(hand);
        // gobletSlot must equal the slot actually held, and the goblet must match expectedGoblet
        // exactly, so a stale request from the client does nothing.
        if (gobletSlot != heldSlot || !(goblet.m_41720_() instanceof DionysusGobletItem)
                || goblet.m_41613_() != 1
                || !ItemStack.m_150942_(goblet, expectedGoblet)) {
            return;
        }
        // -1 means open the menu rather than swap. The hand and slot are written to the buffer so
        // the client can build the same GobletMenu.
        if (sourceSlot == -1) {
            NetworkHooks.openScreen(player, new SimpleMenuProvider(
                    (id, inventory, opener) -> new GobletMenu(id, inventory, goblet, hand, heldSlot),
                    goblet.m_41786_()
            ), buf -> {
                buf.m_130068_(hand);
                buf.m_130130_(heldSlot);
            });
            return;
        }
        // Sources are limited to slots 0 to 35, and never the goblet's own slot.
        if (sourceSlot < 0 || sourceSlot >= 36 || sourceSlot == heldSlot) {
            return;
        }
        ItemStack replacement = player.m_150109_().m_8020_(sourceSlot);
        if (!DionysusGobletItem.isSupportedDrink(replacement)
                || !ItemStack.m_150942_(replacement, expectedSource)) {
            return;
        }
        ItemStack previous = replaceDrink(goblet, replacement);
        // A previous drink that does not fit via m_36054_ is passed to m_36176_.
        if (!previous.m_41619_() && !player.m_150109_().m_36054_(previous)) {
            player.m_36176_(previous, false);
        }
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

    /**
     * Support is checked before m_41620_ splits one item off the replacement, so an unsupported
     * stack is never reduced. Returns the old drink, which is empty if none was stored.
     */
    static ItemStack replaceDrink(ItemStack goblet, ItemStack replacement) {
        if (!DionysusGobletItem.isSupportedDrink(replacement)) {
            throw new IllegalArgumentException("Unsupported goblet drink");
        }
        ItemStack previous = DionysusGobletItem.getDrink(goblet);
        DionysusGobletItem.setDrink(goblet, replacement.m_41620_(1));
        return previous;
    }
}
