/*
 * Draws the container screen for BoundFocusPackContainer from one centred texture, with both text
 * labels in dark green. The constructor fixes f_97727_ at 227 and f_97731_ at 94 less. m_7856_
 * recentres f_97728_ and sets f_97729_ on each setup, m_7286_ draws the texture, and m_280003_
 * draws the two labels.
 */
package com.renvivel.goeticlegacy.client.gui.screen.boundfocusbag;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusPackContainer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class BoundFocusPackScreen extends AbstractContainerScreen<BoundFocusPackContainer> {

    private static final ResourceLocation GUI_TEXTURES = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/gui/bound_focus_pack_gui.png");

    public BoundFocusPackScreen(BoundFocusPackContainer menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97727_ = 227;
        // Derived from f_97727_, so changing 227 moves this too: 227 - 94 gives 133.
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the title: with f_97726_ 176 and m_92852_ giving 40, f_97728_ is (176 - 40) / 2
        // = 68.
        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;
        // Moves the title 7 pixels down from the default 6. Set rather than added, because setup
        // runs again on every resize.
        this.f_97729_ = 13;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // m_280273_ runs before super and m_280072_ after it, so the first is drawn under the
        // container contents and the second over them.
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Uses 0x00AA00 whenever m_126665_ on DARK_GREEN returns null.
        int color = ChatFormatting.DARK_GREEN.m_126665_() != null ? ChatFormatting.DARK_GREEN.m_126665_() : 0x00AA00;
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, color, false);
        guiGraphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, color, false);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int x, int y) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        if (this.f_96541_ != null) {
            // Centres the texture: with f_96543_ 400 and f_97726_ 176, i is 112; j is found the
            // same way from f_97727_ 227.
            int i = (this.f_96543_ - this.f_97726_) / 2;
            int j = (this.f_96544_ - this.f_97727_) / 2;
            guiGraphics.m_280218_(GUI_TEXTURES, i, j, 0, 0, this.f_97726_, this.f_97727_);
        }
    }
}
