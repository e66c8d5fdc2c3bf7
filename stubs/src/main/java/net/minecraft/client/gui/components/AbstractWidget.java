// Stand-in for net.minecraft.client.gui.components.AbstractWidget (host/library type; only what the mod uses).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A rectangular GUI element: position, size, message, active/visible/hover/focus state and tooltip.
 * A widget counts as active (visible) only while both the SRG and the readable flag say so.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    public static final ResourceLocation WIDGETS_LOCATION =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/widgets.png");

    protected int f_93618_;
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    protected boolean f_93622_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    public boolean active = true;
    public boolean visible = true;
    protected float f_93625_ = 1.0F;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    boolean isActive() {
        return f_93623_ && active;
    }

    boolean isVisible() {
        return f_93624_ && visible;
    }

    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public int getX() {
        return m_252754_();
    }

    public int getY() {
        return m_252907_();
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    public int m_5711_() {
        return f_93618_;
    }

    public int m_93694_() {
        return f_93619_;
    }

    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    public void setHeight(int height) {
        this.f_93619_ = height;
    }

    public Component m_6035_() {
        return message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public void m_93650_(float alpha) {
        this.f_93625_ = alpha;
    }

    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    public boolean isFocused() {
        return m_93696_();
    }

    public boolean isHovered() {
        return f_93622_;
    }

    public boolean m_198029_() {
        return f_93622_ || focused;
    }

    private boolean inside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (isVisible()) {
            f_93622_ = inside(mouseX, mouseY);
            // The tooltip set on the widget is never shown here; the game's render also refreshes
            // the tooltip after drawing the widget.
            m_87963_(graphics, mouseX, mouseY, partialTick);
        }
    }

    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected void m_280372_(GuiGraphics graphics, Font font, int margin, int color) {
    }

    protected boolean m_7972_(int button) {
        return button == 0;
    }

    protected boolean m_93680_(double mouseX, double mouseY) {
        return isActive() && isVisible() && inside(mouseX, mouseY);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return isActive() && isVisible() && inside(mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (isActive() && isVisible() && m_7972_(button) && m_93680_(mouseX, mouseY)) {
            m_7435_(Minecraft.m_91087_().m_91106_());
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (m_7972_(button)) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (m_7972_(button)) {
            m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    public void m_5716_(double mouseX, double mouseY) {
        onClick(mouseX, mouseY);
    }

    public void onClick(double mouseX, double mouseY) {
    }

    public void m_7691_(double mouseX, double mouseY) {
    }

    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    public void m_7435_(SoundManager soundManager) {
        playDownSound(soundManager);
    }

    /**
     * Plays nothing here; the game plays the button click sound through the sound manager.
     */
    public void playDownSound(SoundManager soundManager) {
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
        // Narrates only the widget; the game's version also adds the tooltip's narration when a
        // tooltip is set.
        m_168797_(output);
    }

    protected void m_168797_(NarrationElementOutput output) {
    }

    protected void m_168802_(NarrationElementOutput output) {
        // Adds the bare message as the title; the game wraps it in its button narration text and,
        // for an active widget, adds a usage hint.
        output.m_169146_(NarratedElementType.TITLE, message);
    }
}
