/*
 * Tests the KubeJS side of the night cube. It covers the plugin listing file, entries and
 * sacrifices defined through NightCubeBindings next to one defined through NightCubeApi, and what
 * NightCubeScriptLifecycle undoes around a script reload. NightCubeServer starts a server level
 * and joins players for each case. The registry's revision shows whether a change was published.
 */
package com.renvivel.goeticlegacy.compat.kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.GoeticLegacy;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeApi;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryRegistry;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.server.ServerScriptManager;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** What KubeJS scripts can do with the cube through the plugin, and what a script reload undoes. */
class NightCubeScriptLifecycleTest {
    /**
     * Script and mod entries share the testpack namespace, so the reload tells them apart by how
     * they were defined, not by their ids.
     */
    private static final ResourceLocation SCRIPT_RUNE = new ResourceLocation("testpack", "script_rune");
    private static final ResourceLocation MOD_RUNE = new ResourceLocation("testpack", "mod_rune");
    private static final ResourceLocation SCRIPT_OFFER = new ResourceLocation("testpack", "script_offer");

    @Test
    void kubeJsFindsThePluginThatTheModLists() throws Exception {
        String listed;
        // Reads the one-line listing from the mod's resources; trim drops surrounding whitespace
        // so the class name compares exactly.
        try (InputStream in = GoeticLegacy.class.getResourceAsStream("/kubejs.plugins.txt")) {
            listed = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        assertEquals(GoeticKubeJSPlugin.class.getName(), listed);
        // The listed class must load and must be a KubeJSPlugin.
        assertTrue(KubeJSPlugin.class.isAssignableFrom(Class.forName(listed)));
    }

    @Test
    void aScriptEntryUnlocksOnItsSignalAndIsGoneAfterAScriptReload() {
        ServerLevel level = NightCubeServer.start();
        MinecraftServer server = level.m_7654_();
        ServerPlayer player = NightCubeServer.join(level, "Scripter");
        // The last argument makes the signal testpack:lit the unlock condition.
        assertTrue(NightCubeBindings.define(server, SCRIPT_RUNE.toString(), "minecraft:paper", "scroll", null, true,
                "signal:testpack:lit"));
        assertTrue(NightCubeApi.define(server, MOD_RUNE,
                JsonParser.parseString("{\"category\":\"book\",\"item\":\"minecraft:paper\"}").getAsJsonObject()));
        assertTrue(NightCubeBindings.defineSacrifice(server, SCRIPT_OFFER.toString(), JsonParser.parseString(
                "{\"material\":\"goeticlegacy:sculk_heart\",\"max_times\":1,\"slots\":1,\"duration\":3,\"soul_cost\":5}")
                .getAsJsonObject()));

        // The signal call reports true, and the entry is then unlocked for this player.
        assertTrue(NightCubeBindings.signal(player, SCRIPT_RUNE.toString(), "testpack:lit"));
        assertTrue(NightCubeBindings.isUnlocked(player, SCRIPT_RUNE.toString()));

        // What the mod's mixin on KubeJS's ScriptManager (mixin/compat/NightCubeKubeJsScriptsMixin) calls.
        ServerScriptManager scripts = new ServerScriptManager();
        // Only the server field is set on the manager before it is passed to both hooks.
        scripts.server = server;
        // The hooks are called in reload order: before the unload, then after the reload.
        NightCubeScriptLifecycle.beforeUnload(scripts);
        NightCubeScriptLifecycle.afterReload(scripts);

        var entries = NightCubeEntryRegistry.get(server).entries();
        assertFalse(entries.containsKey(SCRIPT_RUNE), "scripts define it again if they still want it");
        assertTrue(entries.containsKey(MOD_RUNE));
        // The script-defined sacrifice is gone as well, since the lookup by its id comes back
        // empty.
        assertTrue(server.m_129894_().m_44043_(SCRIPT_OFFER).isEmpty());
    }

    @Test
    void badScriptInputIsRefusedWithoutPublishing() {
        MinecraftServer server = NightCubeServer.start().m_7654_();
        // Read before the failed defines, so the check below proves neither call published
        // anything.
        long revision = NightCubeEntryRegistry.get(server).revision();
        // A killed: unlock condition is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> NightCubeBindings.define(server, SCRIPT_RUNE.toString(),
                "minecraft:paper", "scroll", null, true, "killed:goety:burning_hoglin"));
        // An id with spaces and capitals is not a valid resource location, so it is refused too.
        assertThrows(IllegalArgumentException.class, () -> NightCubeBindings.define(server, "Not An Id",
                "minecraft:paper", "scroll", null, true));
        assertEquals(revision, NightCubeEntryRegistry.get(server).revision());
    }
}
