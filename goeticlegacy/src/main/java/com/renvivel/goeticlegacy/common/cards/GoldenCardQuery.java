package com.renvivel.goeticlegacy.common.cards;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Helpers that read which Golden Cards (and in which orientation) a player holds in the
 * hotbar or offhand, as a bit mask.
 */
public final class GoldenCardQuery {

    private GoldenCardQuery() {}

    /**
     * A null, dead or spectating player reports no cards. Several copies of one card set the same
     * bit once.
     */
    public static int activeMask(Player player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return 0;
        }
        Inventory inv = player.m_150109_();
        int mask = 0;
        // Only the hotbar slots are read, as many as Inventory reports.
        for (int i = 0; i < Inventory.m_36059_(); i++) {
            mask |= bitOf(inv.m_8020_(i));
        }
        // The offhand counts as well as the hotbar.
        mask |= bitOf(player.m_21206_());
        return mask;
    }

    public static boolean has(Player player, GoldenCardKind kind, boolean reversed) {
        // Rescans the hotbar and offhand on every call.
        return (activeMask(player) & kind.bit(reversed)) != 0;
    }

    /**
     * Empty or non-card stacks add no bit.
     */
    static int bitOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        if (!(stack.m_41720_() instanceof GoldenCardItem card)) {
            return 0;
        }
        return card.kind().bit(GoldenCardItem.isReversed(stack));
    }
}
