/*
 * Checks, on a running server, that a design traced with one shaping staff and stored in the
 * player's archive can be written from a construction station's screen onto that station's empty
 * echo. With the loopback sender set, each packet the test sends is handled on the server as
 * coming from the shared player. The final check compares the written blueprint's design id with
 * the one the station's block entity holds.
 */
package com.renvivel.goeticlegacy.network.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveCategory;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveEntry;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.menu.ConstructionMenu;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Writing an archived design onto the empty echo of a construction station, from the station's screen. */
class PacketWriteBlueprintTest {
    /**
     * The station's spot, three blocks north of the player's standing point (0.5, 64, 0.5),
     * resting on the stone floor at y 63.
     */
    private static final BlockPos ANCHOR = new BlockPos(0, 64, -3);
    /**
     * Stone from -8 to 8 at y 63 covers both the traced area and the block under ANCHOR.
     */
    private final ServerLevel level = PrefabFixture.floorLevel(8);
    private final ServerPlayer player = PrefabFixture.builder(level, "Scribe");

    @AfterEach
    void stopServer() {
        // Resetting the loopback sender keeps later packets from resolving to this test's player;
        // then the fixture's server is stopped.
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    @Test
    void anArchivedDesignIsWrittenOntoTheStationsEmptyEcho() {
        // From here on every packet sent to the server is handled as coming from this player.
        SimpleChannel.setLoopbackSender(() -> player);
        // A traced 2 x 1 x 2 design lands in the player's archive.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(2, 64, 2), new BlockPos(3, 64, 3))) {
            // Fills the four positions from (2, 64, 2) to (3, 64, 3); the immutable copy is needed
            // because betweenClosed reuses one mutable position while iterating.
            level.m_7731_(pos.m_7949_(), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        }
        level.m_7731_(new BlockPos(0, 67, 0), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        player.m_6034_(0.5, 68, 0.5);
        PrefabFixture.staff(player, new ItemStack(ModItems.PREFAB_BLUEPRINT.get()), StaffState.ACTION_TRACE);
        // Tracing takes two uses, one looking at each opposite corner; charge then ticks, at most
        // 60 times, until the staff is no longer in use.
        PrefabFixture.lookAt(player, new BlockPos(2, 64, 2));
        PrefabFixture.use(level, player);
        PrefabFixture.lookAt(player, new BlockPos(3, 64, 3));
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        ModNetwork.INSTANCE.sendToServer(new PacketRequestBlueprintArchive());
        // The last archive sync sent is the server's reply, and its first entry marked as a design
        // is taken as the traced one.
        BlueprintArchiveEntry design = TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncBlueprintArchive.class).entries()
                .stream().filter(BlueprintArchiveEntry::design).findFirst().orElseThrow();

        // A second staff with an empty echo is set down as a station and its screen opened.
        player.m_6034_(0.5, 64, 0.5);
        ItemStack staff = PrefabFixture.staff(player, new ItemStack(ModItems.PREFAB_BLUEPRINT.get()), StaffState.ACTION_PREVIEW);
        // Sneaking while using the top of the block under ANCHOR sets the staff down; the hit
        // point (0.5, 64, -2.5) is that face's centre, since the block at (0, 63, -3) spans x 0 to
        // 1 and z -3 to -2.
        player.m_20260_(true);
        TestGame.use(player, new BlockHitResult(new Vec3(0.5, 64, -2.5), Direction.UP, ANCHOR.m_7495_(), false));
        player.m_20260_(false);
        // A plain use on the station's north face opens its screen, which becomes the player's
        // open menu.
        TestGame.use(player, new BlockHitResult(Vec3.m_82512_(ANCHOR), Direction.NORTH, ANCHOR, false));
        ConstructionMenu menu = assertInstanceOf(ConstructionMenu.class, player.f_36096_);

        // The design is named by category and record id; the test reads slot 0 right after
        // sending, relying on the loopback handling it first.
        ModNetwork.INSTANCE.sendToServer(new PacketWriteBlueprint(BlueprintArchiveCategory.DESIGN, design.recordId()));
        ItemStack written = menu.m_38853_(0).m_7993_();
        assertTrue(written.m_150930_(ModItems.CONSTRUCTION_BLUEPRINT.get()), String.valueOf(written));
        // Both carry the same ConstructionDesignId string, so the menu slot and the station hold
        // one design.
        assertEquals(written.m_41783_().m_128461_("ConstructionDesignId"),
                ((PlacedShapingStaffBlockEntity) level.m_7702_(ANCHOR)).design.m_41783_().m_128461_("ConstructionDesignId"),
                "the station holds the written design");
    }
}
