/*
 * Builds the HUD settings category. It has a button that opens the HUD layout editor, an on/off
 * switch for the focus element, and two switches for the holy element. The window size is read
 * once per build, and every binding computes its element layout at that size through HudElements.
 * Toggles write straight into HudElements' layout store or ClientConfig. onFlush then saves both
 * stores, and reset restores every element layout plus the two holy flags.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import com.renvivel.goeticlegacy.client.hud.HudElements;
import com.renvivel.goeticlegacy.client.hud.HudLayoutEditorScreen;
import com.renvivel.goeticlegacy.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * “HUD”分类：编辑器入口 + 准心聚焦 HUD + 震荡神力 HUD（持久化由 onFlush 落盘）。
 */
@OnlyIn(Dist.CLIENT)
public final class HudSettingsPage implements SettingsPage {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "hud");

    private static final String KEY = "menu.goeticlegacy.settings.hud.";

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void build(SettingsPageBuilder builder) {
        // The width and height are captured here and reused by every lambda below. If the window
        // changes size, bindings keep the old values until the page is built again.
        Minecraft mc = builder.context().minecraft();
        int screenW = mc.m_91268_().m_85445_();
        int screenH = mc.m_91268_().m_85446_();
        // 按当前窗口尺寸初始化 HUD 元素
        HudElements.initialize(screenW, screenH);

        // ---- 布局编辑器入口 ----
        builder.section(tr("layout"));
        builder.wrappedText(tr("layout_hint"));
        // The edit button is disabled with the need_world reason while mc.f_91073_ is null. When
        // enabled, it passes mc.f_91080_ to the editor.
        builder.disabledScope(mc.f_91073_ == null,
                Component.m_237115_("menu.goeticlegacy.settings.disabled.need_world"),
                () -> builder.action("hud.edit", tr("edit"),
                        () -> HudLayoutEditorScreen.open(mc.f_91080_)));

        // ---- 准心聚焦 HUD ----
        builder.section(tr("focus.section"));
        // Element layouts are stored whole, so setting the flag computes the current FOCUS layout,
        // copies it with the new enabled value, and puts the copy back under FOCUS's id.
        builder.toggle("hud.focus.enabled", SettingBinding.of(
                () -> HudElements.layout(HudElements.FOCUS, screenW, screenH).enabled(),
                v -> HudElements.store().put(HudElements.FOCUS.id(),
                        HudElements.layout(HudElements.FOCUS, screenW, screenH).withEnabled(v)),
                true), tr("focus.enabled"));

        // ---- 震荡神力 HUD ----
        builder.section(tr("holy.section"));
        // 总开关：读取 ClientConfig 与元素启用位，写入时同步两者
        builder.toggle("hud.holy.enabled", SettingBinding.of(
                () -> ClientConfig.HOLY_DOT_ENABLED.get()
                        && HudElements.layout(HudElements.HOLY, screenW, screenH).enabled(),
                v -> {
                    // Writing true sets both the config flag and the element flag. The getter ANDs
                    // the two, so the toggle reads on only if both are set. For example, config
                    // true with element false reads as off.
                    ClientConfig.HOLY_DOT_ENABLED.set(v);
                    HudElements.store().put(HudElements.HOLY.id(),
                            HudElements.layout(HudElements.HOLY, screenW, screenH).withEnabled(v));
                }, true), tr("holy.enabled"));
        builder.toggle("hud.holy.border", SettingBinding.of(
                ClientConfig.HOLY_DOT_HEALTH_BORDER_ENABLED::get,
                ClientConfig.HOLY_DOT_HEALTH_BORDER_ENABLED::set, true), tr("holy.border"));

        // 开关已直接改配置；onFlush 落 ClientConfig 与 HUD 布局存储
        builder.onFlush(() -> {
            // Both stores are saved on every flush, because the toggles above may have changed
            // either one.
            ClientConfig.save();
            HudElements.store().save();
        });
        // 重置所有 HUD 元素布局并恢复震荡神力开关默认值
        builder.onResetDefaults(() -> {
            // Every element in ALL is reset at the build-time screen size. Only the two holy
            // config flags are reset here; they are set to true, matching the binding defaults.
            HudElements.ALL.forEach(e -> HudElements.reset(e, screenW, screenH));
            ClientConfig.HOLY_DOT_ENABLED.set(true);
            ClientConfig.HOLY_DOT_HEALTH_BORDER_ENABLED.set(true);
        });
    }

    private static Component tr(String suffix) {
        return Component.m_237115_("menu.goeticlegacy.settings.hud." + suffix);
    }
}
