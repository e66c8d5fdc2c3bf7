package com.renvivel.goeticlegacy.common.structure;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injects prefab blueprint items into loot tables when they are loaded.
 *
 * Uses {@link LootTableLoadEvent}.
 * Goety's chest loot tables live in a goety namespace, so those are matched
 * separately from other {@code chests/*} tables.
 *
 * Loot chances are configurable via {@code Config.PREFAB_LOOT}:
 * <ul>
 *   <li>Vanilla chests</li>
 *   <li>Goety chests</li>
 *   <li>Treasure pouches</li>
 * </ul>
 *
 * Pool probabilities are computed so that the <em>effective</em> drop chance
 * equals the configured value regardless of how many blueprint templates exist.
 * An empty (air) entry fills the remaining weight to hit the target chance.
 *
 * Pools are built lazily on the first loot table load for which prefab
 * templates are available.
 * Calling {@link #forceBuildPools()} resets the flag and rebuilds the pools
 * immediately from the current template set.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PrefabLootInjector {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabLootInjector.class);

    // Built lazily once prefab templates are available
    private static int totalBlueprintWeight = -1;
    private static LootPool vanillaChestPool;
    private static LootPool goetyChestPool;
    private static LootPool treasurePouchPool;
    private static Set<String> treasurePouchIdsCache = null;
    private static boolean poolsBuilt = false;

    /** Reset the build flag and rebuild pools from the current template set. */
    public static void forceBuildPools() {
        poolsBuilt = false;
        buildPoolsIfNeeded();
    }

    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        buildPoolsIfNeeded();

        ResourceLocation id = event.getName();
        String namespace = id.m_135827_();
        String path = id.m_135815_();

        LootPool poolToAdd = null;

        // Pouch ids are checked first, so a listed id that also has a chests/ path gets the pouch
        // pool rather than a chest pool.
        if (treasurePouchIdsCache != null && treasurePouchIdsCache.contains(id.toString())) {
            poolToAdd = treasurePouchPool;
        } else if (namespace.contains("goety") && path.startsWith("chests/")) {
            poolToAdd = goetyChestPool;
        } else if (path.startsWith("chests/")) {
            poolToAdd = vanillaChestPool;
        }

        if (poolToAdd != null) {
            event.getTable().addPool(poolToAdd);
            LOGGER.info("Injected blueprint pool ({}% chance) into {}", getChanceForId(id), id);
        }
    }

    /**
     * Fires after the server has started.
     * Rebuilds the pools from the current template set.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Rebuilding here replaces pools built during earlier loot loads with ones drawn from the
        // template set present once the server is up.
        forceBuildPools();
        // Only the vanilla pool is checked, so this reports MISSING when no templates are
        // available or when the vanilla chance disables that tier.
        LOGGER.info("Loot injection verified after server start: pools {}", vanillaChestPool != null ? "ready" : "MISSING");
    }

    private static String getChanceForId(ResourceLocation id) {
        if (treasurePouchIdsCache != null && treasurePouchIdsCache.contains(id.toString())) {
            // The cast truncates, so a chance of 0.125 is logged as 12.
            return String.valueOf((int)(Config.PREFAB_LOOT.treasurePouchChance.get().doubleValue() * 100));
        }
        // This mirrors the branch order in onLootTableLoad but skips the chests/ test, so it
        // should only be called for ids that already matched a pool.
        if (id.m_135827_().contains("goety")) {
            return String.valueOf((int)(Config.PREFAB_LOOT.goetyChestChance.get().doubleValue() * 100));
        }
        return String.valueOf((int)(Config.PREFAB_LOOT.vanillaChestChance.get().doubleValue() * 100));
    }

    private static void buildPoolsIfNeeded() {
        if (poolsBuilt) return;
        List<String> available = PrefabTemplateManager.getInstance().getAvailablePrefabs();
        if (available.isEmpty()) return;
        // The flag is set only after a non-empty template list is found, so loads that happen
        // before templates exist keep retrying instead of locking in empty pools.
        poolsBuilt = true;

        // The pouch id set is snapshotted from config at build time, and later config edits take
        // effect only on the next rebuild.
        treasurePouchIdsCache = new HashSet<>(Config.PREFAB_LOOT.treasurePouchIds.get());

        // Compute total blueprint weight
        totalBlueprintWeight = 0;
        PrefabTemplateManager mgr = PrefabTemplateManager.getInstance();
        for (String name : available) {
            PrefabTemplateManager.GoeticMeta meta = mgr.getMeta(name);
            totalBlueprintWeight += meta.dropWeight;
        }

        double vanillaChance = Config.PREFAB_LOOT.vanillaChestChance.get();
        double goetyChance = Config.PREFAB_LOOT.goetyChestChance.get();
        double pouchChance = Config.PREFAB_LOOT.treasurePouchChance.get();

        vanillaChestPool = buildPool(vanillaChance, available, mgr, "vanilla_chest");
        goetyChestPool = buildPool(goetyChance, available, mgr, "goety_chest");
        treasurePouchPool = buildPool(pouchChance, available, mgr, "treasure_pouch");

        LOGGER.info("Blueprint loot pools built: {} templates, total weight={}, vanilla={}%, goety={}%, pouch={}%",
                available.size(), totalBlueprintWeight,
                (int)(vanillaChance * 100), (int)(goetyChance * 100), (int)(pouchChance * 100));
    }

    /**
     * Builds a loot pool whose effective drop chance equals {@code chance}.
     * Returns null if {@code chance} is not greater than 0 or exceeds 1.
     *
     * With rolls=1 and exactly one entry fired per roll, the probability of a
     * blueprint drop equals {@code totalBlueprintWeight / pool.totalWeight}.
     * When {@code chance < 1.0}, an air entry is added so that the total pool
     * weight satisfies:
     * <pre>
     *   effectiveChance = totalBlueprintWeight / (totalBlueprintWeight + emptyWeight) = chance
     *   emptyWeight = totalBlueprintWeight * (1 - chance) / chance
     * </pre>
     */
    private static LootPool buildPool(double chance, List<String> templates, PrefabTemplateManager mgr, String tierName) {
        // A chance of zero or below disables the tier, and returning null here makes
        // onLootTableLoad skip injection for every table of that tier.
        if (chance <= 0.0 || chance > 1.0) return null;

        // One roll with no luck bonus, so each entry's chance stays proportional to its weight
        // alone.
        LootPool.Builder builder = LootPool.m_79043_()
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_165135_(ConstantValue.m_165692_(0.0F))
                .name("goeticlegacy:blueprints_" + tierName);

        for (String name : templates) {
            PrefabTemplateManager.GoeticMeta meta = mgr.getMeta(name);
            ItemStack blueprint = PrefabBlueprintItem.createReady(ModItems.PREFAB_BLUEPRINT.get(), name);
            builder.m_79076_(PrefabBlueprintLootEntry
                    .lootEntry(blueprint)
                    .m_79707_(meta.dropWeight));
        }

        // Fill remaining weight units with an empty (air) entry so effective chance = target
        if (chance < 1.0) {
            // With chance 0.25 and total weight 30, the empty weight is round(30 * 0.75 / 0.25) =
            // 90, so 30 of 120 weight units give a blueprint. The rounding means the real chance
            // only approximates the target when the ratio is not a whole number.
            int emptyWeight = (int) Math.round(totalBlueprintWeight * (1.0 - chance) / chance);
            builder.m_79076_(LootItem
                    .m_79579_(Items.f_41852_)
                    .m_79707_(emptyWeight));
        }

        return builder.m_79082_();
    }
}
