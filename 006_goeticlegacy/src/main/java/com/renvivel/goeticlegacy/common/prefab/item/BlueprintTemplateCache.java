/*
 * Holds the prefab template list and the starter template names as static snapshots that callers
 * replace wholesale through setTemplateData and read through the getters. Each set copies the
 * inputs into unmodifiable lists and swaps a volatile field, so every reader sees one complete
 * list per field.
 */
package com.renvivel.goeticlegacy.common.prefab.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class BlueprintTemplateCache {
    public record TemplateInfo(String name, String rarity, int sizeX, int sizeY, int sizeZ, float dropWeight) {
    }

    private static volatile List<TemplateInfo> prefabTemplates = List.of();
    private static volatile List<String> starterTemplates = List.of();

    public static void setTemplateData(List<TemplateInfo> prefabs, List<String> starters) {
        prefabTemplates = Collections.unmodifiableList(new ArrayList<>(prefabs));
        starterTemplates = Collections.unmodifiableList(new ArrayList<>(starters));
    }

    public static List<TemplateInfo> getAvailablePrefabs() {
        return prefabTemplates;
    }

    public static List<String> getAvailableStarters() {
        return starterTemplates;
    }

    @Nullable
    public static TemplateInfo getPrefabInfo(String templateName) {
        if (templateName == null) return null;
        // Name lookup is a linear scan, and with duplicate names the first entry wins.
        for (TemplateInfo info : prefabTemplates) {
            if (info.name().equals(templateName)) return info;
        }
        return null;
    }

    public static String getRarity(String templateName) {
        TemplateInfo info = getPrefabInfo(templateName);
        // A null or unknown name falls back to the rarity "common".
        return info != null ? info.rarity() : "common";
    }

    public static void clear() {
        prefabTemplates = List.of();
        starterTemplates = List.of();
    }
}
