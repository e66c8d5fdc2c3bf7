/*
 * Connects the NightCube entry system to Forge server and player events. On server start it builds
 * the effect definitions, then the entry registry, then the sacrifice registry. Server stop clears
 * both registries, and a datapack sync that is not aimed at a single player rebuilds them. Player
 * events send logins, earned advancements and kills to NightCubeEntryService, hand the player to
 * NightCubeRetirement on clone and at the start of each tick, and carry saved progress across a
 * clone.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.nightcube.NightCubeRetirement;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRegistry;
import com.renvivel.goeticlegacy.compat.kubejs.NightCubeEffectBridge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NightCubeEntryEvents {
    private NightCubeEntryEvents() {}

    @SubscribeEvent
    public static void start(ServerAboutToStartEvent event) {
        NightCubeEffectBridge.definitions(event.getServer());
        NightCubeEntryRegistry.reload(event.getServer());
        NightCubeSacrificeRegistry.refresh(event.getServer(), false);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        NightCubeEntryRegistry.clear(event.getServer());
        NightCubeSacrificeRegistry.clear(event.getServer());
    }

    @SubscribeEvent
    public static void reload(OnDatapackSyncEvent event) {
        // A null player means the sync covers the whole player list rather than one joining
        // player, so the registries are rebuilt once for that case only.
        if (event.getPlayer() == null) {
            NightCubeEntryRegistry.reload(event.getPlayerList().m_7873_());
            NightCubeSacrificeRegistry.refresh(event.getPlayerList().m_7873_(), false);
        }
    }

    /**
     * Highest priority makes the entry service handle the login before listeners registered at
     * lower priorities.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) NightCubeEntryService.login(player);
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // The original player is handed to retirement first. Progress is then carried over only
        // when the original's persistent data holds the progress key; otherwise the new entity's
        // data is left as it is.
        if (event.getOriginal() instanceof ServerPlayer original) NightCubeRetirement.player(original);
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.m_128441_("goeticlegacy:nightcube_progress")) {
            event.getEntity().getPersistentData().m_128365_("goeticlegacy:nightcube_progress",
                    old.m_128423_("goeticlegacy:nightcube_progress").m_6426_());
        }
    }

    @SubscribeEvent
    public static void advancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NightCubeEntryService.advancementEarned(player, event.getAdvancement().m_138327_());
        }
    }

    /**
     * Lowest priority lets earlier listeners cancel the death first. Cancelled deaths and
     * DISMISSED damage are skipped, and only a killer that is a ServerPlayer gets a "killed" fact
     * recorded, keyed by the victim's entity type id.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        if (event.isCanceled() || event.getSource().m_276093_(ModDamageSource.DISMISSED)) return;
        if (event.getSource().m_7639_() instanceof ServerPlayer player && !event.getEntity().m_9236_().f_46443_) {
            NightCubeEntryService.entityRecorded(player, ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_()),
                    "killed");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both a START and an END phase, so filtering on START runs the
        // carried check once per tick.
        if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) {
            NightCubeRetirement.carried(player);
        }
    }
}
