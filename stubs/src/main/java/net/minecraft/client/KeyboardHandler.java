// Stand-in for net.minecraft.client.KeyboardHandler (host/library type; only what the mod uses).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.glfw.GLFW;

/** The game window's keys (GLFW's key and char callbacks) and the clipboard, held in memory (there is no system clipboard here). */
public class KeyboardHandler {
    private String clipboard = "";

    public String m_90876_() {
        return clipboard;
    }

    public void m_90911_(String text) {
        this.clipboard = text == null ? "" : text;
    }

    /**
     * A key pressed, repeated or released in the game window (GLFW's key callback). With a screen open the
     * screen takes it (its keyPressed for a press or repeat, its keyReleased for a release) between Forge's
     * ScreenEvent.KeyPressed or KeyReleased Pre (cancelled: not the screen, nor Post) and Post; with none the
     * key mappings bound to it are held or let go, and a press counts a click on them. Then Forge's
     * InputEvent.Key either way.
     */
    public void m_90893_(long window, int key, int scanCode, int action, int modifiers) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (window != minecraft.m_91268_().m_85439_()) {
            return;
        }
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            if (action == GLFW.GLFW_RELEASE) {
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, key, scanCode, modifiers))) {
                    screen.m_7920_(key, scanCode, modifiers);
                    MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Post(screen, key, scanCode, modifiers));
                }
            } else if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers))) {
                screen.m_7933_(key, scanCode, modifiers);
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Post(screen, key, scanCode, modifiers));
            }
        } else {
            InputConstants.Key input = InputConstants.m_84827_(key, scanCode);
            KeyMapping.set(input, action != GLFW.GLFW_RELEASE);
            if (action == GLFW.GLFW_PRESS) {
                KeyMapping.click(input);
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    /**
     * A character typed in the game window (GLFW's char callback): with a screen open and no overlay, the
     * screen takes each char of the code point (its charTyped). Forge's ScreenEvent.CharacterTyped is not posted here.
     */
    public void m_90889_(long window, int codePoint, int modifiers) {
        Minecraft minecraft = Minecraft.m_91087_();
        Screen screen = minecraft.f_91080_;
        if (window != minecraft.m_91268_().m_85439_() || screen == null || minecraft.overlay != null) {
            return;
        }
        for (char c : Character.toChars(codePoint)) {
            screen.m_5534_(c, modifiers);
        }
    }
}
