/*
 * Forge event listeners connect server and player events to the night cube registries and the
 * entry service. Server start loads effect definitions, entries and sacrifices, and server stop
 * clears them again. A global datapack sync reloads entries and sacrifices. Earned advancements
 * and player kills become recorded conditions. Login, cloning and the start of each player tick
 * run the retirement step, and cloning also carries the stored progress tag to the new player
 * object.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.nightcube.NightCubeRetirement;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRegistry;
import com.renvivel.goeticlegacy.compat.kubejs.NightCubeEffectBridge;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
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
    private NightCubeEntryEvents() {
    }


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
        // A null player means the sync goes to the whole player list, as after a datapack reload;
        // single-player join syncs are skipped so joining does not trigger a reload.
        if (event.getPlayer() == null) {
            NightCubeEntryRegistry.reload(event.getPlayerList().m_7873_());
            NightCubeSacrificeRegistry.refresh(event.getPlayerList().m_7873_(), false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NightCubeEntryService.login(player);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer originalPlayer) {
            NightCubeRetirement.player(originalPlayer);
        }

        // Carry NightCube progress over to the respawned player
        CompoundTag original = event.getOriginal().getPersistentData();
        if (original.m_128441_("goeticlegacy:nightcube_progress")) {
            // A copy of the tag is stored, so the two player objects never share one instance, and
            // any existing progress on the new entity is replaced.
            event.getEntity().getPersistentData().m_128365_("goeticlegacy:nightcube_progress", original.m_128423_("goeticlegacy:nightcube_progress").m_6426_());
        }
    }

    @SubscribeEvent
    public static void advancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = player.f_8924_;
            ResourceLocation advancementId = event.getAdvancement().m_138327_();

            // This check repeats inside the deferred task because the server state can change
            // between scheduling and running.
            if (server.m_129918_()) {
                return;
            }
            if (server.m_18695_()) {
                NightCubeEntryService.advancementEarned(player, advancementId);
                return;
            }
            // Off the server thread: defer and look the player up again when it runs
            UUID playerId = player.m_20148_();
            server.execute(() -> {
                if (server.m_129918_()) {
                    return;
                }
                // The player is looked up again by UUID because the original object may have been
                // replaced or disconnected; if no player is found, nothing is recorded.
                ServerPlayer currentPlayer = server.m_6846_().m_11259_(playerId);
                if (currentPlayer != null) {
                    NightCubeEntryService.advancementEarned(currentPlayer, advancementId);
                }
            });
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        if (event.isCanceled() || event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }
        // Credit goes only to a ServerPlayer that is the damage source's entity, and only on the
        // logical server; this records "killed:<entity type id>".
        if (event.getSource().m_7639_() instanceof ServerPlayer player && !event.getEntity().m_9236_().f_46443_) {
            NightCubeEntryService.entityRecorded(
                    player,
                    ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_()),
                    "killed"
            );
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) {
            NightCubeRetirement.carried(player);
        }
    }
}
