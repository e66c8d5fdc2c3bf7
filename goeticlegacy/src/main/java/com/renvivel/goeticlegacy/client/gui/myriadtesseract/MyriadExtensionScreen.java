/*
 * Container screen for MyriadExtensionMenu with a fixed 194 x 150 panel drawn from the top-left of
 * a 256 x 256 texture. The constructor sets the panel size and label positions. The label pass
 * centres the title at y 9 and draws f_169604_ at (16, 52) in muted colours, and the render method
 * wraps the standard pass with m_280273_ before it and m_280072_ after it.
 */
package com.renvivel.goeticlegacy.client.gui.myriadtesseract;

import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadExtensionMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class MyriadExtensionScreen extends AbstractContainerScreen<MyriadExtensionMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/myriad_tesseract_extensions.png");

    public MyriadExtensionScreen(MyriadExtensionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 194;
        this.f_97727_ = 150;
        this.f_97728_ = 10;
        this.f_97729_ = 9;
        this.f_97730_ = 16;
        this.f_97731_ = 52;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_, 0.0F, 0.0F, this.f_97726_, this.f_97727_, 256, 256);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is centred on half the panel width, so this label pass does not read the
        // f_97728_ value set in the constructor.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_97726_ / 2, this.f_97729_, 0xFFE8D8F2);
        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 0xFFAD9BB8, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partial);
        this.m_280072_(graphics, mouseX, mouseY);
    }
}
