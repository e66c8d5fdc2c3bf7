/*
 * Client-side handlers for the trial tool menus. menu and radial open the full trial screen or the
 * radial wheel for the hand holding the given stack, but only after checking that the client
 * player exists and is allowed to use the tool. While the radial screen is open, the tick and
 * movement handlers rebuild key and movement state from the physical keyboard and mouse, so the
 * player keeps walking behind the screen, and the crosshair overlay is cancelled. Incoming view
 * events go to whichever trial screen is currently shown, and any other screen ignores them.
 */
package com.renvivel.goeticlegacy.client.gui.trial;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.common.trial.TrialTool;
import com.renvivel.goeticlegacy.network.trial.TrialViewEvent;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class TrialClientEvents {
    private TrialClientEvents() {
    }

    public static boolean menu(Minecraft mc, ItemStack stack) {
        if (mc.f_91074_ == null || !TrialTool.allowed(mc.f_91074_)) return false;
        // The hand is chosen by reference identity: only the exact main-hand stack instance gives
        // MAIN_HAND, and any other stack, even an equal copy, gives OFF_HAND.
        InteractionHand hand = mc.f_91074_.m_21205_() == stack ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        mc.m_91152_(new TrialScreen(hand));
        return true;
    }

    public static boolean radial(Minecraft mc, ItemStack stack) {
        if (mc.f_91074_ == null || !TrialTool.allowed(mc.f_91074_)) return false;
        mc.m_91152_(new TrialRadialScreen(mc.f_91074_.m_21205_() == stack ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND));
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // This runs only in the START phase and only with the radial screen open, so each tick's
        // key handling sees pressed states matching the physical keys.
        if (event.phase == TickEvent.Phase.START && mc.f_91080_ instanceof TrialRadialScreen) refreshMovementMappings(mc.f_91066_);
    }

    // While the radial menu is open, movement follows the physical key state so the player can keep walking.
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof TrialRadialScreen) || mc.f_91074_ != event.getEntity()) return;
        Options o = mc.f_91066_;
        Input input = event.getInput();
        input.f_108568_ = physical(o.f_92085_);
        input.f_108569_ = physical(o.f_92087_);
        input.f_108570_ = physical(o.f_92086_);
        input.f_108571_ = physical(o.f_92088_);
        input.f_108572_ = physical(o.f_92089_);
        input.f_108573_ = physical(o.f_92090_);
        // Each axis comes from a pair of keys: the first pressed alone gives 1, the second alone
        // gives -1, and both or neither give 0.
        input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0 : input.f_108568_ ? 1 : -1;
        input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0 : input.f_108570_ ? 1 : -1;
        // When this player check is true, both axes are scaled by 0.3, so a full forward value of
        // 1 becomes 0.3.
        if (mc.f_91074_.m_108635_()) {
            input.f_108567_ *= 0.3f;
            input.f_108566_ *= 0.3f;
        }
    }

    @SubscribeEvent
    public static void crosshair(RenderGuiOverlayEvent.Pre event) {
        if (Minecraft.m_91087_().f_91080_ instanceof TrialRadialScreen && event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type())
            event.setCanceled(true);
    }

    static void refreshMovementMappings(Options o) {
        // Six of these mappings are the ones movement() reads, plus one more; all seven get their
        // pressed flag overwritten from physical().
        for (KeyMapping key : new KeyMapping[]{o.f_92085_, o.f_92087_, o.f_92086_, o.f_92088_, o.f_92089_, o.f_92090_, o.f_92091_})
            key.m_7249_(physical(key));
    }

    // Reads the raw keyboard/mouse state of a bound key from the window.
    private static boolean physical(KeyMapping key) {
        Minecraft mc = Minecraft.m_91087_();
        // A null mapping, or one that fails either guard check, counts as released.
        if (!mc.m_91302_() || key == null || key.m_90862_()) return false;
        long window = mc.m_91268_().m_85439_();
        // Keyboard keys are polled through InputConstants, mouse buttons through GLFW compared
        // with GLFW_PRESS; every other input type counts as not pressed.
        return switch (key.getKey().m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(window, key.getKey().m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(window, key.getKey().m_84873_()) == GLFW.GLFW_PRESS;
            default -> false;
        };
    }

    @SubscribeEvent
    public static void view(TrialViewEvent event) {
        Screen current = Minecraft.m_91087_().f_91080_;
        // The registry picker takes views as well and passes them on to its owning TrialScreen.
        if (current instanceof TrialScreen screen) screen.receive(event.view);
        else if (current instanceof TrialScreen.Confirmation confirmation) confirmation.receive(event.view);
        else if (current instanceof TrialRegistryScreen picker) picker.receive(event.view);
    }
}
