/*
 * Checks, through ItemEffectQuery, whether a player has a godfather book with its passive enabled.
 * If so, it boosts that player's illager servants on the server: training speed is multiplied by a
 * config factor, and a new Neollager may be made a magic user at a configured chance. correction
 * also checks the book's correction flag for the CORRECTION id.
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

    private GodfatherBookEffects() {}

    public static Optional<ItemEffectContext> context(Player owner) {
        return ItemEffectQuery.book(owner, stack -> stack.m_150930_(ModItems.GODFATHER_BOOK.get())
                && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));
    }

    public static boolean correction(Player owner) {
        return context(owner).filter(book -> book.correctionEnabled(CORRECTION)).isPresent();
    }

    public static int trainingSpeed(AbstractIllagerServant servant, int original) {
        if (!servant.m_9236_().f_46443_ && servant.getTrueOwner() instanceof Player owner
                && !context(owner).isEmpty()) {
            // Example: an original of 1 with a multiplier of 3 gives 3. Client-side calls and
            // servants without such an owner keep the original.
            return original * Config.read(Config.BOOKS.illWillTrainSpeedMultiplier);
        }
        return original;
    }

    public static void afterNeollagerSpawn(Neollager servant) {
        // The random float in [0, 1) is compared with the chance, so 0.25 makes about one
        // Neollager in four magic.
        if (!servant.m_9236_().f_46443_ && servant.getTrueOwner() instanceof Player owner
                && context(owner).isPresent()
                && servant.m_217043_().m_188501_()
                < Config.read(Config.BOOKS.illWillMagicChance)) servant.setMagic(true);
    }
}
