/*
 * Exercises the client settings screen: Ctrl+G opening it, checkbox and reset clicks changing
 * config values, and when those changes reach files on disk. Tests open the screen through the
 * simulated key, find widgets among the m_6702_ children by their translation key, and click at a
 * point inside them. They then read ClientUiConfig, ClientConfig and the JSON files to check
 * state. setUp gives each test a client with a local player and no open screen, which the key
 * tests depend on.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernCheckbox;
import com.renvivel.goeticlegacy.client.hud.HudElements;
import com.renvivel.goeticlegacy.client.personalcourt.ClientUiConfig;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ClientSettingsScreenTest {
    private Minecraft minecraft;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        TestGame.localPlayer("Client Settings");
        minecraft.m_91152_(null);
    }

    /** Ctrl+G on the keyboard: Ctrl is held while G is pressed and let go. */
    private static void ctrlG() {
        // Order matters: Ctrl is marked down before G's press and release go through
        // TestGame.press, and is released only afterwards, so G arrives while Ctrl is held.
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        TestGame.press(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_G), true);
        TestGame.press(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_G), false);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL, false);
    }

    private ClientSettingsScreen pressCtrlG() {
        ctrlG();
        // assertInstanceOf fails the test if the key left any other screen open, or none.
        return assertInstanceOf(ClientSettingsScreen.class, minecraft.f_91080_);
    }

    private static ModernCheckbox toggle(ClientSettingsScreen screen, String key) {
        // Matches when the checkbox's m_6035_ equals Component.m_237115_(key), so the label must
        // be built from exactly that key; orElseThrow fails the test when no checkbox matches.
        return screen.m_6702_().stream()
                .filter(child -> child instanceof ModernCheckbox box && box.m_6035_().equals(Component.m_237115_(key)))
                .map(ModernCheckbox.class::cast).findFirst().orElseThrow();
    }

    private static void click(ClientSettingsScreen screen, ModernCheckbox box) {
        // Clicks at m_252754_ + 2 and at m_252907_ plus half of m_93694_; for values 10, 40 and 20
        // that is (12, 50.0). It then asserts that the screen consumed the click.
        assertTrue(screen.m_6375_(box.m_252754_() + 2, box.m_252907_() + box.m_93694_() / 2.0, 0));
    }

    private static boolean savedGlow() throws Exception {
        // Reads the glow flag from goeticlegacy/ui.json under the FML config directory, so the
        // test sees what was written to disk rather than the in-memory value.
        Path file = FMLPaths.CONFIGDIR.get().resolve("goeticlegacy").resolve("ui.json");
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("glow").getAsBoolean();
    }

    @Test
    void ctrlGOpensTheMenuAndAToggleIsWrittenToTheFileWhenItCloses() throws Exception {
        ClientSettingsScreen screen = pressCtrlG();
        // The toggle is checked against the starting value, so the test holds whether glow began
        // on or off.
        boolean before = ClientUiConfig.glow();

        click(screen, toggle(screen, "menu.goeticlegacy.settings.general.glow"));
        assertEquals(!before, ClientUiConfig.glow());

        // Closing through m_7379_ must both clear the current screen and leave the flipped value
        // on disk.
        screen.m_7379_();
        assertNull(minecraft.f_91080_);
        assertEquals(!before, savedGlow());
    }

    @Test
    void theKeyDoesNotOpenTheMenuOverAnotherScreenOrWithoutAWorld() {
        // A second Ctrl+G while the settings screen is open must leave that same instance in
        // place.
        ClientSettingsScreen first = pressCtrlG();
        ctrlG();
        assertEquals(first, minecraft.f_91080_);

        minecraft.m_91152_(null);
        // With the screen closed and f_91073_ cleared, the key press must open nothing.
        minecraft.f_91073_ = null;
        ctrlG();
        assertNull(minecraft.f_91080_);
    }

    @Test
    void editsAreWrittenAfterTwentyQuietTicks() throws Exception {
        ClientSettingsScreen screen = pressCtrlG();
        boolean before = ClientUiConfig.glow();
        // Saving first makes the file match the current value, so a later change in the file can
        // only come from the delayed write.
        ClientUiConfig.save();
        click(screen, toggle(screen, "menu.goeticlegacy.settings.general.glow"));
        // After twenty ticks the file must still hold the old value, and the twenty-first tick
        // writes the new one; a write one tick early or one tick late fails one of the two
        // asserts.
        for (int tick = 0; tick < 20; tick++) {
            TestGame.clientTick();
        }
        assertEquals(before, savedGlow());
        TestGame.clientTick();
        assertEquals(!before, savedGlow());
    }

    @Test
    void resetPutsEveryGeneralSettingBackToItsDefaultAndWritesIt() throws Exception {
        ClientSettingsScreen screen = pressCtrlG();
        // Each value is moved off the default the test expects, so each later assert proves the
        // reset changed it: glow true against false, coverage 75 against 40, shake 5 against 100,
        // planes 1 against 3.
        ClientUiConfig.setGlow(true);
        ClientConfig.GEOMANCY_SCREEN_COVERAGE.set(75);
        SpellVisualConfig.STARFALL_IMPACT_SHAKE.set(5);
        ClientConfig.MIRROR_MAX_PLANES.set(1);

        ModernButton reset = screen.m_6702_().stream()
                .filter(child -> child instanceof ModernButton button
                        && button.m_6035_().equals(Component.m_237115_("menu.goeticlegacy.settings.reset_defaults")))
                .map(ModernButton.class::cast).findFirst().orElseThrow();
        // Clicks 2 px inside the button's top-left corner; the reset must take effect immediately,
        // including the file write that savedGlow reads.
        assertTrue(screen.m_6375_(reset.m_252754_() + 2, reset.m_252907_() + 2, 0));

        assertFalse(ClientUiConfig.glow());
        assertFalse(savedGlow());
        assertEquals(40, ClientConfig.GEOMANCY_SCREEN_COVERAGE.get());
        assertEquals(100, SpellVisualConfig.STARFALL_IMPACT_SHAKE.get());
        assertEquals(3, ClientConfig.MIRROR_MAX_PLANES.get());
    }

    @Test
    void theHudPagesHolyDotSwitchTurnsOffTheConfigAndTheLayoutAndSavesBoth() throws Exception {
        // The config flag and the HOLY layout at 854 x 480 both start enabled, so turning the one
        // switch off can be seen in each.
        ClientConfig.HOLY_DOT_ENABLED.set(true);
        HudElements.store().put(HudElements.HOLY.id(), HudElements.layout(HudElements.HOLY, 854, 480).withEnabled(true));
        // The screen is built directly on the HUD page by its ID instead of through Ctrl+G.
        minecraft.m_91152_(new ClientSettingsScreen(HudSettingsPage.ID));
        ClientSettingsScreen screen = assertInstanceOf(ClientSettingsScreen.class, minecraft.f_91080_);

        click(screen, toggle(screen, "menu.goeticlegacy.settings.hud.holy.enabled"));
        assertFalse(ClientConfig.HOLY_DOT_ENABLED.get());
        assertFalse(HudElements.layout(HudElements.HOLY, 854, 480).enabled());

        screen.m_7379_();
        // The layout is checked in goeticlegacy_hud_layout.json under the config folder of
        // minecraft.f_91069_, at elements, then the HOLY id, then enabled, after m_7379_ has run.
        Path file = minecraft.f_91069_.toPath().resolve("config").resolve("goeticlegacy_hud_layout.json");
        assertFalse(JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("elements")
                .getAsJsonObject(HudElements.HOLY.id()).get("enabled").getAsBoolean());
    }

    @Test
    void pagesAreListedInTheirOrderAndAnIdCannotBeRegisteredTwice() {
        // The page order is fixed as general, personal court, staff, HUD, legacy textures; a page
        // inserted anywhere else changes this list.
        assertEquals(java.util.List.of(GeneralSettingsPage.ID, PersonalCourtSettingsPage.ID, StaffSettingsPage.ID,
                        HudSettingsPage.ID, LegacyTexturesSettingsPage.ID),
                SettingsPageRegistry.ordered().stream().map(SettingsPageDescriptor::id).toList());
        SettingsPageDescriptor general = SettingsPageRegistry.byId(GeneralSettingsPage.ID);
        // Registering a second descriptor with the general page's ID must throw
        // IllegalArgumentException. The lookup afterwards must still return the original
        // descriptor, so a failed register leaves the registry unchanged.
        assertThrows(IllegalArgumentException.class, () -> SettingsPageRegistry.register(
                SettingsPageDescriptor.of(GeneralSettingsPage.ID, Component.m_237113_("again"), -1, GeneralSettingsPage::new)));
        assertEquals(general, SettingsPageRegistry.byId(GeneralSettingsPage.ID));
    }
}
