/*
 * Keeps night cube state in step with KubeJS server script reloads. Before scripts unload, it ends
 * script effects and sessions and drops the entries and sacrifices that scripts made. After a
 * reload, it reposts the definitions event and rebuilds both registries. Both hooks take an
 * untyped manager and act only when it is a ServerScriptManager whose server is set.
 */
package com.renvivel.goeticlegacy.compat.kubejs;

import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryRegistry;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRegistry;
import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;

import dev.latvian.mods.kubejs.server.ServerScriptManager;

import net.minecraft.server.MinecraftServer;

public final class NightCubeScriptLifecycle {
    private NightCubeScriptLifecycle() {
    }

    public static void beforeUnload(Object manager) {
        if (manager instanceof ServerScriptManager scripts && scripts.server != null) {
            MinecraftServer server = scripts.server;
            // Runs on the server thread, blocking until done.
            server.m_18709_(() -> {
                // Effects and sessions are closed with the reason scripts_reloaded before the
                // script definitions and sacrifices are cleared.
                NightCubeContentHandler.clearScriptEffects(server, "scripts_reloaded");
                NightCubeSessionService.closeForServer(server, "scripts_reloaded");
                NightCubeEntryRegistry.clearScriptDefinitions(server);
                NightCubeSacrificeRegistry.clearScripts(server);
            });
        }
    }

    public static void afterReload(Object manager) {
        if (manager instanceof ServerScriptManager scripts && scripts.server != null) {
            MinecraftServer server = scripts.server;
            server.m_18709_(() -> {
                // Posting definitions first lets listening scripts publish entries and sacrifices
                // before the entry reload and the sacrifice refresh run.
                NightCubeEvents.definitions(server);
                NightCubeEntryRegistry.reload(server);
                NightCubeSacrificeRegistry.refresh(server, true);
            });
        }
    }
}
