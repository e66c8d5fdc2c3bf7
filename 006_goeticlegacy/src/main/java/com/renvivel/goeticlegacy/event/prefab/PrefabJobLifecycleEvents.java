/*
 * Ties the prefab job runtime, the structure workshop runtime and prefab interaction sessions to
 * server and player lifecycle events. Server start recovers both runtimes, and server stop clears
 * the shared session and resync state and then stops them. Every server tick drives the active
 * runtimes, the two resync queues and per-player session validation. Player events either resync
 * the player's blueprints through the active job runtime or cancel the player's interaction
 * session with a reason string. Handlers that use an active runtime skip that work when active()
 * returns null.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobCoordinator;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabFinalSectionResync;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabPlaceholderResync;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopRuntime;

import java.io.IOException;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prefab-runtime lifecycle events. A recovery failure is logged and disables new
 * transactional deployments instead of aborting server startup.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PrefabJobLifecycleEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobLifecycleEvents.class);

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private PrefabJobLifecycleEvents() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Each runtime starts in its own try block, so a job recovery failure still lets the
        // workshop start. Neither failure aborts server startup, but only IOException and
        // RuntimeException are caught.
        try {
            PrefabJobRuntime.Started started = PrefabJobRuntime.start(event.getServer());
            PrefabJobCoordinator.RecoveryReport report = started.report();
            LOGGER.info("Prefab Job runtime recovered: total={}, active={}, conflicted={}",
                    report.total(), report.active(), report.conflicted());
        } catch (IOException | RuntimeException exception) {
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
        // Session and resync state is cleared before either runtime is stopped.
        PrefabInteractionSessionManager.clearAll();
        PrefabPlaceholderResync.clear();
        PrefabFinalSectionResync.clear();
        PrefabJobRuntime.stop(event.getServer());
        StructureWorkshopRuntime.stop();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime != null) {
            // The per-tick budget is the largest of three config limits. With 64, 256 and 128, for
            // example, the runtime gets 256.
            int ceiling = Math.max(
                    Config.PREFAB_CONFIG.maxBlocksPerTick.get(),
                    Math.max(
                            Config.PREFAB_CONFIG.manifestMaxBlocksPerTick.get(),
                            Config.PREFAB_CONFIG.platformMaxBlocksPerTick.get()));
            runtime.tick(ceiling);
        }
        StructureWorkshopRuntime workshop = StructureWorkshopRuntime.active();
        if (workshop != null) {
            workshop.tick();
        }
        // The server is looked up through ServerLifecycleHooks rather than taken from the event;
        // the resync queues and session checks run only when it is non-null.
        net.minecraft.server.MinecraftServer server =
                net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            PrefabPlaceholderResync.tick(server);
            PrefabFinalSectionResync.tick(server);
        }
        // Every online player's session is validated on each tick, after the runtimes and resync
        // queues have run.
        if (server != null) {
            for (net.minecraft.server.level.ServerPlayer player : server.m_6846_().m_11314_()) {
                PrefabInteractionSessionManager.validateOrCancel(player);
            }
        }
    }

    /**
     * On login the active runtime resends the player's blueprints; with no active runtime nothing
     * is sent.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime != null) runtime.syncPlayerBlueprints(player);
        }
    }

    /**
     * Blueprints are synced to the player object delivered by the clone event, so the copied
     * player has them as well.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime != null) runtime.syncPlayerBlueprints(player);
        }
    }

    /**
     * The interaction session is cancelled before the blueprint resync, both on a dimension change
     * and on respawn below.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "dimension changed");
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime != null) runtime.syncPlayerBlueprints(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "player respawned");
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime != null) runtime.syncPlayerBlueprints(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "disconnected");
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "player died");
        }
    }

    /**
     * Only positive damage cancels; a hurt event with zero damage leaves the session running.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getAmount() > 0.0f
                && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "player hurt");
        }
    }

    @SubscribeEvent
    public static void onPlayerTeleport(EntityTeleportEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "player teleported");
        }
    }

    /**
     * The picked-up stack is passed with the player's level to repairCarrier.
     */
    @SubscribeEvent
    public static void onItemPickup(PlayerEvent.ItemPickupEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime != null) runtime.repairCarrier(player.m_284548_(), event.getStack());
        }
    }

    /**
     * Closing any container settles the player's pending blueprint projections, whereas opening
     * one, below, cancels the interaction session.
     */
    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            if (runtime != null) {
                runtime.settlePendingBlueprintProjections(player);
            }
        }
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PrefabInteractionSessionManager.cancel(player, "container opened");
        }
    }
}
