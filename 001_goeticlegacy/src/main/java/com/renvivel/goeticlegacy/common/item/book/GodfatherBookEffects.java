/*
 * Holds the hooks for the godfather book. context finds an enabled book for a player, and
 * correction checks that book's CORRECTION flag. Two servant adjustments run only server-side,
 * when the servant's true owner is a player for whom context finds a book. trainingSpeed
 * multiplies a value passed in, and afterNeollagerSpawn may set the magic flag. Both read their
 * numbers from the VIZIER_BOOK config section.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.Polarice3.Goety.common.entities.ally.illager.Neollager;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class GodfatherBookEffects {
    public static final ResourceLocation CORRECTION =
            new ResourceLocation("goeticlegacy", "godfather_book");

    private GodfatherBookEffects() {
    }

    public static Optional<ItemEffectContext> context(Player owner) {
        // Matches only GODFATHER_BOOK stacks whose passive the toggle handler has not disabled.
        return ItemEffectQuery.book(owner,
                stack -> stack.m_150930_(ModItems.GODFATHER_BOOK.get())
                        && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));
    }

    public static boolean correction(Player owner) {
        return context(owner).filter(context -> context.correctionEnabled(CORRECTION)).isPresent();
    }

    public static int trainingSpeed(AbstractIllagerServant servant, int original) {
        // Client levels, servants without a player owner, and owners with no matching book keep
        // the original value.
        if (servant.m_9236_().f_46443_
                || !(servant.getTrueOwner() instanceof Player owner)
                || context(owner).isEmpty()) {
            return original;
        }
        // Example: original 2 with a configured multiplier of 3 returns 6.
        return original * Config.VIZIER_BOOK.trainSpeedMultiplier.get();
    }

    public static void afterNeollagerSpawn(Neollager servant) {
        if (servant.m_9236_().f_46443_
                || !(servant.getTrueOwner() instanceof Player owner)
                || context(owner).isEmpty()) {
            return;
        }
        // Rolled once per call; a roll below magicChance sets magic, otherwise the servant is left
        // unchanged.
        if (servant.m_217043_().m_188501_()
                < Config.VIZIER_BOOK.magicChance.get()) {
            servant.setMagic(true);
        }
    }
}
