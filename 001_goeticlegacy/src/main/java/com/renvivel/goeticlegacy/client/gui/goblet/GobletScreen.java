/*
 * Shows the goblet menu's container screen over a Goety background texture, with the title x
 * offset computed from the panel width.
 */
package com.renvivel.goeticlegacy.client.gui.goblet;

import com.Polarice3.Goety.Goety;
import com.renvivel.goeticlegacy.common.menus.GobletMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class GobletScreen extends AbstractContainerScreen<GobletMenu> {
   private static final ResourceLocation BACKGROUND = Goety.location("textures/gui/container/wand.png");

   public GobletScreen(GobletMenu menu, Inventory inventory, Component title) {
      super(menu, inventory, title);
   }

   protected void m_7856_() {
      super.m_7856_();
      // Half the gap between f_97726_ and the title's text width; a 176 wide panel and a 60 pixel
      // title give 58.
      this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;
   }

   public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // m_280273_ runs before super's render and m_280072_ after it, so their output sits under
      // and over the container contents respectively.
      this.m_280273_(graphics);
      super.m_88315_(graphics, mouseX, mouseY, partialTick);
      this.m_280072_(graphics, mouseX, mouseY);
   }

   protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
      // Copies a f_97726_ by f_97727_ region from texture corner 0,0 to the panel origin f_97735_,
      // f_97736_.
      graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
   }
}
