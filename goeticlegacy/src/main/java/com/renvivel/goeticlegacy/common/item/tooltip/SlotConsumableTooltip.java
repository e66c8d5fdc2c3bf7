/*
 * Builds the tooltip line for three consumables that unlock a curio slot. The slot name and
 * whether the item is used up are read from the player's unlock state through
 * CuriosSlotUnlockHandler. supports gates the item ids, reward works out the state, and effect
 * turns that state into a translated component.
 */
package com.renvivel.goeticlegacy.common.item.tooltip;

import com.renvivel.goeticlegacy.event.common.CuriosSlotUnlockHandler;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class SlotConsumableTooltip
{
    public static final String MARKER = "tooltip.goeticlegacy.slot_consumable.pending";

    private SlotConsumableTooltip()
    {
    }

    public static boolean supports(String id)
    {
        return id.equals("nihil_apple") || id.equals("tears_end") || id.equals("the_amethyst_fragments");
    }

    public record Reward(boolean known, boolean exhausted, String slot)
    {
    }

    /**
     * For nihil_apple the stage comes from nextNihilAppleReward: 0 gives charm, 1 gives ring, 2
     * gives scroll, and 3 marks it exhausted with scroll as the fallback slot. Every other id uses
     * a fixed stage 2, so scroll. the_amethyst_fragments is exhausted once the lost book is read,
     * and any other id once tears_end is used.
     */
    public static Reward reward(String id, @Nullable Player p)
    {
        // With no player the reward is unknown, so effect shows the gray pending marker.
        if (p == null)
            return new Reward(false, false, "scroll");
        boolean book = id.equals("the_amethyst_fragments");
        int stage = id.equals("nihil_apple") ? CuriosSlotUnlockHandler.nextNihilAppleReward(p) : 2;
        boolean exhausted = id.equals("nihil_apple") ? stage == 3 : book
                ? CuriosSlotUnlockHandler.hasReadLostBook(p) : CuriosSlotUnlockHandler.hasUsedTearsEnd(p);
        String slot = switch (stage)
        {
            case 0 -> "charm";
            case 1 -> "ring";
            default -> "scroll";
        };
        return new Reward(true, exhausted, slot);
    }

    public static Component effect(String id, @Nullable Player p)
    {
        Reward reward = reward(id, p);
        if (!reward.known())
            return Component.m_237115_(MARKER).m_130940_(ChatFormatting.GRAY);
        boolean book = id.equals("the_amethyst_fragments");
        if (reward.exhausted())
            return Component.m_237115_("tooltip.goeticlegacy.slot_consumable.exhausted")
                    .m_130938_(s -> s.m_178520_(0xAA0000));
        // the_amethyst_fragments uses the "use" key and the other items use "eat", each with a
        // gold "+1" and the slot name as arguments.
        return Component.m_237110_(
                "tooltip.goeticlegacy.slot_consumable." + (book ? "use" : "eat"),
                Component.m_237113_("+1").m_130940_(ChatFormatting.GOLD),
                Component.m_237115_("tooltip.goeticlegacy.slot_consumable." + reward.slot())
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

}
