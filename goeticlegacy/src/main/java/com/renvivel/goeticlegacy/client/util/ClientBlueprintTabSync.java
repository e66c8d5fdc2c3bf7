/*
 * Pushes a blueprint template snapshot into the cache and rebuilds the contents of the creative
 * blueprint tab. The rebuild is deferred while no client level exists. Two static flags coordinate
 * this: rebuildPending records a rebuild still owed, and rebuilding blocks a second rebuild from
 * starting while one runs. rebuildIfNeeded is the retry path. It rebuilds when a deferral is
 * pending, or when the cache has data but the tab holds only its placeholder. After each build, a
 * JEI refresh is requested and an open creative screen may have the tab selected again.
 */
package com.renvivel.goeticlegacy.client.util;

import com.renvivel.goeticlegacy.client.compat.jei.BlueprintJeiRefreshBridge;
import com.renvivel.goeticlegacy.client.prefab.creative.BlueprintCategoryBar;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;
import com.renvivel.goeticlegacy.mixin.gui.CreativeModeInventoryScreenAccessor;
import com.renvivel.goeticlegacy.registries.ModTabs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientBlueprintTabSync {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientBlueprintTabSync.class);
    /**
     * Set when a rebuild was skipped, either because there was no level or because a rebuild was
     * already running. It is cleared only by a completed build or by reset().
     */
    private static boolean rebuildPending;
    /**
     * True only while rebuild() runs. A call that arrives during a rebuild records a pending
     * rebuild instead of running again.
     */
    private static boolean rebuilding;

    private ClientBlueprintTabSync() {}

    public static void apply(List<BlueprintTemplateCache.TemplateInfo> prefabs, List<String> starters) {
        ClientBlueprintCache.setTemplateData(prefabs, starters);

        Minecraft minecraft = Minecraft.m_91087_();
        // One more than prefabs plus starters. For example, 3 prefabs and 2 starters give 6, while
        // an empty snapshot gives 1, the same count as the placeholder-only tab.
        int snapshotEntries = 1 + prefabs.size() + starters.size();
        int beforeItems = ModTabs.BLUEPRINT_TAB.get().m_260957_().size();
        // Building needs the level's features and registry access. Without a level, the cache is
        // still updated above and the rebuild is only marked pending.
        if (minecraft.f_91073_ == null) {
            rebuildPending = true;
            LOGGER.warn(
                    "[PrefabBlueprintSync] Received template snapshot (prefabs={}, starters={}, snapshotEntries={}) before client level was ready; cache updated but tab rebuild was deferred (currentItems={}).",
                    prefabs.size(),
                    starters.size(),
                    snapshotEntries,
                    beforeItems
            );
            return;
        }

        rebuild("snapshot", minecraft, snapshotEntries, beforeItems);
    }

    public static boolean rebuildIfNeeded(String reason) {
        Minecraft minecraft = Minecraft.m_91087_();

        // A rebuild in progress makes this return false with both flags unchanged.
        if (rebuilding) {
            return false;
        }

        int snapshotEntries = snapshotEntryCount();
        int currentItems = ModTabs.BLUEPRINT_TAB.get().m_260957_().size();
        // Data exists once there is at least one prefab or starter. placeholderOnly then means the
        // tab is stale. For example, snapshotEntries 4 with currentItems 1 gives true.
        boolean cacheHasData = snapshotEntries > 1;
        boolean placeholderOnly = cacheHasData && currentItems <= 1;
        // With no level, the call only records a stale tab as pending and returns false.
        if (minecraft.f_91073_ == null) {
            if (placeholderOnly) {
                rebuildPending = true;
            }
            return false;
        }

        // There is nothing to do when no rebuild is owed and the tab already shows more than the
        // placeholder.
        if (!rebuildPending && !placeholderOnly) {
            return false;
        }

        // True means a rebuild ran, not that it produced more than the placeholder.
        rebuild(reason, minecraft, snapshotEntries, currentItems);
        return true;
    }

    public static void reset() {
        rebuildPending = false;
        rebuilding = false;
    }

    private static int snapshotEntryCount() {
        return 1 + BlueprintTemplateCache.getAvailablePrefabs().size() + BlueprintTemplateCache.getAvailableStarters().size();
    }

    private static void rebuild(String reason, Minecraft minecraft, int snapshotEntries, int beforeItems) {
        // The nested request is remembered, so a later rebuildIfNeeded call repeats it.
        if (rebuilding) {
            rebuildPending = true;
            return;
        }
        rebuilding = true;
        int prefabCount = BlueprintTemplateCache.getAvailablePrefabs().size();
        int starterCount = BlueprintTemplateCache.getAvailableStarters().size();
        try {
            // Builds the tab with the level's enabled features, an operator-permission flag that
            // is false when no player exists, and the level's registry access. Callers must have
            // checked that the level is non-null.
            ModTabs.BLUEPRINT_TAB.get().m_269498_(new CreativeModeTab.ItemDisplayParameters(
                    minecraft.f_91073_.m_246046_(),
                    minecraft.f_91074_ != null && minecraft.f_91074_.m_20310_(2),
                    minecraft.f_91073_.m_9598_()
            ));
            // If building throws, this line is skipped and the exception propagates, leaving
            // rebuildPending as it was.
            rebuildPending = false;
            int afterItems = ModTabs.BLUEPRINT_TAB.get().m_260957_().size();
            // This warns when the snapshot has entries but the rebuilt tab still shows at most the
            // placeholder.
            if (snapshotEntries > 1 && afterItems <= 1) {
                LOGGER.warn(
                        "[PrefabBlueprintSync] Blueprint tab rebuild still produced only the empty placeholder: prefabs={}, starters={}, snapshotEntries={}, beforeItems={}, afterItems={}, playerReady={}, reason={}",
                        prefabCount,
                        starterCount,
                        snapshotEntries,
                        beforeItems,
                        afterItems,
                        minecraft.f_91074_ != null,
                        reason
                );
            } else {
                LOGGER.debug(
                        "[PrefabBlueprintSync] Applied template snapshot and rebuilt tab: prefabs={}, starters={}, snapshotEntries={}, items={} (before={}), playerReady={}, screen={}, reason={}",
                        prefabCount,
                        starterCount,
                        snapshotEntries,
                        afterItems,
                        beforeItems,
                        minecraft.f_91074_ != null,
                        minecraft.f_91080_ == null ? "none" : minecraft.f_91080_.getClass().getSimpleName(),
                        reason
                );
            }
            // The refresh request and tab reselection run after every build that completes,
            // including the warning case.
            BlueprintJeiRefreshBridge.requestRefresh();
            // Runs only when a creative inventory screen is open and the category bar reports the
            // blueprint tab as active. The tab is then selected again through the mixin accessor.
            if (minecraft.f_91080_ instanceof CreativeModeInventoryScreen creativeScreen
                    && BlueprintCategoryBar.isTabActive()) {
                ((CreativeModeInventoryScreenAccessor) creativeScreen).goetic$selectTab(ModTabs.BLUEPRINT_TAB.get());
            }
        } finally {
            // Releasing the guard in finally matters after an exception. Without it, every later
            // rebuild would only set rebuildPending and never run.
            rebuilding = false;
        }
    }
}
