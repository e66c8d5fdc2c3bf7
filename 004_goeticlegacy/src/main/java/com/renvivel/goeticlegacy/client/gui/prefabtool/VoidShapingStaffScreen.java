/*
 * Draws a container screen with a background texture, a centred title and one clickable settings
 * button. m_7856_ places the button relative to f_97735_ and f_97736_, and both drawing and
 * clicking read those saved coordinates, so it has to run before either. m_7286_ draws the button
 * sprite and its label. m_6375_ tests the same rectangle and swaps in a ClientSettingsScreen on
 * StaffSettingsPage.ID, passing this screen as its parent.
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

/**
 * Screen for the Void-shaping Staff, with a button that opens the staff settings page.
 */
public class VoidShapingStaffScreen extends AbstractContainerScreen<VoidShapingStaffMenu> {

    private static final ResourceLocation BG = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/voidshaping_staff_gui.png");
    private static final ResourceLocation SLIDER_TEX = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/voidshaping_staff_gui_slider.png");

    /**
     * isHovering uses the same size, so the drawn button and the clickable area line up.
     */
    private static final int BTN_W = 72;
    private static final int BTN_H = 16;

    /**
     * These are absolute coordinates set in m_7856_ and stay 0 until it runs.
     */
    private int btnSettingsX;
    private int btnSettingsY;

    public VoidShapingStaffScreen(VoidShapingStaffMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_  = 176;
        this.f_97727_ = 166;
        this.f_97731_ = Integer.MAX_VALUE;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the title inside f_97726_; for example, a 60-pixel-wide title gives (176 - 60) /
        // 2 = 58.
        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;
        btnSettingsY = f_97736_ + 62;
        // (176 - 72) / 2 = 52, so the button starts 52 pixels to the right of f_97735_.
        btnSettingsX = f_97735_ + (f_97726_ - BTN_W) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        graphics.m_280218_(BG, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);

        // The last two arguments to m_280260_ choose the sprite frame: 0,0 when not hovered and
        // 0,20 when hovered.
        boolean hover = isHovering(mouseX, mouseY, btnSettingsX, btnSettingsY);
        graphics.m_280260_(SLIDER_TEX, btnSettingsX, btnSettingsY, BTN_W, BTN_H,
                4, 184, 20, hover ? 0 : 0, hover ? 20 : 0);
        if (!hover) {
            graphics.m_280260_(SLIDER_TEX, btnSettingsX, btnSettingsY, BTN_W, BTN_H,
                    4, 184, 20, 0, 0);
        } else {
            graphics.m_280260_(SLIDER_TEX, btnSettingsX, btnSettingsY, BTN_W, BTN_H,
                    4, 184, 20, 0, 20);
        }

        Component label = Component.m_237115_("gui.goeticlegacy.prefab_tool.settings");
        int tw = this.f_96547_.m_92852_(label);
        // Centres the label horizontally using its measured width, and vertically using half the
        // spare height plus one pixel.
        graphics.m_280614_(this.f_96547_, label,
                btnSettingsX + (BTN_W - tw) / 2,
                btnSettingsY + (BTN_H - f_96547_.f_92710_) / 2 + 1,
                0xFFFFFF, false);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, f_97728_, f_97729_, 0x404040, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The doubles are truncated to ints before the hit test against the same rectangle that
        // m_7286_ draws.
        if (isHovering((int) mouseX, (int) mouseY, btnSettingsX, btnSettingsY)) {
            if (this.f_96541_ != null)
                this.f_96541_.m_91152_(new ClientSettingsScreen(this, StaffSettingsPage.ID));
            // The click is consumed even when f_96541_ is null and no screen is opened.
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private boolean isHovering(int mouseX, int mouseY, int bx, int by) {
        // Both edges count as inside, so a button at x 50 accepts x 50 to 122.
        return mouseX >= bx && mouseX <= bx + BTN_W
                && mouseY >= by && mouseY <= by + BTN_H;
    }
}
