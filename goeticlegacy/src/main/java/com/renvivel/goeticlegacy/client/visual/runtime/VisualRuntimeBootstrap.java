/*
 * Turns on the optional GFBS-backed visual runtime, but only on clients where the gfbs_gltf mod is
 * loaded. Both entry points reach their classes through Class.forName, so those classes are linked
 * only after the mod check passes. Any reflective or linkage failure is logged and leaves the
 * runtime off.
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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VisualRuntimeBootstrap {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String GFBS_MOD_ID = "gfbs_gltf";
    /**
     * Set only after every setup step succeeds, so a failure part-way leaves it false.
     */
    private static boolean productionActive;

    public static boolean productionActive() { return productionActive; }

    private VisualRuntimeBootstrap() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        if (!ModList.get().isLoaded(GFBS_MOD_ID)) return;
        try {
            // Initialising the events class by name and registering it on the Forge bus subscribes
            // its static handlers.
            Class<?> runtimeEvents = Class.forName(
                    "com.renvivel.goeticlegacy.client.visual.runtime.VisualRuntimeEvents",
                    true, VisualRuntimeBootstrap.class.getClassLoader());
            MinecraftForge.EVENT_BUS.register(runtimeEvents);
            BurrowingRayAdapter.activateProduction();
            productionActive = true;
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
                    true, VisualRuntimeBootstrap.class.getClassLoader());
            // Invoked with a null receiver, so registerReloadListener must be a public static
            // method taking the event.
            service.getMethod("registerReloadListener", RegisterClientReloadListenersEvent.class)
                    .invoke(null, event);
        } catch (ReflectiveOperationException | LinkageError error) {
            LOGGER.error("Could not register the Visual Runtime GFBS reload listener", error);
        }
    }
}
