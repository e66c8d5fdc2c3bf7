// Stand-in for net.minecraft.client.gui.GuiGraphics (host/library type; only what the mod uses).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Vector2ic;

/**
 * GUI drawing context: its pose stack, buffers, scissor stack and colour are real; the drawing
 * calls emit nothing. Text calls return where the text ends, as the game does. Tooltips go through
 * Forge's tooltip events.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissorStack = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};
    private ItemStack tooltipStack = ItemStack.f_41583_;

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

    /**
     * Only records the colour here; the game also flushes pending draws and sets the shader colour
     * in the render system.
     */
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
            // When the rectangles do not overlap, this keeps a rectangle whose min lies past its
            // max, where the game's scissor stack stores an empty rectangle; nothing is applied to
            // the render system here.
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
        renderTooltipInternal(font, List.of(ClientTooltipComponent.create(text.m_7532_())), mouseX, mouseY,
                DefaultTooltipPositioner.f_262752_);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        m_280557_(font, text, mouseX, mouseY);
    }

    /** A stack's tooltip: its lines and its image part, for that stack. */
    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderTooltip(font, Screen.getTooltipFromItem(minecraft, stack), stack.m_41720_().m_142422_(stack), stack,
                mouseX, mouseY);
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        m_280153_(font, stack, mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack,
                              int mouseX, int mouseY) {
        this.tooltipStack = stack;
        renderTooltipInternal(font, gatherTooltipComponents(stack, lines, image, font), mouseX, mouseY,
                DefaultTooltipPositioner.f_262752_);
        this.tooltipStack = ItemStack.f_41583_;
    }

    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        renderTooltipInternal(font, gatherTooltipComponents(tooltipStack, lines, Optional.empty(), font), mouseX, mouseY,
                DefaultTooltipPositioner.f_262752_);
    }

    /**
     * Forge's gathering of a tooltip's parts: the lines, with the image part after the first, handed to
     * RenderTooltipEvent.GatherComponents (cancelling it leaves no tooltip), then each made a client part.
     */
    private List<ClientTooltipComponent> gatherTooltipComponents(ItemStack stack, List<? extends FormattedText> lines,
                                                                 Optional<TooltipComponent> image, Font font) {
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        lines.forEach(line -> elements.add(Either.left(line)));
        // With no lines, the image part goes first here; Forge always inserts it at index 1, which
        // an empty list does not have.
        image.ifPresent(part -> elements.add(Math.min(1, elements.size()), Either.right(part)));
        RenderTooltipEvent.GatherComponents event = new RenderTooltipEvent.GatherComponents(stack, m_280182_(), m_280206_(),
                elements, -1);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return List.of();
        }
        // Each text line becomes one part as it is; Forge also wraps lines that would run past the
        // screen edge from the mouse position, which this stub does not do.
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> element : event.getTooltipElements()) {
            FormattedText text = element.left().orElse(null);
            components.add(text != null ? ClientTooltipComponent.create(
                    (FormattedCharSequence) sink -> StringDecomposer.m_14328_(text, Style.f_131099_, sink))
                    : ClientTooltipComponent.create(element.right().orElseThrow()));
        }
        return components;
    }

    /**
     * Draws a tooltip's parts: RenderTooltipEvent.Pre first (cancelling it hides the tooltip, its
     * listeners may move it), then the box placed by the positioner, RenderTooltipEvent.Color for the
     * background and border (which draw nothing here), and each part's text and image from the top,
     * the first part 2 pixels apart from the rest.
     */
    private void renderTooltipInternal(Font font, List<ClientTooltipComponent> components, int mouseX, int mouseY,
                                       ClientTooltipPositioner positioner) {
        if (components.isEmpty()) {
            return;
        }
        RenderTooltipEvent.Pre pre = new RenderTooltipEvent.Pre(tooltipStack, this, mouseX, mouseY, m_280182_(),
                m_280206_(), font, components, positioner);
        if (MinecraftForge.EVENT_BUS.post(pre)) {
            return;
        }
        int width = 0;
        int height = components.size() == 1 ? -2 : 0;
        for (ClientTooltipComponent component : components) {
            // Widths, text and images use the font passed in here; Forge uses the font from the
            // Pre event, which its listeners may replace.
            width = Math.max(width, component.m_142069_(font));
            height += component.m_142103_();
        }
        Vector2ic position = positioner.m_262814_(m_280182_(), m_280206_(), pre.getX(), pre.getY(), width, height);
        int x = position.x();
        int y = position.y();
        pose.m_85836_();
        MinecraftForge.EVENT_BUS.post(new RenderTooltipEvent.Color(tooltipStack, this, x, y, font, 0xF0100010,
                0x505000FF, 0x5028007F, components));
        pose.m_252880_(0.0F, 0.0F, 400.0F);
        int lineY = y;
        for (int i = 0; i < components.size(); i++) {
            components.get(i).renderText(font, x, lineY, pose.m_85850_().m_252922_(), bufferSource);
            lineY += components.get(i).m_142103_() + (i == 0 ? 2 : 0);
        }
        lineY = y;
        for (int i = 0; i < components.size(); i++) {
            components.get(i).m_183452_(font, x, lineY, this);
            lineY += components.get(i).m_142103_() + (i == 0 ? 2 : 0);
        }
        pose.m_85849_();
    }
}
