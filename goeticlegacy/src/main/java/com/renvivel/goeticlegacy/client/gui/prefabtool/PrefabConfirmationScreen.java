/*
 * A confirmation screen for a menu action. It shows a title, a scrollable warning-and-subject text
 * area over a backdrop, a confirm button and two back buttons. The action runs only if the
 * player's open menu is still the owner at the moment of confirming; in that case the parent
 * screen is restored first and then the Runnable runs. Once the owner menu is no longer open, the
 * m_86600_, back and confirm paths all set no screen instead of returning to the parent.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class PrefabConfirmationScreen extends Screen {
    private final Screen parent;
    /**
     * Compared by identity with the player's open menu to decide whether this screen still
     * applies.
     */
    private final AbstractContainerMenu owner;
    private final ItemStack model;
    private final Component subject;
    private final Component warning;
    private final Component confirmLabel;
    private final Runnable confirmed;
    private int left, top, panelWidth, panelHeight, scroll;
    private VoidShapingGuiBackdrop backdrop;

    PrefabConfirmationScreen(Screen parent, AbstractContainerMenu owner, ItemStack model, Component title, Component subject, Component warning, Component confirmLabel, Runnable confirmed) {
        super(title);
        this.parent = parent;
        this.owner = owner;
        // The model and each text are stored as copies.
        this.model = model.m_41777_();
        this.subject = subject.m_6881_();
        this.warning = warning.m_6881_();
        this.confirmLabel = confirmLabel.m_6881_();
        this.confirmed = confirmed;
    }

    private boolean valid() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.f_36096_ == this.owner;
    }

    @Override
    protected void m_7856_() {
        closeBackdrop();
        // The panel is at most 330 by 230, keeps at least 8 px side and 4 px top and bottom
        // margins, and is centered. On a 300 by 200 screen it is 284 by 192 at 8,4.
        panelWidth = Math.min(330, this.f_96543_ - 16);
        panelHeight = Math.min(230, this.f_96544_ - 8);
        left = (this.f_96543_ - panelWidth) / 2;
        top = (this.f_96544_ - panelHeight) / 2;
        m_142416_(PrefabButton.create(Component.m_237113_("<"), button -> this.m_7379_(), left + 8, top + 7, 20, 18));
        m_142416_(PrefabButton.create(Component.m_237115_("gui.goeticlegacy.prefab_ui.confirm_back"), button -> this.m_7379_(), left + 12, top + panelHeight - 34, panelWidth - 24, 22));
        m_142416_(PrefabButton.create(confirmLabel, button -> {
            // valid is checked at press time. The parent is set again before confirmed runs, so
            // the callback sees the parent screen in place.
            if (!valid()) this.f_96541_.m_91152_(null); else { this.f_96541_.m_91152_(parent); confirmed.run(); }
        }, left + 12, top + panelHeight - 64, panelWidth - 24, 22));
    }
    /**
     * Closes to no screen as soon as the owner menu stops being open.
     */
    @Override public void m_86600_() { if (!valid() && this.f_96541_ != null) this.f_96541_.m_91152_(null); }
    @Override public Component m_142562_() { return this.f_96539_.m_6881_().m_130946_(". ").m_7220_(subject).m_130946_(". ").m_7220_(warning); }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_7379_() { if (this.f_96541_ != null) this.f_96541_.m_91152_(valid() ? parent : null); }
    @Override public void m_7861_() { closeBackdrop(); super.m_7861_(); }
    private void closeBackdrop() { if (backdrop != null) { backdrop.close(); backdrop = null; } }
    private List<FormattedCharSequence> lines() {
        // Warning lines wrapped to panelWidth - 40, then one blank line, then the subject lines,
        // rebuilt on each call.
        List<FormattedCharSequence> lines = new ArrayList<>(f_96547_.m_92923_(warning, panelWidth - 40));
        lines.add(FormattedCharSequence.f_13691_);
        lines.addAll(f_96547_.m_92923_(subject, panelWidth - 40));
        return lines;
    }
    /**
     * Rows are 12 px in panelHeight - 136, with at least 1. At height 230 that is 94 / 12 = 7
     * rows.
     */
    private int visibleLines() { return Math.max(1, (panelHeight - 136) / 12); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mx, int my, float partialTick) {
        m_280273_(graphics);
        if (backdrop == null) backdrop = new VoidShapingGuiBackdrop(panelWidth, panelHeight, List.of());
        backdrop.render(graphics, left, top, model, f_96541_.f_91073_ == null ? 0F : f_96541_.f_91073_.m_46467_() + partialTick, false);
        PrefabGuiSkin.panel(graphics, left, top, panelWidth, panelHeight);
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(f_96539_.getString(), panelWidth - 46), left + 34, top + 12, 0xE6DEED, false);
        graphics.m_280509_(left + 12, top + 34, left + panelWidth - 12, top + 35, 0xFF3B294D);
        graphics.m_280509_(left + 12, top + 45, left + panelWidth - 12, top + panelHeight - 79, 0xA01B101F);
        List<FormattedCharSequence> lines = lines();
        int visible = visibleLines();
        // Clamps scroll to 0..lines - visible, so shrinking the panel never leaves empty rows at
        // the bottom of a scrolled view.
        scroll = Math.max(0, Math.min(scroll, lines.size() - visible));
        for (int i = 0; i < visible && i + scroll < lines.size(); i++) {
            graphics.m_280649_(f_96547_, lines.get(i + scroll), left + 16, top + 52 + i * 12, 0xD7BD87, false);
        }
        // The arrow shows only while lines remain below the visible window.
        if (scroll + visible < lines.size()) {
            graphics.m_280056_(f_96547_, "↓", left + panelWidth - 23, top + panelHeight - 91, 0xCBB7DD, false);
        }
        super.m_88315_(graphics, mx, my, partialTick);
    }
    @Override public boolean m_6050_(double mx, double my, double delta) {
        if (mx >= left + 12 && mx < left + panelWidth - 12 && my >= top + 45 && my < top + panelHeight - 79) {
            // Same clamp as drawing, applied only inside the text box that runs from 45 px below
            // the top to 79 px above the bottom.
            scroll = Math.max(0, Math.min(scroll - (int) Math.signum(delta), lines().size() - visibleLines()));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }
}
