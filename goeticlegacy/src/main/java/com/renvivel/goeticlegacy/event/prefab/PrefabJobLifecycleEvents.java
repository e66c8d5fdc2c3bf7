/*
 * Connects the prefab job runtime, template import, structure preview, structure workshop and
 * several per-player prefab services to Forge server lifecycle, tick and player events. On server
 * start the prefab runtime and the workshop each start in their own try block, so a failure in one
 * is logged and does not stop the other. Shutdown is split in two: the stopping hook tells
 * services to wind down, and the stopped hook clears the static per-player caches before stopping
 * the runtimes last. Each server tick drives whichever runtimes are active, and player events
 * either resync blueprints or cancel the player's interaction session.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobCoordinator;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionManufacturingService;
import com.renvivel.goeticlegacy.common.prefab.material.DesignCaptureSelectionService;
import com.renvivel.goeticlegacy.common.prefab.material.DesignCaptureService;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewService;
import com.renvivel.goeticlegacy.common.prefab.storage.TemplateImportService;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabFinalSectionResync;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabPlaceholderResync;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopRuntime;
import com.renvivel.goeticlegacy.network.prefab.PacketBlueprintImportChunk;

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
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No bus is given, so the default FORGE event bus applies, the same one the other event
 * subscribers here name explicitly.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PrefabJobLifecycleEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobLifecycleEvents.class);

    private PrefabJobLifecycleEvents() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            PrefabJobRuntime.Started started = PrefabJobRuntime.start(event.getServer());
            // The import service takes the blob store of the runtime just started, so it can only
            // start after PrefabJobRuntime.start succeeds; if start throws, neither import nor
            // preview is started.
            TemplateImportService.start(event.getServer(), started.runtime().blobs());
            StructurePreviewService.start(event.getServer());
            PrefabJobCoordinator.RecoveryReport report = started.report();
            LOGGER.info("Prefab Job runtime recovered: total={}, active={}, conflicted={}",
                    report.total(), report.active(), report.conflicted());
        } catch (IOException | RuntimeException exception) {
            // Catching both exception kinds keeps a failed recovery from aborting server start;
            // the failure is only logged.
            LOGGER.error("Prefab Job recovery failed; new transactional deployments are disabled", exception);
        }
        // A separate try block lets the workshop start even when prefab recovery failed above.
        try {
            StructureWorkshopRuntime.start(event.getServer());
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Structure workshop recovery failed; workshop jobs are disabled", exception);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Runs while the server is still shutting down; the job runtime and import service get a
        // second, final call in onServerStopped.
        PrefabJobRuntime.stopping(event.getServer());
        TemplateImportService.stopping(event.getServer());
        StructurePreviewService.stop(event.getServer());
        BlueprintAcquisitionEvents.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TemplateImportService.stopped(event.getServer());
        // Preview stop and acquisition clear are called in both shutdown hooks, so each runs twice
        // per shutdown.
        StructurePreviewService.stop(event.getServer());
        BlueprintAcquisitionEvents.clear();
        PacketBlueprintImportChunk.clearAll();
        PrefabInteractionSessionManager.clearAll();
        DesignCaptureSelectionService.clearAll();
        PrefabPlaceholderResync.clear();
        PrefabFinalSectionResync.clear();
        // The runtimes are stopped only after every static cache above has been cleared.
        PrefabJobRuntime.stop(event.getServer());
        StructureWorkshopRuntime.stop();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work below runs once per server tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Expired import chunks are pruned every tick, even when no job runtime is active.
        PacketBlueprintImportChunk.pruneExpired();
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) {
            // Passes the largest of the three per-tick block limits as one ceiling; for example
            // limits of 64, 256 and 128 give 256.
            int ceiling = Math.max(Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick),
                    Math.max(Config.read(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick),
                            Config.read(Config.PREFAB_CONFIG.platformMaxBlocksPerTick)));
            runtime.tick(ceiling);
        }
        StructureWorkshopRuntime workshop = StructureWorkshopRuntime.active();
        if (workshop != null) workshop.tick();
        // The server comes from ServerLifecycleHooks rather than the event, so the resync and
        // service ticks are skipped while it is null.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            PrefabPlaceholderResync.tick(server);
            PrefabFinalSectionResync.tick(server);
            ConstructionManufacturingService.tick(server);
            DesignCaptureService.tick(server);
        }
        if (server != null) {
            // Every online player's interaction session is rechecked each tick and cancelled if
            // validateOrCancel rejects it.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PrefabInteractionSessionManager.validateOrCancel(player);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) {
            runtime.syncPlayerBlueprints(player);
        }
    }

    /**
     * Syncs blueprints to the new player entity that replaces the old one after death or a
     * dimension return.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) {
            runtime.syncPlayerBlueprints(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The session and capture selection are cancelled before the blueprint resync for the new
        // dimension.
        PrefabInteractionSessionManager.cancel(player, "dimension changed");
        DesignCaptureSelectionService.cancel(player);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) {
            runtime.syncPlayerBlueprints(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabInteractionSessionManager.cancel(player, "player respawned");
        DesignCaptureSelectionService.cancel(player);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) {
            runtime.syncPlayerBlueprints(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Logout drops the player's pending import chunks by UUID and discards, rather than
        // cancels, the capture selection; no blueprint sync is done.
        PacketBlueprintImportChunk.clearForPlayer(player.getUUID());
        PrefabInteractionSessionManager.cancel(player, "disconnected");
        DesignCaptureSelectionService.discard(player);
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
        // The negated comparison also returns for a NaN amount, so only positive damage cancels
        // the session.
        if (!(event.getAmount() > 0.0F)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PrefabInteractionSessionManager.cancel(player, "player hurt");
    }

    @SubscribeEvent
    public static void onPlayerTeleport(EntityTeleportEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "player teleported");
        }
    }

    @SubscribeEvent
    public static void onItemPickup(PlayerEvent.ItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) {
            // Each stack a server player picks up is passed to the active runtime for carrier
            // repair in that player's level.
            runtime.repairCarrier(player.serverLevel(), event.getStack());
        }
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) {
            // Closing any container settles the player's pending blueprint projections when a
            // runtime is active.
            runtime.settlePendingBlueprintProjections(player);
        }
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Opening any container cancels the player's current interaction session.
            PrefabInteractionSessionManager.cancel(player, "container opened");
        }
    }
}
