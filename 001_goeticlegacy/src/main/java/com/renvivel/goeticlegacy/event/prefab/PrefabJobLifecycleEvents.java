/*
 * Connects server lifecycle, tick and player events to the prefab job runtime and the services
 * around it. On start the runtime is recovered first and its blob store is handed to template
 * import before previews start. The structure workshop starts in its own try block, so a prefab
 * failure does not stop it. On stopping each service is told it is closing. On stopped the
 * per-session caches are cleared, and the runtime and workshop are stopped last. Each server tick
 * drives the runtime and the resync and manufacturing services. Player events cancel interaction
 * sessions, and the active runtime, if there is one, resyncs blueprint states.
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

/** Server lifecycle bridge for restoring and closing the transactional Prefab Job runtime. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PrefabJobLifecycleEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobLifecycleEvents.class);

    private PrefabJobLifecycleEvents() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            // The call returns both the runtime and a recovery report. If it throws, the later
            // starts in this block are skipped and only the error is logged.
            PrefabJobRuntime.Started started = PrefabJobRuntime.start(event.getServer());
            // Template import is given the recovered runtime's blob store, so it can only start
            // after the runtime above.
            TemplateImportService.start(event.getServer(), started.runtime().blobs());
            StructurePreviewService.start(event.getServer());
            PrefabJobCoordinator.RecoveryReport report = started.report();
            LOGGER.info("Prefab Job runtime recovered: total={}, active={}, conflicted={}",
                report.total(), report.active(), report.conflicted());
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Prefab Job recovery failed; new transactional deployments are disabled",
                exception);
        }
        // A separate try block means an exception from prefab recovery never prevents the workshop
        // from starting.
        try {
            StructureWorkshopRuntime.start(event.getServer());
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Structure workshop recovery failed; workshop jobs are disabled",
                exception);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The stopping phase only notifies each service. Full shutdown happens in onServerStopped,
        // and StructurePreviewService.stop and the retry clear are called again there.
        PrefabJobRuntime.stopping(event.getServer());
        TemplateImportService.stopping(event.getServer());
        StructurePreviewService.stop(event.getServer());
        BlueprintAcquisitionEvents.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The per-session state is cleared first. The prefab runtime and the workshop are stopped
        // at the end.
        TemplateImportService.stopped(event.getServer());
        StructurePreviewService.stop(event.getServer());
        BlueprintAcquisitionEvents.clear();
        PacketBlueprintImportChunk.clearAll();
        PrefabInteractionSessionManager.clearAll();
        DesignCaptureSelectionService.clearAll();
        PrefabPlaceholderResync.clear();
        PrefabFinalSectionResync.clear();
        PrefabJobRuntime.stop(event.getServer());
        StructureWorkshopRuntime.stop();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Forge fires the tick event in both phases. Skipping everything but END makes this work
        // run once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        PacketBlueprintImportChunk.pruneExpired();
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) {
            // The runtime receives a single budget: the largest of the three configured per-tick
            // limits. For example, limits of 64, 256 and 128 give a ceiling of 256.
            int ceiling = Math.max(
                Config.PREFAB_CONFIG.maxBlocksPerTick.get(),
                Math.max(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick.get(),
                    Config.PREFAB_CONFIG.platformMaxBlocksPerTick.get()));
            runtime.tick(ceiling);
        }
        StructureWorkshopRuntime workshop = StructureWorkshopRuntime.active();
        if (workshop != null) workshop.tick();
        // The fully qualified name refers to the same ServerLifecycleHooks that is imported above.
        // When no server is returned, the resync, manufacturing, capture and session checks are
        // all skipped.
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            PrefabPlaceholderResync.tick(server);
            PrefabFinalSectionResync.tick(server);
            ConstructionManufacturingService.tick(server);
            DesignCaptureService.tick(server);
        }
        if (server != null) {
            // Each player the server lists has its interaction session revalidated on every tick,
            // and the session is cancelled if the check fails.
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                PrefabInteractionSessionManager.validateOrCancel(player);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern check lets only server-side players through. When no runtime is active, no
        // blueprint sync is sent.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) runtime.syncPlayerBlueprints(player);
    }

    @SubscribeEvent
    public static void onPlayerClone(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) runtime.syncPlayerBlueprints(player);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The session and the capture selection are cancelled before the blueprint resync, for
        // both dimension changes and respawns.
        PrefabInteractionSessionManager.cancel(player, "dimension changed");
        DesignCaptureSelectionService.cancel(player);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) runtime.syncPlayerBlueprints(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabInteractionSessionManager.cancel(player, "player respawned");
        DesignCaptureSelectionService.cancel(player);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) runtime.syncPlayerBlueprints(player);
    }

    @SubscribeEvent
    public static void onPlayerLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // On logout, pending import chunks keyed by the player's UUID are dropped and the capture
        // selection is discarded rather than cancelled. No blueprint sync follows.
        PacketBlueprintImportChunk.clearForPlayer(player.m_20148_());
        PrefabInteractionSessionManager.cancel(player, "disconnected");
        DesignCaptureSelectionService.discard(player);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabInteractionSessionManager.cancel(player, "player died");
        DesignCaptureSelectionService.cancel(player);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only strictly positive damage cancels a session. Zero or negative amounts return early,
        // and so does NaN, because NaN > 0 is false.
        if (!(event.getAmount() > 0.0F)
            || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PrefabInteractionSessionManager.cancel(player, "player hurt");
    }

    @SubscribeEvent
    public static void onPlayerTeleport(EntityTeleportEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabInteractionSessionManager.cancel(player, "player teleported");
    }

    @SubscribeEvent
    public static void onItemPickup(net.minecraftforge.event.entity.player.PlayerEvent.ItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // The picked-up stack is passed to the runtime together with the player's level, so a
        // carrier can be repaired on pickup.
        if (runtime != null) runtime.repairCarrier(player.m_284548_(), event.getStack());
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // Blueprint projections that are still pending are settled when a container closes, but
        // only while a runtime is active.
        if (runtime != null) runtime.settlePendingBlueprintProjections(player);
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Opening any container cancels the player's interaction session, with the reason given.
        PrefabInteractionSessionManager.cancel(player, "container opened");
    }
}
