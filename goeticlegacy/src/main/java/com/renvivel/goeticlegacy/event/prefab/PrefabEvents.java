/*
 * Keeps the blueprint template data seen by players in step with the server's
 * PrefabTemplateManager, and reverts a staff mode when a player leaves creative. A reload listener
 * reloads the manager, then refreshes the static BlueprintTemplateCache, sends a sync packet to
 * every online player and, on a non-dedicated server, rebuilds the blueprint creative tab. Player
 * login refreshes the cache the same way and sends one snapshot to the joining player. Packets are
 * built from BlueprintTemplateCache, so `setCacheFromManager` must run before any send.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateMetadata;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintTemplates;
import com.renvivel.goeticlegacy.registries.ModTabs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class PrefabEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabEvents.class);

    /**
     * Both overrides capture the same manager singleton. The first reloads it and returns null
     * because no data is passed on, and the second publishes the result through
     * `afterManagerReload`.
     */
    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        PrefabTemplateManager manager = PrefabTemplateManager.getInstance();
        event.addListener(new SimplePreparableReloadListener<Void>() {
            @Override
            protected Void m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
                // The template count is logged after the reload, and the starters directory is
                // only handled once that reload has run.
                manager.reload(resourceManager);
                LOGGER.info("PrefabTemplateManager reloaded with {} templates (prepare phase)", manager.getAvailablePrefabs().size());
                PrefabTemplateManager.ensureStartersDirectory(resourceManager);
                return null;
            }

            @Override
            protected void m_5787_(Void data, ResourceManager resourceManager, ProfilerFiller profiler) {
                afterManagerReload(manager);
            }

            @Override
            public String m_7812_() {
                // Fixed name under which this listener is registered.
                return "goeticlegacy_prefab_reloader";
            }
        });
    }

    // Sync templates when a player logs in (single-player or dedicated server)
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return; // client-level guard

        // The cast relies on the client-level guard above, so only server-side player entities
        // reach it.
        ServerPlayer player = (ServerPlayer) event.getEntity();

        PrefabTemplateManager manager = PrefabTemplateManager.getInstance();

        // Always set cache from manager
        setCacheFromManager(manager);

        // Gather data and send a single sync packet to the joining player
        var prefabs = BlueprintTemplateCache.getAllTemplates();
        // Both lists are read from the cache just refreshed, so this packet matches the manager's
        // current state.
        var starters = BlueprintTemplateCache.getAvailableStarters();
        sendSyncPacket(player, prefabs, starters);

        // `noLoot` counts entries whose drop weight is 0 or less, which includes every template
        // whose loot is disabled, because the cache stores 0 for those.
        LOGGER.info("[PrefabBlueprintSync] Sent template snapshot to player {} (uuid={}, dedicated={}, entries={}, starters={}, noLoot={})",
            player.m_7755_().getString(), player.m_20148_(), player.m_20194_().m_6982_(), prefabs.size(), starters.size(), prefabs.stream().filter(t -> t.dropWeight() <= 0.0f).count()
        );
    }

    // Auto-revert staff state when leaving creative mode
    @SubscribeEvent
    public static void onGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (event.getNewGameMode() == GameType.CREATIVE) return; // Only act when leaving creative

        Player player = event.getEntity();
        // Guards against a null entity before reading its hands.
        if (player == null) return;

        // Check both hands for staff and revert COPY mode (4) to PREVIEW (0)
        ItemStack[] hands = {player.m_21205_(), player.m_21206_()};
        // Each hand is checked on its own, so staffs held in both hands are both reverted.
        for (ItemStack stack : hands) {
            if (stack.m_41720_() instanceof VoidShapingStaff) {
                byte action = StaffState.getBlueprintAction(stack);
                if (action == 4) {
                    // Setting action 0 alone would leave the copy corner and capture id on the
                    // stack, so both are cleared with it.
                    StaffState.setBlueprintAction(stack, (byte) 0);
                    StaffState.clearCreatePos1(stack);
                    StaffState.clearCreateCaptureId(stack);
                    LOGGER.info("Auto-reverted staff COPY→PREVIEW on gamemode change for player {}", player.m_7755_().getString());
                }
            }
        }
    }

    // Common helpers
    private static void afterManagerReload(PrefabTemplateManager manager) {
        // Any exception during sync is only logged, so a failed broadcast never escapes the reload
        // listener.
        try {
            setCacheFromManager(manager);

            // Broadcast sync to all online players
            var server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            // With no running server the cache is still refreshed, but no packets are sent and no
            // tab is rebuilt.
            if (server != null) {
                for (var player : server.m_6846_().m_11314_()) {
                    // Each online player gets the full template and starter lists in a single
                    // packet.
                    sendSyncPacket(player, BlueprintTemplateCache.getAllTemplates(), BlueprintTemplateCache.getAvailableStarters());
                }
                
                // Rebuild blueprint creative tab if this is not a dedicated server
                if (!server.m_6982_()) {
                    // Uses the fixed `FeatureFlags.f_244332_` set, the flag `true` and the
                    // server's registry access, rather than any one player's level or permissions.
                    var itemDisplayParams = new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(
                        net.minecraft.world.flag.FeatureFlags.f_244332_, 
                        true, 
                        server.m_206579_()
                    );
                    ModTabs.BLUEPRINT_TAB.get().m_269498_(itemDisplayParams);
                    // Logs 0 when `m_260957_()` returns null, so the debug line cannot throw.
                    LOGGER.debug("Rebuilt blueprint tab after reload ({} items)", 
                        ModTabs.BLUEPRINT_TAB.get().m_260957_() != null ? 
                            ModTabs.BLUEPRINT_TAB.get().m_260957_().size() : 0);
                }
            }
        } catch (Exception exception) {
            LOGGER.warn("Failed to sync after template reload: {}", exception.getMessage());
        }
    }

    /**
     * Runs `creativeTemplates(false)` then `creativeTemplates(true)` and appends both results in
     * that order with no de-duplication. When loot is disabled the weight is stored as 0, so
     * lootEnabled=false with lootWeight=5 gives 0.0f. Null lang keys, names or descriptions become
     * empty strings.
     */
    private static void setCacheFromManager(PrefabTemplateManager manager) {
        List<BlueprintTemplateCache.TemplateInfo> prefabs = new ArrayList<>();
        for (boolean preferStarter : new boolean[]{false, true}) {
            for (TemplateDescriptor template : manager.creativeTemplates(preferStarter)) {
                TemplateMetadata metadata = template.metadata();
                Vec3i size = template.size();
                prefabs.add(new BlueprintTemplateCache.TemplateInfo(
                    template.id().path(),
                    metadata.rarity().getSerializedName(),
                    size.m_123341_(),
                    size.m_123342_(),
                    size.m_123343_(),
                    metadata.lootEnabled() ? metadata.lootWeight() : 0.0f,
                    Objects.requireNonNullElse(metadata.langKey(), ""),
                    Objects.requireNonNullElse(metadata.displayName(), ""),
                    Objects.requireNonNullElse(metadata.description(), "")
                ));
            }
        }
        // Called once with the finished list, together with the starter ids, which are the paths
        // from `creativeTemplates(true)`.
        BlueprintTemplateCache.setTemplateData(
            prefabs,
            manager.creativeTemplates(true).stream().map(descriptor -> descriptor.id().path()).toList()
        );
    }

    /**
     * Only acts when the player's level is a ServerLevel. It takes feature flags and registry
     * access from that level, and catches and logs any failure.
     */
    private static void rebuildBlueprintTab(Player player) {
        if (player.m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            try {
                var itemDisplayParams = new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(
                    serverLevel.m_246046_(),
                    player.m_20310_(2), // whether the player has permission level 2
                    serverLevel.m_9598_()
                );
                ModTabs.BLUEPRINT_TAB.get().m_269498_(itemDisplayParams);
                LOGGER.debug("Rebuilt blueprint tab ({} items)", ModTabs.BLUEPRINT_TAB.get().m_260957_().size());
            } catch (Exception exception) {
                LOGGER.warn("Failed to rebuild blueprint tab: {}", exception.getMessage());
            }
        }
    }

    /**
     * PacketDistributor.PLAYER targets only this player. Templates and starters travel together in
     * one PacketSyncBlueprintTemplates.
     */
    private static void sendSyncPacket(ServerPlayer player,
                                       java.util.List<BlueprintTemplateCache.TemplateInfo> prefabs,
                                       java.util.List<String> starters) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketSyncBlueprintTemplates(prefabs, starters));
    }

}
