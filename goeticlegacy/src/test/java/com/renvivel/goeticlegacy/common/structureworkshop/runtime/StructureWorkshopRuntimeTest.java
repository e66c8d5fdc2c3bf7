/*
 * Drives the workshop end to end on a real server level: each test marks a build with the tool,
 * sends the same action packets a client would, and ticks the level until the runtime's project
 * reaches the compiled, validated, approved or placed state it expects. The fields give each test
 * its own fixture, because JUnit makes a new instance per test method: a floor level, a creative
 * builder holding the tool, and a box of NIHIL blocks. The loopback sender makes packets sent to
 * the server arrive as that builder's unless a test swaps it. The helpers must run in order:
 * markUp, then a compile of the current revision, then validation, then approval. Later tests
 * build a second module, room slots, pools, assemblies and publication on top of an approved core.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.structureworkshop.CompiledStructureDefinition;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction.Action;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogSync;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopPublicationSettings;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopObjectAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopRoomAction;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Structure Workshop: compile a marked build, validate and approve it, list it, publish it as a data pack. */
class StructureWorkshopRuntimeTest {
    /**
     * A new level for every test instance; stopServer stops it after each test.
     */
    private final ServerLevel level = PrefabFixture.floorLevel(16);
    /**
     * The name matters: one test binds the local client to "Architect" so that only this player's
     * chat is seen.
     */
    private final ServerPlayer player = PrefabFixture.builder(level, "Architect");
    /**
     * The project id lives on this stack and is read back through WorkshopToolState.projectId, so
     * every helper that looks up the project depends on this one instance.
     */
    private final ItemStack tool = new ItemStack(ModItems.STRUCTURE_WORKSHOP_TOOL.get());
    /**
     * Assertions read project, composition, pool and publication state from this runtime, the same
     * one the packet handlers update.
     */
    private final StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();

    /**
     * Gives the builder creative mode and the tool, and routes packets through it before any test
     * sends an action.
     */
    StructureWorkshopRuntimeTest() {
        player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
        player.m_21008_(InteractionHand.MAIN_HAND, tool);
        // Without this, packets sent through ModNetwork.INSTANCE would have no server player to
        // act for.
        SimpleChannel.setLoopbackSender(() -> player);
        // A 3 x 2 x 3 box from (2, 64, 2) to (4, 65, 4), 18 blocks, which is the count copies()
        // expects for one validation copy.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(2, 64, 2), new BlockPos(4, 65, 4))) {
            level.m_7731_(pos.m_7949_(), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        }
    }

    @AfterEach
    void stopServer() {
        // Clears the sender so packets sent after this test are not handled as the stopped
        // builder's.
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    /**
     * One use of the held tool on a block, with the default hit that TestGame.use builds.
     */
    private void click(BlockPos pos) {
        TestGame.use(player, pos);
    }

    /** Both corners, the hold that confirms them (the host's use tick), then the anchor. */
    private void markUp() {
        // The corners span the NIHIL box from the constructor, and the anchor (3, 64, 3) is the
        // centre of its bottom layer.
        markUp(new BlockPos(2, 64, 2), new BlockPos(4, 65, 4), new BlockPos(3, 64, 3));
    }

    /**
     * Clicks the first corner, clicks the second corner twice, confirms the hold with a direct
     * call to the item, and then clicks the anchor.
     */
    private void markUp(BlockPos from, BlockPos to, BlockPos anchor) {
        click(from);
        click(to);
        click(to);
        Item item = tool.m_41720_();
        // The hold is finished by calling the item directly with a count 12 below the value read
        // from the same item, so the test does not wait real ticks; the anchor click must come
        // after it.
        item.m_5929_(level, player, tool, item.m_8105_(tool) - 12);
        click(anchor);
    }

    /**
     * The tests assert right after sending, so they rely on the loopback handling each packet
     * before sendToServer returns.
     */
    private static void act(Action action) {
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(action));
    }

    /**
     * Reads whichever project the tool currently points at; NEW_MODULE and SELECT_PROJECT change
     * that target.
     */
    private StructureWorkshopProject project() throws Exception {
        return runtime.project(WorkshopToolState.projectId(tool));
    }

    private StructureWorkshopProject approved() throws Exception {
        markUp();
        return compileAndApprove();
    }

    /**
     * Each step waits for the previous one: compiling for up to 40 ticks, then validating for up
     * to 60, and only then approving.
     */
    private StructureWorkshopProject compileAndApprove() throws Exception {
        act(Action.START_COMPILE);
        PrefabFixture.tickUntil(level, 40, () -> compiled());
        // Validation places its copy near the player, so the builder stands at (0.5, 64, -10.5),
        // inside the box that copies() scans and away from the original build.
        player.m_6034_(0.5, 64, -10.5);
        act(Action.START_VALIDATION);
        PrefabFixture.tickUntil(level, 60, () -> validated());
        act(Action.APPROVE);
        return project();
    }

    private boolean compiled() {
        try {
            // Comparing the two revisions means an earlier compile does not count once the inputs
            // have changed the project's revision.
            return project().compiledRevision() == project().revision() && project().report().successful();
        } catch (Exception e) {
            // tickUntil takes a condition that cannot throw, so the checked exception from
            // project() is wrapped.
            throw new IllegalStateException(e);
        }
    }

    private boolean validated() {
        try {
            // The validation is null until one is started, so the null check comes first.
            return project().validation() != null && project().validation().complete();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts NIHIL blocks in the box from (-6, 60, -16) to (6, 70, -4) around the validation
     * position; the original build, at z 2 to 4, falls outside it.
     */
    private int copies() {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-6, 60, -16), new BlockPos(6, 70, -4))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) count++;
        }
        return count;
    }

    @Test
    void aMarkedBuildIsCompiledValidatedApprovedAndListed() throws Exception {
        StructureWorkshopProject project = approved();
        // 18 = 3 x 2 x 3, the whole marked box copied once.
        assertEquals(18, copies(), "the validation copy stands beside the player");
        assertNotNull(project.approval());

        // Asks for the MODULE catalog, and the reply is taken as the last catalog sync the channel
        // sent.
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopCatalogRequest(PacketWorkshopCatalogRequest.Kind.MODULE, 0, 10, null));
        PacketWorkshopCatalogSync page = TestGame.lastSent(ModNetwork.INSTANCE, PacketWorkshopCatalogSync.class);
        assertEquals(1, page.totalEntries());
        // 10 is the NBT compound tag type, so Entries is read as a list of compounds, and the
        // first holds the only module.
        assertEquals("APPROVED", page.payload().m_128437_("Entries", 10).m_128728_(0).m_128461_("Status"));
    }

    @Test
    void aLootMarkedChestIsCompiledWithItsTierAndKeepsItsTableInTheValidationCopy() throws Exception {
        // The top corner of the box, replaced by a chest after the build was marked, so the
        // compile sees a chest there.
        BlockPos chest = new BlockPos(4, 65, 4);
        markUp();
        level.m_7731_(chest, Blocks.CHEST.m_49966_(), 3);
        // In LOOT_2 mode, clicking the chest marks it with loot tier 2.
        WorkshopToolState.setMode(tool, WorkshopToolState.Mode.LOOT_2);
        player.m_20260_(true);
        click(chest);
        player.m_20260_(false);
        act(Action.START_COMPILE);
        PrefabFixture.tickUntil(level, 40, this::compiled);
        // The single marked chest shows up as one tier-2 entry in the compile report.
        assertEquals(1, project().report().tier2());

        player.m_6034_(0.5, 64, -10.5);
        act(Action.START_VALIDATION);
        PrefabFixture.tickUntil(level, 60, this::validated);
        List<String> tables = new ArrayList<>();
        // Every chest block entity inside the copy's box is collected and its LootTable tag read,
        // so a copy missing the table or holding two chests fails the size check.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-6, 60, -16), new BlockPos(6, 70, -4))) {
            if (level.m_7702_(pos) instanceof ChestBlockEntity copy) tables.add(copy.m_187480_().m_128461_("LootTable"));
        }
        assertEquals(1, tables.size(), "the copy's chest");
        assertTrue(tables.get(0).endsWith("/tier_2"), tables.get(0));
    }

    @Test
    void validationNeedsTheCurrentRevisionAndCleaningRemovesTheCopy() throws Exception {
        markUp();
        // Binds the local client to the Architect, so chat shows only what reaches that player.
        TestGame.localPlayer("Architect");
        // A second builder with a fresh tool of its own and no project.
        ServerPlayer apprentice = PrefabFixture.builder(level, "Apprentice");
        apprentice.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
        apprentice.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.STRUCTURE_WORKSHOP_TOOL.get()));
        // The list is read again after the sends, so the size comparison counts only the messages
        // added in between.
        List<Component> chat = TestGame.client().f_91065_.getChat().messages();
        int before = chat.size();
        SimpleChannel.setLoopbackSender(() -> apprentice);
        // Both validations are sent before anything is compiled, so both are refused.
        TestGame.withClient(() -> act(Action.START_VALIDATION));
        SimpleChannel.setLoopbackSender(() -> player);
        TestGame.withClient(() -> act(Action.START_VALIDATION));
        // No project exists until the first compile, so the tool still has no id.
        assertNull(WorkshopToolState.projectId(tool), "nothing compiled yet");
        assertEquals(before + 1, chat.size(), "only this player's refusal reaches this player's client");
        // Index 0 holds the newest message, the Architect's own refusal.
        assertEquals("Structure workshop: no saved project", chat.get(0).getString());

        act(Action.START_COMPILE);
        PrefabFixture.tickUntil(level, 40, this::compiled);
        player.m_6034_(0.5, 64, -10.5);
        act(Action.START_VALIDATION);
        PrefabFixture.tickUntil(level, 60, this::validated);
        // Cleaning removes the whole copy, so the NIHIL count in the copy's box falls back to 0.
        act(Action.CLEAN_VALIDATION);
        PrefabFixture.tickUntil(level, 60, () -> copies() == 0);

        // Changing the cell size to 8 changes the compile inputs.
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(Action.SET_CELL_SIZE, 8, BlockPos.f_121853_, ""));
        act(Action.START_COMPILE);
        // The first compile was revision 1; the changed input makes this compile revision 2.
        assertEquals(2, project().revision(), "changed inputs compile a new revision");
        // Approval is refused because revision 2 has not been validated, so no approval is stored.
        act(Action.APPROVE);
        assertNull(project().approval());
    }

    @Test
    void aRoomSlotIsFilledWithAnotherModuleInACompositionSample() throws Exception {
        // The core is the 18-block NIHIL build; its copy is cleaned before the second module is
        // built.
        UUID core = approved().id();
        act(Action.CLEAN_VALIDATION);
        PrefabFixture.tickUntil(level, 60, () -> copies() == 0);
        player.m_6034_(0.5, 64, 0.5);
        // Two FRAMED_NIHIL blocks at (8, 64, 2) and (8, 64, 3), away from the core, become the
        // room module.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(8, 64, 2), new BlockPos(8, 64, 3))) {
            level.m_7731_(pos.m_7949_(), ModBlocks.FRAMED_NIHIL_BLOCK.get().m_49966_(), 3);
        }
        // NEW_MODULE points the tool at a fresh project, so the next markUp and compile belong to
        // the room, not the core.
        act(Action.NEW_MODULE);
        markUp(new BlockPos(8, 64, 2), new BlockPos(8, 64, 3), new BlockPos(8, 64, 2));
        UUID room = compileAndApprove().id();
        act(Action.CLEAN_VALIDATION);
        PrefabFixture.tickUntil(level, 60, () -> copies() == 0);
        player.m_6034_(0.5, 64, 0.5);

        // SELECT_PROJECT, carrying the core's id as text, points the tool back at the core before
        // its slot is edited.
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(Action.SELECT_PROJECT, 0, BlockPos.f_121853_, core.toString()));
        WorkshopToolState.setMode(tool, WorkshopToolState.Mode.ROOM_SLOT);
        // In ROOM_SLOT mode this click places the slot that the following room packets save.
        click(new BlockPos(3, 65, 3));
        // A slot needs a choice: saved as possibly empty, given the room as candidate, then saved never empty.
        room(PacketWorkshopRoomAction.Action.SAVE_SLOT, 0, 0, room);
        // Saved with empty weight 0 and no candidate yet, the slot could be neither empty nor
        // filled, so no composition is stored.
        assertNull(runtime.roomComposition(core), "a slot that can be neither empty nor filled is refused");
        room(PacketWorkshopRoomAction.Action.SAVE_SLOT, 1, 0, room);
        room(PacketWorkshopRoomAction.Action.ADD_CANDIDATE, 1, 1, room);
        room(PacketWorkshopRoomAction.Action.SAVE_SLOT, 0, 0, room);
        // Empty weight 1, then the room added as a candidate with weight 1, then empty weight 0
        // again: a slot that is never empty and has one candidate.
        WorkshopRoomComposition.Slot slot = runtime.roomComposition(core).slots().get(0);
        // (3, 65, 3) minus the core's corner (2, 64, 2) is (1, 1, 1); the stored (1, 2, 1) is one
        // block higher, on top of the clicked block.
        assertEquals(new BlockPos(1, 2, 1), slot.anchor(), "stored relative to the core's corner");
        assertEquals(1, slot.alternatives().size());

        player.m_6034_(0.5, 64, -10.5);
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(Action.START_COMPOSITION_PREVIEW, 0, BlockPos.f_121853_, ""));
        // The preview is placed near the player at z -10.5; the wait ends once its phase reports
        // placed, within 100 ticks.
        PrefabFixture.tickUntil(level, 100, () -> {
            try {
                return runtime.compositionPreview(core) != null && runtime.compositionPreview(core).phase().placed();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        int rooms = 0;
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-8, 60, -18), new BlockPos(8, 72, -4))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.FRAMED_NIHIL_BLOCK.get())) rooms++;
        }
        // The room module's two FRAMED_NIHIL blocks appear once, so the slot was filled exactly
        // once.
        assertEquals(2, rooms, "the room module stands in its slot");
        // The core's 18 blocks stand in the sample as well, inside the copy box.
        assertEquals(18, copies());
    }

    /**
     * Sends an editor request with fixed values for the fields the tests do not vary; revision is
     * the pool revision the client expects, and the tests pass -1 for the actions that do not
     * check it.
     */
    private static void object(PacketWorkshopObjectAction.Action action, String objectId, String name, UUID module,
                               String connector, long revision) {
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(action, objectId, name,
                module == null ? "" : module.toString(), connector, "", 3, 0, 0, 0, 0, false, "", revision));
    }

    @Test
    void aModuleInARoomPoolCannotBeDeletedUntilItsEntryIsRemoved() throws Exception {
        // Replaces the block at (4, 64, 3), the middle of the east wall at floor level, leaving a
        // doorway for the connector.
        level.m_7731_(new BlockPos(4, 64, 3), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        markUp();
        act(Action.START_COMPILE);
        // The connector is placed on a compiled project, so one compile runs before the tool
        // switches to CONNECTOR mode.
        PrefabFixture.tickUntil(level, 40, this::compiled);
        // A connector on the east face of the compiled project, then the revision that includes it.
        WorkshopToolState.setMode(tool, WorkshopToolState.Mode.CONNECTOR);
        // A hit on the EAST face of the anchor (3, 64, 3) places the connector facing the doorway.
        TestGame.use(player, new BlockHitResult(Vec3.m_82512_(new BlockPos(3, 64, 3)), Direction.EAST, new BlockPos(3, 64, 3), false));
        // This compile builds the revision that includes the connector, then validates and
        // approves it.
        UUID module = compileAndApprove().id();
        act(Action.CLEAN_VALIDATION);
        // The wait is for the cleaning job to finish, tracked through the project's active job.
        PrefabFixture.tickUntil(level, 60, () -> {
            try {
                return project().activeJob() == null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String connector = runtime.module(module).connectors().get(0).id();
        // The doorway cell (4, 64, 3) minus the corner (2, 64, 2) is (2, 0, 1), which gives
        // connector_2_0_1.
        assertEquals("connector_2_0_1", connector);

        object(PacketWorkshopObjectAction.Action.CREATE_POOL, "", "Halls", null, "", -1L);
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopCatalogRequest(PacketWorkshopCatalogRequest.Kind.POOL, 0, 10, null));
        // The only pool is the first catalog entry, and its Id is read as text.
        String pool = TestGame.lastSent(ModNetwork.INSTANCE, PacketWorkshopCatalogSync.class).payload()
                .m_128437_("Entries", 10).m_128728_(0).m_128342_("Id").toString();
        object(PacketWorkshopObjectAction.Action.UPSERT_POOL_ENTRY, pool, "", module, connector, 0L);
        // The pool starts at revision 1, so an upsert that expects revision 0 is stale and changes
        // nothing.
        assertEquals(0, runtime.roomPool(UUID.fromString(pool)).entries().size(), "stale revision 0 is refused");
        object(PacketWorkshopObjectAction.Action.UPSERT_POOL_ENTRY, pool, "", module, connector, 1L);
        assertEquals(1, runtime.roomPool(UUID.fromString(pool)).entries().size());
        // The accepted upsert expected revision 1 and raised the pool to revision 2.
        assertEquals(2L, runtime.roomPool(UUID.fromString(pool)).revision());

        // Deleting the module is refused while a pool entry still names it.
        object(PacketWorkshopObjectAction.Action.DELETE_MODULE, module.toString(), "", null, "", -1L);
        assertNotNull(runtime.project(module), "still used by the pool");
        object(PacketWorkshopObjectAction.Action.REMOVE_POOL_ENTRY, pool, "", module, connector, -1L);
        object(PacketWorkshopObjectAction.Action.DELETE_MODULE, module.toString(), "", null, "", -1L);
        assertNull(runtime.project(module));
    }

    /** A second module, one framed block, approved and saved as the fallback of a slot on top of the core. */
    private UUID roomInASlotOf(UUID core) throws Exception {
        act(Action.CLEAN_VALIDATION);
        PrefabFixture.tickUntil(level, 60, () -> copies() == 0);
        player.m_6034_(0.5, 64, 0.5);
        level.m_7731_(new BlockPos(8, 64, 2), ModBlocks.FRAMED_NIHIL_BLOCK.get().m_49966_(), 3);
        act(Action.NEW_MODULE);
        markUp(new BlockPos(8, 64, 2), new BlockPos(8, 64, 2), new BlockPos(8, 64, 2));
        UUID room = compileAndApprove().id();
        act(Action.CLEAN_VALIDATION);
        PrefabFixture.tickUntil(level, 60, () -> {
            try {
                return project().activeJob() == null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        player.m_6034_(0.5, 64, 0.5);
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(Action.SELECT_PROJECT, 0, BlockPos.f_121853_, core.toString()));
        WorkshopToolState.setMode(tool, WorkshopToolState.Mode.ROOM_SLOT);
        click(new BlockPos(3, 65, 3));
        // Empty weight 1 and candidate weight 0: the slot may stay empty, and the room is stored
        // as its fallback project.
        room(PacketWorkshopRoomAction.Action.SAVE_SLOT, 1, 0, room);
        return room;
    }

    @Test
    void aModuleThatFillsARoomSlotCannotBeDeleted() throws Exception {
        UUID core = approved().id();
        UUID room = roomInASlotOf(core);
        // The slot saved by the helper names the room as its fallback.
        assertEquals(room, runtime.roomComposition(core).slots().get(0).fallbackProject());

        object(PacketWorkshopObjectAction.Action.DELETE_MODULE, room.toString(), "", null, "", -1L);
        // Deleting the room is refused while the core's slot still uses it as a fallback.
        assertNotNull(runtime.project(room), "still the fallback of the core's room slot");
    }

    @Test
    void aCompositionSampleWithEntitiesInTwoChunksIsFinished() throws Exception {
        // Two armor stands inside the build at (2.5, 65, 2.5) and (4.5, 65, 4.5), set up before
        // the core is marked and compiled.
        level.m_7967_(new ArmorStand(level, 2.5, 65, 2.5));
        level.m_7967_(new ArmorStand(level, 4.5, 65, 4.5));
        UUID core = approved().id();
        roomInASlotOf(core);
        player.m_6034_(0.5, 64, -10.5);
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(Action.START_COMPOSITION_PREVIEW, 0, BlockPos.f_121853_, ""));
        PrefabFixture.tickUntil(level, 100, () -> {
            try {
                // Unlike the earlier sample test, this condition calls phase() without a null
                // check on the preview.
                return runtime.compositionPreview(core).phase().placed();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The box from -24 to 24 covers both the build and the sample, so 4 stands means each of
        // the two was copied once.
        assertEquals(4, level.m_6249_(null, new AABB(-24, 60, -24, 24, 72, 24), e -> e instanceof ArmorStand).size(),
                "the two stands of the build and the two of the sample");
    }

    /**
     * Sends a slot edit: emptyWeight is the weight of leaving the slot empty, weight is the
     * candidate's weight, and project is the room module's id.
     */
    private static void room(PacketWorkshopRoomAction.Action action, int emptyWeight, int weight, UUID project) {
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopRoomAction(action, "", 0, emptyWeight, weight, "", project.toString()));
    }

    @Test
    void anApprovedModuleIsPublishedAsADataPackOnlyAfterAPreflight() throws Exception {
        UUID id = approved().id();
        // Saves the publication settings for the approved module under the id
        // goeticlegacy:workshop_test_hut.
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopPublicationSettings("goeticlegacy:workshop_test_hut",
                "minecraft:is_overworld", CompiledStructureDefinition.Placement.WORLD_SURFACE, 0, true, 24, 8, 4242));
        // The fingerprint of the saved settings goes with the preflight and publish requests.
        String settings = runtime.publication(id).settings().fingerprint();
        // The world's datapacks folder, where a publish writes its pack.
        Path datapacks = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("datapacks");

        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(Action.PUBLISH, 0, BlockPos.f_121853_, settings));
        // A publish without a preflight is refused before anything is written, so the folder does
        // not exist yet.
        assertFalse(Files.exists(datapacks), "publishing needs a preflight first");

        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(Action.PUBLICATION_PREFLIGHT, 0, BlockPos.f_121853_, settings));
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(Action.PUBLISH, 0, BlockPos.f_121853_, settings));
        // After the preflight, the same publish succeeds and is recorded as the last success.
        assertNotNull(runtime.publication(id).lastSuccess());
        try (Stream<Path> files = Files.walk(datapacks)) {
            // The structure file is named after the path of the id, workshop_test_hut, under
            // worldgen/structure.
            assertTrue(files.anyMatch(file -> file.toString().endsWith("worldgen/structure/workshop_test_hut.json")));
        }
    }
}
