/*
 * Container screen that draws a fixed 176×166 panel with one centred button, and switches the
 * client to VoidShapingStaffSettingsScreen when that button is clicked. Init stores the button
 * position relative to f_97735_ and f_97736_, the same offsets the panel is drawn at. Both the
 * background pass and the click handler hit-test against those stored coordinates, so init must
 * run before either. The label pass draws only the title, and the settings screen receives this
 * screen as its parent.
 */
package com.renvivel.goeticlegacy.client.gui.staff;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.menus.staff.VoidShapingStaffMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Main GUI screen for the Void Shaping Staff.
 * <p>
 * Draws the background panel and a centred "Settings" button that opens
 * {@link VoidShapingStaffSettingsScreen}.
 */
public class VoidShapingStaffScreen extends AbstractContainerScreen<VoidShapingStaffMenu> {

    // ── Texture references ───────────────────────────────────────────────────
    /** Background panel texture. */
    private static final ResourceLocation BG =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/gui/voidshaping_staff_gui.png");

    /** Nine-sliced sheet for the Settings button (v=0 normal, v=20 hovered). */
    private static final ResourceLocation SLIDER_TEX =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/gui/voidshaping_staff_gui_slider.png");

    // ── Button dimensions ────────────────────────────────────────────────────
    private static final int BTN_W = 60;
    private static final int BTN_H = 16;

    // ── Layout (recomputed in init) ───────────────────────────────────────────
    private int btnSettingsX, btnSettingsY;

    public VoidShapingStaffScreen(VoidShapingStaffMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // 176×166 matches the region copied from BG in the background pass and the width used to
        // centre the title and the button.
        this.f_97726_  = 176;
        this.f_97727_ = 166;
        this.f_97731_ = Integer.MAX_VALUE; // hide "Inventory" label
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The title x is half the space left after measuring the title, e.g. a measured 40 gives
        // (176 − 40) / 2 = 68; it is set after super so it uses the current title and font.
        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;

        // Settings button: centred horizontally
        btnSettingsY = this.f_97736_ + 62;
        // For example, with f_97735_ at 100 the button starts at 100 + (176 − 60) / 2 = 158, and
        // sits 62 pixels below the panel top.
        btnSettingsX = this.f_97735_ + (this.f_97726_ - BTN_W) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, pt);
        this.m_280072_(g, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mouseX, int mouseY) {
        // Resets the shader colour to opaque white so the panel texture is not tinted by colour
        // left over from earlier drawing.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        g.m_280218_(BG, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);

        // render the settings button
        boolean hovering = isHovering(mouseX, mouseY, btnSettingsX, btnSettingsY);
        // Nine-slice draw of a 60×16 button from a 184×20 source region with a 4-pixel border; the
        // source row is v=20 while hovered and v=0 otherwise.
        g.m_280260_(SLIDER_TEX, btnSettingsX, btnSettingsY, BTN_W, BTN_H, 4, 184, 20, 0, hovering ? 20 : 0);

        if (!hovering) {
            // draw 0-index background
            g.m_280260_(SLIDER_TEX, btnSettingsX, btnSettingsY, BTN_W, BTN_H, 4, 184, 20, 0, 0);
        } else {
            g.m_280260_(SLIDER_TEX, btnSettingsX, btnSettingsY, BTN_W, BTN_H, 4, 184, 20, 0, 20);
        }

        Component label = Component.m_237115_("gui.goeticlegacy.prefab_tool.settings");
        int lw = this.f_96547_.m_92852_(label);
        // Text y is the button top plus half the spare height plus 1; if f_92710_ is 9, that is
        // (16 − 9) / 2 + 1 = 4 below the top.
        g.m_280614_(this.f_96547_, label,
                btnSettingsX + (BTN_W - lw) / 2,
                btnSettingsY + (BTN_H - this.f_96547_.f_92710_) / 2 + 1,
                0xFFFFFF, false);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0x404040, false);
        // The player-inventory "Inventory" label is not drawn
    }

    // ── Input ─────────────────────────────────────────────────────────────────
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The double coordinates are truncated to int before the test, and the click is reported
        // as handled even when f_96541_ is null and no screen opens.
        if (isHovering((int) mx, (int) my, btnSettingsX, btnSettingsY)) {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(new VoidShapingStaffSettingsScreen(this));
            }
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private boolean isHovering(int mx, int my, int bx, int by) {
        // All four edges are inclusive, so for a button at x 158 any x from 158 through 218 counts
        // as a hit.
        return mx >= bx && mx <= bx + BTN_W && my >= by && my <= by + BTN_H;
    }
}
