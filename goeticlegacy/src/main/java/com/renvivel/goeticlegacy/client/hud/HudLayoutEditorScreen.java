/*
 * Each handler reads an element's layout through HudElements.layout, derives a moved, rescaled or
 * re-referenced layout and puts it back into HudElements.store(), and the next draw picks up the
 * change. Outlines and hit tests share screenBounds, which places the element's visual bounds at
 * its layout position and scale, so what is outlined is what can be grabbed. A left press sets
 * selected and dragging, and a left release clears dragging.
 */
package com.renvivel.goeticlegacy.client.hud;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

/**
 * Shows every editable HUD element as a preview over the world. Dragging moves an element, the
 * wheel scales it, H switches the selected element between the screen and the hotbar frame, R
 * resets it. The HUD overlays stay hidden while this screen is open, and the layouts are saved
 * when it closes.
 */
@OnlyIn(Dist.CLIENT)
public class HudLayoutEditorScreen extends Screen {
    /**
     * Prefix shared by this screen's translation keys, completed with suffixes such as "title",
     * "reset", "hint", "selected" and "frame.hotbar".
     */
    private static final String KEY = "menu.goeticlegacy.settings.hud.editor.";

    @Nullable
    private final Screen parent;
    /**
     * Set by each left press that no button takes: it becomes the element under the cursor, or
     * null when the press hits none. It outlives the drag and is the target of R, of H and of the
     * wheel over empty space.
     */
    @Nullable
    private EditableHudElement selected;
    /**
     * Non-null only between a left press on an element and the next left release; while it is set
     * the element keeps its hover highlight and R and H are ignored.
     */
    @Nullable
    private EditableHudElement dragging;
    /** Mouse position relative to the dragged element's top-left when the drag began. */
    private double grabX;
    private double grabY;

    public HudLayoutEditorScreen(@Nullable Screen parent) {
        super(Component.m_237115_(KEY + "title"));
        this.parent = parent;
    }

    public static void open(@Nullable Screen parent) {
        Minecraft.m_91087_().m_91152_(new HudLayoutEditorScreen(parent));
    }

    @Override
    protected void m_7856_() {
        HudElements.initialize(f_96543_, f_96544_);
        // Both buttons are 100 px wide, with an 8 px gap centred on half of f_96543_, and sit 28
        // px above f_96544_.
        int y = f_96544_ - 28;
        // Unlike R, which resets only the selected element, this resets every element in
        // HudElements.ALL.
        m_142416_(ModernButton.create(Component.m_237115_(KEY + "reset"), b -> {
            HudElements.ALL.forEach(element -> HudElements.reset(element, f_96543_, f_96544_));
        }).bounds(f_96543_ / 2 - 104, y, 100, 20).variant(ModernButton.Variant.DANGER).build());
        m_142416_(ModernButton.create(Component.m_237115_("gui.done"), b -> m_7379_())
                .bounds(f_96543_ / 2 + 4, y, 100, 20).variant(ModernButton.Variant.PRIMARY).build());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Palette p = Palette.current();
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x50000000);

        // The hotbar frame is outlined so hotbar-relative layouts can be lined up with it.
        HudLayout.Bounds hotbar = HudLayout.frame(HudLayout.Frame.HOTBAR, f_96543_, f_96544_);
        graphics.m_280637_((int) hotbar.x(), (int) hotbar.y(), (int) hotbar.width(), (int) hotbar.height(), p.borderDim);

        // During a drag the dragged element counts as hovered even if the cursor has left its
        // bounds.
        EditableHudElement hovered = dragging != null ? dragging : elementAt(mouseX, mouseY);
        for (EditableHudElement element : HudElements.ALL) {
            HudElements.render(element, graphics, partialTick, f_96543_, f_96544_, true);
            HudLayout.Bounds bounds = screenBounds(element);
            // Selected beats hovered, which beats the dim default, for both the outline and the
            // label colour.
            int color = element == selected ? p.primaryTop : element == hovered ? p.border : p.borderDim;
            // The origin is floored and the size ceiled so the outline covers fractional bounds: x
            // 10.4 with width 20.3 becomes x 10 with width 21, reaching 31, past the true edge at
            // 30.7.
            int x = (int) Math.floor(bounds.x());
            int y = (int) Math.floor(bounds.y());
            graphics.m_280637_(x, y, (int) Math.ceil(bounds.width()), (int) Math.ceil(bounds.height()), color);
            // The label sits one font line plus 1 px above the outline, clamped to y 0 so elements
            // at the top edge keep a readable name.
            graphics.m_280614_(f_96547_, element.displayName(), x, Math.max(0, y - f_96547_.f_92710_ - 1), color, true);
        }

        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, p.text);
        graphics.m_280653_(f_96547_, Component.m_237115_(KEY + "hint"), f_96543_ / 2, 20, p.textSub);
        if (selected != null) {
            HudLayout layout = HudElements.layout(selected, f_96543_, f_96544_);
            Component frame = Component.m_237115_(KEY + "frame." + (layout.reference() == HudLayout.Frame.HOTBAR ? "hotbar" : "screen"));
            // The scale is shown as a whole percent, so 1.25 becomes 125.
            graphics.m_280653_(f_96547_, Component.m_237110_(KEY + "selected", selected.displayName(), frame,
                    Math.round(layout.scale() * 100.0D)), f_96543_ / 2, f_96544_ - 42, p.text);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The buttons get the press first, so clicking Reset or Done leaves the selection alone; a
        // left press on empty space clears it.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        selected = elementAt(mouseX, mouseY);
        if (selected == null) {
            return false;
        }
        dragging = selected;
        HudLayout.Point point = HudElements.layout(selected, f_96543_, f_96544_).position(f_96543_, f_96544_, selected.size());
        // The grab offset is taken from the layout position. A press at (110, 60) on an element at
        // (100, 50) stores (10, 10), and each drag then places the element at the mouse minus that
        // offset so it does not jump.
        grabX = mouseX - point.x();
        grabY = mouseY - point.y();
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging == null || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }
        HudLayout layout = HudElements.layout(dragging, f_96543_, f_96544_);
        // The element's visible part always stays at least partly on screen.
        HudLayout.Point target = HudLayout.contain(mouseX - grabX, mouseY - grabY,
                dragging.visualBounds(true), layout.scale(), f_96543_, f_96544_);
        // The new layout replaces the stored one in memory only; the file is written on close.
        HudElements.store().put(dragging.id(), layout.moveTo(target.x(), target.y(), f_96543_, f_96544_, dragging.size()));
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            dragging = null;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel acts on the element under the cursor, or on the selected one when the cursor
        // is over empty space.
        EditableHudElement element = elementAt(mouseX, mouseY);
        if (element == null) {
            element = selected;
        }
        if (element == null || delta == 0.0D) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        HudLayout layout = HudElements.layout(element, f_96543_, f_96544_);
        // Steps of 10 %; HudLayout keeps the scale within 0.5..2.
        double scale = Math.round((layout.scale() + Math.signum(delta) * 0.1D) * 10.0D) / 10.0D;
        HudElements.store().put(element.id(), layout.withScale(scale));
        // reflow runs after the store holds the new scale, so it works from the updated layout.
        HudElements.reflow(element, f_96543_, f_96544_);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys only edit while something is selected and no drag is running; all other keys go to
        // the base class.
        if (selected != null && dragging == null) {
            if (keyCode == GLFW.GLFW_KEY_R) {
                HudElements.reset(selected, f_96543_, f_96544_);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_H) {
                HudLayout layout = HudElements.layout(selected, f_96543_, f_96544_);
                // HOTBAR toggles to SCREEN and any other reference to HOTBAR. withReference is
                // given the dimensions and the element size along with the new frame.
                HudLayout.Frame next = layout.reference() == HudLayout.Frame.HOTBAR ? HudLayout.Frame.SCREEN : HudLayout.Frame.HOTBAR;
                HudElements.store().put(selected.id(), layout.withReference(next, f_96543_, f_96544_, selected.size()));
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Layouts are written before the parent is shown, so edits that the store held only in
        // memory reach the file.
        HudElements.store().save();
        f_96541_.m_91152_(parent);
    }

    /** The topmost element whose visible part holds the point; the last in ALL is drawn on top. */
    @Nullable
    private EditableHudElement elementAt(double mouseX, double mouseY) {
        for (int i = HudElements.ALL.size() - 1; i >= 0; i--) {
            EditableHudElement element = HudElements.ALL.get(i);
            if (screenBounds(element).contains(mouseX, mouseY)) {
                return element;
            }
        }
        return null;
    }

    private HudLayout.Bounds screenBounds(EditableHudElement element) {
        HudLayout layout = HudElements.layout(element, f_96543_, f_96544_);
        return element.visualBounds(true).at(layout.position(f_96543_, f_96544_, element.size()), layout.scale());
    }
}
