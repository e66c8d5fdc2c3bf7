/*
 * Builds the general settings page by registering controls with a SettingsPageBuilder: a theme
 * cycle and two toggles bound to ClientUiConfig, a shake slider bound to SpellVisualConfig, and a
 * coverage slider and pixel cycle bound to ClientConfig. Each control reads and writes its value
 * through a SettingBinding that also carries a fallback default. The flush callback saves
 * ClientUiConfig and ClientConfig, and the reset callback writes back the same defaults the
 * bindings declare, so the two places must change together.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import com.renvivel.goeticlegacy.client.personalcourt.ClientUiConfig;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The general-purpose settings: look and feel, the starfall impact shake
 * multiplier (0 means off) and the geomancy screen options.
 */
@OnlyIn(Dist.CLIENT)
public final class GeneralSettingsPage implements SettingsPage {

    /**
     * Returned by id(); it forms the identifier "goeticlegacy:general".
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "general");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void build(SettingsPageBuilder builder) {
        builder.section(Component.m_237115_("menu.goeticlegacy.settings.general.section.appearance"));
        SettingBinding<ClientUiConfig.Theme> theme = SettingBinding.of(
                ClientUiConfig::theme, ClientUiConfig::setTheme, ClientUiConfig.Theme.AURORA);
        // Only AURORA and CLASSIC are offered, in that order, and themeName supplies each label.
        builder.cycle("general.theme", theme, Component.m_237115_("menu.goeticlegacy.settings.general.theme"),
                List.of(ClientUiConfig.Theme.AURORA, ClientUiConfig.Theme.CLASSIC),
                GeneralSettingsPage::themeName);

        // Glow and stars both fall back to false, matching the reset callback below.
        SettingBinding<Boolean> glow = SettingBinding.of(ClientUiConfig::glow, ClientUiConfig::setGlow, false);
        builder.toggle("general.glow", glow, Component.m_237115_("menu.goeticlegacy.settings.general.glow"));

        SettingBinding<Boolean> stars = SettingBinding.of(ClientUiConfig::stars, ClientUiConfig::setStars, false);
        builder.toggle("general.stars", stars, Component.m_237115_("menu.goeticlegacy.settings.general.stars"));
        builder.gap(2);
        builder.wrappedText(Component.m_237115_("menu.goeticlegacy.settings.general.desc"));

        // ---- Camera ----------------------------------------------------------

        builder.section(Component.m_237115_("menu.goeticlegacy.settings.general.section.camera"));
        // Ranges from 0 to 100 with a default of 100; the formatter shows 0 with the "options.off"
        // key and any other value as a percentage, so 35 displays as "35%".
        builder.slider("general.starfall_shake",
                SettingBinding.of(SpellVisualConfig.STARFALL_IMPACT_SHAKE::get,
                        SpellVisualConfig.STARFALL_IMPACT_SHAKE::set, 100),
                Component.m_237115_("menu.goeticlegacy.settings.general.starfall_shake"), 0, 100,
                value -> value == 0
                        ? Component.m_237115_("options.off")
                        : Component.m_237113_(value + "%"));
        builder.wrappedText(Component.m_237115_(
                "menu.goeticlegacy.settings.general.starfall_shake.desc"));

        // ---- Geomancy screen --------------------------------------------------

        builder.section(Component.m_237115_("menu.goeticlegacy.settings.general.section.geomancy_screen"));
        // Coverage is always shown as a percentage with a default of 40, so 0 displays as "0%",
        // not as off.
        builder.slider("general.geomancy_screen.coverage",
                SettingBinding.of(ClientConfig.GEOMANCY_SCREEN_COVERAGE::get,
                        ClientConfig.GEOMANCY_SCREEN_COVERAGE::set, 40),
                Component.m_237115_("menu.goeticlegacy.settings.general.geomancy_screen.coverage"), 0, 100,
                value -> Component.m_237113_(value + "%"));
        // Offers every GeomancyScreenPixels constant in declaration order; each label key ends
        // with the lower-cased constant name, so PIXELS_4 gives
        // "...geomancy_screen.pixels.pixels_4", and Locale.ROOT keeps that lower-casing the same
        // in every user locale.
        builder.cycle("general.geomancy_screen.pixels",
                SettingBinding.of(ClientConfig.GEOMANCY_SCREEN_PIXELS::get,
                        ClientConfig.GEOMANCY_SCREEN_PIXELS::set,
                        ClientConfig.GeomancyScreenPixels.PIXELS_4),
                Component.m_237115_("menu.goeticlegacy.settings.general.geomancy_screen.pixels"),
                java.util.Arrays.asList(ClientConfig.GeomancyScreenPixels.values()),
                value -> Component.m_237115_("menu.goeticlegacy.settings.general.geomancy_screen.pixels."
                        + value.name().toLowerCase(Locale.ROOT)));
        builder.wrappedText(Component.m_237115_(
                "menu.goeticlegacy.settings.general.geomancy_screen.desc"));

        // On flush, ClientUiConfig is saved first, then ClientConfig.
        builder.onFlush(() -> {
            ClientUiConfig.save();
            ClientConfig.save();
        });

        // Restores the defaults given to the bindings above: AURORA, glow off, stars off, shake
        // 100, coverage 40 and PIXELS_4.
        builder.onResetDefaults(() -> {
            ClientUiConfig.setTheme(ClientUiConfig.Theme.AURORA);
            ClientUiConfig.setGlow(false);
            ClientUiConfig.setStars(false);
            SpellVisualConfig.STARFALL_IMPACT_SHAKE.set(100);
            ClientConfig.GEOMANCY_SCREEN_COVERAGE.set(40);
            ClientConfig.GEOMANCY_SCREEN_PIXELS.set(ClientConfig.GeomancyScreenPixels.PIXELS_4);
        });
    }

    /**
     * Any theme other than AURORA gets the classic label, so a new Theme constant would display as
     * classic.
     */
    private static Component themeName(ClientUiConfig.Theme theme) {
        return Component.m_237115_(theme == ClientUiConfig.Theme.AURORA
                ? "menu.goeticlegacy.settings.general.theme.aurora"
                : "menu.goeticlegacy.settings.general.theme.classic");
    }
}
