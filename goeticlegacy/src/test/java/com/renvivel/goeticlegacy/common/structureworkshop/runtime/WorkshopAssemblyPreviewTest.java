/*
 * Builds a 17-block room with a doorway and a connector facing it, approves it, and then uses it
 * as both the root of an assembly and the only entry of the pool that the root's connector is
 * bound to. Setup happens inside the test: the Planner gets creative mode and the tool, and the
 * loopback sender routes every packet through that player. until wraps a Callable for tickUntil,
 * object sends an editor request with weight 3, and firstId reads the first Id from a catalog
 * page. The preview is first refused because the entry is not marked terminal while the room opens
 * no further doorway, and then succeeds once the same entry is marked terminal.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction.Action;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogSync;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopObjectAction;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A recursive assembly: a module whose connector opens a room pool is sampled with a second room attached. */
class WorkshopAssemblyPreviewTest {
    /**
     * A larger level, so the sample at z 12.5 and the original build both fit inside the box that
     * nihil() scans.
     */
    private final ServerLevel level = PrefabFixture.floorLevel(24);
    private final ServerPlayer player = PrefabFixture.builder(level, "Planner");
    private final ItemStack tool = new ItemStack(ModItems.STRUCTURE_WORKSHOP_TOOL.get());
    private final StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();

    @AfterEach
    void stopServer() {
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    /**
     * Builds the hit explicitly, because the connector click depends on which face is hit.
     */
    private void click(BlockPos pos, Direction face) {
        TestGame.use(player, new BlockHitResult(Vec3.m_82512_(pos), face, pos, false));
    }

    private StructureWorkshopProject project() throws Exception {
        return runtime.project(WorkshopToolState.projectId(tool));
    }

    /**
     * Lets a condition read the project, which throws checked exceptions, by wrapping any failure
     * for tickUntil.
     */
    private void until(int ticks, java.util.concurrent.Callable<Boolean> done) {
        PrefabFixture.tickUntil(level, ticks, () -> {
            try {
                return done.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void act(Action action) {
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(action));
    }

    /** An editor request; for a pool entry, weight 3 and the terminal flag as given. */
    private static void object(PacketWorkshopObjectAction.Action action, String objectId, String name, UUID module,
                               String connector, String pool, boolean terminal) {
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(action, objectId, name,
                module == null ? "" : module.toString(), connector, pool, 3, 0, 0, 0, 0, terminal, "", -1L));
    }

    /**
     * Requests the first page of the given catalog and returns the Id of its first entry; each
     * catalog holds one object here, so that is the object just created.
     */
    private static String firstId(PacketWorkshopCatalogRequest.Kind kind) {
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopCatalogRequest(kind, 0, 10, null));
        return TestGame.lastSent(ModNetwork.INSTANCE, PacketWorkshopCatalogSync.class).payload()
                .m_128437_("Entries", 10).m_128728_(0).m_128342_("Id").toString();
    }

    /**
     * Counts NIHIL blocks from (-24, 60, -24) to (24, 70, 24), which covers both the build and any
     * sample.
     */
    private int nihil() {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-24, 60, -24), new BlockPos(24, 70, 24))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) count++;
        }
        return count;
    }

    @Test
    void aBoundConnectorIsFilledFromItsPoolInTheSample() throws Exception {
        player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
        player.m_21008_(InteractionHand.MAIN_HAND, tool);
        // Must be set before the first packet, or actions would have no player to act for.
        SimpleChannel.setLoopbackSender(() -> player);
        // A 3 x 2 x 3 room with a doorway in its east wall, marked up with its anchor.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(2, 64, 2), new BlockPos(4, 65, 4))) {
            level.m_7731_(pos.m_7949_(), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        }
        // The doorway cell (4, 64, 3) leaves 18 - 1 = 17 NIHIL blocks in the room.
        level.m_7731_(new BlockPos(4, 64, 3), Blocks.f_50016_.m_49966_(), 3);
        click(new BlockPos(2, 64, 2), Direction.UP);
        click(new BlockPos(4, 65, 4), Direction.UP);
        // The second click on the same corner starts the hold, which the direct call below
        // confirms before the anchor click.
        click(new BlockPos(4, 65, 4), Direction.UP);
        Item item = tool.m_41720_();
        item.m_5929_(level, player, tool, item.m_8105_(tool) - 12);
        click(new BlockPos(3, 64, 3), Direction.UP);
        // A first compile gives the project a compiled state, and only after it is the connector
        // placed.
        act(Action.START_COMPILE);
        until(40, () -> project().compiledRevision() == project().revision() && project().report().successful());
        WorkshopToolState.setMode(tool, WorkshopToolState.Mode.CONNECTOR);
        // The EAST face of the anchor points at the doorway, so the connector lies in the east
        // wall.
        click(new BlockPos(3, 64, 3), Direction.EAST);
        // A second compile makes a revision that includes the connector, and that revision is the
        // one validated and approved.
        act(Action.START_COMPILE);
        until(40, () -> project().compiledRevision() == project().revision() && project().report().successful());
        player.m_6034_(0.5, 64, -10.5);
        act(Action.START_VALIDATION);
        until(60, () -> project().validation() != null && project().validation().complete());
        act(Action.APPROVE);
        UUID room = project().id();
        act(Action.CLEAN_VALIDATION);
        // Waiting for 17 blocks ensures the validation copy is gone and only the original room
        // remains.
        until(60, () -> project().activeJob() == null && nihil() == 17);
        String connector = runtime.module(room).connectors().get(0).id();

        // The room's doorway opens a pool holding the same room, entered through its doorway.
        object(PacketWorkshopObjectAction.Action.CREATE_POOL, "", "Halls", null, "", "", false);
        String pool = firstId(PacketWorkshopCatalogRequest.Kind.POOL);
        object(PacketWorkshopObjectAction.Action.UPSERT_POOL_ENTRY, pool, "", room, connector, "", false);
        // The assembly "Wing" is rooted at the room.
        object(PacketWorkshopObjectAction.Action.CREATE_ASSEMBLY, "", "Wing", room, "", "", false);
        String assembly = firstId(PacketWorkshopCatalogRequest.Kind.ASSEMBLY);
        // The binding ties the root's connector to the pool, so the sample fills that doorway from
        // it.
        object(PacketWorkshopObjectAction.Action.UPSERT_BINDING, assembly, "", room, connector, pool, false);

        // The sample is placed near the player, which is now on the other side of the build at z
        // 12.5.
        player.m_6034_(0.5, 64, 12.5);
        object(PacketWorkshopObjectAction.Action.START_ASSEMBLY_PREVIEW, assembly, "", null, "", "", false);
        // Without the terminal flag, an entry must open a further doorway; this room has only the
        // one it is entered through, so no preview is made.
        assertNull(runtime.compositionPreview(UUID.fromString(assembly)),
                "refused: an entry not marked terminal must open a further doorway, this room opens none");

        // Upserting the same module and connector again with terminal true updates the entry.
        object(PacketWorkshopObjectAction.Action.UPSERT_POOL_ENTRY, pool, "", room, connector, "", true);
        object(PacketWorkshopObjectAction.Action.START_ASSEMBLY_PREVIEW, assembly, "", null, "", "", false);
        until(200, () -> runtime.compositionPreview(UUID.fromString(assembly)).phase().placed());
        // 17 for the original build plus 2 * 17 for the sample gives 51.
        assertEquals(17 + 2 * 17, nihil(), "the original build, plus the sample: the root room and a room attached at its doorway");
    }
}
