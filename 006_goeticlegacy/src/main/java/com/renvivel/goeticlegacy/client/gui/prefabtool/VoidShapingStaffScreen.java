/*
 * Draws the staff's container screen: a 176×166 background, a centred title, and one settings
 * button whose bounds m_7856_ computes from f_97735_ and f_97736_. Drawing, hover and click all
 * share the isHovering test on those bounds. A press inside the button opens
 * VoidShapingStaffSettingsScreen with this screen passed in; any other press goes to the container
 * handling.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * 虚空预设法杖主界面 GUI
 * 显示：标题、设置按钮
 */
public class VoidShapingStaffScreen extends AbstractContainerScreen<VoidShapingStaffMenu> {

    private static final ResourceLocation BG =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/gui/voidshaping_staff_gui.png");

    private static final ResourceLocation SLIDER_TEX =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/gui/voidshaping_staff_gui_slider.png");

    /**
     * Sets both the textured draw size and the hit box of the settings button.
     */
    private static final int BTN_W = 60;
    private static final int BTN_H = 16;
    /**
     * Absolute screen coordinates; they are set in m_7856_, which must run before drawing or
     * clicking relies on them.
     */
    private int btnSettingsX, btnSettingsY;

    public VoidShapingStaffScreen(VoidShapingStaffMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
        this.f_97731_ = Integer.MAX_VALUE; // 把物品栏标签移出可见区域
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // 标题水平居中
        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;
        // 设置按钮水平居中
        this.btnSettingsY = this.f_97736_ + 62;
        this.btnSettingsX = this.f_97735_ + (this.f_97726_ - BTN_W) / 2; // (176-60)/2 = 58
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.setShaderColor(1, 1, 1, 1);
        graphics.m_280218_(BG, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // 设置按钮
        boolean hoverSettings = isHovering(mouseX, mouseY, this.btnSettingsX, this.btnSettingsY);
        graphics.m_280260_(SLIDER_TEX, this.btnSettingsX, this.btnSettingsY,
                BTN_W, BTN_H, 4, 184, 20, hoverSettings ? 0 : 0, hoverSettings ? 20 : 0);
        if (!hoverSettings) {
            graphics.m_280260_(SLIDER_TEX, this.btnSettingsX, this.btnSettingsY,
                    BTN_W, BTN_H, 4, 184, 20, 0, 0);
        } else {
            graphics.m_280260_(SLIDER_TEX, this.btnSettingsX, this.btnSettingsY,
                    BTN_W, BTN_H, 4, 184, 20, 0, 20);
        }
        Component settingsLabel = Component.m_237115_("gui.goeticlegacy.prefab_tool.settings");
        int labelW = this.f_96547_.m_92852_(settingsLabel);
        // Treats 9 as the text height: (16 - 9) / 2 + 1 = 4 pixels down; a 40-pixel label starts
        // (60 - 40) / 2 = 10 pixels in.
        graphics.m_280614_(this.f_96547_, settingsLabel,
                this.btnSettingsX + (BTN_W - labelW) / 2,
                this.btnSettingsY + (BTN_H - 9) / 2 + 1,
                0xFFFFFF, false);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0x404040, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (isHovering((int) mouseX, (int) mouseY, this.btnSettingsX, this.btnSettingsY)) {
            if (this.f_96541_ != null) this.f_96541_.m_91152_(new VoidShapingStaffSettingsScreen(this));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Both edges are inclusive, so a point at bx + 60 or by + 16 still counts as inside.
     */
    private boolean isHovering(int mouseX, int mouseY, int bx, int by) {
        return mouseX >= bx && mouseX <= bx + BTN_W && mouseY >= by && mouseY <= by + BTN_H;
    }
}
