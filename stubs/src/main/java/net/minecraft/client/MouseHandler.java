// Stand-in for net.minecraft.client.MouseHandler (host/library type; only what the mod uses).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.glfw.GLFW;

/** Cursor position and button state as the host reports them. */
public class MouseHandler {
    public double xpos;
    public double ypos;
    public boolean leftPressed;
    public boolean mouseGrabbed;
    private int activeButton = -1;

    public double m_91589_() {
        return xpos;
    }

    public double m_91594_() {
        return ypos;
    }

    public boolean m_91560_() {
        return leftPressed;
    }

    public void m_91602_() {
        mouseGrabbed = false;
    }

    /**
     * A mouse button pressed or released over the game window (GLFW's button callback). Forge's
     * InputEvent.MouseButton.Pre first (cancelled: nothing more); the left button's state is kept. With a
     * screen open the screen takes it at the cursor (in GUI coordinates: its mouseClicked for a press, its
     * mouseReleased for a release) between Forge's ScreenEvent.MouseButtonPressed or MouseButtonReleased Pre
     * (cancelled: not the screen, nor Post) and Post; with none the key mappings bound to the button are held
     * or let go, and a press counts a click on them. Then Forge's InputEvent.MouseButton.Post.
     */
    public void m_91530_(long window, int button, int action, int modifiers) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (window != minecraft.m_91268_().m_85439_()
                || MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers))) {
            return;
        }
        boolean pressed = action == GLFW.GLFW_PRESS;
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            leftPressed = pressed;
        }
        activeButton = pressed ? button : -1;
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            double x = xpos * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_();
            double y = ypos * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_();
            if (pressed) {
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button))) {
                    screen.m_6375_(x, y, button);
                    MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Post(screen, x, y, button));
                }
            } else if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button))) {
                screen.m_6348_(x, y, button);
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Post(screen, x, y, button));
            }
        } else {
            InputConstants.Key input = InputConstants.Type.MOUSE.m_84895_(button);
            KeyMapping.set(input, pressed);
            if (pressed) {
                KeyMapping.click(input);
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, modifiers));
    }

    /**
     * The cursor moved over the game window (GLFW's cursor position callback). With a screen open it hears the
     * move at the cursor (its mouseMoved, in GUI coordinates) and, while a button pressed over it is held, the
     * drag by the move (its mouseDragged); then the cursor is there.
     */
    public void m_91561_(long window, double x, double y) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (window != minecraft.m_91268_().m_85439_()) {
            return;
        }
        Screen screen = minecraft.f_91080_;
        if (screen != null && minecraft.m_91265_() == null) {
            double scaleX = (double) minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_();
            double scaleY = (double) minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_();
            screen.m_94757_(x * scaleX, y * scaleY);
            if (activeButton != -1) {
                screen.m_7979_(x * scaleX, y * scaleY, activeButton, (x - xpos) * scaleX, (y - ypos) * scaleY);
            }
        }
        xpos = x;
        ypos = y;
    }

    /**
     * The mouse wheel turned (GLFW's scroll callback for the game window). With a screen open, the screen
     * scrolls at the cursor (in GUI coordinates) unless Forge's ScreenEvent.MouseScrolled.Pre is cancelled;
     * with none, Forge's MouseScrollingEvent is posted and, unless it is cancelled, the player's hotbar
     * selection moves a slot against the turn (wrapping round the nine slots).
     */
    public void m_91526_(long window, double xOffset, double yOffset) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (window != minecraft.m_91268_().m_85439_() || minecraft.m_91265_() != null) {
            return;
        }
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            double x = xpos * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_();
            double y = ypos * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_();
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, yOffset))) {
                screen.m_6050_(x, y, yOffset);
            }
        } else if (minecraft.f_91074_ != null && yOffset != 0.0D
                && !MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(yOffset, xpos, ypos))) {
            Inventory inventory = minecraft.f_91074_.m_150109_();
            int slot = Math.floorMod(inventory.f_35977_ - (int) Math.signum(yOffset), Inventory.m_36059_());
            inventory.f_35977_ = inventory.selected = slot;
        }
    }
}
