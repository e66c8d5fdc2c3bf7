package com.renvivel.goeticlegacy.client.gui.settings;

import net.minecraft.resources.ResourceLocation;

/**
 * 设置页面契约：声明标识并填充右栏 {@link SettingsPageBuilder}。
 */
public interface SettingsPage {

    /**
     * The pages shown here each return a constant, so the id stays the same across rebuilds.
     */
    ResourceLocation id();

    /** 通过 builder 声明右栏内容。 */
    void build(SettingsPageBuilder builder);
}
