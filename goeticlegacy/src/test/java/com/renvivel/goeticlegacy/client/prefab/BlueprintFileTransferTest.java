/*
 * Client test for moving a blueprint design between the server's archive and files on the client.
 * It traces a two-by-two design with a blueprint on a staff, requests the archive, exports the
 * design, and finds the one new .nbt file in BlueprintImportSender's export directory. An upload
 * begun from a copy outside that directory must not open BlueprintWritingMenu, while one from the
 * exported file must. The loopback sender returns the test player during the test and is reset to
 * return null afterwards, when the level is also stopped.
 */
package com.renvivel.goeticlegacy.client.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveCategory;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveEntry;
import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketExportBlueprintArchiveEntry;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestBlueprintArchive;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintArchive;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A design downloaded from the archive into the client's exports folder, and a file from that folder
 * uploaded back to the server, which opens the writing menu.
 */
class BlueprintFileTransferTest {
    /**
     * JUnit builds one test instance per test method, so each test gets its own level and builder,
     * stopped in stopServer.
     */
    private final ServerLevel level = PrefabFixture.floorLevel(8);
    private final ServerPlayer player = PrefabFixture.builder(level, "Courier");

    @AfterEach
    void stopServer() {
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    private static List<Path> exports() throws Exception {
        // A missing directory means nothing has been exported yet, so an empty list is returned
        // rather than letting Files.list throw.
        Path directory = BlueprintImportSender.exportDirectory();
        if (!Files.isDirectory(directory)) return List.of();
        // try-with-resources closes the directory stream that Files.list keeps open.
        try (Stream<Path> files = Files.list(directory)) {
            // Only .nbt files count, so other files in the folder do not affect the before/after
            // difference.
            return files.filter(file -> file.toString().endsWith(".nbt")).toList();
        }
    }

    @Test
    void aDownloadedDesignUploadsBackIntoTheWritingMenuButOnlyFromTheExportsFolder() throws Exception {
        SimpleChannel.setLoopbackSender(() -> player);
        TestGame.localPlayer("Courier");
        // A traced design in the player's archive.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(2, 64, 2), new BlockPos(3, 64, 3))) {
            level.m_7731_(pos.m_7949_(), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        }
        level.m_7731_(new BlockPos(0, 67, 0), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        player.m_6034_(0.5, 68, 0.5);
        PrefabFixture.staff(player, new ItemStack(ModItems.PREFAB_BLUEPRINT.get()), StaffState.ACTION_TRACE);
        // The two corners are marked in order by looking at each one and using the staff set to
        // ACTION_TRACE.
        PrefabFixture.lookAt(player, new BlockPos(2, 64, 2));
        PrefabFixture.use(level, player);
        PrefabFixture.lookAt(player, new BlockPos(3, 64, 3));
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        ModNetwork.INSTANCE.sendToServer(new PacketRequestBlueprintArchive());
        // lastSent returns the archive packet sent back, and the first entry flagged as a design
        // is taken.
        BlueprintArchiveEntry design = TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncBlueprintArchive.class).entries()
                .stream().filter(BlueprintArchiveEntry::design).findFirst().orElseThrow();

        // Files already present are remembered, so the export is found as the difference even if
        // older exports remain.
        List<Path> before = exports();
        TestGame.withClient(() -> ModNetwork.INSTANCE.sendToServer(
                new PacketExportBlueprintArchiveEntry(BlueprintArchiveCategory.DESIGN, design.recordId())));
        List<Path> added = exports().stream().filter(file -> !before.contains(file)).toList();
        assertEquals(1, added.size(), "the download lands in the exports folder");
        Path downloaded = added.get(0);

        try {
            // The copy has the same bytes and differs only in living in the temp directory, so
            // location alone decides the refusal.
            Path outside = Files.createTempFile("outside-", ".nbt");
            Files.copy(downloaded, outside, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            BlueprintImportSender.begin(outside);
            // Each begin is followed by one client tick before f_36096_ is checked for the menu.
            TestGame.clientTick();
            // The temp copy is deleted right after its attempt, before the assertion can fail.
            Files.delete(outside);
            assertFalse(player.f_36096_ instanceof BlueprintWritingMenu, "files outside the exports folder are refused");

            BlueprintImportSender.begin(downloaded);
            TestGame.clientTick();
            assertInstanceOf(BlueprintWritingMenu.class, player.f_36096_);
        } finally {
            // The exported file is removed however the test ends, so later calls to exports() do
            // not see it.
            Files.deleteIfExists(downloaded);
        }
    }
}
