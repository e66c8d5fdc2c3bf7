/*
 * A button that paints its face through PrefabGuiSkin and its label in one of two colors chosen by
 * the f_93623_ flag. Instances are made only through create, which takes the message and handler
 * before the bounds. drawFace is public and static, so other code can paint the same face without
 * a button.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class PrefabButton extends Button {
    private PrefabButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, f_252438_);
    }

    public static PrefabButton create(Component message, OnPress onPress, int x, int y, int width, int height) {
        return new PrefabButton(x, y, width, height, message, onPress);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawFace(graphics, this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_(), this.f_93623_, this.m_198029_());
        // The label color depends only on f_93623_; hovering changes the face through m_198029_
        // but never the text color.
        int color = this.f_93623_ ? 0xFFF1EAF9 : 0xFF77717C;
        this.m_280372_(graphics, Minecraft.m_91087_().f_91062_, 7, color);
    }

    public static void drawFace(GuiGraphics graphics, int x, int y, int width, int height, boolean active, boolean hovered) {
        PrefabGuiSkin.button(graphics, x, y, width, height, active, hovered);
    }
}
