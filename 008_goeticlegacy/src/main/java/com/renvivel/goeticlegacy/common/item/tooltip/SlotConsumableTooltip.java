/*
 * Decides which tooltip line three slot-granting consumables show for a given player. reward asks
 * CuriosSlotUnlockHandler for the player's progress and turns it into a Reward, and effect renders
 * that Reward as styled text. With no player, the result falls back to a grey pending marker.
 */
package com.renvivel.goeticlegacy.common.item.tooltip;

import com.renvivel.goeticlegacy.event.common.CuriosSlotUnlockHandler;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class SlotConsumableTooltip {
    public static final String MARKER = "tooltip.goeticlegacy.slot_consumable.pending";

    private SlotConsumableTooltip() {
    }

    /**
     * Only these three ids get the slot tooltip, but reward and effect also accept other ids,
     * which then follow the tears_end branch.
     */
    public static boolean supports(String id) {
        return id.equals("void_apple") || id.equals("tears_end") || id.equals("the_amethyst_fragments");
    }

    public record Reward(boolean known, boolean exhausted, String slot) {
    }

    public static Reward reward(String id, @Nullable Player player) {
        if (player == null) {
            return new Reward(false, false, "scroll");
        }
        boolean exhausted;
        boolean tome = id.equals("the_amethyst_fragments");
        // Only void_apple has a staged reward; the other items use the fixed stage 2, which maps
        // to scroll. For void_apple, stage 3 means every reward is claimed, and it also falls
        // through to scroll in the switch below.
        int stage = id.equals("void_apple") ? CuriosSlotUnlockHandler.nextVoidAppleReward(player) : 2;
        if (id.equals("void_apple")) {
            exhausted = stage == 3;
        } else if (tome) {
            exhausted = CuriosSlotUnlockHandler.hasReadLostBook(player);
        } else {
            exhausted = CuriosSlotUnlockHandler.hasUsedTearsEnd(player);
        }
        String slot = switch (stage) {
            case 0 -> "charm";
            case 1 -> "ring";
            default -> "scroll";
        };
        return new Reward(true, exhausted, slot);
    }

    public static Component effect(String id, @Nullable Player player) {
        Reward reward = reward(id, player);
        // Without a player nothing is known, so the pending marker is shown instead of any claim
        // about the reward.
        if (!reward.known()) {
            return Component.m_237115_(MARKER).m_130940_(ChatFormatting.GRAY);
        }
        boolean tome = id.equals("the_amethyst_fragments");
        if (reward.exhausted()) {
            return Component.m_237115_("tooltip.goeticlegacy.slot_consumable.exhausted")
                    .m_130938_(style -> style.m_178520_(0xAA0000));
        }
        return Component.m_237110_("tooltip.goeticlegacy.slot_consumable." + (tome ? "use" : "eat"),
                Component.m_237113_("+1").m_130940_(ChatFormatting.GOLD),
                Component.m_237115_("tooltip.goeticlegacy.slot_consumable." + reward.slot()).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }
}
