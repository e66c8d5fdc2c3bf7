/*
 * Shows a radial wheel of the supported drinks in the player's first 36 inventory slots, with the
 * goblet's current drink in the centre, and sends the pick to the server with the goblet's
 * details. The constructor records the hand, the goblet's slot index and a copy of the goblet.
 * Each tick the screen closes if the player or level is missing, the player fails m_6084_, the
 * main-hand slot index changed, or the held stack no longer matches that copy. A mouse click or
 * releasing the radial key fires clickItem once, and m_7861_ resyncs movement mappings through
 * GobletRadialClientEvents.
 */
package com.renvivel.goeticlegacy.client.gui.goblet;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.gui.radial.DrawingContext;
import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.IRadialMenuHost;
import com.Polarice3.Goety.client.gui.radial.ItemStackRadialMenuItem;
import com.Polarice3.Goety.client.gui.radial.RadialMenuItem;
import com.renvivel.goeticlegacy.client.input.GoeticLegacyKeyRouter;
import com.renvivel.goeticlegacy.common.item.goblet.DionysusGobletItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.goblet.PacketGobletAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public final class GobletRadialScreen extends Screen implements IRadialMenuHost {
   private final InteractionHand hand;
   /**
    * Sent with each pick; for the main hand, the tick check also closes the screen if the selected
    * index moves away from it.
    */
   private final int gobletSlot;
   /**
    * Copy taken at open, compared with the held stack each tick through m_150942_ and sent to the
    * server with the pick.
    */
   private final ItemStack expectedGoblet;
   private final GenericRadialMenu wheel;
   /**
    * Set on the first click or key release so clickItem runs at most once, even when both happen.
    */
   private boolean releaseProcessed;

   public GobletRadialScreen(InteractionHand hand) {
      super(Component.m_237115_("gui.goeticlegacy.goblet.fill"));
      this.hand = hand;
      Minecraft mc = Minecraft.m_91087_();
      // 40 is the offhand slot index
      this.gobletSlot = hand == InteractionHand.MAIN_HAND ? mc.f_91074_.m_150109_().f_35977_ : 40;
      this.expectedGoblet = mc.f_91074_.m_21120_(hand).m_41777_();
      this.wheel = new GobletWheel(mc, this);
      this.wheel.setCentralItem(DionysusGobletItem.getDrink(this.expectedGoblet));

      // Only slots 0 to 35 are scanned, so drinks in other slots never appear; each match is
      // copied along with its slot index.
      for(int slot = 0; slot < 36; ++slot) {
         ItemStack drink = mc.f_91074_.m_150109_().m_8020_(slot);
         if (DionysusGobletItem.isSupportedDrink(drink)) {
            this.wheel.add(new DrinkEntry(this.wheel, slot, drink.m_41777_()));
         }
      }

      // With no drinks, one placeholder that draws nothing keeps the wheel non-empty, and clicking
      // it closes the screen.
      if (this.wheel.getVisibleItemCount() == 0) {
         this.wheel.add(new EmptyDrinkEntry(this.wheel));
      }

   }

   public void m_86600_() {
      super.m_86600_();
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91074_.m_6084_() && (this.hand != InteractionHand.MAIN_HAND || mc.f_91074_.m_150109_().f_35977_ == this.gobletSlot) && ItemStack.m_150942_(mc.f_91074_.m_21120_(this.hand), this.expectedGoblet)) {
         this.wheel.tick();
         if (!GoeticLegacyKeyRouter.isRadialKeyPhysicallyDown()) {
            this.processClick();
         }

      } else {
         // Any failed check closes through m_7379_, the same call used after a pick.
         this.m_7379_();
      }
   }

   public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      graphics.m_280168_().m_85836_();
      super.m_88315_(graphics, mouseX, mouseY, partialTick);
      graphics.m_280168_().m_85849_();
      this.wheel.draw(graphics, partialTick, mouseX, mouseY);
   }

   public boolean m_6348_(double mouseX, double mouseY, int button) {
      this.processClick();
      // Always returns true, so the event stops here and never reaches super.
      return true;
   }

   public void m_7861_() {
      super.m_7861_();
      if (this.f_96541_ != null) {
         // Puts movement mappings back in line with the keys physically held when this screen goes
         // away.
         GobletRadialClientEvents.refreshMovementMappings(this.f_96541_.f_91066_);
      }

   }

   private void processClick() {
      if (!this.releaseProcessed) {
         this.releaseProcessed = true;
         this.wheel.clickItem();
      }
   }

   public boolean m_7043_() {
      return false;
   }

   public void renderTooltip(GuiGraphics graphics, ItemStack stack, int x, int y) {
      graphics.m_280153_(this.f_96547_, stack, x, y);
   }

   public Screen getScreen() {
      return this;
   }

   public Font getFontRenderer() {
      return this.f_96547_;
   }

   private static final class EmptyDrinkEntry extends RadialMenuItem {
      private final GenericRadialMenu wheel;

      private EmptyDrinkEntry(GenericRadialMenu wheel) {
         super(wheel);
         this.wheel = wheel;
         this.setVisible(true);
      }

      public void draw(DrawingContext context) {
      }

      public void drawTooltips(DrawingContext context) {
      }

      /**
       * Closes through the wheel's outside-click handler and returns false, so nothing is sent.
       */
      public boolean onClick() {
         this.wheel.onClickOutside();
         return false;
      }
   }

   private final class DrinkEntry extends ItemStackRadialMenuItem {
      private DrinkEntry(GenericRadialMenu wheel, int slot, ItemStack stack) {
         super(wheel, slot, stack, Component.m_237119_());
         this.setVisible(true);
      }

      public boolean onClick() {
         // Sends hand, goblet slot, drink slot, the goblet copy from open and the drink stack
         // passed through m_255036_(1), then closes.
         ModNetwork.INSTANCE.sendToServer(new PacketGobletAction(GobletRadialScreen.this.hand, GobletRadialScreen.this.gobletSlot, this.getSlot(), GobletRadialScreen.this.expectedGoblet, this.getStack().m_255036_(1)));
         GobletRadialScreen.this.m_7379_();
         return true;
      }
   }

   private static final class GobletWheel extends GenericRadialMenu {
      private GobletWheel(Minecraft mc, GobletRadialScreen host) {
         super(mc, Goety.location("textures/gui/focus_wheel.png"), host);
      }

      /**
       * Closes through the host rather than a direct reference, so the wheel works with any host
       * screen.
       */
      public void onClickOutside() {
         this.host.getScreen().m_7379_();
      }
   }
}
