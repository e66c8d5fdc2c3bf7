/*
 * Lets the owner reskin a statue by using a skin material on it. Any other use passes through to
 * other handlers.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class StatueSkinInteraction {
    private StatueSkinInteraction() {
    }

    public static InteractionResult use(StatueEntity statue, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        StatueSkin skin = StatueSkin.fromMaterial(stack);
        // Passes when the item is not a material, or the player sneaks, spectates or is in another
        // level. It also passes when the statue is dead or dismissing, or when the player is not
        // the owner.
        if (skin == null
                || player.m_6144_()
                || player.m_5833_()
                || player.m_9236_() != statue.m_9236_()
                || !statue.m_6084_()
                || statue.isDismissing()
                || !player.m_20148_().equals(statue.getOwnerId())) {
            return InteractionResult.PASS;
        }
        // Only the server changes the skin. Reapplying the current skin uses nothing, and
        // instant-build players keep the item.
        if (!statue.m_9236_().f_46443_ && statue.skin() != skin) {
            statue.setSkin(skin);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return InteractionResult.m_19078_(statue.m_9236_().f_46443_);
    }
}
