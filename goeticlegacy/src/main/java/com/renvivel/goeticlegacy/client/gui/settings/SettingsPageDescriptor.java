/*
 * Describes one category for the left column: id, title, sort order, an availability check and a
 * factory that creates the page. The registry reads order and isAvailable when it builds its list.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * 左栏分类描述：标题、显式显示顺序、可用谓词与页面工厂。
 *
 * <p>谓词为 null 或返回 null 时视为可用；返回 {@code false} 的分类不出现在有序列表中。</p>
 */
public record SettingsPageDescriptor(
        ResourceLocation id,
        Component title,
        int order,
        Supplier<Boolean> available,
        Supplier<? extends SettingsPage> factory) {

    public static SettingsPageDescriptor of(ResourceLocation id, Component title, int order,
                                            Supplier<? extends SettingsPage> factory) {
        // This shortcut always uses a predicate that returns true, so the category is always
        // listed.
        return new SettingsPageDescriptor(id, title, order, () -> true, factory);
    }

    public boolean isAvailable() {
        Boolean value = available == null ? Boolean.TRUE : available.get();
        return value == null || value;
    }
}
