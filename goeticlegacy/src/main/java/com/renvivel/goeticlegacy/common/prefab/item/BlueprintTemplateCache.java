package com.renvivel.goeticlegacy.common.prefab.item;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Caches template information.
 */
public class BlueprintTemplateCache {

    /**
     * Templates and starters live in one immutable snapshot behind a volatile field, so a reader
     * always sees both lists from the same update.
     */
    private record Snapshot(List<TemplateInfo> templates, List<String> starters) {}

    private static volatile Snapshot snapshot = new Snapshot(List.of(), List.of());

    public static void setTemplateData(List<TemplateInfo> prefabs, List<String> starters) {
        // Copies the inputs so later changes to the caller's lists cannot reach the cache; a null
        // list or null element makes List.copyOf throw.
        snapshot = new Snapshot(List.copyOf(prefabs), List.copyOf(starters));
    }

    /**
     * Gets all available prefabs (excluding starter templates).
     */
    public static List<TemplateInfo> getAvailablePrefabs() {
        // Reads the field once so the filter and the templates come from the same snapshot even if
        // another thread swaps it meanwhile.
        Snapshot s = snapshot;
        return s.templates.stream()
                .filter(t -> !s.starters.contains(t.name()))
                .toList();
    }
    
    /**
     * Gets all templates including starter templates.
     */
    public static List<TemplateInfo> getAllTemplates() {
        return snapshot.templates;
    }
    
    /**
     * Gets the current list of starter templates.
     */
    public static List<String> getAvailableStarters() {
        return snapshot.starters;
    }
    
    /**
     * Gets the template info for a specific template name.
     */
    @Nullable
    public static TemplateInfo getPrefabInfo(String templateName) {
        if (templateName == null) return null;
        for (TemplateInfo info : snapshot.templates) {
            // With duplicate names the first match in template order wins.
            if (info.name().equals(templateName)) {
                return info;
            }
        }
        return null;
    }
    
    /**
     * Gets the rarity of a specific template.
     */
    public static String getRarity(String templateName) {
        TemplateInfo info = getPrefabInfo(templateName);
        // A null or unknown name yields "common".
        return info != null ? info.rarity() : "common";
    }

    /**
     * Clears all cached data.
     */
    public static void clear() {
        snapshot = new Snapshot(List.of(), List.of());
    }

    /**
     * Information about a template.
     */
    public record TemplateInfo(
        String name,
        String rarity,
        int sizeX,
        int sizeY,
        int sizeZ,
        float dropWeight,
        String langKey,
        String displayName,
        String description
    ) {
        // Constructor without localization fields
        public TemplateInfo(String name, String rarity, int sizeX, int sizeY, int sizeZ, float dropWeight) {
            this(name, rarity, sizeX, sizeY, sizeZ, dropWeight, "", "", "");
        }
    }
}
