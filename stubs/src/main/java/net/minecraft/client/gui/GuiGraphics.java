// Stand-in for net.minecraft.client.gui.GuiGraphics (host/library type; only what the mod uses).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * GUI drawing context: its pose stack, buffers, scissor stack and colour are real; the drawing
 * calls emit nothing. Text calls return where the text ends, as the game does.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissorStack = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};
    private ItemStack tooltipStack;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public PoseStack pose() {
        return m_280168_();
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return m_280091_();
    }

    public void m_280262_() {
        bufferSource.m_109911_();
    }

    public void flush() {
        m_280262_();
    }

    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    public void m_280246_(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void setColor(float red, float green, float blue, float alpha) {
        m_280246_(red, green, blue, alpha);
    }

    /** Pushes a scissor rectangle, intersected with the one already in force. */
    public void m_280588_(int minX, int minY, int maxX, int maxY) {
        int[] next = {minX, minY, maxX, maxY};
        int[] current = scissorStack.peekLast();
        if (current != null) {
            next = new int[] {Math.max(minX, current[0]), Math.max(minY, current[1]),
                    Math.min(maxX, current[2]), Math.min(maxY, current[3])};
        }
        scissorStack.addLast(next);
    }

    public void m_280618_() {
        if (scissorStack.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorStack.removeLast();
    }

    public void m_280656_(int minX, int maxX, int y, int color) {
    }

    public void m_280315_(int x, int minY, int maxY, int color) {
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        m_280509_(minX, minY, maxX, maxY, color);
    }

    public void m_285944_(RenderType type, int minX, int minY, int maxX, int maxY, int color) {
    }

    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        m_280637_(x, y, width, height, color);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, text, x, y, color, dropShadow);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.m_92852_(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return m_280614_(font, text, x, y, color, dropShadow);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280649_(font, text, x, y, color, true);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return x + font.m_92724_(text) + (dropShadow ? 1 : 0);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        m_280137_(font, text, centerX, y, color);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        m_280653_(font, text, centerX, y, color);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int centerX, int y, int color) {
    }

    public void m_280554_(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        m_280163_(texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        m_280218_(texture, x, y, u, v, width, height);
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void m_280260_(ResourceLocation texture, int x, int y, int width, int height, int sliceSize,
                          int uWidth, int vHeight, int u, int v) {
    }

    public void blitNineSliced(ResourceLocation texture, int x, int y, int width, int height, int sliceSize,
                               int uWidth, int vHeight, int u, int v) {
        m_280260_(texture, x, y, width, height, sliceSize, uWidth, vHeight, u, v);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
        m_280480_(stack, x, y);
    }

    public void m_280203_(ItemStack stack, int x, int y) {
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        m_280557_(font, text, mouseX, mouseY);
    }

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        m_280153_(font, stack, mouseX, mouseY);
    }

    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
    }
}
