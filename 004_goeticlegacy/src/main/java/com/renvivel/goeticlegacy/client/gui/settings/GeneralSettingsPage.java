/*
 * Declares the General settings category: appearance theme, a glow toggle and a stars toggle. Each
 * control is bound straight to ClientUiConfig getters and setters, so a change takes effect as
 * soon as it is made. The onFlush hook calls ClientUiConfig.save to write those values to disk.
 * The reset hook writes the same defaults the bindings declare.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import com.renvivel.goeticlegacy.client.personalcourt.ClientUiConfig;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * “通用”分类：主题、辉光与星点。
 *
 * <p>直接编辑 {@code ClientUiConfig}，<em>不</em>持有草稿缓冲区；
 * 持久化与重置默认值通过 {@code onFlush}/{@code onResetDefaults} 处理。</p>
 */
@OnlyIn(Dist.CLIENT)
public final class GeneralSettingsPage implements SettingsPage {

    /**
     * Page identifier goeticlegacy:general, returned by id() so a host can look the page up by it.
     */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "general");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void build(SettingsPageBuilder builder) {
        builder.section(Component.m_237115_("menu.goeticlegacy.settings.general.section.appearance"));

        // 主题（枚举）；持久化由 ClientUiConfig.save() 处理
        SettingBinding<ClientUiConfig.Theme> theme = SettingBinding.of(
                ClientUiConfig::theme, ClientUiConfig::setTheme, ClientUiConfig.Theme.AURORA);
        // The cycle walks the options in list order, AURORA then CLASSIC, and labels each one
        // through themeName.
        builder.cycle("general.theme", theme,
                Component.m_237115_("menu.goeticlegacy.settings.general.theme"),
                List.of(ClientUiConfig.Theme.AURORA, ClientUiConfig.Theme.CLASSIC),
                GeneralSettingsPage::themeName);

        SettingBinding<Boolean> glow = SettingBinding.of(
                ClientUiConfig::glow, ClientUiConfig::setGlow, false);
        builder.toggle("general.glow", glow,
                Component.m_237115_("menu.goeticlegacy.settings.general.glow"));

        SettingBinding<Boolean> stars = SettingBinding.of(
                ClientUiConfig::stars, ClientUiConfig::setStars, false);
        builder.toggle("general.stars", stars,
                Component.m_237115_("menu.goeticlegacy.settings.general.stars"));

        builder.gap(2);
        builder.wrappedText(Component.m_237115_("menu.goeticlegacy.settings.general.desc"));

        // 无草稿：持久化钩子 + 显式重置默认值
        builder.onFlush(ClientUiConfig::save);
        // These values must stay in step with the binding defaults above (AURORA, false, false).
        // Reset does not use SettingBinding.defaultValue, so changing one without the other gives
        // two different defaults.
        builder.onResetDefaults(() -> {
            ClientUiConfig.setTheme(ClientUiConfig.Theme.AURORA);
            ClientUiConfig.setGlow(false);
            ClientUiConfig.setStars(false);
        });
    }

    private static Component themeName(ClientUiConfig.Theme theme) {
        // Only AURORA gets its own key; any other theme, including one added to the enum later,
        // falls through to the classic label.
        return Component.m_237115_(theme == ClientUiConfig.Theme.AURORA
                ? "menu.goeticlegacy.settings.general.theme.aurora"
                : "menu.goeticlegacy.settings.general.theme.classic");
    }
}
