/*
 * Keeps every registered category descriptor by id in one static map shared across the client.
 * Each method locks on the class, so registration and reads from different threads do not overlap.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * 设置分类页面的注册表。
 */
public final class SettingsPageRegistry {

    /**
     * Keyed by descriptor id. Insertion order is kept, but ordered() sorts anyway.
     */
    private static final Map<ResourceLocation, SettingsPageDescriptor> PAGES = new LinkedHashMap<>();

    private SettingsPageRegistry() {
    }

    /** 注册一个分类；重复标识抛出异常。 */
    public static synchronized void register(SettingsPageDescriptor descriptor) {
        // If the id is already registered, the first descriptor stays in place and the call
        // throws.
        if (PAGES.putIfAbsent(descriptor.id(), descriptor) != null) {
            throw new IllegalArgumentException("Duplicate settings page id: " + descriptor.id());
        }
    }

    /** 求值后的可用分类，按显式顺序升序（同序按标识稳定排序）。 */
    public static synchronized List<SettingsPageDescriptor> ordered() {
        List<SettingsPageDescriptor> result = new ArrayList<>();
        for (SettingsPageDescriptor d : PAGES.values()) {
            if (d.isAvailable()) {
                result.add(d);
            }
        }
        // For example, hud and general, both with order 10, sort by id string, so
        // goeticlegacy:general comes before goeticlegacy:hud.
        result.sort(Comparator.comparingInt(SettingsPageDescriptor::order)
                .thenComparing(d -> d.id().toString()));
        // The result is an unmodifiable copy, so callers cannot change it and can use it after the
        // lock is released.
        return List.copyOf(result);
    }

    public static synchronized SettingsPageDescriptor byId(ResourceLocation id) {
        return PAGES.get(id);
    }

    /** 注册表是否为空。 */
    public static synchronized boolean isEmpty() {
        return PAGES.isEmpty();
    }
}
