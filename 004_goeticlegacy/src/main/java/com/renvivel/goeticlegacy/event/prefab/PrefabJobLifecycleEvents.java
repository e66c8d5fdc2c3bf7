/*
 * Connects server lifecycle, server ticks and player events to the prefab job runtime, the
 * structure workshop runtime, prefab interaction sessions and design-capture selections. Both
 * runtimes are started on server start and stopped on server stop, and tick and player handlers
 * reach the prefab and workshop runtimes only through active(), skipping them when it returns
 * null. Each server tick, at the end phase, advances both runtimes, the resync and capture
 * services, and rechecks every online player's interaction session. Player events such as damage,
 * death, teleport, dimension change, respawn, logout and container opening cancel that player's
 * session, and some also cancel or discard the design-capture selection.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobCoordinator;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionManufacturingService;
import com.renvivel.goeticlegacy.common.prefab.material.DesignCaptureSelectionService;
import com.renvivel.goeticlegacy.common.prefab.material.DesignCaptureService;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabFinalSectionResync;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabPlaceholderResync;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopRuntime;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PrefabJobLifecycleEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobLifecycleEvents.class);

    private PrefabJobLifecycleEvents() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Each runtime starts in its own try block, so a failed prefab recovery still lets the
        // structure workshop start, and the reverse.
        try {
            PrefabJobRuntime.Started started = PrefabJobRuntime.start(event.getServer());
            PrefabJobCoordinator.RecoveryReport report = started.report();
            // Reports how many jobs recovery found, how many are active and how many are in
            // conflict.
            LOGGER.info("Prefab Job runtime recovered: total={}, active={}, conflicted={}",
                    report.total(), report.active(), report.conflicted());
        } catch (IOException | RuntimeException exception) {
            // Both checked and unchecked failures are logged and swallowed, so server start
            // continues.
            LOGGER.error("Prefab Job recovery failed; new transactional deployments are disabled", exception);
        }
        try {
            StructureWorkshopRuntime.start(event.getServer());
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Structure workshop recovery failed; workshop jobs are disabled", exception);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Per-player sessions, selections and pending resyncs are dropped before the runtimes
        // stop.
        PrefabInteractionSessionManager.clearAll();
        DesignCaptureSelectionService.clearAll();
        PrefabPlaceholderResync.clear();
        PrefabFinalSectionResync.clear();
        PrefabJobRuntime.stop(event.getServer());
        StructureWorkshopRuntime.stop();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Forge posts this event at both the start and the end of a tick, so without this guard
        // everything below would run twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) {
            // The runtime gets the largest of the three per-tick block limits as its ceiling; with
            // limits of 64, 256 and 128 it receives 256.
            int ceiling = Math.max(Config.PREFAB_CONFIG.maxBlocksPerTick.get(),
                    Math.max(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick.get(),
                            Config.PREFAB_CONFIG.platformMaxBlocksPerTick.get()));
            runtime.tick(ceiling);
        }
        StructureWorkshopRuntime workshop = StructureWorkshopRuntime.active();
        if (workshop != null) workshop.tick();
        // The server comes from ServerLifecycleHooks and not from the event, so each use below is
        // guarded against null.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            PrefabPlaceholderResync.tick(server);
            PrefabFinalSectionResync.tick(server);
            ConstructionManufacturingService.tick(server);
            DesignCaptureService.tick(server);
        }
        if (server != null) {
            // Rechecks the interaction session of each player from m_6846_().m_11314_() on every
            // tick, so a session that is no longer valid is cancelled even when no event fires.
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                PrefabInteractionSessionManager.validateOrCancel(player);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login and clone both resend the player's blueprints when a prefab runtime is active.
        if (event.getEntity() instanceof ServerPlayer player) {
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime != null) runtime.syncPlayerBlueprints(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime != null) runtime.syncPlayerBlueprints(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change cancels the session and the capture selection and then resyncs
        // blueprints for the new dimension.
        if (event.getEntity() instanceof ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "dimension changed");
            DesignCaptureSelectionService.cancel(player);
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime != null) runtime.syncPlayerBlueprints(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "player respawned");
            DesignCaptureSelectionService.cancel(player);
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime != null) runtime.syncPlayerBlueprints(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "disconnected");
            // Logout uses discard for the capture selection, while every other handler here uses
            // cancel.
            DesignCaptureSelectionService.discard(player);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "player died");
            DesignCaptureSelectionService.cancel(player);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only damage above zero cancels the session, so zero-damage hurt events leave it open.
        if (event.getAmount() > 0.0F && event.getEntity() instanceof ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "player hurt");
        }
    }

    @SubscribeEvent
    public static void onPlayerTeleport(EntityTeleportEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "player teleported");
        }
    }

    @SubscribeEvent
    public static void onItemPickup(PlayerEvent.ItemPickupEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            // Passes the player's m_284548_ value and the picked-up stack to repairCarrier.
            if (runtime != null) runtime.repairCarrier(player.m_284548_(), event.getStack());
        }
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            // Closing any container settles the player's pending blueprint projections.
            if (runtime != null) runtime.settlePendingBlueprintProjections(player);
        }
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "container opened");
        }
    }
}
