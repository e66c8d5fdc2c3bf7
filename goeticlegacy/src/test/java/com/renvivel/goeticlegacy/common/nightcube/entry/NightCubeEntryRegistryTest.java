/*
 * Tests how the entry registry builds and publishes its snapshot on a started server. Definitions
 * change in three ways: through NightCubeApi.define and remove, through script definitions
 * registered before a reload, and through JSON files in the config directory. Each published
 * snapshot carries a revision. The tests check that a rejected change leaves the snapshot and its
 * revision untouched. A built-in entry may be reordered or removed but not moved to another
 * category, a script value overrides an API value, and a removal holds even when a script defines
 * the id.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeApi;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** The entry definitions: built-in contents overlaid by data, config, mods and scripts, published all or nothing. */
class NightCubeEntryRegistryTest {
    private static final ResourceLocation SCULK = new ResourceLocation("goeticlegacy", "sculk_heart");
    private static final ResourceLocation RUNE = new ResourceLocation("testpack", "rune");

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Returns what is published at the moment of the call, so tests call it again after each
     * change.
     */
    private static NightCubeEntryRegistry.Snapshot snapshot(MinecraftServer server) {
        return NightCubeEntryRegistry.get(server);
    }

    @Test
    void aServerStartedOnTheModsDataHasTheEntriesOfItsData() {
        // lantern_soul/generic is expected to come from the mod's bundled data.
        assertTrue(snapshot(NightCubeServer.start().m_7654_()).entries()
                .containsKey(new ResourceLocation("goeticlegacy", "lantern_soul/generic")));
    }

    @Test
    void aBuiltInEntryCanBeReorderedOrRemovedButNotGivenAnotherSlotType() {
        MinecraftServer server = NightCubeServer.start().m_7654_();
        assertTrue(NightCubeApi.define(server, SCULK, json("{\"order\":3}")));
        assertEquals(3, snapshot(server).entries().get(SCULK).displayOrder());
        // The revision is recorded after the accepted change, so the two rejected calls can be
        // shown to publish nothing.
        long revision = snapshot(server).revision();

        // Changing a built-in entry's category throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> NightCubeApi.define(server, SCULK, json("{\"category\":\"book\"}")));
        // A new entry whose icon names an unregistered item is also rejected with an exception.
        assertThrows(IllegalArgumentException.class,
                () -> NightCubeApi.define(server, RUNE, json("{\"category\":\"scroll\",\"item\":\"minecraft:paper\",\"icon\":\"testpack:nothing\"}")));
        assertEquals(revision, snapshot(server).revision(), "nothing published");
        // The order of 3 from the accepted change survives both rejections.
        assertEquals(3, snapshot(server).entries().get(SCULK).displayOrder());

        assertTrue(NightCubeApi.remove(server, SCULK));
        assertFalse(snapshot(server).entries().containsKey(SCULK));
    }

    @Test
    void scriptsOverrideModsAndARemovalInAnyLayerWins() {
        MinecraftServer server = NightCubeServer.start().m_7654_();
        assertTrue(NightCubeApi.define(server, RUNE, json("{\"category\":\"scroll\",\"item\":\"minecraft:paper\",\"order\":5}")));
        NightCubeEntryRegistry.registerScriptDefinition(server, RUNE, json("{\"order\":7}"));
        // Script definitions take effect only on reload; here the script's order 7 beats the API's
        // order 5.
        NightCubeEntryRegistry.reload(server);
        assertEquals(7, snapshot(server).entries().get(RUNE).displayOrder());

        ResourceLocation gone = new ResourceLocation("testpack", "gone");
        // Removing an id that was never defined still returns true, and that removal keeps the
        // later script definition from appearing after reload.
        assertTrue(NightCubeApi.remove(server, gone));
        NightCubeEntryRegistry.registerScriptDefinition(server, gone,
                json("{\"category\":\"book\",\"item\":\"minecraft:paper\"}"));
        NightCubeEntryRegistry.reload(server);
        assertFalse(snapshot(server).entries().containsKey(gone));
    }

    @Test
    void aRejectedConfigFileKeepsThePreviousDefinitions() throws Exception {
        MinecraftServer server = NightCubeServer.start().m_7654_();
        assertTrue(NightCubeApi.define(server, RUNE, json("{\"category\":\"scroll\",\"item\":\"minecraft:paper\"}")));
        NightCubeEntryRegistry.Snapshot before = snapshot(server);
        // The files go under config/goeticlegacy/nightcube_entries; the finally block deletes them
        // so later tests do not load them.
        Path directory = FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/nightcube_entries");
        Files.createDirectories(directory);
        Path good = directory.resolve("a_good.json");
        Path bad = directory.resolve("b_bad.json");
        try {
            Files.writeString(good, "{\"id\":\"testpack:extra\",\"category\":\"book\",\"item\":\"minecraft:paper\"}");
            // The good file on its own would be accepted; this one names an item that is not
            // registered.
            Files.writeString(bad, "{\"id\":\"testpack:broken\",\"category\":\"book\",\"item\":\"testpack:nothing\"}");
            NightCubeEntryRegistry.reload(server);
            // The whole snapshot, not just its revision, must equal the earlier one, so even the
            // good file is not published.
            assertEquals(before, snapshot(server), "one bad file publishes nothing");

            Files.delete(bad);
            NightCubeEntryRegistry.reload(server);
            assertTrue(snapshot(server).entries().containsKey(new ResourceLocation("testpack", "extra")));
            assertTrue(snapshot(server).entries().containsKey(RUNE));
            // Worked number: if the revision was 5 before, the failed reload leaves it at 5 and
            // the successful one makes it 6.
            assertEquals(before.revision() + 1, snapshot(server).revision());
        } finally {
            Files.deleteIfExists(good);
            Files.deleteIfExists(bad);
        }
    }
}
