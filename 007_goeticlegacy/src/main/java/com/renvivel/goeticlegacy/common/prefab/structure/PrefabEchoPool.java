/*
 * Picks one Blueprint item for a player by weighted random choice over the template pool. roll
 * first filters each available template by availability, by optional rarity and by whether the
 * player has completed its advancement, summing the positive drop weights of the survivors. It
 * then walks the survivors, accumulating weights until the scaled random value falls below the
 * running total. An advancement id that cannot be parsed or resolved locks its template out and is
 * logged through reportUnknownAdvancement, whose process-wide set makes each template and id pair
 * warn only once.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weighted Blueprint selection.  Rarity and advancement are hard constraints; a positive weight chooses among the
 * remaining pool, so locked templates never enter the calculation.
 */
public final class PrefabEchoPool {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabEchoPool.class);

    /// `Blueprint template + advancement` pairs that have already produced a misconfiguration warning.
    private static final Set<String> UNKNOWN_ADVANCEMENTS_REPORTED = ConcurrentHashMap.newKeySet();

    private PrefabEchoPool() {
    }

    /**
     * A null rarity accepts templates of every rarity. Returns ItemStack.f_41583_ when the pool is
     * empty or when no template survives with a positive weight.
     */
    public static ItemStack roll(ServerPlayer player, RandomSource random, @Nullable PrefabRarity rarity) {
        PrefabTemplateManager mgr = PrefabTemplateManager.getInstance();
        List<String> available = mgr.getAvailablePrefabs();
        if (available.isEmpty()) return ItemStack.f_41583_;

        // Round 1: hard filter (template availability + rarity + advancement)
        List<String> candidates = new ArrayList<>();
        float totalWeight = 0f;
        for (String name : available) {
            if (!PrefabTemplateManager.isTemplateAvailable(name)) continue;
            PrefabTemplateManager.GoeticMeta meta = mgr.getMeta(name);
            if ((rarity != null && meta.rarity != rarity)
                    || !hasRequiredAdvancement(player, meta.advancement, name)) {
                continue;
            }
            float w = meta.dropWeight;
            // Zero or negative weights are dropped here, so such a template can neither be picked
            // nor shrink totalWeight.
            if (w <= 0) continue;
            candidates.add(name);
            totalWeight += w;
        }

        if (candidates.isEmpty() || totalWeight <= 0) return ItemStack.f_41583_;

        // Round 2: weighted selection
        float roll = random.m_188501_() * totalWeight;
        float cumulative = 0f;
        for (String name : candidates) {
            // Weights are read again from getMeta, so this walk sums to totalWeight only if the
            // metadata does not change between the two rounds.
            cumulative += mgr.getMeta(name).dropWeight;
            if (roll < cumulative) {
                return PrefabBlueprintItem.createReady((Item) ModItems.PREFAB_BLUEPRINT.get(), name);
            }
        }

        // Floating-point fallback: take the last candidate.
        return PrefabBlueprintItem.createReady((Item) ModItems.PREFAB_BLUEPRINT.get(),
                candidates.get(candidates.size() - 1));
    }

    /**
     * Returns false, which excludes the template, both when the id fails to parse and when it
     * names no advancement known on the server; only a resolved advancement is checked against the
     * player's progress.
     */
    private static boolean hasRequiredAdvancement(ServerPlayer player, String advancementId, String templateName) {
        ResourceLocation id = ResourceLocation.m_135820_(advancementId);
        if (id == null) {
            reportUnknownAdvancement(advancementId, templateName, "invalid resource location");
            return false;
        }
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(id);
        if (advancement == null) {
            reportUnknownAdvancement(advancementId, templateName, "not found on this server");
            return false;
        }
        return player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static void reportUnknownAdvancement(String advancementId, String templateName, String reason) {
        // The NUL separator keeps pairs such as ('ab','c') and ('a','bc') from sharing a key; the
        // concurrent set's add returns true only for the first caller, so each pair is logged
        // once.
        String key = templateName + "\0" + advancementId;
        if (UNKNOWN_ADVANCEMENTS_REPORTED.add(key)) {
            LOGGER.warn(
                    "Blueprint template '{}' is locked by advancement '{}' but it is {}. The template will be excluded from the weighted pool until the metadata is fixed.",
                    templateName,
                    advancementId,
                    reason
            );
        }
    }
}
