/*
 * Drives HudLayoutEditorScreen on an 854 by 480 screen the way a player would. The editor is
 * opened by clicking the edit button on the HUD page of ClientSettingsScreen, and elements are
 * then dragged, scaled with the wheel and changed with the H and R keys. Positions are checked
 * through HudElements.layout and HudLayout.position. Grab points come from each element's visual
 * bounds, so the tests follow the element rather than fixed pixels. One test also reads the saved
 * JSON file to check that what Escape writes matches the layout in memory.
 */
package com.renvivel.goeticlegacy.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.client.gui.settings.ClientSettingsScreen;
import com.renvivel.goeticlegacy.client.gui.settings.HudSettingsPage;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class HudLayoutEditorScreenTest {
    /**
     * Screen size used for every layout lookup and grab point; the edge test's expected 4 and H -
     * 4 depend on it.
     */
    private static final int W = 854;
    private static final int H = 480;
    private Minecraft minecraft;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        TestGame.localPlayer("Client Hud");
        minecraft.m_91152_(null);
    }

    private HudLayoutEditorScreen openEditorFromTheHudPage() {
        minecraft.m_91152_(new ClientSettingsScreen(HudSettingsPage.ID));
        ClientSettingsScreen settings = assertInstanceOf(ClientSettingsScreen.class, minecraft.f_91080_);
        // The edit button is found by its label's translation key rather than by position, then
        // clicked 2 px inside its top-left corner; m_6375_ must return true and the editor must
        // then be the current screen.
        ModernButton edit = settings.m_6702_().stream()
                .filter(child -> child instanceof ModernButton button
                        && button.m_6035_().equals(Component.m_237115_("menu.goeticlegacy.settings.hud.edit")))
                .map(ModernButton.class::cast).findFirst().orElseThrow();
        assertTrue(settings.m_6375_(edit.m_252754_() + 2, edit.m_252907_() + 2, 0));
        return assertInstanceOf(HudLayoutEditorScreen.class, minecraft.f_91080_);
    }

    /** The centre of the element's visible part on screen, where a player grabs it. */
    private static HudLayout.Point grabPoint(EditableHudElement element) {
        // Visual bounds (with true) are placed at the element's layout position and scale, and the
        // centre is half the width and height in from the corner; for example, bounds at x 10 with
        // width 20 give x 20.
        HudLayout layout = HudElements.layout(element, W, H);
        HudLayout.Bounds bounds = element.visualBounds(true)
                .at(layout.position(W, H, element.size()), layout.scale());
        return new HudLayout.Point(bounds.x() + bounds.width() / 2, bounds.y() + bounds.height() / 2);
    }

    /**
     * Top-left corner of the element's box from its layout, used to compare positions before and
     * after a change.
     */
    private static HudLayout.Point topLeft(EditableHudElement element) {
        return HudElements.layout(element, W, H).position(W, H, element.size());
    }

    private static void select(HudLayoutEditorScreen editor, EditableHudElement element) {
        HudLayout.Point grab = grabPoint(element);
        assertTrue(editor.m_6375_(grab.x(), grab.y(), 0));
        editor.m_6348_(grab.x(), grab.y(), 0);
    }

    @Test
    void theEditorOpensFromTheHudPageAndAnElementDraggedWithTheMouseIsSavedWhenEscapeClosesIt() throws Exception {
        HudLayoutEditorScreen editor = openEditorFromTheHudPage();
        // Reset first so the drag starts from the preset and not from a layout saved by an earlier
        // test.
        HudElements.reset(HudElements.HOLY, W, H);
        HudLayout.Point start = topLeft(HudElements.HOLY);
        HudLayout.Point grab = grabPoint(HudElements.HOLY);

        // The player grabs it with the left button, moves the mouse, lets go and closes the editor with Escape.
        InputConstants.Key left = InputConstants.Type.MOUSE.m_84895_(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        InputConstants.Key escape = InputConstants.m_84827_(GLFW.GLFW_KEY_ESCAPE, 0);
        // The mouse is moved to the grab point before the button goes down so the press lands on
        // the element; the drag then goes in two steps of (60, -40), ending at (+120, -80).
        TestGame.moveMouse(grab.x(), grab.y());
        TestGame.press(left, true);
        TestGame.moveMouse(grab.x() + 60, grab.y() - 40);
        TestGame.moveMouse(grab.x() + 120, grab.y() - 80);
        TestGame.press(left, false);
        TestGame.press(escape, true);
        TestGame.press(escape, false);

        // Escape leaves the editor and returns to the settings screen it was opened from.
        assertInstanceOf(ClientSettingsScreen.class, minecraft.f_91080_);
        HudLayout moved = HudElements.layout(HudElements.HOLY, W, H);
        // The top-left moves by exactly the mouse's (120, -80), with size 48 passed to position
        // for the holy element.
        assertEquals(start.x() + 120, moved.position(W, H, 48).x(), 1e-6);
        assertEquals(start.y() - 80, moved.position(W, H, 48).y(), 1e-6);
        // The file under the game directory's config folder must hold, under elements and then the
        // element's id, the same offsets and reference fraction as the layout in memory.
        Path file = minecraft.f_91069_.toPath().resolve("config").resolve("goeticlegacy_hud_layout.json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("elements").getAsJsonObject("goeticlegacy:holy_dot");
        assertEquals(moved.offsetX(), saved.get("offset_x").getAsDouble(), 1e-9);
        assertEquals(moved.offsetY(), saved.get("offset_y").getAsDouble(), 1e-9);
        assertEquals(moved.referenceX(), saved.get("reference_x").getAsDouble(), 1e-9);
    }

    @Test
    void aDragPastTheScreenEdgeStopsWithTheElementStillOnScreen() {
        HudLayoutEditorScreen editor = openEditorFromTheHudPage();
        HudElements.reset(HudElements.HOLY, W, H);
        HudLayout.Point grab = grabPoint(HudElements.HOLY);

        // Press, drag to (-5000, 5000) and release, far outside the 854 by 480 screen; the drag
        // goes through m_7979_ directly rather than through mouse moves.
        editor.m_6375_(grab.x(), grab.y(), 0);
        editor.m_7979_(-5000, 5000, 0, -5000, 5000);
        editor.m_6348_(-5000, 5000, 0);

        HudLayout.Point centre = grabPoint(HudElements.HOLY);
        // The element stops with its visible centre 4 px in from the left and bottom edges, at (4,
        // 476).
        assertEquals(4.0, centre.x(), 1e-6);
        assertEquals(H - 4.0, centre.y(), 1e-6);
    }

    @Test
    void theWheelScalesInTenPercentStepsBetweenHalfAndDouble() {
        HudLayoutEditorScreen editor = openEditorFromTheHudPage();
        HudElements.reset(HudElements.FOCUS, W, H);
        HudLayout.Point grab = grabPoint(HudElements.FOCUS);

        // One step up from the reset scale of 1.0 gives 1.1.
        editor.m_6050_(grab.x(), grab.y(), 1.0);
        assertEquals(1.1, HudElements.layout(HudElements.FOCUS, W, H).scale(), 1e-9);
        // Twenty steps down from 1.1: six reach 0.5 and the other fourteen stay there. The grab
        // point is recomputed on each step because the scaled element's bounds change.
        for (int i = 0; i < 20; i++) {
            HudLayout.Point at = grabPoint(HudElements.FOCUS);
            editor.m_6050_(at.x(), at.y(), -1.0);
        }
        assertEquals(0.5, HudElements.layout(HudElements.FOCUS, W, H).scale(), 1e-9);
        // Thirty steps up: fifteen take 0.5 to 2.0 and the rest stay at the upper limit.
        for (int i = 0; i < 30; i++) {
            HudLayout.Point at = grabPoint(HudElements.FOCUS);
            editor.m_6050_(at.x(), at.y(), 1.0);
        }
        assertEquals(2.0, HudElements.layout(HudElements.FOCUS, W, H).scale(), 1e-9);
    }

    @Test
    void hSwitchesTheFrameInPlaceAndRResetsTheSelectedElement() {
        HudLayoutEditorScreen editor = openEditorFromTheHudPage();
        HudElements.reset(HudElements.HOLY, W, H);
        HudLayout reset = HudElements.layout(HudElements.HOLY, W, H);
        HudLayout.Point grab = grabPoint(HudElements.HOLY);
        // A small drag first, so the frame switch is checked on an element that is no longer at
        // its preset.
        editor.m_6375_(grab.x(), grab.y(), 0);
        editor.m_7979_(grab.x() + 30, grab.y() - 30, 0, 30, -30);
        editor.m_6348_(grab.x() + 30, grab.y() - 30, 0);
        HudLayout.Point before = topLeft(HudElements.HOLY);
        HudLayout.Frame frame = HudElements.layout(HudElements.HOLY, W, H).reference();

        // H flips the reference frame between HOTBAR and SCREEN, whichever it was, and the
        // top-left stays where it is; for that to hold, the layout must be re-expressed in the new
        // frame.
        editor.m_7933_(GLFW.GLFW_KEY_H, 0, 0);
        HudLayout switched = HudElements.layout(HudElements.HOLY, W, H);
        assertEquals(frame == HudLayout.Frame.HOTBAR ? HudLayout.Frame.SCREEN : HudLayout.Frame.HOTBAR, switched.reference());
        assertEquals(before.x(), topLeft(HudElements.HOLY).x(), 1e-6);
        assertEquals(before.y(), topLeft(HudElements.HOLY).y(), 1e-6);

        // R puts the element just dragged back to exactly the layout that reset gave at the start.
        editor.m_7933_(GLFW.GLFW_KEY_R, 0, 0);
        assertEquals(reset, HudElements.layout(HudElements.HOLY, W, H));
    }
}
