/*
 * Connects server lifecycle events to the platform manager held by the personal dimension's chunk
 * generator. The manager is initialized when the level loads, ticked once per server tick and
 * stopped when the server shuts down. Each of these steps acts only when that level's generator is
 * a PersonalCourtGenerator. tickPreloads runs every server tick, even when the court level is not
 * loaded.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.renvivel.goeticlegacy.common.item.MindCourtKeyItem;
import com.renvivel.goeticlegacy.common.megastructure.PersonalCourtGenerator;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 个人维度的服务端平台 tick 维护，以及个人维度与心灵之庭的天气清除。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtServerEvents {

    private PersonalCourtServerEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so platforms tick once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        PersonalCourtPlatforms.tickPreloads(event.getServer());
        ServerLevel court = event.getServer().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (court == null || !(court.m_7726_().m_8481_() instanceof PersonalCourtGenerator gen)) {
            return;
        }
        gen.platforms().tick(court);
    }

    /**
     * The highest priority initializes the platforms before lower-priority load listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel court)
                || !court.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)
                || !(court.m_7726_().m_8481_() instanceof PersonalCourtGenerator gen)) {
            return;
        }
        gen.platforms().initialize(court);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ServerLevel court = event.getServer().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (court != null && court.m_7726_().m_8481_() instanceof PersonalCourtGenerator gen) {
            gen.platforms().stop(court);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs at the start of each server level tick; client levels are ignored.
        if (event.phase != TickEvent.Phase.START || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (!level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)
                && !level.m_46472_().equals(MindCourtKeyItem.MIND_COURT_LEVEL_KEY)) {
            return;
        }
        // Both values are set to 0.0F at the start of every tick in the two dimensions, so any
        // change made in between lasts at most until the next tick.
        level.m_46734_(0.0F);
        level.m_46707_(0.0F);
    }
}
