/*
 * Runs the slot-unlocking sacrifice end to end on a test server. Each test gets a fresh level,
 * player and Dark Altar from field initializers and looks up the gale-ingot recipe by the id
 * derived from its config. It puts the material on a pedestal, starts the ritual by using the
 * altar with a cube, then ticks the level past the recipe's duration and takes the cube back. The
 * tests check the unlock, the per-material sacrifice count and the success packet. They also check
 * that interrupted, tampered, maxed-out or wrong-material rituals unlock nothing, and how
 * sacrifice definitions from JSON and config lines are validated.
 */
package com.renvivel.goeticlegacy.common.nightcube.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeApi;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSacrificeSuccess;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * The sacrifice at a Dark Altar that unlocks cube slots for good: the player's right-click on the altar with
 * the cube starts it (the cube from the hand onto the altar), the altar's ticks run it out. The recipes come
 * from the RecipeManager.apply mixin (NightCubeServer).
 */
class NightCubeSacrificeRitualTest {
    private static final BlockPos ALTAR = new BlockPos(0, 65, 0);
    /**
     * Derived from ALTAR by the (3, 0, 0) offset, so both move together if ALTAR changes.
     */
    private static final BlockPos PEDESTAL = ALTAR.m_7918_(3, 0, 0);
    private static final ResourceLocation GALE_INGOT = new ResourceLocation("goeticlegacy", "gale_ingot");

    /**
     * Instance fields start a fresh server level, player and altar for each test instance; JUnit
     * makes a new instance per test method by default.
     */
    private final ServerLevel level = NightCubeServer.start();
    private final ServerPlayer player = NightCubeServer.join(level, "Sacrificer");
    private final DarkAltarBlockEntity altar = DarkAltars.place(level, ALTAR);
    /**
     * Set by offer and read by offered, so offered is only valid after at least one offer.
     */
    private PedestalBlockEntity pedestal;
    private final RitualRecipe recipe;
    private final Ritual ritual;

    NightCubeSacrificeRitualTest() {
        // The recipe id is derived from the material, a limit of one and one slot per sacrifice;
        // the lookup throws if no recipe with that id was loaded.
        ResourceLocation id = NightCubeSacrificeRecipes.id(new SacrificeRecipeConfig(GALE_INGOT, 1, 1));
        recipe = (RitualRecipe) level.m_7654_().m_129894_().m_44043_(id).orElseThrow();
        ritual = recipe.getRitual();
    }

    private void offer(Item material) {
        // Each offer replaces the kept pedestal reference with the one DarkAltars.offer returns
        // for the same position.
        pedestal = DarkAltars.offer(level, PEDESTAL, player, new ItemStack(material));
    }

    private ItemStack offered() {
        // Slot 0 of the pedestal's item handler; orElseThrow fails the test if the pedestal
        // exposes none.
        return pedestal.itemStackHandler.map(handler -> handler.getStackInSlot(0)).orElseThrow();
    }

    /** The player's right-click on the altar with the cube: Goety's altar starts the ritual, the cube goes onto it. */
    private boolean begin(ItemStack cube) {
        return DarkAltars.use(level, ALTAR, player, cube) == InteractionResult.SUCCESS;
    }

    private ItemStack onAltar() {
        return altar.itemStackHandler.map(handler -> handler.getStackInSlot(0)).orElseThrow();
    }

    /** The ritual's time runs out; the player takes the cube off the altar. */
    private ItemStack runOut() {
        // The recipe duration in seconds times 20 ticks, plus one more second of margin: a
        // duration of 3 gives 80 ticks.
        TestGame.tick(level, 20 * recipe.getDuration() + 20);
        // An empty-handed use of the altar is how the cube is taken back, so the caller gets the
        // stack the ritual left.
        DarkAltars.use(level, ALTAR, player, ItemStack.f_41583_);
        return player.m_21205_();
    }

    @Test
    void anOfferingAtTheAltarUnlocksASlotOfTheCubeForGood() {
        assertInstanceOf(NightCubeSacrificeRitual.class, ritual);
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        offer(ModItems.GALE_INGOT.get());
        // Success packets are counted before the ritual, so the later check sees exactly one new
        // send whatever earlier tests sent.
        int successes = sent();

        assertTrue(begin(cube));
        assertTrue(offered().m_41619_(), "the offering is taken");
        // The stack taken back replaces the local cube, and every check below reads that stack.
        cube = runOut();

        // Slot 2 is unlocked first, in line with the handler's rule that a page fills from its
        // last slot.
        assertTrue(NightCubeItem.getHandler(cube).isPermanentlyUnlocked(2), "the first slot in unlock order");
        // Exactly one slot, since the recipe's config grants one slot per sacrifice.
        assertEquals(1, NightCubeItem.getHandler(cube).getPermanentUnlocked().cardinality());
        assertEquals(1, NightCubeItem.getSacrificeCount(cube, "sacrifice_goeticlegacy_gale_ingot"));
        assertEquals(successes + 1, sent());
        // The altar holds no current recipe afterwards, so it is free for another ritual.
        assertNull(altar.getCurrentRitualRecipe());
    }

    @Test
    void eachMaterialCountsOnlyUpToItsLimit() {
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        offer(ModItems.GALE_INGOT.get());
        assertTrue(begin(cube));
        // One completed sacrifice uses up the limit of one set in the recipe config.
        cube = runOut();

        offer(ModItems.GALE_INGOT.get());
        // Refused before anything is taken: the next check finds the second ingot still on the
        // pedestal.
        assertFalse(begin(cube), "gale ingot may be offered once");
        assertFalse(offered().m_41619_());
    }

    @Test
    void anInterruptedOrTamperedSacrificeUnlocksNothing() {
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        offer(ModItems.GALE_INGOT.get());
        assertTrue(begin(cube));
        // Stopped with false, before the duration runs out.
        altar.stopRitual(false);
        // The dropped cube is the first item entity in a box grown by 2 around the altar block;
        // get(0) fails the test if nothing dropped.
        cube = level.m_6443_(ItemEntity.class, new AABB(ALTAR).m_82400_(2), e -> true).get(0).m_32055_();
        assertTrue(onAltar().m_41619_(), "the interrupted altar drops the cube");
        assertEquals(0, NightCubeItem.getHandler(cube).getPermanentUnlocked().cardinality());
        assertTrue(offered().m_41619_(), "no refund");
        assertEquals(0, NightCubeItem.getSacrificeCount(cube, "sacrifice_goeticlegacy_gale_ingot"));

        offer(ModItems.GALE_INGOT.get());
        assertTrue(begin(cube));
        // An extra tag is written on the stack sitting on the altar; the ritual must notice the
        // changed stack and unlock nothing when it completes.
        onAltar().m_41784_().m_128379_("Swapped", true);
        assertEquals(0, NightCubeItem.getHandler(runOut()).getPermanentUnlocked().cardinality());
    }

    @Test
    void aFullyUnlockedCubeOrAnotherMaterialCannotStart() {
        ItemStack full = new ItemStack(ModItems.NIGHT_CUBE.get());
        var handler = NightCubeItem.getHandler(full);
        // Every slot within the handler's count is passed to unlockSlot, which accepts only those
        // it can unlock, so the cube ends as unlocked as the handler allows.
        for (int slot = 0; slot < handler.getFunctionalSlotCount(); slot++) {
            handler.unlockSlot(slot);
        }
        NightCubeItem.saveHandler(full, handler);
        offer(ModItems.GALE_INGOT.get());
        // With no slot left to unlock, using the altar must not start the ritual even though the
        // gale ingot is offered.
        assertFalse(begin(full));

        // An empty-handed use of the pedestal takes the ingot back before the other material is
        // offered.
        DarkAltars.use(level, PEDESTAL, player, ItemStack.f_41583_);
        offer(ModItems.SAGE_CORE.get());
        // isValid is called directly with a fresh cube and the recipe's first listed element, so
        // only the wrong material on the pedestal can make it fail.
        assertFalse(ritual.isValid(level, ALTAR, altar, player, new ItemStack(ModItems.NIGHT_CUBE.get()),
                List.of(recipe.m_7527_().get(0))), "the gale ingot is missing");
    }

    @Test
    void definedSacrificesAreCheckedBeforeTheyApply() {
        var server = level.m_7654_();
        ResourceLocation id = new ResourceLocation("testpack", "bone_offering");
        // 61 slots exceeds the 60-slot cube, which is the most a sacrifice may grant.
        assertThrows(IllegalArgumentException.class, () -> NightCubeApi.defineSacrifice(server, id, JsonParser.parseString(
                "{\"material\":\"goeticlegacy:sculk_heart\",\"max_times\":1,\"slots\":61,\"duration\":3,\"soul_cost\":10}")
                .getAsJsonObject()), "at most 60 slots");
        assertThrows(IllegalArgumentException.class, () -> NightCubeApi.defineSacrifice(server, id, JsonParser.parseString(
                "{\"material\":\"goeticlegacy:gale_ingot\",\"max_times\":1,\"slots\":2,\"duration\":3,\"soul_cost\":10}")
                .getAsJsonObject()), "gale ingot already has a sacrifice");
        // Neither rejected definition left a recipe under the id.
        assertTrue(server.m_129894_().m_44043_(id).isEmpty());

        // max_times 0 is accepted; only the slot count and an already used material are rejected
        // here.
        assertTrue(NightCubeApi.defineSacrifice(server, id, JsonParser.parseString(
                "{\"material\":\"goeticlegacy:sculk_heart\",\"max_times\":0,\"slots\":3,\"duration\":3,\"soul_cost\":10}")
                .getAsJsonObject()));
        // The stored rule is read back from the recipe manager by id, which shows the JSON slot
        // count was kept.
        SacrificeRecipeConfig rule = NightCubeSacrificeRecipes.rule(server.m_129894_(), id);
        assertEquals(3, rule.slotsPerSacrifice());
        assertInstanceOf(NightCubeSacrificeRitual.class,
                ((RitualRecipe) server.m_129894_().m_44043_(id).orElseThrow()).getRitual());
    }

    @Test
    void malformedConfigLinesAreSkipped() {
        // Each line breaks the material;times;slots shape: a missing field, a material without
        // namespace, a word for a number, and an id with two colons.
        for (String line : List.of("goeticlegacy:gale_ingot;1", "gale_ingot;1;1", "goeticlegacy:gale_ingot;one;1",
                "a:b:c;1;1")) {
            assertNull(SacrificeRecipeConfig.parse(line), line);
        }
        // A slot count of 0 is raised to 1 instead of rejecting the line.
        assertEquals(1, SacrificeRecipeConfig.parse("goeticlegacy:gale_ingot;2;0").slotsPerSacrifice(), "at least one slot");
    }

    private static int sent() {
        // Finds the channel's registration for the success packet and returns how many times it
        // was sent; orElseThrow fails if that packet type is not registered.
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketNightCubeSacrificeSuccess.class)
                .findFirst().orElseThrow().getSentCount();
    }
}
