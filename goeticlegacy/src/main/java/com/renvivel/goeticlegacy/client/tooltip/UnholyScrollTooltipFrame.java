/*
 * Sizes a scroll-shaped frame to surround a tooltip and draws it from a 512x256 atlas in pieces.
 * layout pads the tooltip by 11 px per side, centers the frame and keeps it on screen. render then
 * draws the pieces at double size under a half scale.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Dynamically expands the exact horizontal slices of the scroll.
 */
public final class UnholyScrollTooltipFrame {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/unholy_scroll_tooltips.png");
    private static final int ATLAS_WIDTH = 512;
    private static final int ATLAS_HEIGHT = 256;

    /**
     * Pixel sizes of the corner pieces in the atlas. The right pieces start at column 168 and the
     * bottom pieces at row 145.
     */
    private static final int LEFT = 100;
    private static final int RIGHT_START = 168;
    private static final int RIGHT = 105;
    private static final int TOP = 84;
    private static final int BOTTOM_START = 145;
    private static final int BOTTOM = 88;

    /**
     * These minimums keep the stretched middle from going negative. Width 103 doubles to 205, and
     * subtracting 100 and 105 leaves 0. Height 86 doubles to 172, and subtracting 84 and 88 leaves
     * 0.
     */
    public static final int MIN_WIDTH = 103;
    public static final int MIN_HEIGHT = 86;

    public record Bounds(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }
    }

    public static Bounds layout(TooltipRenderContext context) {
        // For example, a tooltip width of 80.3 gives 81 + 22 = 103. The frame is centered on the
        // tooltip and clamped to stay 1 px from every screen edge, falling back to 1 when it is
        // wider than the screen.
        int width = Math.max(MIN_WIDTH, (int) Math.ceil(context.width()) + 22);
        int height = Math.max(MIN_HEIGHT, (int) Math.ceil(context.height()) + 22);
        int screenWidth = context.graphics().m_280182_();
        int screenHeight = context.graphics().m_280206_();
        int centeredX = (int) Math.floor((context.left() + context.right() - width) * 0.5f);
        int x = clamp(centeredX, 1, Math.max(1, screenWidth - width - 1));
        int centeredY = (int) Math.floor((context.top() + context.bottom() - height) * 0.5f);
        int y = clamp(centeredY, 1, Math.max(1, screenHeight - height - 1));
        return new Bounds(x, y, width, height);
    }

    static void render(GuiGraphics graphics, Bounds bounds, float z) {
        // Doubled to offset the 0.5 scale applied below; the width is one pixel short of double.
        int expandedWidth = bounds.width() * 2 - 1;
        int expandedHeight = bounds.height() * 2;
        int middleWidth = expandedWidth - LEFT - RIGHT;
        int middleHeight = expandedHeight - TOP - BOTTOM;

        graphics.m_280168_().m_85836_();
        // The small z bump puts the frame just in front of a shader quad drawn at the same z.
        graphics.m_280168_().m_252880_(bounds.x(), bounds.y(), z + 0.04f);
        graphics.m_280168_().m_85841_(0.5f, 0.5f, 1f);

        blit(graphics, 0, 0, LEFT, TOP, 0, 0, LEFT, TOP);
        blit(graphics, LEFT + middleWidth, 0, RIGHT, TOP, RIGHT_START, 0, RIGHT, TOP);
        blit(graphics, 0, TOP + middleHeight, LEFT, BOTTOM, 0, BOTTOM_START, LEFT, BOTTOM);
        blit(graphics, LEFT + middleWidth, TOP + middleHeight, RIGHT, BOTTOM, RIGHT_START, BOTTOM_START, RIGHT, BOTTOM);
        // The top and bottom edges are tiled in 2-pixel columns copied from source column 100
        // onward; the last strip is 1 px wide when middleWidth is odd.
        for (int x = 0; x < middleWidth; x += 2) {
            int slice = Math.min(2, middleWidth - x);
            blit(graphics, LEFT + x, 0, slice, TOP, LEFT, 0, slice, TOP);
            blit(graphics, LEFT + x, TOP + middleHeight, slice, BOTTOM, LEFT, BOTTOM_START, slice, BOTTOM);
        }
        // Stretch a single source row down each side edge.
        blit(graphics, 0, TOP, LEFT, middleHeight, 0, TOP, LEFT, 1);
        blit(graphics, LEFT + middleWidth, TOP, RIGHT, middleHeight, RIGHT_START, TOP, RIGHT, 1);

        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
    }

    private static void blit(GuiGraphics graphics, int x, int y, int width, int height,
            int u, int v, int sourceWidth, int sourceHeight) {
        graphics.m_280411_(TEXTURE, x, y, width, height, u, v, sourceWidth, sourceHeight, ATLAS_WIDTH, ATLAS_HEIGHT);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private UnholyScrollTooltipFrame() {
    }
}
