package com.renvivel.goeticlegacy.client.gui.book.vizier;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.menus.vizier.VizierEquipmentMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Client-side GUI screen for the Vizier's five equipment slots (helmet, chestplate,
 * leggings, boots, axe).
 * <p>
 * Displays the background texture, a centered title, and empty slot icons
 * when no item is present. Item icons are drawn automatically by the base
 * {@link AbstractContainerScreen}.
 */
public class VizierEquipmentScreen extends AbstractContainerScreen<VizierEquipmentMenu> {
    /** Background texture. */
    private static final ResourceLocation GUI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/vizier_book_gui.png");

    /** Empty slot indicator textures: helmet, chestplate, leggings, boots, axe. */
    private static final ResourceLocation[] EMPTY_SLOT_TEXTURES = {
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/slot/empty_armor_slot_helmet.png"),
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/slot/empty_armor_slot_chestplate.png"),
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/slot/empty_armor_slot_leggings.png"),
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/slot/empty_armor_slot_boots.png"),
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/slot/empty_slot_axe.png")
    };

    public VizierEquipmentScreen(VizierEquipmentMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Center the title horizontally
        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // The tooltip is drawn after super so it sits above the slots and items.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Resets the tint to opaque white so a color left by earlier rendering does not tint the
        // background.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        // Nothing is drawn before the screen is bound to a client.
        if (this.f_96541_ != null) {
            int startX = (this.f_96543_ - this.f_97726_) / 2;
            int startY = (this.f_96544_ - this.f_97727_) / 2;

            // Draw main background
            graphics.m_280218_(GUI_TEXTURE, startX, startY, 0, 0, this.f_97726_, this.f_97727_);

            // Draw empty slot indicators for unfilled slots (first 5 slots are our equipment slots)
            for (int i = 0; i < 5; i++) {
                Slot slot = this.f_97732_.f_38839_.get(i);
                if (!slot.m_6657_()) {
                    // Offset by one pixel so the 16x16 icon sits inside the slot's frame.
                    graphics.m_280163_(EMPTY_SLOT_TEXTURES[i], startX + slot.f_40220_ + 1, startY + slot.f_40221_ + 1, 0f, 0f, 16, 16, 16, 16);
                }
            }
        }
    }
}
