/*
 * Button drawn as three flat rectangles: a border, an inset fill and a thin top highlight, with
 * colors chosen by active and hovered state. Instances come only from the static factory.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * 方块化风格按钮：边框、填充与顶部高光条三层矩形。
 */
public final class PrefabButton extends Button {

    private PrefabButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, Button.f_252438_);
    }

    public static PrefabButton create(Component message, OnPress onPress, int x, int y, int width, int height) {
        return new PrefabButton(x, y, width, height, message, onPress);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // drawFace is public and static, so the same face can be painted without a button
        // instance.
        drawFace(graphics, this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_(), this.f_93623_, this.m_198029_());
        // Label color is light when active and grey when inactive.
        int color = this.f_93623_ ? 0xFFF1EAF9 : 0xFF77717C;
        this.m_280372_(graphics, Minecraft.m_91087_().f_91062_, 7, color);
    }

    public static void drawFace(GuiGraphics graphics, int x, int y, int width, int height, boolean active, boolean hovered) {
        // Inactive takes precedence over hover, so an inactive hovered button gets the inactive
        // colors. The values are ARGB, so the fill is partly transparent.
        int border = !active ? 0xFF302C3A : hovered ? 0xFF8E82A8 : 0xFF655B78;
        int fill = !active ? 0xCC171723 : hovered ? 0xEE393247 : 0xDD252232;
        graphics.m_280509_(x, y, x + width, y + height, border);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        // The highlight strip is one pixel tall and inset two pixels on each side; for a button
        // 100 wide at x, it spans x+2 to x+98.
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + 3, active ? 0x554F4660 : 0x332B2832);
    }
}
