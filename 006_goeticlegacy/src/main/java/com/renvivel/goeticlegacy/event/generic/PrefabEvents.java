/*
 * Registers a reload listener so that each data reload refreshes the prefab template registry and
 * then rebuilds the prefab loot pools. All the work happens in the prepare step, and the apply
 * step is left empty.
 */
package com.renvivel.goeticlegacy.event.generic;

import com.renvivel.goeticlegacy.common.structure.PrefabLootInjector;
import com.renvivel.goeticlegacy.common.structure.PrefabTemplateManager;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class PrefabEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabEvents.class);

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // Fetched once per event and captured by the listener below.
        PrefabTemplateManager manager = PrefabTemplateManager.getInstance();

        // Prefab registry refresh + loot pool rebuild on /reload, done in the prepare phase.
        event.addListener(new SimplePreparableReloadListener<Void>() {
            @Override
            protected Void m_5944_(
                    ResourceManager resourceManager,
                    ProfilerFiller profiler) {
                // Templates load first, so the logged count reflects the refreshed registry.
                manager.reload(resourceManager);
                LOGGER.info("PrefabTemplateManager reloaded with {} templates (prepare phase)",
                        manager.getAvailablePrefabs().size());
                // Eagerly build pools
                PrefabLootInjector.forceBuildPools();
                // Nothing is passed on to the apply step, hence the Void type and the null return.
                return null;
            }

            // Left empty because the prepare step has already done the reload.
            @Override
            protected void m_5787_(Void object,
                    ResourceManager resourceManager,
                    ProfilerFiller profiler) {
            }

            @Override
            public String m_7812_() {
                // The name under which this listener is identified.
                return "goeticlegacy_prefab_reloader";
            }
        });
    }
}
