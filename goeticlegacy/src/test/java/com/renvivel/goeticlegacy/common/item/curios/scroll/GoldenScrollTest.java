/*
 * Tests three parts of the golden scroll: its luck multiplier while worn, its menu that accepts
 * only a die into the scroll, and the bonus loot it adds when a chest vehicle's table is filled
 * for a player. fillChestVehicle repeats the chest vehicle mixin's wrapping, so the loot tests run
 * the shipped shrine urn table through GoldenChestEconomyModifier and then
 * GoldenScrollChestLoot.append. Each config value a test changes is read first and put back in a
 * finally block. The last test checks the roll-plan and backlash arithmetic with fixed numbers.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.dice.GoldenRoll;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenBagItem;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenScrollMenu;
import com.renvivel.goeticlegacy.loot.GoldenChestEconomyModifier;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.BitSet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GoldenScrollTest {
    /**
     * Curios slot identifier the scroll is equipped into.
     */
    private static final String SLOT = "goeticlegacy_scroll";

    @Test
    void wornScrollMultipliesLuckByTheConfiguredAmount() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Lucky");
        player.m_21051_(Attributes.f_22286_).m_22100_(2.0);
        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.GOLDEN_SCROLL.get()));
        double before = Config.read(Config.SCROLLS.goldenLuck);
        Config.SCROLLS.goldenLuck.set(0.5);
        try {
            // One tick applies the worn scroll: with a base of 2.0 and goldenLuck at 0.5 the value
            // becomes 2.0 × (1 + 0.5) = 3.0.
            TestGame.tick(player.m_284548_(), 1);
            assertEquals(3.0, player.m_21133_(Attributes.f_22286_), 1e-9);
        } finally {
            Config.SCROLLS.goldenLuck.set(before);
        }
    }

    @Test
    void scrollMenuTakesOnlyADieAndStoresItInTheScroll() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Gambler");
        ItemStack scroll = new ItemStack(ModItems.GOLDEN_SCROLL.get());
        player.m_21008_(InteractionHand.MAIN_HAND, scroll);
        player.m_150109_().m_6836_(9, new ItemStack(ModItems.GOLDEN_D6.get()));
        player.m_150109_().m_6836_(10, new ItemStack(Items.f_42413_));

        // Using the scroll in the main hand opens its menu, which the next line expects as the
        // player's open container.
        scroll.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        GoldenScrollMenu menu = assertInstanceOf(GoldenScrollMenu.class, player.f_36096_);

        // As the asserts show, quick-moving menu index 2 offers the plain item and stores nothing,
        // while index 1 moves the die out of inventory slot 9 into the scroll.
        menu.m_7648_(player, 2);
        assertTrue(GoldenScrollItem.die(scroll).m_41619_(), "a plain item is no die");
        menu.m_7648_(player, 1);
        assertEquals(ModItems.GOLDEN_D6.get(), GoldenScrollItem.die(scroll).m_41720_());
        assertTrue(player.m_150109_().m_8020_(9).m_41619_());
    }

    /** As GoldenScrollChestVehicleLootMixin wraps a chest vehicle's fill from its loot table. */
    private static void fillChestVehicle(LootTable table, Container container, LootParams params) {
        Entity player = params.m_287251_(LootContextParams.f_81455_);
        // The occupied slots are recorded before the table fills the container, so append works
        // from the state before the fill; with no player the set stays null and append is skipped.
        BitSet occupied = player instanceof ServerPlayer ? GoldenScrollChestLoot.occupied(container) : null;
        GoldenChestEconomyModifier.fill(table.getLootTableId(), () -> table.m_287188_(container, params, 0L));
        if (player instanceof ServerPlayer serverPlayer) {
            GoldenScrollChestLoot.append(table, container, params, serverPlayer, occupied);
        }
    }

    /** The shipped shrine urn table of the server's loaded data, with its gale charges made certain. */
    private static void withShrineUrnLoot(ServerLevel level, java.util.function.Consumer<LootTable> body) {
        // The mod's data is loaded first so the shrine urn table is present in the server's loot
        // data; the gale charge chance is forced to 1.0 only for the body and restored even if the
        // body throws.
        TestGame.loadModData(level.m_7654_());
        double chance = Config.read(Config.LOOT_ACQUISITION.galeChargeChance);
        Config.LOOT_ACQUISITION.galeChargeChance.set(1.0);
        try {
            body.accept(level.m_7654_().m_278653_().m_278676_(new ResourceLocation("goeticlegacy", "chests/shrine_urn")));
        } finally {
            Config.LOOT_ACQUISITION.galeChargeChance.set(chance);
        }
    }

    /**
     * Returns the first stack in the container that is the given item, or the empty stack when
     * none matches.
     */
    private static ItemStack find(Container container, Item item) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_150930_(item)) return container.m_8020_(slot);
        }
        return ItemStack.f_41583_;
    }

    @Test
    void chestOpenedWithACleanDieRollGetsBonusLootInAGoldenBag() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Looter");
        ItemStack scroll = new ItemStack(ModItems.GOLDEN_SCROLL.get());
        // A d4 never rolls a severe face, so every roll is clean.
        GoldenScrollItem.storeDie(scroll, GoldenDiceStacks.create(GoldenRoll.Die.D4));
        // The die is stored before the scroll is equipped, so the worn scroll already holds it
        // when the chest is filled.
        TestGame.equipCurio(player, SLOT, scroll);
        // The player goes in as the this-entity parameter, which is the entity fillChestVehicle
        // reads to decide whether a bonus is added.
        LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81460_, Vec3.f_82478_)
                .m_287286_(LootContextParams.f_81455_, player).m_287235_(LootContextParamSets.f_81411_);
        SimpleContainer chest = new SimpleContainer(27);
        // Slot 0 is filled before the fill, so the recorded occupied set is not empty.
        chest.m_6836_(0, new ItemStack(Items.f_42413_));

        // Every point of a clean roll is worth a whole extra table roll here, so the bonus never hangs on a partial roll.
        double multiplier = Config.read(Config.SCROLLS.goldenPointsToExtraRollsMultiplier);
        Config.SCROLLS.goldenPointsToExtraRollsMultiplier.set(1.0);
        try {
            withShrineUrnLoot(level, table -> fillChestVehicle(table, chest, params));
        } finally {
            Config.SCROLLS.goldenPointsToExtraRollsMultiplier.set(multiplier);
        }

        // The bonus lands as a golden bag whose contents must hold a gale charge, and the die's
        // doom stays 0 because a d4 roll is always clean.
        ItemStack bag = find(chest, ModItems.GOLDEN_BAG.get());
        assertTrue(GoldenBagItem.contents(bag).stream().anyMatch(stack -> stack.m_150930_(ModItems.GALE_CHARGE.get())),
                "the bonus rolls carry the shrine urn's modifier loot");
        assertEquals(0, GoldenDiceStacks.doom(GoldenScrollItem.die(scroll)));
    }

    @Test
    void aChestVehicleFilledWithNoPlayerRollsItsTableAndNoBonus() {
        ServerLevel level = TestGame.level();
        LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81460_, Vec3.f_82478_)
                .m_287235_(LootContextParamSets.f_81411_);
        SimpleContainer chest = new SimpleContainer(27);

        withShrineUrnLoot(level, table -> fillChestVehicle(table, chest, params));

        assertFalse(find(chest, ModItems.GALE_CHARGE.get()).m_41619_());
        assertTrue(find(chest, ModItems.GOLDEN_BAG.get()).m_41619_());
    }

    @Test
    void rollPlanCountsPointsOnlyOnCleanRollsAndCapsTheRounds() {
        // The last argument bounds the rounds: twenty points give 5 rounds under a bound of 5 and
        // none under a bound of 0, and the plans pair whole rounds with a leftover fraction such
        // as 0.5.
        assertEquals(new GoldenScrollChestLoot.RollPlan(2, 0.5), GoldenScrollChestLoot.bonusRollPlan(3, 0, true, 0.5, 1, 5));
        assertEquals(new GoldenScrollChestLoot.RollPlan(1, 0.0), GoldenScrollChestLoot.bonusRollPlan(3, 1, true, 0.5, 1, 5));
        assertEquals(new GoldenScrollChestLoot.RollPlan(5, 0.0), GoldenScrollChestLoot.bonusRollPlan(20, 0, false, 1.0, 0, 5));
        assertEquals(new GoldenScrollChestLoot.RollPlan(0, 0.0), GoldenScrollChestLoot.bonusRollPlan(20, 0, true, 1.0, 3, 0));
        // A backlash swallows a share of the new stacks, rounded up and at least one.
        assertEquals(2, GoldenScrollChestLoot.lostStacks(5, 1, 0.3));
        assertEquals(1, GoldenScrollChestLoot.lostStacks(1, 2, 0.1));
        assertEquals(0, GoldenScrollChestLoot.lostStacks(5, 0, 0.3));
    }
}
