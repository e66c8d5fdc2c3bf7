/*
 * Checks the prefab template catalog in PrefabTemplateManager as template files and .goeticmeta
 * sidecars change in PrefabFixture.blueprintsDir(). It covers descriptor status, metadata, size
 * and revision, the sync a joining player receives, Sponge schematics of versions 1 and 3, and the
 * staff reset on leaving creative. Only the first test calls TestGame.loadModData before reading;
 * the others read straight after writing and expect the catalog to reflect the files already.
 * After each test every file name the tests can write is deleted and mod data is loaded again, so
 * no entry carries over into the next test.
 */
package com.renvivel.goeticlegacy.event.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.prefab.catalog.CatalogStatus;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintTemplates;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.io.IOException;
import java.nio.file.Files;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The prefab template catalog reloaded from the config folder, synced to players, and the creative-exit reset. */
class PrefabEventsTest {
    private static final String TOWER = "rare/events_test_tower";
    private static final String HIDDEN = "common/events_test_hidden";
    private static final String BROKEN = "common/events_test_broken";
    private static final String SPONGE = "common/events_test_sponge";
    private final ServerLevel level = TestGame.level();

    @AfterEach
    void removeTemplates() throws IOException {
        // Deletes every name any test can create, whether or not this test made it; deleteIfExists
        // skips files that are not there.
        for (String file : new String[] {TOWER + ".nbt", TOWER + ".goeticmeta", HIDDEN + ".nbt", HIDDEN + ".goeticmeta", BROKEN + ".nbt", SPONGE + ".schematic"}) {
            Files.deleteIfExists(PrefabFixture.blueprintsDir().resolve(file));
        }
        TestGame.loadModData(level.m_7654_());
    }

    /**
     * Writes the sidecar next to the template, under the same base name with the .goeticmeta
     * extension.
     */
    private static void sidecar(String template, String json) throws IOException {
        Files.writeString(PrefabFixture.blueprintsDir().resolve(template + ".goeticmeta"), json);
    }

    /**
     * Sums the sent counts of all PacketSyncBlueprintTemplates entries, so the count before a join
     * subtracted from the count after gives the syncs that join caused.
     */
    private static int syncsSent() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketSyncBlueprintTemplates.class)
                .mapToInt(SimpleChannel.Message::getSentCount).sum();
    }

    @Test
    void aReloadPublishesAuthorTemplatesAndALoginReceivesThem() throws IOException {
        PrefabFixture.template(TOWER + ".nbt", PrefabFixture.slab(1, 3, 1, PrefabFixture.BLOCK));
        // The sidecar's lootWeight 3 should later appear as dropWeight 3.0 in the client cache.
        sidecar(TOWER, "{\"displayName\": \"Test Tower\", \"lootWeight\": 3}");
        TestGame.loadModData(level.m_7654_());

        TemplateDescriptor tower = PrefabTemplateManager.getInstance().descriptor(TOWER);
        assertEquals(CatalogStatus.AVAILABLE, tower.status());
        // RARE comes from the rare/ folder at the start of the template path, since the sidecar
        // names no rarity.
        assertEquals(PrefabRarity.RARE, tower.metadata().rarity(), "rarity from the first folder");
        assertEquals("Test Tower", tower.metadata().displayName());

        int before = syncsSent();
        // Creating a player is the login here, and exactly one sync must go out for it.
        TestGame.player(level, "Collector");
        assertEquals(before + 1, syncsSent());
        BlueprintTemplateCache.TemplateInfo info = BlueprintTemplateCache.getPrefabInfo(TOWER);
        assertEquals(3.0F, info.dropWeight());
        // sizeY 3 comes from the 1 by 3 by 1 slab.
        assertEquals(3, info.sizeY());
    }

    @Test
    void disabledBrokenAndRemovedTemplatesAreNotOffered() throws IOException {
        PrefabFixture.template(HIDDEN + ".nbt", PrefabFixture.slab(1, 1, 1, PrefabFixture.BLOCK));
        sidecar(HIDDEN, "{\"enabled\": false}");
        // Takes a 1 by 1 by 1 slab and replaces its size list with 1, 0, 1. The zero middle entry,
        // the height in a structure file's x, y, z size list, should mark it INVALID_STRUCTURE.
        CompoundTag flat = PrefabFixture.slab(1, 1, 1, PrefabFixture.BLOCK);
        ListTag size = new ListTag();
        size.add(IntTag.m_128679_(1));
        size.add(IntTag.m_128679_(0));
        size.add(IntTag.m_128679_(1));
        flat.m_128365_("size", size);
        PrefabFixture.template(BROKEN + ".nbt", flat);
        PrefabFixture.template(TOWER + ".nbt", PrefabFixture.slab(1, 1, 1, PrefabFixture.BLOCK));

        PrefabTemplateManager catalog = PrefabTemplateManager.getInstance();
        assertEquals(CatalogStatus.DISABLED, catalog.descriptor(HIDDEN).status());
        assertEquals(CatalogStatus.INVALID_STRUCTURE, catalog.descriptor(BROKEN).status());
        assertTrue(catalog.getAvailablePrefabs().contains(TOWER));
        assertFalse(catalog.getAvailablePrefabs().contains(HIDDEN) || catalog.getAvailablePrefabs().contains(BROKEN));

        // Deleting the TOWER file must remove its descriptor and raise the revision by exactly 1.
        long revision = catalog.revision();
        PrefabFixture.template(TOWER + ".nbt", null);
        assertNull(catalog.descriptor(TOWER));
        assertEquals(revision + 1, catalog.revision());
    }

    @Test
    void aSpongeV1SchematicIsOfferedWithItsSizeAndBlockPositions() {
        // Builds a version 1 layout with width 2, height 1 and length 1, which gives size 2, 1, 1.
        // Palette maps air to 0 and BLOCK to 1. BlockData 0, 1 puts air at index 0 and BLOCK at
        // index 1, which with width 2 is x 1. Only the non-air entry is expected in the saved
        // blocks list.
        CompoundTag schematic = new CompoundTag();
        schematic.m_128405_("Version", 1);
        schematic.m_128376_("Width", (short) 2);
        schematic.m_128376_("Height", (short) 1);
        schematic.m_128376_("Length", (short) 1);
        schematic.m_128405_("PaletteMax", 2);
        CompoundTag palette = new CompoundTag();
        palette.m_128405_("minecraft:air", 0);
        palette.m_128405_(PrefabFixture.BLOCK, 1);
        schematic.m_128365_("Palette", palette);
        schematic.m_128365_("BlockData", new ByteArrayTag(new byte[] {0, 1}));
        PrefabFixture.template(SPONGE + ".schematic", schematic);

        TemplateDescriptor sponge = PrefabTemplateManager.getInstance().descriptor(SPONGE);
        assertEquals(CatalogStatus.AVAILABLE, sponge.status());
        assertEquals(new Vec3i(2, 1, 1), sponge.size());
        // The saved template's blocks list is read with tag type 10, compounds, and each pos with
        // type 3, ints.
        ListTag blocks = PrefabTemplateManager.getInstance().loadTemplate(SPONGE).m_74618_(new CompoundTag()).m_128437_("blocks", 10);
        assertEquals(1, blocks.size());
        assertEquals(1, blocks.m_128728_(0).m_128437_("pos", 3).m_128763_(0), "the block stands at x 1");
    }

    @Test
    void aSpongeV3SchematicKeepsItsBlockEntityData() {
        // Builds a version 3 layout, which nests the palette, block data and block entities under
        // Blocks. The chest entry at 0, 0, 0 carries CustomName Vault in its Data tag, which must
        // reappear under nbt of the single saved block.
        CompoundTag data = new CompoundTag();
        data.m_128359_("CustomName", "Vault");
        CompoundTag entity = new CompoundTag();
        entity.m_128385_("Pos", new int[] {0, 0, 0});
        entity.m_128359_("Id", "minecraft:chest");
        entity.m_128365_("Data", data);
        ListTag entities = new ListTag();
        entities.add(entity);
        CompoundTag palette = new CompoundTag();
        palette.m_128405_(PrefabFixture.BLOCK, 0);
        CompoundTag blocks = new CompoundTag();
        blocks.m_128365_("Palette", palette);
        blocks.m_128365_("Data", new ByteArrayTag(new byte[] {0}));
        blocks.m_128365_("BlockEntities", entities);
        CompoundTag schematic = new CompoundTag();
        schematic.m_128405_("Version", 3);
        schematic.m_128376_("Width", (short) 1);
        schematic.m_128376_("Height", (short) 1);
        schematic.m_128376_("Length", (short) 1);
        schematic.m_128365_("Blocks", blocks);
        PrefabFixture.template(SPONGE + ".schematic", schematic);

        CompoundTag saved = PrefabTemplateManager.getInstance().loadTemplate(SPONGE).m_74618_(new CompoundTag());
        assertEquals("Vault", saved.m_128437_("blocks", 10).m_128728_(0).m_128469_("nbt").m_128461_("CustomName"));
    }

    @Test
    void leavingCreativeTurnsACopyingStaffBackToPreview() {
        ServerPlayer player = TestGame.player(level, "Departing");
        ItemStack staff = new ItemStack(ModItems.PREFAB_BUILDING_TOOL.get());
        StaffState.setBlueprintAction(staff, StaffState.ACTION_COPY);
        StaffState.setCreatePos1(staff, new BlockPos(1, 64, 1));
        player.m_21008_(InteractionHand.OFF_HAND, staff);

        player.m_143403_(GameType.CREATIVE);
        assertEquals(StaffState.ACTION_COPY, StaffState.getBlueprintAction(staff));

        player.m_143403_(GameType.SURVIVAL);
        assertEquals(StaffState.ACTION_PREVIEW, StaffState.getBlueprintAction(staff));
        assertFalse(StaffState.hasCreatePos1(staff));
    }
}
