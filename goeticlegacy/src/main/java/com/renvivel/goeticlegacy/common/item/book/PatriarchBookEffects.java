/*
 * Finds the owner's Patriarch book through ItemEffectQuery, skipping stacks whose passive is
 * switched off. context returns that book's effect context or an empty Optional. correction
 * further requires the CORRECTION id to be enabled on it. Both gate the hoglin assault and the
 * hellfire damage rules.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class PatriarchBookEffects {
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "patriarch_book");
    private PatriarchBookEffects() {}

    public static Optional<ItemEffectContext> context(Player owner) {
        return ItemEffectQuery.book(owner, stack -> stack.m_150930_(ModItems.PATRIARCH_BOOK.get())
                && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));
    }

    /** Whether the owner's active Patriarch book has its correction enabled. */
    public static boolean correction(Player owner) {
        return context(owner).filter(book -> book.correctionEnabled(CORRECTION)).isPresent();
    }
}
