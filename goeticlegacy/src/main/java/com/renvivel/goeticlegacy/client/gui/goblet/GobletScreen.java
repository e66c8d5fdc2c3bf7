/*
 * Container screen for GobletMenu that draws a fixed background texture behind the menu's slots.
 * init centres the title horizontally. render layers the screen in three steps: one call before
 * the base drawing, the base drawing itself, and one call after it. renderBg blits the whole
 * background at the screen origin fields.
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
    private static final ResourceLocation BACKGROUND =
            Goety.location("textures/gui/container/bottle.png");

    public GobletScreen(GobletMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Half of f_97726_ minus the measured width of f_96539_; for example, 176 and 40 give 68.
        // A title wider than f_97726_ gives a negative value.
        f_97728_ = (f_97726_ - f_96547_.m_92852_(f_96539_)) / 2;
    }

    @Override
    public void m_88315_(
            GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Called before super so that whatever it draws sits beneath everything the base class
        // draws.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Called after super so that its output lands on top.
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(
            GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Copies a region the size of f_97726_ by f_97727_, starting at texture coordinate 0,0, to
        // the position given by f_97735_ and f_97736_.
        graphics.m_280218_(
                BACKGROUND,
                f_97735_,
                f_97736_,
                0,
                0,
                f_97726_,
                f_97727_);
    }
}
