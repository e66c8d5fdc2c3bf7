package com.renvivel.goeticlegacy.common.prefab.catalog;

import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Metadata of a catalog template, read from its .goeticmeta sidecar and the tag embedded in the
 * structure file. advancement is "" when the template names none; requiredAdvancements holds every
 * advancement the template needs, the single advancement included.
 */
public record TemplateMetadata(@Nullable String langKey, @Nullable String displayName, @Nullable String description,
                               PrefabRarity rarity, boolean enabled, boolean creativeVisible, boolean lootEnabled,
                               float lootWeight, String advancement, List<String> requiredAdvancements,
                               List<String> requiredMods) {
    public TemplateMetadata {
        Objects.requireNonNull(rarity, "rarity");
        advancement = advancement == null ? "" : advancement;
        requiredAdvancements = requiredAdvancements == null ? List.of() : List.copyOf(requiredAdvancements);
        requiredMods = requiredMods == null ? List.of() : List.copyOf(requiredMods);
    }

    /**
     * Metadata in the older form, which knew only names, rarity, drop weight and required mods:
     * enabled, shown in the creative tab, in loot with the drop weight, and locked by no
     * advancement.
     */
    public static TemplateMetadata legacy(@Nullable String langKey, @Nullable String displayName,
                                          @Nullable String description, PrefabRarity rarity, float dropWeight,
                                          @Nullable List<String> requiredMods) {
        return new TemplateMetadata(langKey, displayName, description, rarity, true, true, true, dropWeight,
                "", List.of(), requiredMods);
    }
}
