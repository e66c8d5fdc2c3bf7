/*
 * When a chunk unloads on the server, the active prefab runtime's encounter tracker suspends
 * encounters for that chunk, identified by the position value taken from it.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Suspends prefab encounters in server chunks as they unload. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EncounterPrefabEvents {
    private EncounterPrefabEvents() {}

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Client-side levels are ignored. A missing runtime also means nothing is suspended.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) runtime.encounters().suspendChunk(level, event.getChunk().m_7697_());
    }
}
