/*
 * Client-side input handling for a held Myriad Tesseract. Each client tick, it watches two Goety
 * wand keys by polling raw GLFW state. A fresh press of the slot key asks the server to open the
 * menu, and a fresh press of the circle key opens the radial screen locally. While the radial
 * screen is open, the crosshair is suppressed and movement input is rebuilt from physical key
 * state. The two "was down" flags carry edge detection between ticks.
 */
package com.renvivel.goeticlegacy.client;

import com.Polarice3.Goety.init.ModKeybindings;
import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.GoeticLegacy;
import com.renvivel.goeticlegacy.client.gui.myriadtesseract.MyriadRadialScreen;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadAction;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Client handling for the Myriad Tesseract: opens its menu and radial screen from the wand keys,
 * hides the crosshair and keeps movement input working while the radial screen is open.
 */
@Mod.EventBusSubscriber(modid = GoeticLegacy.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MyriadTesseractClientEvents {
    /**
     * These flags are set to true while any screen is open. Closing a screen while still holding
     * the key then does not count as a new press.
     */
    private static boolean radialKeyWasDown = false;
    private static boolean menuKeyWasDown = false;

    private MyriadTesseractClientEvents() {
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // The handler works only in the START phase, so each tick is processed once.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // The main hand wins; the offhand is checked only when the main hand holds no tesseract.
        ItemStack held = heldMyriad(mc);

        // first press — menu (satchel/books/research) — own slot
        boolean menuDown = isPhysicalDown(ModKeybindings.wandSlot());
        // The menu opens only on a rising edge, with no screen open and a tesseract in hand.
        if (mc.f_91080_ == null && !held.m_41619_() && menuDown && !menuKeyWasDown) {
            // consume any buffered presses so subsequent screen clicks aren't swallowed
            while (ModKeybindings.wandSlot() != null && ModKeybindings.wandSlot().m_90859_()) {}
            // The server decides whether and how to open the menu; the client only sends the
            // request.
            ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.OPEN, 0));
        }
        // The flag is updated on every tick, even when nothing opened, so the next press is seen
        // as a fresh edge.
        menuKeyWasDown = menuDown;

        // radial screen, opened on key press while no screen is open
        boolean radialDown = isPhysicalDown(ModKeybindings.wandCircle());
        if (mc.f_91080_ == null) {
            if (radialDown && !radialKeyWasDown && !held.m_41619_()) {
                // consume any buffered presses for circle key
                while (ModKeybindings.wandCircle() != null && ModKeybindings.wandCircle().m_90859_()) {}
                // The held stack is handed to the screen at the moment of opening.
                mc.m_91152_(new MyriadRadialScreen(held));
            }
            radialKeyWasDown = radialDown;
        } else {
            // The flag is forced to true while a screen is up. A key still held when the screen
            // closes must be released before it can reopen the wheel.
            radialKeyWasDown = true;
        }
    }

    // ---------- Physical key state ----------

    /**
     * Physical press state of the radial key.
     */
    public static boolean isRadialKeyPhysicallyDown() {
        return isPhysicalDown(ModKeybindings.wandCircle());
    }

    /**
     * The window is polled directly instead of trusting the mapping's own pressed state, so this
     * still works while a screen has focus.
     */
    private static boolean isPhysicalDown(KeyMapping mapping) {
        // Unset or unbound mappings always read as released.
        if (mapping == null || mapping.m_90862_()) return false;
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        // Keyboard and mouse bindings use different GLFW queries. Any other input type reads as
        // not pressed.
        return switch (mapping.getKey().m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(window, mapping.getKey().m_84873_());
            case MOUSE  -> GLFW.glfwGetMouseButton(window, mapping.getKey().m_84873_()) == GLFW.GLFW_PRESS;
            default -> false;
        };
    }

    private static ItemStack heldMyriad(Minecraft mc) {
        if (mc.f_91074_.m_21205_().m_41720_() instanceof MyriadTesseractItem) return mc.f_91074_.m_21205_();
        if (mc.f_91074_.m_21206_().m_41720_() instanceof MyriadTesseractItem) return mc.f_91074_.m_21206_();
        return ItemStack.f_41583_;
    }

    // ---------- Crosshair ----------

    @SubscribeEvent
    public static void hideCrosshair(RenderGuiOverlayEvent.Pre event) {
        // The crosshair is cancelled only while the radial screen is the current screen; other
        // screens leave it alone.
        if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type() && Minecraft.m_91087_().f_91080_ instanceof MyriadRadialScreen) {
            event.setCanceled(true);
        }
    }

    // ---------- Movement input from physical keys during radial wheel ----------

    @SubscribeEvent
    public static void movementInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // This only acts while the radial screen is open and only for the local player's own
        // input.
        if (!(mc.f_91080_ instanceof MyriadRadialScreen)) return;
        if (event.getEntity() != mc.f_91074_) return;

        Input input = event.getInput();
        long window = mc.m_91268_().m_85439_();
        input.f_108568_ = InputConstants.m_84830_(window, mc.f_91066_.f_92085_.getKey().m_84873_());
        input.f_108569_ = InputConstants.m_84830_(window, mc.f_91066_.f_92087_.getKey().m_84873_());
        input.f_108570_ = InputConstants.m_84830_(window, mc.f_91066_.f_92086_.getKey().m_84873_());
        input.f_108571_ = InputConstants.m_84830_(window, mc.f_91066_.f_92088_.getKey().m_84873_());
        // Opposite keys cancel out. With forward only the impulse is 1, with back only it is -1,
        // and with both or neither it is 0.
        input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0.0F : (input.f_108568_ ? 1.0F : -1.0F);
        input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0.0F : (input.f_108570_ ? 1.0F : -1.0F);
        input.f_108572_ = InputConstants.m_84830_(window, mc.f_91066_.f_92089_.getKey().m_84873_());
        input.f_108573_ = InputConstants.m_84830_(window, mc.f_91066_.f_92090_.getKey().m_84873_());
        // This mirrors slow movement. When the player is moving slowly, each impulse is scaled to
        // 30%, so 1 becomes 0.3.
        if (mc.f_91074_.m_108635_()) {
            input.f_108566_ *= 0.3F;
            input.f_108567_ *= 0.3F;
        }
    }

}
