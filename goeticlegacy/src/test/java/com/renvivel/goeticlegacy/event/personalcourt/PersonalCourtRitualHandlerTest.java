/*
 * Posts the ritual started, finished and interrupted events directly on the Forge bus for an altar
 * in the court dimension, and checks how PersonalCourtSavedData records the owner's expansion.
 * Each test instance sets up the court level, an owner with an allocated plot as the altar's
 * casting player, and the mod data. offer() lays out four echoes and resolves the recipe, and it
 * must run before any event is posted. The paid path ends in FAILED_RETRYABLE with the payment
 * kept. Wrong-tier echoes or an altar outside the court reserve nothing. An interruption after
 * consumption refunds what was consumed as drops.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData.ExpansionPhase;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.event.ritual.RitualFinishedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualInterruptedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualStartedEvent;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/**
 * The court expansion ritual, as the altar picks it from the mod's shipped recipes. The altar events are
 * posted by DarkAltarRitualEventsMixin on the Forge bus; the tests post them the same way.
 */
class PersonalCourtRitualHandlerTest {
    private static final BlockPos ALTAR = new BlockPos(0, 65, 0);
    private final ServerLevel overworld = TestGame.level();
    private final ServerLevel court = overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
    private final ServerPlayer owner;
    private final PersonalCourtSavedData data = PersonalCourtSavedData.get(overworld);
    private final DarkAltarBlockEntity altar = DarkAltars.place(court, ALTAR);
    private RitualRecipe recipe;
    private final ItemStack focus = new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get());

    PersonalCourtRitualHandlerTest() {
        // Registers the court level under its key on the server before the owner is created in it.
        overworld.m_7654_().putLevel(PersonalCourtSavedData.LEVEL_KEY, court);
        owner = TestGame.player(court, "Expander");
        // Makes the owner the altar's caster, matching the player passed in each event.
        altar.castingPlayer = owner;
        data.allocate(owner.m_20148_());
        // Loads the mod's shipped data, where offer() looks up the expansion recipe.
        TestGame.loadModData(overworld.m_7654_());
    }

    /**
     * Builds a new blueprint stack in the READY state with the given rarity on each call.
     */
    private static ItemStack echo(PrefabRarity rarity) {
        ItemStack echo = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
        PrefabBlueprintItem.setState(echo, PrefabBlueprintItem.BlueprintState.READY);
        PrefabBlueprintItem.setPrefabRarity(echo, rarity);
        return echo;
    }

    private void offer(PrefabRarity rarity) {
        // Four pedestals at x + 3, with z offsets of −2, −1, 0 and 1 from the altar.
        for (int i = 0; i < 4; i++) {
            DarkAltars.offer(court, ALTAR.m_7918_(3, 0, i - 2), owner, echo(rarity));
        }
        // Sets the recipe field that every posted event carries, which is why offer() must run
        // first.
        recipe = DarkAltars.starts(court, altar, owner, focus, "ritual/personal_court_expand");
    }

    @Test
    void paidRitualLatchesTheNextLevelAndHandsBackAFreshFocus() {
        offer(PrefabRarity.COMMON);
        MinecraftForge.EVENT_BUS.post(new RitualStartedEvent(altar, recipe, owner, focus));
        // Starting with COMMON echoes reserves the expansion.
        assertEquals(ExpansionPhase.RITUAL_RESERVED, data.expansion(owner.m_20148_()).phase());

        // Fills the altar's consumed list the way the ritual would, with four stacks to match the
        // four offered.
        altar.consumedIngredients.addAll(List.of(echo(PrefabRarity.COMMON), echo(PrefabRarity.COMMON),
                echo(PrefabRarity.COMMON), echo(PrefabRarity.COMMON)));
        RitualFinishedEvent finished = new RitualFinishedEvent(altar, recipe, owner, focus, ItemStack.f_41583_);
        MinecraftForge.EVENT_BUS.post(finished);

        // No prefab runtime runs here, so the paid upgrade waits for a retry with its payment kept.
        PersonalCourtSavedData.ExpansionRecord record = data.expansion(owner.m_20148_());
        assertEquals(ExpansionPhase.FAILED_RETRYABLE, record.phase());
        assertEquals(4, record.consumed().size());
        // The next level is recorded as requested even though the upgrade did not run.
        assertEquals(1, data.get(owner.m_20148_()).requestedLevel());
        assertTrue(finished.isResultChanged());
        // The event's result item is replaced by a new focus item.
        assertTrue(finished.getItemStack().m_150930_(ModItems.PERSONAL_COURT_FOCUS.get()));
    }

    @Test
    void echoesOfTheWrongTierOrOutsideTheCourtReserveNothing() {
        // RARE echoes are the wrong tier for this recipe, so no record is created.
        offer(PrefabRarity.RARE);
        MinecraftForge.EVENT_BUS.post(new RitualStartedEvent(altar, recipe, owner, focus));
        assertNull(data.expansion(owner.m_20148_()));

        ServerPlayer elsewhere = TestGame.player(overworld, "Elsewhere");
        DarkAltarBlockEntity overworldAltar = DarkAltars.place(overworld, ALTAR);
        data.allocate(elsewhere.m_20148_());
        // The overworld altar reserves nothing even though this player has a plot.
        MinecraftForge.EVENT_BUS.post(new RitualStartedEvent(overworldAltar, recipe, elsewhere, focus));
        assertNull(data.expansion(elsewhere.m_20148_()));
    }

    @Test
    void interruptionAfterConsumptionDropsTheEchoesBack() {
        offer(PrefabRarity.COMMON);
        MinecraftForge.EVENT_BUS.post(new RitualStartedEvent(altar, recipe, owner, focus));
        // Only two of the four stacks are consumed before the interruption.
        altar.consumedIngredients.addAll(List.of(echo(PrefabRarity.COMMON), echo(PrefabRarity.COMMON)));

        MinecraftForge.EVENT_BUS.post(new RitualInterruptedEvent(altar, recipe, owner, focus));

        assertEquals(ExpansionPhase.REFUNDED, data.expansion(owner.m_20148_()).phase());
        // Looks for item entities within two blocks of the altar's block, where the two consumed
        // stacks should have been dropped.
        List<ItemEntity> drops = court.m_6443_(ItemEntity.class, new AABB(ALTAR).m_82400_(2), e -> true);
        assertEquals(2, drops.size());
        // The refund leaves no requested level behind.
        assertEquals(0, data.get(owner.m_20148_()).requestedLevel());
    }
}
