/*
 * Drives the personal blueprint archive through the mod's network channel, looped back to a test
 * player. Each test checks one area: listing, rename, the recycle bin steps, export, and import of
 * a design file. The constructor lays a 2 by 2 patch of blocks and stands the player on a pillar.
 * It then traces the patch with the staff, so every test starts with one design in the archive.
 * The helpers send a request packet and read the last reply the server sent. Tests therefore call
 * design() again after each mutation to see the new category and revision.
 */
package com.renvivel.goeticlegacy.common.prefab.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketBlueprintExportChunk;
import com.renvivel.goeticlegacy.network.prefab.PacketBlueprintImportChunk;
import com.renvivel.goeticlegacy.network.prefab.PacketConfirmBlueprintWriting;
import com.renvivel.goeticlegacy.network.prefab.PacketExportBlueprintArchiveEntry;
import com.renvivel.goeticlegacy.network.prefab.PacketMutateBlueprintArchive;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestBlueprintArchive;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintArchive;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The personal blueprint archive: listing, the recycle bin, and a design exported to a file and imported back. */
class BlueprintArchiveServiceTest {
    /**
     * A fresh flat level per test instance; stopServer shuts it down after each test.
     */
    private final ServerLevel level = PrefabFixture.floorLevel(8);
    private final ServerPlayer player = PrefabFixture.builder(level, "Archivist");

    BlueprintArchiveServiceTest() {
        // Four blocks at y 64 from (2, 2) to (3, 3) make the 2 × 1 × 2 design the listing test
        // expects.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(2, 64, 2), new BlockPos(3, 64, 3))) {
            level.m_7731_(pos.m_7949_(), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        }
        // The player stands on this pillar block at y 68, high enough to look down on both
        // corners.
        level.m_7731_(new BlockPos(0, 67, 0), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        player.m_6034_(0.5, 68, 0.5);
        // Trace mode on an empty echo: using the staff on each corner and then charging inscribes
        // the design without touching the world.
        PrefabFixture.staff(player, new ItemStack(ModItems.PREFAB_BLUEPRINT.get()), StaffState.ACTION_TRACE);
        PrefabFixture.lookAt(player, new BlockPos(2, 64, 2));
        PrefabFixture.use(level, player);
        PrefabFixture.lookAt(player, new BlockPos(3, 64, 3));
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        // From here on, packets sent "to the server" arrive as if from this player; stopServer
        // resets the sender so the next test starts clean.
        SimpleChannel.setLoopbackSender(() -> player);
    }

    @AfterEach
    void stopServer() {
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    private List<BlueprintArchiveEntry> archive() {
        ModNetwork.INSTANCE.sendToServer(new PacketRequestBlueprintArchive());
        // The request is answered at once through the loopback, so the last sync packet holds the
        // archive as it stands now.
        return TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncBlueprintArchive.class).entries();
    }

    private BlueprintArchiveEntry design() {
        // orElseThrow fails the test outright if tracing produced no design entry.
        return archive().stream().filter(BlueprintArchiveEntry::design).findFirst().orElseThrow();
    }

    /**
     * The revision is the one the caller last saw; the server compares it with its own, so an old
     * value makes the mutation a no-op.
     */
    private void mutate(BlueprintArchiveAction action, BlueprintArchiveEntry entry, long revision, String name) {
        ModNetwork.INSTANCE.sendToServer(new PacketMutateBlueprintArchive(action, true,
                UUID.fromString(entry.recordId()), revision, name));
    }

    @Test
    void theArchiveListsTheTracedDesignWithItsSize() {
        BlueprintArchiveEntry design = design();
        assertEquals(BlueprintArchiveCategory.DESIGN, design.category());
        // Size reads width × height × depth; the traced patch is one block tall.
        assertEquals("2 × 1 × 2", design.dimensions());
        assertTrue(design.exportable());
    }

    @Test
    void designsMoveToTheBinAndBackOnlyAlongTheAllowedSteps() {
        BlueprintArchiveEntry design = design();
        mutate(BlueprintArchiveAction.RENAME, design, design.revision(), "Garden Bed");
        design = design();
        assertEquals("Garden Bed", design.displayName());

        // Purge only applies to binned entries, so on a live design it is ignored.
        mutate(BlueprintArchiveAction.PURGE, design, design.revision(), "");
        assertEquals(BlueprintArchiveCategory.DESIGN, design().category(), "only binned designs can be purged");
        // One revision behind the current one counts as a stale view and is ignored.
        mutate(BlueprintArchiveAction.TRASH, design, design.revision() - 1, "");
        assertEquals(BlueprintArchiveCategory.DESIGN, design().category(), "a stale view changes nothing");

        // Only with the current revision does TRASH go through; RESTORE then needs the bumped
        // revision read back by design().
        mutate(BlueprintArchiveAction.TRASH, design, design.revision(), "");
        design = design();
        assertEquals(BlueprintArchiveCategory.TRASH, design.category());
        mutate(BlueprintArchiveAction.RESTORE, design, design.revision(), "");
        design = design();
        assertEquals(BlueprintArchiveCategory.DESIGN, design.category());

        mutate(BlueprintArchiveAction.TRASH, design, design.revision(), "");
        design = design();
        // Purging a binned design removes it from the listing entirely.
        mutate(BlueprintArchiveAction.PURGE, design, design.revision(), "");
        assertTrue(archive().stream().noneMatch(BlueprintArchiveEntry::design));
    }

    @Test
    void anExportedDesignImportsBackAndIsWrittenOntoAnEmptyEcho() {
        // Exporting this small design yields a single chunk, so the whole file is in one packet.
        ModNetwork.INSTANCE.sendToServer(new PacketExportBlueprintArchiveEntry(BlueprintArchiveCategory.DESIGN, design().recordId()));
        PacketBlueprintExportChunk file = TestGame.lastSent(ModNetwork.INSTANCE, PacketBlueprintExportChunk.class);
        assertEquals(1, file.count());

        // Uploads the exported bytes as chunk 0 of 1 with the export's name, hash and size under a
        // new transfer id; a valid upload opens the writing menu.
        ModNetwork.INSTANCE.sendToServer(new PacketBlueprintImportChunk(UUID.randomUUID(), file.filename(), file.sha256(),
                file.totalBytes(), 0, 1, file.data()));
        BlueprintWritingMenu writing = assertInstanceOf(BlueprintWritingMenu.class, player.f_36096_);
        // An empty echo goes into the input slot; confirming with a name puts the design into the
        // output slot and uses up the echo.
        writing.m_38853_(0).m_269060_(new ItemStack(ModItems.PREFAB_BLUEPRINT.get()));
        ModNetwork.INSTANCE.sendToServer(new PacketConfirmBlueprintWriting(writing.f_38840_, "Copied Bed"));

        ItemStack written = writing.m_38853_(1).m_7993_();
        assertTrue(written.m_150930_(ModItems.CONSTRUCTION_BLUEPRINT.get()), String.valueOf(written));
        assertTrue(writing.m_38853_(0).m_7993_().m_41619_(), "the empty echo is used up");
        // The name typed at confirmation is stored on the written blueprint under DesignName.
        assertEquals("Copied Bed", written.m_41783_().m_128461_("DesignName"));
    }

    @Test
    void aTamperedUploadOpensNothing() {
        ModNetwork.INSTANCE.sendToServer(new PacketExportBlueprintArchiveEntry(BlueprintArchiveCategory.DESIGN, design().recordId()));
        PacketBlueprintExportChunk file = TestGame.lastSent(ModNetwork.INSTANCE, PacketBlueprintExportChunk.class);
        // The bytes are cloned so the export packet itself stays intact; flipping one bit in the
        // middle makes the data disagree with the sent sha256.
        byte[] data = file.data().clone();
        data[data.length / 2] ^= 1;
        ModNetwork.INSTANCE.sendToServer(new PacketBlueprintImportChunk(UUID.randomUUID(), file.filename(), file.sha256(),
                file.totalBytes(), 0, 1, data));
        // Nothing opens for a hash mismatch, so the player's open menu is not the writing menu.
        assertTrue(!(player.f_36096_ instanceof BlueprintWritingMenu));
    }
}
