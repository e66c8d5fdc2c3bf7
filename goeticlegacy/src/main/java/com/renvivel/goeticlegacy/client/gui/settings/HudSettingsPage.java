/*
 * Builds the HUD settings page: a layout editor button, focus HUD toggles and cycles, and holy dot
 * toggles. It reads w and h from mc once and initializes HudElements with them, and every binding
 * and the reset callback capture those same numbers when reading or replacing a layout, so a later
 * size change is not seen by this page's closures. Enable flags are changed by putting a
 * withEnabled copy of a layout into HudElements.store(), while the other options go to
 * ClientConfig; flushing saves both.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import com.renvivel.goeticlegacy.client.hud.HudElements;
import com.renvivel.goeticlegacy.client.hud.HudLayoutEditorScreen;
import com.renvivel.goeticlegacy.config.ClientConfig;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Every HUD setting in one place, plus a button that opens the HUD layout
 * editor (only available while in a world).
 */
@OnlyIn(Dist.CLIENT)
public final class HudSettingsPage implements SettingsPage {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "hud");

    /**
     * Prefix that tr joins to a suffix, so tr("edit") uses "menu.goeticlegacy.settings.hud.edit".
     */
    private static final String KEY = "menu.goeticlegacy.settings.hud.";

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void build(SettingsPageBuilder builder) {
        Minecraft mc = builder.context().minecraft();
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        // Called before any binding is created; each binding and the reset callback pass these
        // same w and h to HudElements.
        HudElements.initialize(w, h);

        // ---- Layout -----------------------------------------------------------

        builder.section(tr("layout"));
        builder.wrappedText(tr("layout_hint"));
        // The edit action is disabled, with the need_world message, while mc.f_91073_ is null;
        // when pressed, it passes mc.f_91080_ to HudLayoutEditorScreen.open.
        builder.disabledScope(mc.f_91073_ == null, Component.m_237115_("menu.goeticlegacy.settings.disabled.need_world"),
                () -> builder.action("hud.edit", tr("edit"),
                        () -> HudLayoutEditorScreen.open(mc.f_91080_)));

        // ---- Focus HUD ------------------------------------------------------

        builder.section(tr("focus.section"));
        // Reads the focus layout's enabled flag; a write puts a copy made with withEnabled back
        // under the focus id, and the default is true.
        builder.toggle("hud.focus.enabled",
                SettingBinding.of(() -> HudElements.layout(HudElements.FOCUS, w, h).enabled(),
                        v -> HudElements.store().put(HudElements.FOCUS.id(),
                                HudElements.layout(HudElements.FOCUS, w, h).withEnabled(v)),
                        true),
                tr("focus.enabled"));
        builder.wrappedText(tr("focus.presentation_hint"));
        // Each write is followed by HudElements.reflow on the focus element with the captured w
        // and h, as in the active placement cycle below.
        builder.cycle("hud.focus.orientation",
                SettingBinding.of(ClientConfig.FOCUS_HUD_ORIENTATION::get,
                        v -> {
                            ClientConfig.FOCUS_HUD_ORIENTATION.set(v);
                            HudElements.reflow(HudElements.FOCUS, w, h);
                        },
                        ClientConfig.FocusHudOrientation.VERTICAL),
                tr("focus.orientation"), Arrays.asList(ClientConfig.FocusHudOrientation.values()),
                v -> tr("focus.orientation." + v.name().toLowerCase(Locale.ROOT)));
        builder.cycle("hud.focus.active_placement",
                SettingBinding.of(ClientConfig.FOCUS_HUD_ACTIVE_PLACEMENT::get,
                        v -> {
                            ClientConfig.FOCUS_HUD_ACTIVE_PLACEMENT.set(v);
                            HudElements.reflow(HudElements.FOCUS, w, h);
                        },
                        ClientConfig.FocusHudActivePlacement.CENTER),
                tr("focus.active_placement"), Arrays.asList(ClientConfig.FocusHudActivePlacement.values()),
                v -> tr("focus.active_placement." + v.name().toLowerCase(Locale.ROOT)));

        // ---- Holy dot ---------------------------------------------------------

        builder.section(tr("holy.section"));
        // Shows as on only when the config flag and the holy layout flag are both true; a write
        // sets both to the same value, so switching it on also repairs a state where just one of
        // them was off.
        builder.toggle("hud.holy.enabled",
                SettingBinding.of(() -> ClientConfig.HOLY_DOT_ENABLED.get()
                                && HudElements.layout(HudElements.HOLY, w, h).enabled(),
                        v -> {
                            ClientConfig.HOLY_DOT_ENABLED.set(v);
                            HudElements.store().put(HudElements.HOLY.id(),
                                    HudElements.layout(HudElements.HOLY, w, h).withEnabled(v));
                        },
                        true),
                tr("holy.enabled"));
        // Bound directly to its config value and independent of the holy layout flag.
        builder.toggle("hud.holy.border",
                SettingBinding.of(ClientConfig.HOLY_DOT_HEALTH_BORDER_ENABLED::get,
                        ClientConfig.HOLY_DOT_HEALTH_BORDER_ENABLED::set, true),
                tr("holy.border"));

        // ---- Save / reset -----------------------------------------------------

        builder.onFlush(() -> {
            // ClientConfig is saved before the layout store.
            ClientConfig.save();
            HudElements.store().save();
        });
        builder.onResetDefaults(() -> {
            ClientConfig.FOCUS_HUD_ORIENTATION.set(ClientConfig.FocusHudOrientation.VERTICAL);
            ClientConfig.FOCUS_HUD_ACTIVE_PLACEMENT.set(ClientConfig.FocusHudActivePlacement.CENTER);
            // Resets every element in HudElements.ALL with the captured w and h, not only focus
            // and holy; the holy flags are then set back to true to match the toggle defaults.
            HudElements.ALL.forEach(e -> HudElements.reset(e, w, h));
            ClientConfig.HOLY_DOT_ENABLED.set(true);
            ClientConfig.HOLY_DOT_HEALTH_BORDER_ENABLED.set(true);
        });
    }

    /**
     * Produces the label for KEY plus the suffix, so "focus.orientation.vertical" in the
     * orientation cycle becomes "menu.goeticlegacy.settings.hud.focus.orientation.vertical".
     */
    private static Component tr(String suffix) {
        return Component.m_237115_(KEY + suffix);
    }
}
