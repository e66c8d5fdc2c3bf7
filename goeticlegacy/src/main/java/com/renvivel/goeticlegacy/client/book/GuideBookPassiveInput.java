/*
 * Turns a Use press made with the modifier held, while holding a guide book, into a passive-toggle
 * packet to the server, and cancels the normal use and hand swing. The capturedPress latch then
 * swallows further Use triggers until the key mapping is released by mouse or key, or until a
 * client tick finds the mapping not held, a screen open, the window check failing or the player
 * changed. inputOwner ties the latch to one local player instance, so a new player starts with a
 * clear latch.
 */
package com.renvivel.goeticlegacy.client.book;

import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketGuideBookPassive;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Turns a modified Use press on a guide book into a passive toggle request. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GuideBookPassiveInput {
    /**
     * The player the latch belongs to. A different current player resets it.
     */
    private static LocalPlayer inputOwner;
    /**
     * Set once a toggle has been sent, and kept until the press ends.
     */
    private static boolean capturedPress;

    private GuideBookPassiveInput() {}

    /**
     * Highest priority lets the press be cancelled before other listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;
        Minecraft mc = Minecraft.m_91087_();
        // A change of player, including to null, clears a latch left by the previous one.
        if (mc.f_91074_ != inputOwner) reset(mc.f_91074_);
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91072_ == null
                || mc.f_91080_ != null || !mc.m_91302_() || mc.f_91074_.m_5833_()
                || !mc.f_91074_.m_6084_()) return;
        // Swallow repeated Use while the captured press is still held.
        if (capturedPress) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // Without the modifier key, or while an item is in use, Use behaves normally.
        if (!Screen.m_96639_() || mc.f_91074_.m_6117_()) return;
        // The main hand is chosen when it holds a target guide book, and otherwise the off hand is
        // tried.
        InteractionHand hand = GuideBookPassiveToggleHandler.isTargetGuideBook(mc.f_91074_.m_21205_())
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack stack = mc.f_91074_.m_21120_(hand);
        String book = GuideBookPassiveToggleHandler.bookId(stack);
        // An item with no book id leaves Use to behave normally.
        if (book == null) return;

        // Latching before the packet is sent means repeated triggers from the same press are
        // swallowed instead of sending more toggles.
        capturedPress = true;
        ModNetwork.INSTANCE.sendToServer(new PacketGuideBookPassive(hand, book));
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    @SubscribeEvent
    public static void mouseReleased(InputEvent.MouseButton.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getAction() == GLFW.GLFW_RELEASE
                && mc.f_91066_.f_92095_.m_90830_(event.getButton())) {
            reset(mc.f_91074_);
        }
    }

    @SubscribeEvent
    public static void keyReleased(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getAction() == GLFW.GLFW_RELEASE
                && mc.f_91066_.f_92095_.m_90832_(event.getKey(), event.getScanCode())) {
            reset(mc.f_91074_);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Clears the latch when the player changes, a screen is open, the window check fails or
        // the mapping is no longer held, so a release that no input event reported still unlocks
        // Use.
        if (mc.f_91074_ != inputOwner || mc.f_91074_ == null || mc.f_91080_ != null
                || !mc.m_91302_() || !mc.f_91066_.f_92095_.m_90857_()) reset(mc.f_91074_);
    }

    private static void reset(LocalPlayer owner) {
        inputOwner = owner;
        capturedPress = false;
    }
}
