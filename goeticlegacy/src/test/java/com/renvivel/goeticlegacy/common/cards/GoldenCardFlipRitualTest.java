/*
 * Checks that a ritual loaded from the mod's data turns an upright golden Reality card reversed.
 * The test places an altar and one pedestal offering, loads the mod data, confirms the altar picks
 * the flip recipe, uses the card on the altar, ticks the level and reads the altar's item back.
 */
package com.renvivel.goeticlegacy.common.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The shipped altar ritual of type goeticlegacy:golden_card_flip turns a golden card the other way up. */
class GoldenCardFlipRitualTest {
    private static final BlockPos ALTAR = new BlockPos(0, 65, 0);

    @Test
    void aFinishedFlipRitualPutsTheCardBackOnTheAltarReversed() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Dealer");
        DarkAltars.EventAltar altar = DarkAltars.place(level, ALTAR);
        // An offering on a pedestal two blocks along +x from the altar, set up before the recipe
        // is matched.
        DarkAltars.offer(level, ALTAR.m_7918_(2, 0, 0), player, new ItemStack(Items.f_42516_));
        // Loads the mod's recipes into the server so the ritual id passed to DarkAltars.starts
        // resolves.
        TestGame.loadModData(level.m_7654_());
        ItemStack card = new ItemStack(ModItems.GOLDEN_CARD_REALITY.get());
        RitualRecipe recipe = DarkAltars.starts(level, altar, player, card, "ritual/cards/flip_reality");
        assertInstanceOf(GoldenCardFlipRitual.class, recipe.getRitual());

        assertFalse(GoldenCardItem.isReversed(card));
        DarkAltars.use(level, ALTAR, player, card);
        // Forty ticks are enough here for the ritual to finish, so the card is back on the altar
        // when it is read.
        TestGame.tick(level, 40);

        ItemStack result = altar.item();
        assertEquals(ModItems.GOLDEN_CARD_REALITY.get(), result.m_41720_());
        assertEquals(1, result.m_41613_());
        assertTrue(GoldenCardItem.isReversed(result));
    }
}
