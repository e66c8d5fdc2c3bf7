/*
 * Posts RitualStartedEvent and RitualFinishedEvent for the sage arena chart recipe on
 * MinecraftForge.EVENT_BUS and checks what the handlers change. The first test expects the start
 * to put a GoeticSageChart key on the altar's persistent data, and the finish to replace the
 * result, not with the activation item, and to remove that key. The second test posts only a
 * finish. It expects the activation item as result, one item entity near the altar per consumed
 * ingredient, and an emptied consumedIngredients. The constructor registers the court level and
 * attaches the altar at ALTAR before any event is posted.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.event.ritual.RitualFinishedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualStartedEvent;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The Sage arena chart ritual (events posted as DarkAltarRitualEventsMixin posts them). */
class SageArenaEventsTest {
    private static final BlockPos ALTAR = new BlockPos(0, 200, 0);
    private final ServerLevel overworld = TestGame.level();
    private final ServerLevel court = overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
    /**
     * The altar is created with a null first argument and only becomes part of the court level
     * when the constructor passes it to m_142169_ at ALTAR.
     */
    private final DarkAltarBlockEntity altar = new DarkAltarBlockEntity(null, ALTAR, Blocks.f_50069_.m_49966_());
    /**
     * Ingredients and output are empty; the ritual is told apart by its
     * goeticlegacy:ritual/sage_arena_chart id.
     */
    private final RitualRecipe chart = new RitualRecipe(
            new ResourceLocation("goeticlegacy", "ritual/sage_arena_chart"), new ResourceLocation("goety", "craft"),
            "chart", "", Ingredient.f_43901_, NonNullList.m_122779_(), ItemStack.f_41583_, 100, 0, false, false, false);
    private final ItemStack activation = new ItemStack(Items.f_42516_);
    private final ServerPlayer player;

    SageArenaEventsTest() {
        overworld.m_7654_().putLevel(PersonalCourtSavedData.LEVEL_KEY, court);
        player = TestGame.player(court, "Charter");
        court.m_46745_(ALTAR).m_142169_(altar);
    }

    @Test
    void chartReservesASiteAndFinishesWithABookNamingIt() {
        MinecraftForge.EVENT_BUS.post(new RitualStartedEvent(altar, chart, player, activation));
        assertTrue(altar.getPersistentData().m_128441_("GoeticSageChart"), "site reserved on the altar");

        RitualFinishedEvent finished = new RitualFinishedEvent(altar, chart, player, activation, ItemStack.f_41583_);
        MinecraftForge.EVENT_BUS.post(finished);
        assertTrue(finished.isResultChanged());
        // A result that is not the activation item separates the book case from the refund case in
        // the other test, where the result is the activation item.
        assertFalse(finished.getItemStack().m_150930_(activation.m_41720_()));
        assertFalse(altar.getPersistentData().m_128441_("GoeticSageChart"), "one reservation, one book");
    }

    @Test
    void finishingWithoutAReservationRefundsTheOffering() {
        // A single consumed ingredient, so exactly one item entity is expected around ALTAR after
        // the refund.
        altar.consumedIngredients.add(new ItemStack(Items.f_42415_));
        RitualFinishedEvent finished = new RitualFinishedEvent(altar, chart, player, activation, ItemStack.f_41583_);
        MinecraftForge.EVENT_BUS.post(finished);

        assertTrue(finished.getItemStack().m_150930_(activation.m_41720_()));
        // The filter accepts every item entity in the box around ALTAR, so any other drop there
        // would break the count of 1.
        assertEquals(1, court.m_6443_(ItemEntity.class, new AABB(ALTAR).m_82400_(2), e -> true).size());
        assertTrue(altar.consumedIngredients.isEmpty());
    }
}
