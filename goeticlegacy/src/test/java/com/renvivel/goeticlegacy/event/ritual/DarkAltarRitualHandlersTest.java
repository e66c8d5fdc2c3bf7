/*
 * Drives the mod's ritual listeners by posting started, finished and interrupted events for one
 * altar and player, then checks the altar's current recipe, the stack the finished event ends
 * with, item drops near a position and packets sent on the mod channel. Each test instance gets a
 * fresh level, player, altar at ALTAR and an offering on a pedestal beside it. Field initialisers
 * run in textual order, so the level exists before the player, altar and pedestal that take it,
 * and all of them exist before the constructor loads mod data. The `start` and `finish` helpers
 * follow the altar's own sequence. Tests that need a recipe the mod ships use `shipped`, and the
 * others build a bare one with `recipe`.
 */
package com.renvivel.goeticlegacy.event.ritual;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;
import com.renvivel.goeticlegacy.common.prefab.entity.StarSphereEntity;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeRitualEffect;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/**
 * The mod's Dark Altar ritual handlers. The altar events are posted by DarkAltarRitualEventsMixin on the Forge
 * bus when Goety's altar starts, finishes or interrupts a ritual; the tests post them the same way, for the
 * ritual that the altar picks from the mod's shipped recipes (or one built here where the mod ships none),
 * with the paper those recipes ask for on a pedestal.
 */
class DarkAltarRitualHandlersTest {
    /**
     * Fixed altar position shared by every test; drops, sphere searches and the night cube
     * packet's position are all checked against it.
     */
    static final BlockPos ALTAR = new BlockPos(0, 64, 0);
    final ServerLevel level = TestGame.level();
    final ServerPlayer player = TestGame.player(level, "altar keeper");
    final DarkAltars.EventAltar altar = DarkAltars.place(level, ALTAR);
    /**
     * Offered at construction so that shipped rituals asking for this offering can start; the
     * right-click test later checks that slot 0 of this pedestal's handler was emptied.
     */
    final PedestalBlockEntity paper = DarkAltars.offer(level, ALTAR.m_7918_(-2, 0, 0), player, new ItemStack(Items.f_42516_));

    DarkAltarRitualHandlersTest() {
        // Runs after every field initialiser, so the altar and the pedestal offering already exist
        // when the mod data is loaded into the level's server.
        TestGame.loadModData(level.m_7654_());
    }

    /**
     * Delegates to DarkAltars.starts with the held activation stack and a recipe path and returns
     * the recipe it yields; tests compare the altar's current recipe against this value with
     * assertSame.
     */
    RitualRecipe shipped(ItemStack held, String path) {
        return DarkAltars.starts(level, altar, player, held, path);
    }

    /**
     * Builds a recipe under the goeticlegacy namespace for rituals that the tests fire directly,
     * with no altar choosing it; the handlers can tell these recipes apart only by their path. The
     * 10 is what the night cube test expects back as a duration of 10.0 seconds.
     */
    static RitualRecipe recipe(String path) {
        return new RitualRecipe(new ResourceLocation("goeticlegacy", path), new ResourceLocation("goety", "craft"),
                "craft", "", Ingredient.f_43901_, NonNullList.m_122779_(), ItemStack.f_41583_, 10, 0, false, false, false);
    }

    /** Starts the ritual as the altar does: the recipe is running when the started event is posted. */
    void start(RitualRecipe recipe, ItemStack activation) {
        // Tests detect a refused ritual by getCurrentRitualRecipe returning null after the post,
        // so the recipe must be set before posting; otherwise null would prove nothing.
        altar.currentRitualRecipe = recipe;
        altar.castingPlayer = player;
        MinecraftForge.EVENT_BUS.post(new RitualStartedEvent(altar, recipe, player, activation));
    }

    /**
     * Returns the stack the event holds after every listener has run, so a handler that swaps or
     * edits the result is what the caller sees, not the result passed in.
     */
    ItemStack finish(RitualRecipe recipe, ItemStack activation, ItemStack result) {
        RitualFinishedEvent finished = new RitualFinishedEvent(altar, recipe, player, activation, result);
        MinecraftForge.EVENT_BUS.post(finished);
        return finished.getItemStack();
    }

    List<ItemEntity> dropsAt(BlockPos pos) {
        // The predicate accepts every entity, so callers count or filter the drops themselves; the
        // box is built from pos's AABB and 2.
        return level.m_6443_(ItemEntity.class, new AABB(pos).m_82400_(2), e -> true);
    }

    @Test
    void blueprintResetBlanksAReadyBlueprintAndStopsForADeployedOne() {
        ItemStack ready = PrefabFixture.echo("common/any_hall");
        // Because the recipe comes from the mod's data, this also shows that the shipped reset
        // ritual accepts a ready echo as its activation.
        RitualRecipe reset = shipped(ready, "ritual/blueprint_reset");
        start(reset, ready);
        assertSame(reset, altar.getCurrentRitualRecipe(), "a ready blueprint may be reset");
        // The result passed in is built from the ready echo; the handler has to hand it back in
        // the EMPTY state.
        ItemStack blank = finish(reset, ready, ready.m_41777_());
        assertEquals(PrefabBlueprintItem.BlueprintState.EMPTY, PrefabBlueprintItem.getState(blank));

        ItemStack deployed = PrefabFixture.echo("common/any_hall");
        // The same template set to DEPLOYED is the case the handler must refuse.
        PrefabBlueprintItem.setState(deployed, PrefabBlueprintItem.BlueprintState.DEPLOYED);
        start(reset, deployed);
        assertNull(altar.getCurrentRitualRecipe(), "the altar stops for a deployed blueprint");
        // Tags are compared rather than stacks, because the placeholder result is not what comes
        // back: a refused reset must return the deployed blueprint's data unchanged.
        assertEquals(deployed.m_41783_(), finish(reset, deployed, ItemStack.f_41583_).m_41783_(), "and gives it back unchanged");
    }

    @Test
    void oldWorldEchoRitualDropsTwoBlankBlueprintsAboveTheAltar() {
        RitualRecipe echo = recipe("ritual/old_world_echo");
        // Only the finished event is posted, with no start and no altar choice, so the drops come
        // from the handler recognising the recipe's path.
        finish(echo, ItemStack.f_41583_, ItemStack.f_41583_);
        List<ItemEntity> drops = dropsAt(ALTAR);
        // Exactly two drops, and each must be a prefab blueprint in the EMPTY state; a third drop
        // or a READY one fails the test.
        assertEquals(2, drops.size());
        assertTrue(drops.stream().allMatch(d -> d.m_32055_().m_150930_(ModItems.PREFAB_BLUEPRINT.get())
                && PrefabBlueprintItem.getState(d.m_32055_()) == PrefabBlueprintItem.BlueprintState.EMPTY));
    }

    /** Every ritual recipe the mod ships is read by Goety's ritual reader (which wants a ritual type, offerings and a result). */
    @Test
    void everyShippedRitualRecipeLoads() {
        // Lists every .json resource under recipes/ritual in the mod's data. The count is pinned
        // at 25, so adding or removing a ritual file means changing this number.
        var files = TestGame.modData().m_214159_("recipes/ritual", id -> id.m_135815_().endsWith(".json")).keySet();
        assertEquals(25, files.size());
        for (ResourceLocation file : files) {
            // Strips a leading recipes/ and a trailing .json to get the recipe id, e.g.
            // goeticlegacy:recipes/ritual/myriad_awakening.json becomes
            // goeticlegacy:ritual/myriad_awakening.
            ResourceLocation id = new ResourceLocation(file.m_135827_(), file.m_135815_().replaceAll("^recipes/|\\.json$", ""));
            // A missing recipe gives null, and a non-ritual recipe gives another type; either one
            // fails with the id as the message.
            assertInstanceOf(RitualRecipe.class, level.m_7465_().m_44043_(id).orElse(null), id.toString());
        }
    }

    /** A right-click with an empty lantern and a sheet of paper offered runs the ritual to a soul phylactery; an occupied lantern is refused. */
    @Test
    void aRightClickWithAnEmptyLanternMakesASoulPhylacteryAndAnOccupiedOneIsRefused() {
        // This is the full player path: the altar takes the held lantern itself, and ticking then
        // runs the ritual with no events posted by hand.
        assertEquals(InteractionResult.SUCCESS, DarkAltars.use(level, ALTAR, player, new ItemStack(ModItems.PHYLACTERY.get())));
        assertTrue(player.m_21205_().m_41619_(), "the lantern went onto the altar");
        // The test relies on 40 ticks covering the whole ritual, after which the altar holds a
        // soul phylactery and the recipe is cleared.
        TestGame.tick(level, 40);
        assertTrue(altar.item().m_150930_(ModItems.SOUL_PHYLACTERY.get()));
        assertTrue(paper.itemStackHandler.orElseThrow().getStackInSlot(0).m_41619_(), "the paper is taken");
        assertNull(altar.getCurrentRitualRecipe());

        // Takes the soul phylactery back off the altar, then offers a new sheet, because the first
        // run consumed the old one.
        DarkAltars.use(level, ALTAR, player, ItemStack.f_41583_);
        DarkAltars.offer(level, ALTAR.m_7918_(-2, 0, 0), player, new ItemStack(Items.f_42516_));
        ItemStack lantern = new ItemStack(ModItems.PHYLACTERY.get());
        // These two tags mark the lantern as already holding a soul, which is the case the handler
        // refuses.
        lantern.m_41784_().m_128359_("LanternContent", "Soul");
        lantern.m_41784_().m_128359_("LanternSoul", "minecraft:wither");
        DarkAltars.use(level, ALTAR, player, lantern);
        assertNull(altar.getCurrentRitualRecipe(), "an occupied lantern stops the ritual");
        // Reads only the first drop near the altar, so the refused lantern must be the only item
        // there.
        assertEquals("Soul", dropsAt(ALTAR).get(0).m_32055_().m_41783_().m_128461_("LanternContent"), "and drops back");
    }

    @Test
    void awakeningRefundsAConsumedPhylacteryWhenInterruptedAndMarksTheTesseractWhenFinished() {
        ItemStack phylactery = new ItemStack(ModItems.PHYLACTERY.get());
        new PhylacteryHandler(phylactery).setDeepBondReached(true);
        BlockPos pedestalPos = ALTAR.m_7918_(2, 0, 0);
        // The pedestal gets a copy so that the original deep-bonded phylactery is still available
        // for the successful second run.
        PedestalBlockEntity pedestal = DarkAltars.offer(level, pedestalPos, player, phylactery.m_41777_());
        ItemStack tesseract = new ItemStack(ModItems.MYRIAD_TESSERACT.get());
        RitualRecipe awakening = shipped(tesseract, "ritual/myriad_awakening");

        start(awakening, tesseract);
        assertSame(awakening, altar.getCurrentRitualRecipe());
        // Empties the slot as if the altar had consumed the offering, so the interrupt handler has
        // a phylactery to refund.
        pedestal.itemStackHandler.ifPresent(handler -> handler.setStackInSlot(0, ItemStack.f_41583_));
        MinecraftForge.EVENT_BUS.post(new RitualInterruptedEvent(altar, awakening, player, tesseract));
        // The refund lands near the pedestal, not the altar, and keeps the deep bond flag.
        List<ItemEntity> refunds = dropsAt(pedestalPos);
        assertEquals(1, refunds.size(), "the consumed phylactery comes back");
        assertTrue(new PhylacteryHandler(refunds.get(0).m_32055_()).isDeepBondReached());

        DarkAltars.offer(level, pedestalPos, player, phylactery);
        start(awakening, tesseract);
        // Finishing with the deep bond in place returns the tesseract marked as awakened.
        assertTrue(MyriadAwakening.isAwakened(finish(awakening, tesseract, tesseract.m_41777_())));

        ItemStack plain = new ItemStack(ModItems.MYRIAD_TESSERACT.get());
        // Clears the pedestal and offers a phylactery that has no deep bond; starting with a plain
        // tesseract must then be refused.
        DarkAltars.use(level, pedestalPos, player, ItemStack.f_41583_);
        DarkAltars.offer(level, pedestalPos, player, new ItemStack(ModItems.PHYLACTERY.get()));
        start(awakening, plain);
        assertNull(altar.getCurrentRitualRecipe(), "no deep bond, no awakening");
    }

    @Test
    void nightCubeRitualTellsNearbyPlayersWhenItStartsAndStops() {
        // Called with (4.5, 64, 0.5), a few blocks from ALTAR, so the player counts among the
        // nearby players the effect packet goes to.
        player.m_6034_(4.5, 64, 0.5);
        RitualRecipe nightCube = recipe("ritual/night_cube");
        start(nightCube, ItemStack.f_41583_);
        // The packet is re-encoded, so its fields are read in the order encode writes them:
        // position, the started flag, then the duration.
        FriendlyByteBuf started = sent();
        assertEquals(ALTAR, started.m_130135_());
        assertTrue(started.readBoolean());
        // 10.0 comes from the 10 that the recipe helper passes.
        assertEquals(10.0F, started.readFloat(), "the recipe's duration in seconds");

        MinecraftForge.EVENT_BUS.post(new RitualInterruptedEvent(altar, nightCube, player, ItemStack.f_41583_));
        FriendlyByteBuf stopped = sent();
        assertEquals(ALTAR, stopped.m_130135_());
        // The stop packet carries false; the test reads nothing after the flag.
        assertFalse(stopped.readBoolean());
    }

    /**
     * Takes the last PacketNightCubeRitualEffect recorded on the mod channel and encodes it into a
     * new buffer, so the tests check the bytes encode writes and not just the packet's fields.
     */
    static FriendlyByteBuf sent() {
        PacketNightCubeRitualEffect packet = TestGame.lastSent(ModNetwork.INSTANCE, PacketNightCubeRitualEffect.class);
        FriendlyByteBuf buf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        PacketNightCubeRitualEffect.encode(packet, buf);
        return buf;
    }

    @Test
    void voidShapingStaffRitualRaisesAStarSphereThatShrinksWhenItEnds() {
        RitualRecipe staff = recipe("ritual/void_shaping_staff");
        start(staff, ItemStack.f_41583_);
        // Exactly one star sphere must appear around the altar when the ritual starts.
        List<StarSphereEntity> spheres = level.m_6443_(StarSphereEntity.class, new AABB(ALTAR).m_82400_(3), e -> true);
        assertEquals(1, spheres.size());
        assertFalse(spheres.get(0).isShrinking());
        finish(staff, ItemStack.f_41583_, ItemStack.f_41583_);
        // The same entity reference is checked after the finish, so the sphere must shrink in
        // place rather than be replaced.
        assertTrue(spheres.get(0).isShrinking());
    }

    @Test
    void formRitualsSwapSphereAndCubeKeepingTheLoadedBlueprint() {
        ItemStack sphere = new ItemStack(ModItems.PREFAB_BUILDING_TOOL.get());
        // Loads an echo into slot 0 of the staff's blueprint handler before the swap, so the
        // template name can be traced through both forms.
        VoidShapingStaff.BlueprintSlotHandler.get(sphere).setStackInSlot(0, PrefabFixture.echo("common/any_hall"));
        // The finished event's stack becomes a cube that still holds the loaded echo; the
        // placeholder result passed in is not what comes back.
        ItemStack cube = finish(shipped(sphere, "ritual/void_shaping_sphere_to_cube"), sphere, ItemStack.f_41583_);
        assertTrue(cube.m_150930_(ModItems.VOID_SHAPING_CUBE.get()));
        assertEquals("common/any_hall", PrefabBlueprintItem.getTemplateName(VoidShapingStaff.BlueprintSlotHandler.getBlueprint(cube)));

        // The reverse ritual takes the cube and returns the sphere form, still holding the same
        // template name.
        ItemStack back = finish(shipped(cube, "ritual/void_shaping_cube_to_sphere"), cube, ItemStack.f_41583_);
        assertTrue(back.m_150930_(ModItems.PREFAB_BUILDING_TOOL.get()));
        assertEquals("common/any_hall", PrefabBlueprintItem.getTemplateName(VoidShapingStaff.BlueprintSlotHandler.getBlueprint(back)));
    }
}
