/*
 * Lays out the general client settings page by calling the SettingsPageBuilder in order: sections,
 * toggles, sliders, cycles and help text appear in the order of the calls. Each control gets a
 * SettingBinding of getter, setter and a fallback value that read and write ClientUiConfig,
 * SpellVisualConfig or ClientConfig. onFlush then writes ClientUiConfig and ClientConfig to disk,
 * and onResetDefaults writes back the same values given as the third argument of each binding, so
 * the two must be changed together.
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

@OnlyIn(Dist.CLIENT)
public final class GeneralSettingsPage implements SettingsPage {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "general");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void build(SettingsPageBuilder b) {
        b.section(Component.m_237115_("menu.goeticlegacy.settings.general.section.appearance"));
        // The theme cycle offers only AURORA and CLASSIC, and themeName turns each into its
        // translation key for the button label.
        SettingBinding<ClientUiConfig.Theme> theme = SettingBinding.of(ClientUiConfig::theme, ClientUiConfig::setTheme,
                ClientUiConfig.Theme.AURORA);
        b.cycle("general.theme", theme, Component.m_237115_("menu.goeticlegacy.settings.general.theme"),
                List.of(ClientUiConfig.Theme.AURORA, ClientUiConfig.Theme.CLASSIC),
                GeneralSettingsPage::themeName);

        // The first argument of each control is a string id, separate from the translation key
        // used for its label.
        SettingBinding<Boolean> glow = SettingBinding.of(ClientUiConfig::glow, ClientUiConfig::setGlow, false);
        b.toggle("general.glow", glow, Component.m_237115_("menu.goeticlegacy.settings.general.glow"));
        SettingBinding<Boolean> stars = SettingBinding.of(ClientUiConfig::stars, ClientUiConfig::setStars, false);
        b.toggle("general.stars", stars, Component.m_237115_("menu.goeticlegacy.settings.general.stars"));
        b.gap(2);
        b.wrappedText(Component.m_237115_("menu.goeticlegacy.settings.general.desc"));

        b.section(Component.m_237115_("menu.goeticlegacy.settings.general.section.camera"));
        // Shake ranges from 0 to 100; 0 is labelled with the shared options.off key, any other
        // value as a literal percentage, such as 50 giving "50%".
        b.slider("general.starfall_shake",
                SettingBinding.of(SpellVisualConfig.STARFALL_IMPACT_SHAKE::get,
                        SpellVisualConfig.STARFALL_IMPACT_SHAKE::set, 100),
                Component.m_237115_("menu.goeticlegacy.settings.general.starfall_shake"),
                0, 100, value -> value == 0
                        ? Component.m_237115_("options.off")
                        : Component.m_237113_(value + "%"));
        b.wrappedText(Component.m_237115_("menu.goeticlegacy.settings.general.starfall_shake.desc"));

        b.section(Component.m_237115_("menu.goeticlegacy.settings.general.section.geomancy_screen"));
        // Coverage uses the same 0 to 100 range but always shows a percentage, so 0 reads as "0%"
        // rather than off.
        b.slider("general.geomancy_screen.coverage",
                SettingBinding.of(ClientConfig.GEOMANCY_SCREEN_COVERAGE::get,
                        ClientConfig.GEOMANCY_SCREEN_COVERAGE::set, 40),
                Component.m_237115_("menu.goeticlegacy.settings.general.geomancy_screen.coverage"),
                0, 100, value -> Component.m_237113_(value + "%"));
        // All GeomancyScreenPixels constants are offered, and each label key ends in the
        // lowercased constant name, so PIXELS_4 looks up "...geomancy_screen.pixels.pixels_4"; a
        // new constant needs a matching translation.
        b.cycle("general.geomancy_screen.pixels",
                SettingBinding.of(ClientConfig.GEOMANCY_SCREEN_PIXELS::get, ClientConfig.GEOMANCY_SCREEN_PIXELS::set,
                        ClientConfig.GeomancyScreenPixels.PIXELS_4),
                Component.m_237115_("menu.goeticlegacy.settings.general.geomancy_screen.pixels"),
                Arrays.asList(ClientConfig.GeomancyScreenPixels.values()),
                value -> Component.m_237115_("menu.goeticlegacy.settings.general.geomancy_screen.pixels."
                        + value.name().toLowerCase(Locale.ROOT)));
        b.wrappedText(Component.m_237115_("menu.goeticlegacy.settings.general.geomancy_screen.desc"));

        b.section(Component.m_237115_("menu.goeticlegacy.settings.general.section.mirror"));
        // The getter collapses every mode other than DISABLED to AUTO, so the two-item cycle
        // always finds the current value in its list; picking AUTO then writes AUTO, replacing
        // whatever other mode was stored.
        b.cycle("general.mirror_reflection",
                SettingBinding.of(() -> ClientConfig.MIRROR_PLANAR_MODE.get() == ClientConfig.MirrorPlanarMode.DISABLED
                        ? ClientConfig.MirrorPlanarMode.DISABLED : ClientConfig.MirrorPlanarMode.AUTO,
                        ClientConfig.MIRROR_PLANAR_MODE::set,
                        ClientConfig.MirrorPlanarMode.AUTO),
                Component.m_237115_("menu.goeticlegacy.settings.general.mirror_reflection"),
                List.of(ClientConfig.MirrorPlanarMode.AUTO, ClientConfig.MirrorPlanarMode.DISABLED),
                mode -> Component.m_237115_(mode == ClientConfig.MirrorPlanarMode.AUTO
                        ? "menu.goeticlegacy.settings.general.mirror_reflection.auto"
                        : "options.off"));
        b.cycle("general.mirror_resolution",
                SettingBinding.of(ClientConfig.MIRROR_RESOLUTION_PRESET::get,
                        ClientConfig.MIRROR_RESOLUTION_PRESET::set,
                        ClientConfig.MirrorResolutionPreset.HIGH),
                Component.m_237115_("menu.goeticlegacy.settings.general.mirror_resolution"),
                Arrays.asList(ClientConfig.MirrorResolutionPreset.values()),
                preset -> Component.m_237115_("menu.goeticlegacy.settings.general.mirror_resolution."
                        + preset.name().toLowerCase(Locale.ROOT)));
        // Plane count cycles through 1, 2 and 3, with the number passed as the argument of a
        // translatable label, so 2 fills the count key with 2.
        b.cycle("general.mirror_max_planes",
                SettingBinding.of(ClientConfig.MIRROR_MAX_PLANES::get, ClientConfig.MIRROR_MAX_PLANES::set, 3),
                Component.m_237115_("menu.goeticlegacy.settings.general.mirror_max_planes"),
                List.of(1, 2, 3),
                count -> Component.m_237110_("menu.goeticlegacy.settings.general.mirror_max_planes.count",
                        new Object[]{count}));
        b.wrappedText(Component.m_237115_("menu.goeticlegacy.settings.general.mirror_reflection.desc"));

        b.section(Component.m_237115_("menu.goeticlegacy.settings.general.section.tabletop"));
        // Every TabletopReadoutDuration constant is offered, with label keys built from the
        // lowercased name as for the pixel and resolution cycles.
        b.cycle("general.tabletop.readout_duration",
                SettingBinding.of(ClientConfig.TABLETOP_READOUT_DURATION::get,
                        ClientConfig.TABLETOP_READOUT_DURATION::set,
                        ClientConfig.TabletopReadoutDuration.PERSISTENT),
                Component.m_237115_("menu.goeticlegacy.settings.general.tabletop.readout_duration"),
                List.of(ClientConfig.TabletopReadoutDuration.values()),
                mode -> Component.m_237115_("menu.goeticlegacy.settings.general.tabletop.readout_duration."
                        + mode.name().toLowerCase(Locale.ROOT)));

        // Setters only change values in memory; these saves are what persist them when the page is
        // flushed.
        b.onFlush(() -> {
            ClientUiConfig.save();
            ClientConfig.save();
        });
        // Each value here matches the fallback given to the binding for the same setting above,
        // including AUTO for the mirror mode.
        b.onResetDefaults(() -> {
            ClientUiConfig.setTheme(ClientUiConfig.Theme.AURORA);
            ClientUiConfig.setGlow(false);
            ClientUiConfig.setStars(false);
            SpellVisualConfig.STARFALL_IMPACT_SHAKE.set(100);
            ClientConfig.GEOMANCY_SCREEN_COVERAGE.set(40);
            ClientConfig.GEOMANCY_SCREEN_PIXELS.set(ClientConfig.GeomancyScreenPixels.PIXELS_4);
            ClientConfig.MIRROR_PLANAR_MODE.set(ClientConfig.MirrorPlanarMode.AUTO);
            ClientConfig.MIRROR_RESOLUTION_PRESET.set(ClientConfig.MirrorResolutionPreset.HIGH);
            ClientConfig.MIRROR_MAX_PLANES.set(3);
            ClientConfig.TABLETOP_READOUT_DURATION.set(ClientConfig.TabletopReadoutDuration.PERSISTENT);
        });
    }

    /**
     * Any theme other than AURORA gets the classic label key.
     */
    private static Component themeName(ClientUiConfig.Theme theme) {
        return Component.m_237115_(theme == ClientUiConfig.Theme.AURORA
                ? "menu.goeticlegacy.settings.general.theme.aurora"
                : "menu.goeticlegacy.settings.general.theme.classic");
    }
}
