package com.renvivel.goeticlegacy.client.gui.biome;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.menus.WildBiomeStaffMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Container screen for the Wild Biome Staff slot.
 * Draws the custom background and the centered title; the inventory label is hidden.
 * Mode selection is via the radial menu instead.
 */
public class WildBiomeStaffScreen extends AbstractContainerScreen<WildBiomeStaffMenu> {

    private static final ResourceLocation BG = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/wild_biome_staff_gui.png");

    /** Background texture has a 1-px border. The UV origin is offset to
     *  skip it so we blit the real GUI interior. */
    private static final int GUI_OFFSET_X = 1;
    private static final int GUI_OFFSET_Y = 1;

    public WildBiomeStaffScreen(WildBiomeStaffMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Must match the visible background area of the texture, 185 by 173 pixels.
        this.f_97726_ = 185;
        this.f_97727_ = 173;
        // Remove the "Inventory" label that vanilla renders at the bottom of
        // every container screen by setting it off-screen.
        this.f_97731_ = Integer.MAX_VALUE;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centers the title over the width, then shifts it 3 px left.
        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2 - 3;
        this.f_97729_ = 13;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Background dimming must be drawn first and tooltips last so they sit over the slots.
        this.m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        this.m_280072_(g, mx, my);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // The source rectangle starts at (1, 1) in the texture so its border pixels are skipped.
        g.m_280218_(BG, this.f_97735_, this.f_97736_,
                GUI_OFFSET_X, GUI_OFFSET_Y,
                this.f_97726_, this.f_97727_);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // Only the title is drawn; the inventory label is never rendered here.
        g.m_280614_(this.f_96547_, this.f_96539_,
                this.f_97728_, this.f_97729_, 0x404040, false);
    }


    @Override
    public boolean m_6375_(double mx, double my, int button) {
        return super.m_6375_(mx, my, button);
    }

}
