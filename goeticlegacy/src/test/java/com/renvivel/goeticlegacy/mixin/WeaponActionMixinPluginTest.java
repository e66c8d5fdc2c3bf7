package com.renvivel.goeticlegacy.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.nio.file.Path;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import org.junit.jupiter.api.Test;

/** Mixin asks the config's plugin about each mixin with the target and the mixin's class name. */
class WeaponActionMixinPluginTest {
    private static final String PKG = "com.renvivel.goeticlegacy.mixin.";
    private final WeaponActionMixinPlugin plugin = new WeaponActionMixinPlugin();

    private static void install(String modId, String version) {
        if (ModList.get().getModContainerById(modId).isEmpty()) {
            ModList.get().addContainer(new ModContainer(new ModInfo(modId, version,
                    new ModFileInfo(Path.of("mods", modId + ".jar")))));
        }
    }

    @Test
    void optionalAdaptersFollowTheInstalledModAndItsVerifiedVersion() {
        TestGame.start();
        install("modernui", "3.12.0.1");
        install("unknown_continent", "1.0.2");
        install("jei", "15.2.0.27");

        // Pinned and the verified version: applied.
        assertTrue(plugin.shouldApplyMixin("icyllis.modernui.mc.text.TextLayout", PKG + "font.ModernUITextLayoutMixin"));
        // Pinned but another version: left out.
        assertFalse(plugin.shouldApplyMixin("com.unknowncontinent.GrayscaleRenderer", PKG + "compat.UnknownContinentGrayscaleMixin"));
        // Not pinned: any installed version will do.
        assertTrue(plugin.shouldApplyMixin("mezz.jei.Example", PKG + "goety.ModRitualCategoryEchoMixin"));
        // The mod is absent: left out.
        assertFalse(plugin.shouldApplyMixin("me.jellysquid.Example", PKG + "embeddium.LanternLightDataAccessMixin"));
        // Mixins the plugin does not name always apply.
        assertTrue(plugin.shouldApplyMixin("net.minecraft.client.gui.Font", PKG + "font.FontMixin"));
    }
}
