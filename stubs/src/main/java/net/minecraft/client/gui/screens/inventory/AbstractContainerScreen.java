// Stand-in for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * A screen for a container menu: the menu, the image size and where it sits on the screen. The
 * readable-named fields (imageWidth, leftPos, menu, ...) are kept equal to their SRG fields here.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_;
    protected int f_97729_;
    protected int f_97730_;
    protected int f_97731_;
    protected final T f_97732_;
    protected final Component f_169604_;
    protected Slot f_97734_;
    /** Forge's per-slot highlight colour; a screen may change it. */
    protected int slotColor = 0x80FFFFFF;
    protected int f_97735_;
    protected int f_97736_;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int leftPos;
    protected int topPos;
    protected final T menu;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.menu = menu;
        this.f_169604_ = playerInventory == null ? Component.m_237119_() : playerInventory.m_5446_();
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = f_97727_ - 94;
        this.titleLabelX = f_97728_;
        this.titleLabelY = f_97729_;
    }

    /** The slot the mouse is over, as the screen last found it. */
    public Slot getSlotUnderMouse() {
        return f_97734_;
    }

    public int getSlotColor(int index) {
        return slotColor;
    }

    /** Draws the hover highlight of a slot; drawing does nothing here. */
    public static void renderSlotHighlight(GuiGraphics graphics, int x, int y, int blitOffset, int color) {
    }

    /** The image size under whichever name a subclass changed it; both names then agree. */
    private void syncImageSize() {
        if (imageWidth != 176 && f_97726_ == 176) {
            f_97726_ = imageWidth;
        }
        if (imageHeight != 166 && f_97727_ == 166) {
            f_97727_ = imageHeight;
        }
        imageWidth = f_97726_;
        imageHeight = f_97727_;
    }

    @Override
    protected void m_7856_() {
        syncImageSize();
        this.f_97735_ = (f_96543_ - f_97726_) / 2;
        this.f_97736_ = (f_96544_ - f_97727_) / 2;
        this.leftPos = f_97735_;
        this.topPos = f_97736_;
        super.m_7856_();
    }

    @Override
    public T m_6262_() {
        return f_97732_;
    }

    public T getMenu() {
        return m_6262_();
    }

    public int getGuiLeft() {
        return f_97735_;
    }

    public int getGuiTop() {
        return f_97736_;
    }

    /**
     * The background, the widgets, then with the pose moved to the container's corner: the slot under
     * the mouse found, the labels, and ContainerScreenEvent.Render.Foreground.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        this.f_97734_ = null;
        for (Slot slot : f_97732_.f_38839_) {
            if (slot.m_6659_() && m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mouseX, mouseY)) {
                this.f_97734_ = slot;
            }
        }
        m_280003_(graphics, mouseX, mouseY);
        MinecraftForge.EVENT_BUS.post(new ContainerScreenEvent.Render.Foreground(this, graphics, mouseX, mouseY));
        graphics.m_280168_().m_85849_();
    }

    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        renderLabels(graphics, mouseX, mouseY);
    }

    /** The title and the player inventory's name, each at its label position. */
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 4210752, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 4210752, false);
    }

    /** The tooltip of the stack in the slot under the mouse, while nothing is carried. */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (f_97732_.m_142621_().m_41619_() && f_97734_ != null && f_97734_.m_6657_()) {
            graphics.m_280153_(f_96547_, f_97734_.m_7993_(), mouseX, mouseY);
        }
    }

    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        m_280072_(graphics, mouseX, mouseY);
    }

    protected boolean m_6774_(int x, int y, int width, int height, double mouseX, double mouseY) {
        double localX = mouseX - f_97735_;
        double localY = mouseY - f_97736_;
        return localX >= x - 1 && localX < x + width + 1 && localY >= y - 1 && localY < y + height + 1;
    }

    protected boolean m_7467_(double mouseX, double mouseY, int left, int top, int button) {
        return mouseX < left || mouseY < top || mouseX >= left + f_97726_ || mouseY >= top + f_97727_;
    }

    protected void m_181908_() {
    }

    @Override
    public void tick() {
        m_181908_();
    }

    /** The active slot the mouse is over, or null. */
    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : f_97732_.f_38839_) {
            if (slot.m_6659_() && m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * A press that no child widget takes clicks the slot under the mouse (a shift-click moves its
     * stack), or, outside the window, drops the carried stack (slot -999). Drags are not tracked.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = findSlot(mouseX, mouseY);
        if (slot != null) {
            m_6597_(slot, slot.f_40219_, button, m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
            return true;
        }
        if (m_7467_(mouseX, mouseY, f_97735_, f_97736_, button)) {
            m_6597_(null, -999, button, ClickType.PICKUP);
            return true;
        }
        return false;
    }

    protected void m_6597_(Slot slot, int slotId, int mouseButton, ClickType type) {
        slotClicked(slot, slotId, mouseButton, type);
    }

    /** Hands the click to the client's game mode, which runs it and sends it to the server. */
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        if (slot != null) {
            slotId = slot.f_40219_;
        }
        f_96541_.f_91072_.handleInventoryMouseClick(f_97732_.f_38840_, slotId, mouseButton, type, f_96541_.f_91074_);
    }

    /**
     * A key pressed over the screen: the screen's own handling (Escape, its focused widget) first, else the
     * inventory key closes it; the key is taken either way (the hotbar and drop keys on a slot are left out).
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!super.m_7933_(keyCode, scanCode, modifiers)
                && f_96541_.f_91066_.f_92092_.isActiveAndMatches(InputConstants.m_84827_(keyCode, scanCode))) {
            m_7379_();
        }
        return true;
    }

    /** The player closes the menu (the server is told), which closes this screen. */
    @Override
    public void m_7379_() {
        f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }

    /** The screen is gone: the client's menu is removed. */
    @Override
    public void m_7861_() {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_97732_.m_6877_(f_96541_.f_91074_);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
