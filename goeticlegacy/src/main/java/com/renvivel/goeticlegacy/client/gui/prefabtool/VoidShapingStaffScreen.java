/*
 * Shows a staff menu screen with a settings button and a jobs button. The settings button is drawn
 * by hand and handled in the click override, and it opens the staff page of the client settings.
 * The jobs button is a normal widget that opens a control screen for the item in the menu's hand.
 * Each background pass checks whether the shader material exists. If it does, a backdrop is built
 * once, drawn, and then covered by frame textures. If it does not, plain textures are drawn. The
 * backdrop is closed and cleared when rendering it fails and when the screen is removed.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.gui.settings.ClientSettingsScreen;
import com.renvivel.goeticlegacy.client.gui.settings.StaffSettingsPage;
import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class VoidShapingStaffScreen extends AbstractContainerScreen<VoidShapingStaffMenu> {
    /**
     * BG and SLIDER_TEX are drawn when no material is ready; FRAME and SLIDER_FRAME are drawn over
     * the backdrop when it is.
     */
    private static final ResourceLocation BG =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/voidshaping_staff_gui.png");
    private static final ResourceLocation SLIDER_TEX =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/voidshaping_staff_gui_slider.png");
    private static final ResourceLocation FRAME =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/voidshaping_staff_gui_frame.png");
    private static final ResourceLocation SLIDER_FRAME =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/gui/voidshaping_staff_gui_slider_frame.png");

    private static final int BTN_W = 72, BTN_H = 16;
    /**
     * Set in m_7856_ relative to f_97735_ and f_97736_, and read by the drawing, hover and click
     * code.
     */
    private int btnSettingsX, btnSettingsY;
    /**
     * Stays null until the material is first available, and is reset to null after a render
     * failure or on removal.
     */
    private VoidShapingGuiBackdrop backdrop;

    public VoidShapingStaffScreen(VoidShapingStaffMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
        // Without a shader, the screen uses the plain BG and SLIDER_TEX textures and no backdrop
        // is built.
        this.f_97731_ = Integer.MAX_VALUE;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;
        // The jobs button shares this row. It starts 4 pixels past the settings button, at 52 + 72
        // + 4 = 128, and at 41 wide it ends at 169, inside the 176-wide panel.
        this.btnSettingsY = this.f_97736_ + 62;
        // Horizontally centred: (176 - 72) / 2 puts the button 52 pixels from the left edge.
        this.btnSettingsX = this.f_97735_ + (this.f_97726_ - BTN_W) / 2;
        // Right of the settings button: the job panel of the menu's running jobs.
        m_142416_(PrefabButton.create(Component.m_237115_("gui.goeticlegacy.prefab_ui.jobs"),
                button -> this.f_96541_.m_91152_(new StaffControlScreen(this, this.f_97732_,
                        this.f_96541_.f_91074_.m_21120_(this.f_97732_.getHand()), false)),
                this.btnSettingsX + BTN_W + 4, this.btnSettingsY, 41, BTN_H));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The superclass render runs between these two calls, and it invokes the m_7286_ and
        // m_280003_ overrides below.
        m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        m_280072_(g, mx, my);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);

        // Computed once per frame so that the backdrop and the button texture agree on the hover
        // state.
        boolean hover = isHovering(mx, my, this.btnSettingsX, this.btnSettingsY);
        boolean materialReady = VoidShapingGuiShaders.material() != null;
        if (materialReady) {
            if (backdrop == null) {
                backdrop = new VoidShapingGuiBackdrop();
            }
            // With no player, an empty stack is used; with no level, time stays at 0. Otherwise
            // the partial tick is added, so game time 100 and pt 0.25 give 100.25.
            var held = this.f_96541_.f_91074_ == null ? ItemStack.f_41583_ :
                    this.f_96541_.f_91074_.m_21120_(this.f_97732_.getHand());
            float ticks = this.f_96541_.f_91073_ == null ? 0F :
                    this.f_96541_.f_91073_.m_46467_() + pt;
            try {
                backdrop.render(g, this.f_97735_, this.f_97736_, held, ticks, hover);
            } catch (RuntimeException | Error failure) {
                // The field is cleared before close, so the next frame builds a fresh backdrop. A
                // failure in close is attached to the original error, which is rethrown.
                VoidShapingGuiBackdrop failed = backdrop;
                backdrop = null;
                try {
                    failed.close();
                } catch (RuntimeException | Error cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
                throw failure;
            }
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280218_(materialReady ? FRAME : BG, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_,
                this.f_97727_);
        // Both modes use the same call; only the final argument changes, to 20 while hovered.
        g.m_280260_(materialReady ? SLIDER_FRAME : SLIDER_TEX, this.btnSettingsX,
                this.btnSettingsY, BTN_W, BTN_H, 4, 184, 20, 0, hover ? 20 : 0);

        Component text = Component.m_237115_("gui.goeticlegacy.prefab_tool.settings");
        int tw = this.f_96547_.m_92852_(text);
        // Centred in the button. A text width of 40 gives an x offset of (72 - 40) / 2 = 16, and
        // the y offset is (16 - 9) / 2 + 1 = 4.
        g.m_280614_(this.f_96547_, text, this.btnSettingsX + (BTN_W - tw) / 2,
                this.btnSettingsY + (BTN_H - 9) / 2 + 1, 0xE6DEED, false);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // Only the title is drawn, at the position centred in m_7856_.
        g.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0xBDB0D1, false);
    }

    @Override
    public void m_7861_() {
        if (backdrop != null) {
            // GPU resources are released here, so a reopened screen builds a new backdrop.
            backdrop.close();
            backdrop = null;
        }
        super.m_7861_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Uses the same test as the hover highlight. Truncation maps 52.9 to 52.
        if (isHovering((int) mx, (int) my, this.btnSettingsX, this.btnSettingsY)) {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(
                        new ClientSettingsScreen(this, StaffSettingsPage.ID));
            }
            // The click is consumed even when no screen switch happens.
            return true;
        }
        // Other clicks, including those on the jobs button widget, go to the superclass.
        return super.m_6375_(mx, my, button);
    }

    private boolean isHovering(int mx, int my, int bx, int by) {
        // Both edges are inclusive, so the hit area is 73x17, one pixel wider and taller than the
        // drawn button.
        return mx >= bx && mx <= bx + BTN_W && my >= by && my <= by + BTN_H;
    }
}
