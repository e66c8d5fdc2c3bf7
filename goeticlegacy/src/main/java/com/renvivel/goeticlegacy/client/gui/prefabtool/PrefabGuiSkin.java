/*
 * Draws the pixel-art chrome shared by the prefab tool screens. Panels with chipped corners come
 * from plain fills, while the panel, button and slot frames are nine-sliced from the mod's
 * gui/prefab textures. Each textured call first enables default blending, so translucent texels
 * mix with what lies beneath.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class PrefabGuiSkin {
    private static final ResourceLocation PANEL = texture("pixel-panel");
    private static final ResourceLocation BUTTON = texture("pixel-button");
    private static final ResourceLocation HOVER = texture("pixel-button-hover");
    private static final ResourceLocation SLOT = texture("pixel-slot");

    private PrefabGuiSkin() {
    }

    /**
     * Resolves in the goeticlegacy namespace, e.g. "pixel-slot" becomes
     * textures/gui/prefab/pixel-slot.png.
     */
    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/prefab/" + name
            + ".png");
    }

    /**
     * Stacks five fills: the outer rows are inset by 2, the next rows by 1, and the body spans the
     * full width, so each corner steps in. For x=0 and width=10, the top row covers 2 to 8 and the
     * second row covers 1 to 9.
     */
    static void fillPanel(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x + 2, y, x + width - 2, y + 1, color);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 2, color);
        graphics.m_280509_(x, y + 2, x + width, y + height - 2, color);
        graphics.m_280509_(x + 1, y + height - 2, x + width - 1, y + height - 1, color);
        graphics.m_280509_(x + 2, y + height - 1, x + width - 2, y + height, color);
    }

    static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280260_(PANEL, x, y, width, height, 4, 12, 12, 0, 0);
    }

    /**
     * The backing fill stays 2 pixels inside the frame. Inactive takes precedence over hovered,
     * and the hover texture appears only when the button is both active and hovered.
     */
    static void button(GuiGraphics graphics, int x, int y, int width, int height, boolean active, boolean hovered) {
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2,
            !active ? 0xB010091A : hovered ? 0xB04D2D68 : 0xA01A0D29);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280260_(active && hovered ? HOVER : BUTTON, x, y, width, height, 4, 12, 12, 0, 0);
    }

    /**
     * The coordinates mark a 16x16 interior, and the 20x20 frame reaches 2 pixels past it on each
     * side.
     */
    static void slot(GuiGraphics graphics, int interiorX, int interiorY) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280260_(SLOT, interiorX - 2, interiorY - 2, 20, 20, 2, 6, 6, 0, 0);
    }

    /**
     * Uses a 1-pixel border instead, giving an 18x18 frame around a 16x16 slot.
     */
    static void inventorySlot(GuiGraphics graphics, int slotX, int slotY) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280260_(SLOT, slotX - 1, slotY - 1, 18, 18, 1, 4, 4, 8, 0);
    }
}
