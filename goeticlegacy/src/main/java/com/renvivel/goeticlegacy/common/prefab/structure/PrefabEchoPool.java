/*
 * Picks one blueprint template for a player by weighted chance and returns a ready blueprint stack
 * for it. Templates count only when the template manager reports them available, the optional
 * rarity matches, the player has every listed advancement and the drop weight is positive.
 * Advancement keys that fail to parse or are not found make the template ineligible and are logged
 * once per template and key.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Weighted random selection of prefab blueprint templates. */
public final class PrefabEchoPool {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabEchoPool.class);
    /**
     * Shared across all calls and threads, so each template and advancement pair is warned about
     * at most once while the class is loaded.
     */
    private static final Set<String> UNKNOWN_ADVANCEMENTS_REPORTED = ConcurrentHashMap.newKeySet();

    private PrefabEchoPool() {}

    public static ItemStack roll(ServerPlayer player, RandomSource random,
                                 @Nullable PrefabRarity optionalRarity) {
        PrefabTemplateManager manager = PrefabTemplateManager.getInstance();
        List<String> available = manager.getAvailablePrefabs();
        if (available.isEmpty()) return ItemStack.f_41583_;

        // Eligible names keep the manager's listing order, which the cumulative walk below depends
        // on.
        List<String> eligible = new ArrayList<>();
        float totalWeight = 0.0F;
        for (String prefabName : available) {
            if (!PrefabTemplateManager.isTemplateAvailable(prefabName)) continue;

            PrefabTemplateManager.GoeticMeta meta = manager.getMeta(prefabName);
            if (optionalRarity != null && meta.rarity != optionalRarity) continue;
            if (!hasAllRequiredAdvancements(player, meta.requiredAdvancements, prefabName)) continue;

            float weight = meta.dropWeight;
            if (weight <= 0.0F) continue;

            eligible.add(prefabName);
            totalWeight += weight;
        }
        if (eligible.isEmpty() || totalWeight <= 0.0F) return ItemStack.f_41583_;

        // The random float is scaled by the total weight and the walk adds weights until the sum
        // passes it; with weights A = 1 and B = 3 the total is 4, and a pick of 2.5 skips A (sum
        // 1) and stops at B (sum 4).
        float pick = random.m_188501_() * totalWeight;
        float current = 0.0F;
        for (String prefabName : eligible) {
            current += manager.getMeta(prefabName).dropWeight;
            if (pick < current) {
                return PrefabBlueprintItem.createReady(ModItems.PREFAB_BLUEPRINT.get(), prefabName);
            }
        }
        // Reached only if float rounding leaves the pick at or above the final sum, in which case
        // the last eligible template is returned.
        return PrefabBlueprintItem.createReady(
                ModItems.PREFAB_BLUEPRINT.get(), eligible.get(eligible.size() - 1));
    }

    public static boolean hasAllRequiredAdvancements(List<String> requiredAdvancements,
                                                     Predicate<String> isDone) {
        // A null or empty requirement list passes; otherwise the first unmet key stops the check.
        if (requiredAdvancements == null || requiredAdvancements.isEmpty()) return true;
        for (String advKey : requiredAdvancements) {
            if (!isDone.test(advKey)) return false;
        }
        return true;
    }

    private static boolean hasAllRequiredAdvancements(ServerPlayer player,
                                                      List<String> requiredAdvancements,
                                                      String templateName) {
        return hasAllRequiredAdvancements(requiredAdvancements,
                advKey -> hasRequiredAdvancement(player, advKey, templateName));
    }

    private static boolean hasRequiredAdvancement(ServerPlayer player, String advKey, String templateName) {
        ResourceLocation advId = ResourceLocation.m_135820_(advKey);
        // An unparsable key counts as not done, which removes the template from the pool rather
        // than failing the roll.
        if (advId == null) {
            reportUnknownAdvancement(advKey, templateName, "invalid resource location");
            return false;
        }

        Advancement advancement = player.f_8924_.m_129889_().m_136041_(advId);
        if (advancement == null) {
            reportUnknownAdvancement(advKey, templateName, "not found on this server");
            return false;
        }
        return player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static void reportUnknownAdvancement(String advKey, String templateName, String reason) {
        // The null character separates the two parts so that pairs like "ab" with "c" and "a" with
        // "bc" make different keys.
        String reportKey = templateName + '\0' + advKey;
        if (UNKNOWN_ADVANCEMENTS_REPORTED.add(reportKey)) {
            LOGGER.warn("Blueprint template '{}' is locked by advancement '{}' but it is {}. The template will be excluded from the weighted pool until the metadata is fixed.",
                    templateName, advKey, reason);
        }
    }
}
