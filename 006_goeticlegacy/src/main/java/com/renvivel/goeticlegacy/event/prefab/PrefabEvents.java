/*
 * Keeps the blueprint template list that clients see in step with the server's prefab templates.
 * During a resource reload, a listener reloads PrefabTemplateManager in the prepare step. Its
 * apply step then rebuilds BlueprintTemplateCache and pushes a PacketSyncBlueprintTemplates
 * snapshot to every online player. On login, the same kind of snapshot is built and sent to the
 * joining player alone. Each snapshot lists the available templates with rarity, size and drop
 * weight, ordered by rarity then name, together with the scanned starters. A separate handler
 * clears a staff's copy state when its holder leaves creative mode.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side reload hooks.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class PrefabEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabEvents.class);

    /**
     * Registers one reload listener per AddReloadListenerEvent; the manager singleton is fetched
     * once here and shared by both reload steps.
     */
    @SubscribeEvent
    public static void onAddReloadListener(final net.minecraftforge.event.AddReloadListenerEvent event) {
        final PrefabTemplateManager manager = PrefabTemplateManager.getInstance();
        event.addListener(new SimplePreparableReloadListener<Void>() {
            // The prepare step does the real work: it reloads the manager from the new resource
            // manager and then makes sure the starters directory exists. It returns null because
            // no value needs to reach the apply step.
            @Override
            protected Void m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
                manager.reload(resourceManager);
                LOGGER.info("PrefabTemplateManager reloaded with {} templates (prepare phase)", manager.getAvailablePrefabs().size());
                PrefabTemplateManager.ensureStartersDirectory(resourceManager);
                return null;
            }

            // The apply step only refreshes the cache and syncs players, so it relies on the
            // prepare step having already reloaded the manager.
            @Override
            protected void m_5787_(Void input, ResourceManager resourceManager, ProfilerFiller profiler) {
                afterManagerReload(manager);
            }

            // Name under which this listener is reported during a reload.
            @Override
            public String m_7812_() {
                return "goeticlegacy_prefab_reloader";
            }
        });
    }

    /**
     * Builds a fresh snapshot on every login instead of reading the cache. It also overwrites the
     * shared cache with that snapshot, which reload-time syncs later read back.
     */
    @SubscribeEvent
    public static void onPlayerLogin(final net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        final net.minecraft.server.level.ServerPlayer player = (net.minecraft.server.level.ServerPlayer) event.getEntity();
        final PrefabTemplateManager manager = PrefabTemplateManager.getInstance();
        final List<BlueprintTemplateCache.TemplateInfo> prefabs = new java.util.ArrayList<>();
        for (String name : manager.getAvailablePrefabs()) {
            // Names that the manager lists but isTemplateAvailable rejects are left out of the
            // snapshot entirely.
            if (!PrefabTemplateManager.isTemplateAvailable(name)) continue;
            String rarity = manager.getRarity(name).getSerializedName();
            // Dimensions stay 0 when the file is too large, when loadTemplate returns null, or
            // when loading throws.
            int sx = 0, sy = 0, sz = 0;
            long sz_bytes = manager.getTemplateFileSize(name);
            // Only files of at most 1,048,576 bytes (1 MiB) are loaded to read their size. For
            // example, a 2 MiB template is listed as 0×0×0 without ever being loaded.
            if (sz_bytes <= 1_048_576) {
                try {
                    net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate t = manager.loadTemplate(name);
                    if (t != null) {
                        net.minecraft.core.Vec3i sz3 = t.m_163801_();
                        sx = sz3.m_123341_(); sy = sz3.m_123342_(); sz = sz3.m_123343_();
                    }
                } catch (Throwable t) {
                    LOGGER.warn("Failed to load template '{}' for size: {}", name, t.getMessage());
                }
            }
            float dropWeight = manager.getMeta(name).dropWeight;
            prefabs.add(new BlueprintTemplateCache.TemplateInfo(name, rarity, sx, sy, sz, dropWeight));
        }
        // Sorts by PrefabRarity ordinal, then by name. A rarity string that fromStringOrDefault
        // cannot match sorts as COMMON, so two equal-rarity templates "tower" and "hut" end up as
        // "hut", "tower".
        prefabs.sort(Comparator.comparingInt((BlueprintTemplateCache.TemplateInfo info) -> {
            PrefabRarity r = PrefabRarity.fromStringOrDefault(info.rarity(), PrefabRarity.COMMON);
            return r.ordinal();
        }).thenComparing(BlueprintTemplateCache.TemplateInfo::name));
        // Starters are rescanned at every login rather than taken from the cache.
        final List<String> starters = PrefabTemplateManager.scanStarters();
        BlueprintTemplateCache.setTemplateData(prefabs, starters);
        sendSyncPacket(player, prefabs, starters);
        // The disabled count is the number of templates whose drop weight is 0 or less.
        LOGGER.info("[PrefabBlueprintSync] Sent template snapshot to player {} "
                        + "(uuid={}, dedicated={}, prefabs={}, starters={}, disabled={})",
                player.m_7755_().getString(),
                player.m_20148_(),
                player.m_20194_().m_6982_(),
                prefabs.size(),
                starters.size(),
                prefabs.stream().filter(info -> info.dropWeight() <= 0.0f).count());
    }

    /**
     * Acts only on a switch to a non-creative mode; a switch into creative returns at once.
     */
    @SubscribeEvent
    public static void onGameModeChange(final net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangeGameModeEvent event) {
        if (event.getNewGameMode() == net.minecraft.world.level.GameType.CREATIVE) return;
        net.minecraft.world.entity.player.Player player = event.getEntity();
        if (player == null) return;
        // Reset any COPY-state (4) staff in the player's hands back to PREVIEW (0)
        for (net.minecraft.world.item.ItemStack stack : new net.minecraft.world.item.ItemStack[]{player.m_21205_(), player.m_21206_()}) {
            // Only stacks whose item is a VoidShapingStaff are checked; staffs in any state other
            // than 4 are left unchanged.
            if (stack.m_41720_() instanceof com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff) {
                byte state = com.renvivel.goeticlegacy.common.prefab.util.StaffState.getBlueprintAction(stack);
                if (state == 4) {
                    com.renvivel.goeticlegacy.common.prefab.util.StaffState.setBlueprintAction(stack, (byte) 0);
                    // Besides resetting the action, this clears the stored first corner and
                    // capture id, so no partial copy selection survives the reset.
                    com.renvivel.goeticlegacy.common.prefab.util.StaffState.clearCreatePos1(stack);
                    com.renvivel.goeticlegacy.common.prefab.util.StaffState.clearCreateCaptureId(stack);
                    LOGGER.info("Auto-reverted staff COPY→PREVIEW on gamemode change for player {}", player.m_7755_().getString());
                }
            }
        }
    }

    // ── Helpers ──

    private static void afterManagerReload(PrefabTemplateManager manager) {
        // Refreshes the cache first, then sends the cache's lists, so each player receives the
        // data just rebuilt. Any Exception ends the whole step with only a warning, which can
        // leave later players in the loop unsynced.
        try {
            setCacheFromManager(manager);
            net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            // A null server means there are no players to sync, and the tab rebuild below is
            // skipped as well.
            if (server != null) {
                for (net.minecraft.server.level.ServerPlayer player : server.m_6846_().m_11314_()) {
                    sendSyncPacket(player, BlueprintTemplateCache.getAvailablePrefabs(), BlueprintTemplateCache.getAvailableStarters());
                }
            }
            // Integrated server: rebuild the creative tab locally.
            if (server != null && !server.m_6982_()) {
                // Display parameters use a fixed feature flag set, a permission flag of true, and
                // the server's registry lookup.
                var params = new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(
                        net.minecraft.world.flag.FeatureFlags.f_244332_, true,
                        server.m_206579_());
                ((net.minecraft.world.item.CreativeModeTab) com.renvivel.goeticlegacy.registries.ModTabs.BLUEPRINT_TAB.get())
                        .m_269498_(params);
                // The debug line reports 0 items when the tab's item collection is null.
                LOGGER.debug("Rebuilt blueprint tab after reload ({} items)",
                        ((net.minecraft.world.item.CreativeModeTab) com.renvivel.goeticlegacy.registries.ModTabs.BLUEPRINT_TAB.get()).m_260957_() != null
                                ? ((net.minecraft.world.item.CreativeModeTab) com.renvivel.goeticlegacy.registries.ModTabs.BLUEPRINT_TAB.get()).m_260957_().size() : 0);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to sync after template reload: {}", e.getMessage());
        }
    }

    /**
     * Builds the same snapshot as the login handler (availability filter, 1 MiB load limit,
     * rarity-then-name order) and rescans starters. It stores the result in the cache without
     * sending anything.
     */
    private static void setCacheFromManager(PrefabTemplateManager manager) {
        List<BlueprintTemplateCache.TemplateInfo> prefabs = new java.util.ArrayList<>();
        for (String name : manager.getAvailablePrefabs()) {
            if (!PrefabTemplateManager.isTemplateAvailable(name)) continue;
            String rarity = manager.getRarity(name).getSerializedName();
            int sx = 0, sy = 0, sz = 0;
            long sz_bytes = manager.getTemplateFileSize(name);
            if (sz_bytes <= 1_048_576) {
                try {
                    net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate t = manager.loadTemplate(name);
                    if (t != null) {
                        net.minecraft.core.Vec3i sz3 = t.m_163801_();
                        sx = sz3.m_123341_(); sy = sz3.m_123342_(); sz = sz3.m_123343_();
                    }
                } catch (Throwable t) {
                    LOGGER.warn("Failed to load template '{}': {}", name, t.getMessage());
                }
            }
            prefabs.add(new BlueprintTemplateCache.TemplateInfo(name, rarity, sx, sy, sz, manager.getMeta(name).dropWeight));
        }
        prefabs.sort(Comparator.comparingInt((BlueprintTemplateCache.TemplateInfo info) ->
                PrefabRarity.fromStringOrDefault(info.rarity(), PrefabRarity.COMMON).ordinal()
        ).thenComparing(BlueprintTemplateCache.TemplateInfo::name));
        BlueprintTemplateCache.setTemplateData(prefabs, PrefabTemplateManager.scanStarters());
    }

    /**
     * Rebuilds the blueprint tab from a player's level. Feature flags and registry access come
     * from that ServerLevel, and the permission flag from player.m_20310_(2). A non-server level
     * does nothing, and failures are only logged.
     */
    private static void rebuildBlueprintTab(Player player) {
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            try {
                var params = new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(
                        serverLevel.m_246046_(), player.m_20310_(2), serverLevel.m_9598_());
                ((net.minecraft.world.item.CreativeModeTab) com.renvivel.goeticlegacy.registries.ModTabs.BLUEPRINT_TAB.get())
                        .m_269498_(params);
                LOGGER.debug("Rebuilt blueprint tab ({} items)",
                        ((net.minecraft.world.item.CreativeModeTab) com.renvivel.goeticlegacy.registries.ModTabs.BLUEPRINT_TAB.get()).m_260957_().size());
            } catch (Exception e) {
                LOGGER.warn("Failed to rebuild blueprint tab: {}", e.getMessage());
            }
        }
    }

    /**
     * Sends the given lists to this one player only, through the mod's network channel.
     */
    private static void sendSyncPacket(net.minecraft.server.level.ServerPlayer player,
                                       List<BlueprintTemplateCache.TemplateInfo> prefabs,
                                       List<String> starters) {
        com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintTemplates(prefabs, starters)
        );
    }
}
