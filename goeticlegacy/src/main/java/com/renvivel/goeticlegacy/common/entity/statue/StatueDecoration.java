/*
 * Decides whether a player's interaction counts as decorating a statue. It refuses spectators and
 * any off-hand use.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class StatueDecoration {
    private StatueDecoration() {}

    public static boolean accepts(Player player, InteractionHand hand) {
        // A sneaking player holding a skin material is refused as well.
        if (player.m_5833_() || hand != InteractionHand.MAIN_HAND) return false;
        ItemStack stack = player.m_21120_(hand);
        // An empty main hand, or a skin material while not sneaking.
        return stack.m_41619_() || (!player.m_6144_() && StatueSkin.fromMaterial(stack) != null);
    }
}
