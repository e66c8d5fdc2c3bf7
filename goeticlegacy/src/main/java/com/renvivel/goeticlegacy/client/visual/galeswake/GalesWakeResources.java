/*
 * Registers a client resource reload listener on the mod bus. Each resource reload reloads swing
 * profiles from the new resources and then clears the Gale's Wake ultimate client state.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.renvivel.goeticlegacy.client.visual.runtime.SwingProfiles;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GalesWakeResources {
	@SubscribeEvent
	public static void reload(RegisterClientReloadListenersEvent event) {
		event.registerReloadListener(new ResourceManagerReloadListener() {
			@Override
			public void m_6213_(ResourceManager resources) {
				SwingProfiles.reload(resources);
				GalesWakeUltimateClient.clear();
			}
		});
	}
}
