/*
 * Builds a one-section settings page holding a single toggle for the legacy night cube textures,
 * bound to ClientUiConfig. Flushing the page saves ClientUiConfig, and resetting turns the toggle
 * back to its fallback of false.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import com.renvivel.goeticlegacy.client.personalcourt.ClientUiConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class LegacyTexturesSettingsPage implements SettingsPage {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "legacy_textures");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void build(SettingsPageBuilder b) {
        b.section(Component.m_237115_("menu.goeticlegacy.settings.legacy_textures.section"));
        b.toggle("legacy_textures.night_cube",
                SettingBinding.of(ClientUiConfig::legacyTexturesEnabled,
                        ClientUiConfig::setLegacyTexturesEnabled, false),
                Component.m_237115_("menu.goeticlegacy.settings.legacy_textures.night_cube"));
        // The toggle's setter changes the value only in memory; save is what writes it out.
        b.onFlush(ClientUiConfig::save);
        // Must stay equal to the false fallback given to the binding above.
        b.onResetDefaults(() -> ClientUiConfig.setLegacyTexturesEnabled(false));
    }
}
