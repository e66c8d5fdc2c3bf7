/*
 * Registers a resource reload listener that, on each reload, queues through execute a task that
 * clears the lantern soul visual state, anchors and body bounds, so no cached data carries across
 * the reload.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class LanternSoulVisualResources {

    private LanternSoulVisualResources() {
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resources -> Minecraft.m_91087_().execute(() -> {
            LanternSoulVisualState.clear();
            LanternSoulAnchors.clear();
            LanternSoulBodyBounds.clear();
        }));
    }
}
