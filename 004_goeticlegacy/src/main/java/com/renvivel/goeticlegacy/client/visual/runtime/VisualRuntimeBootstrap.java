/*
 * Activates the optional GFBS visual backend on the client, and only when the mod with id
 * gfbs_gltf is loaded. Both mod-bus handlers load the GFBS-dependent classes by name. setup
 * attaches VisualRuntimeEvents to the Forge event bus and switches the burrowing ray adapter to
 * production mode. registerReloadListeners hands the reload event to GfbsVisualAssetService. Any
 * load or link failure is logged, and the backend stays off instead of stopping client startup.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.beam.BurrowingRayAdapter;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

/**
 * Keeps optional GFBS classes out of GoeticLegacy's class graph.
 *
 * <p>Every GFBS class is loaded and registered only after Forge has confirmed
 * that the optional mod is present.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
		bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VisualRuntimeBootstrap {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String GFBS_MOD_ID = "gfbs_gltf";

	private VisualRuntimeBootstrap() {
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		if (!ModList.get().isLoaded(GFBS_MOD_ID)) return;

		try {
			// Passing true runs the class's static initialisers inside the try, so a LinkageError
			// from a missing dependency is caught and logged below.
			Class<?> runtimeEvents = Class.forName(
					"com.renvivel.goeticlegacy.client.visual.runtime.VisualRuntimeEvents",
					true,
					VisualRuntimeBootstrap.class.getClassLoader()
			);
			// Registering a Class object subscribes its static @SubscribeEvent methods, which
			// attaches the tick, render and logout handlers.
			MinecraftForge.EVENT_BUS.register(runtimeEvents);
			BurrowingRayAdapter.activateProduction();
			LOGGER.info("Visual Runtime GFBS backend enabled");
		} catch (ReflectiveOperationException | LinkageError error) {
			LOGGER.error("Could not enable the Visual Runtime GFBS backend", error);
		}
	}

	@SubscribeEvent
	public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
		if (!ModList.get().isLoaded(GFBS_MOD_ID)) return;

		try {
			Class<?> service = Class.forName(
					"com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService",
					true,
					VisualRuntimeBootstrap.class.getClassLoader()
			);
			// The method is found by name and called with a null receiver, so it must be static
			// and take exactly one RegisterClientReloadListenersEvent; otherwise the reflective
			// exception is logged.
			service.getMethod("registerReloadListener", RegisterClientReloadListenersEvent.class)
					.invoke(null, event);
		} catch (ReflectiveOperationException | LinkageError error) {
			LOGGER.error("Could not register the Visual Runtime GFBS reload listener", error);
		}
	}
}
