/*
 * Draws the container screen for EchoesPackContainer from one centred texture, in the same way as
 * the bound focus pack screen, but leaves m_280003_, and so the drawing of the labels, to the
 * superclass. The constructor fixes f_97727_ at 227 and f_97731_ at 94 less, and m_7856_ recentres
 * f_97728_ on every setup.
 */
package com.renvivel.goeticlegacy.client.gui.screen.echoespack;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackContainer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class EchoesPackScreen extends AbstractContainerScreen<EchoesPackContainer> {

    private static final ResourceLocation GUI_TEXTURES = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/gui/echoes_pack_gui.png");

    public EchoesPackScreen(EchoesPackContainer menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97727_ = 227;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // f_97726_ minus the m_92852_ width of f_96539_, halved: 176 and 40 give 68.
        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;
        // 7 pixels below the default 6. Set rather than added, because setup runs again on every
        // resize.
        this.f_97729_ = 13;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Order matters: what m_280273_ draws lies beneath what super draws, and what m_280072_
        // draws lies on top of it.
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int x, int y) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        if (this.f_96541_ != null) {
            // Centring: (f_96543_ - f_97726_) / 2 puts i at 112 for values of 400 and 176.
            int i = (this.f_96543_ - this.f_97726_) / 2;
            int j = (this.f_96544_ - this.f_97727_) / 2;
            guiGraphics.m_280218_(GUI_TEXTURES, i, j, 0, 0, this.f_97726_, this.f_97727_);
        }
    }
}
