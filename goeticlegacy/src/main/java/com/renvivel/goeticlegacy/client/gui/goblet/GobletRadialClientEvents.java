/*
 * Keeps movement input working while the goblet radial screen is open by reading the raw keyboard
 * and mouse state. At the start of each client tick it applies the physical state of seven key
 * mappings through m_7249_. On each movement input update for the local player it overwrites six
 * input flags from the physical keys and recomputes the two impulses. It also cancels the
 * crosshair overlay while that screen is current, and GobletRadialScreen calls
 * refreshMovementMappings from m_7861_ to resync the mappings.
 */
package com.renvivel.goeticlegacy.client.gui.goblet;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.Input;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = {Dist.CLIENT})
public final class GobletRadialClientEvents {
   private GobletRadialClientEvents() {
   }

   @SubscribeEvent
   public static void tick(TickEvent.ClientTickEvent event) {
      // Acts only in the START phase, so the mappings are set once per tick.
      if (event.phase == TickEvent.Phase.START) {
         Minecraft mc = Minecraft.m_91087_();
         if (isOpen(mc)) {
            refreshMovementMappings(mc.f_91066_);
         }
      }
   }

   @SubscribeEvent
   public static void movement(MovementInputUpdateEvent event) {
      Minecraft mc = Minecraft.m_91087_();
      if (isOpen(mc)) {
         // Only the local player's input is rewritten; other entities' events pass through.
         if (event.getEntity() == mc.f_91074_) {
            Options options = mc.f_91066_;
            Input input = event.getInput();
            input.f_108568_ = isPhysicalDown(options.f_92085_);
            input.f_108569_ = isPhysicalDown(options.f_92087_);
            input.f_108570_ = isPhysicalDown(options.f_92086_);
            input.f_108571_ = isPhysicalDown(options.f_92088_);
            input.f_108572_ = isPhysicalDown(options.f_92089_);
            input.f_108573_ = isPhysicalDown(options.f_92090_);
            // The player's m_108635_ result becomes the slow-movement flag.
            applyMovementImpulses(input, mc.f_91074_.m_108635_());
         }
      }
   }

   @SubscribeEvent
   public static void hideCrosshair(RenderGuiOverlayEvent.Pre event) {
      if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type() && Minecraft.m_91087_().f_91080_ instanceof GobletRadialScreen) {
         event.setCanceled(true);
      }
   }

   private static boolean isOpen(Minecraft mc) {
      // Needs f_91074_ and f_91073_ to be non-null and the goblet screen to be current; otherwise
      // both handlers leave input alone.
      return mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ instanceof GobletRadialScreen;
   }

   // Package-private so GobletRadialScreen can call it; it also sets a seventh mapping, f_92091_,
   // which the movement handler does not read.
   static void refreshMovementMappings(Options options) {
      setFromPhysicalState(options.f_92085_);
      setFromPhysicalState(options.f_92087_);
      setFromPhysicalState(options.f_92086_);
      setFromPhysicalState(options.f_92088_);
      setFromPhysicalState(options.f_92089_);
      setFromPhysicalState(options.f_92090_);
      setFromPhysicalState(options.f_92091_);
   }

   private static void setFromPhysicalState(KeyMapping mapping) {
      mapping.m_7249_(isPhysicalDown(mapping));
   }

   // Reads the raw key/mouse state, since key mappings are not updated while a screen is open
   private static boolean isPhysicalDown(KeyMapping mapping) {
      // A null mapping, or one for which m_90862_ is true, counts as not pressed.
      if (mapping != null && !mapping.m_90862_()) {
         long window = Minecraft.m_91087_().m_91268_().m_85439_();
         boolean pressed;
         switch (mapping.getKey().m_84868_()) {
            case KEYSYM -> pressed = InputConstants.m_84830_(window, mapping.getKey().m_84873_());
            // GLFW reports 1 for a pressed mouse button, so only that value counts.
            case MOUSE -> pressed = GLFW.glfwGetMouseButton(window, mapping.getKey().m_84873_()) == 1;
            // Any other key type, such as scan codes, counts as not pressed.
            default -> pressed = false;
         }

         return pressed;
      } else {
         return false;
      }
   }

   static void applyMovementImpulses(Input input, boolean movingSlowly) {
      // Opposite keys cancel: with both or neither of a pair held the impulse is 0, otherwise +1
      // for the first and -1 for the second.
      input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0.0F : (input.f_108568_ ? 1.0F : -1.0F);
      input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0.0F : (input.f_108570_ ? 1.0F : -1.0F);
      if (movingSlowly) {
         // Slow movement scales both impulses to 30 percent, so -1 becomes -0.3.
         input.f_108567_ *= 0.3F;
         input.f_108566_ *= 0.3F;
      }

   }
}
