/*
 * Lets a player write a blueprint through a container menu. The screen has a name field, a write
 * button that sends the menu's container id and the typed name to the server, and a view button.
 * The view button opens a viewer screen on a temporary blueprint stack built from the menu's
 * design id and name. The panel is drawn with flat filled rectangles, with a frame behind every
 * menu slot. Each frame re-decides whether writing is allowed from the name and the menu's first
 * two slots.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketConfirmBlueprintWriting;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class BlueprintWritingScreen extends AbstractContainerScreen<BlueprintWritingMenu> {

    private EditBox name;
    private Button write;

    public BlueprintWritingScreen(BlueprintWritingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The 196x201 panel size is used both for centring and for the background fill.
        f_97726_ = 196;
        f_97727_ = 201;
        f_97731_ = 107; // standard: imageHeight - 94
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Setup can run again on an existing screen. Reading the old field before replacing it
        // keeps the typed text, and on the first run the field falls back to the menu's design
        // name.
        String previousName = name == null ? f_97732_.designName : name.m_94155_();
        name = new EditBox(f_96547_, f_97735_ + 12, f_97736_ + 22, 172, 18,
                Component.m_237115_("gui.goeticlegacy.blueprint.name"));
        // Allows up to 256 characters.
        name.m_94199_(256);
        name.m_94144_(previousName);
        m_142416_(name);

        // The button is kept in a field so render can toggle it each frame. It sends the text
        // untrimmed, unlike the naming screen.
        write = m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.blueprint.write"),
                        button -> ModNetwork.INSTANCE.sendToServer(new PacketConfirmBlueprintWriting(f_97732_.f_38840_, name.m_94155_())))
                .m_252987_(f_97735_ + 43, f_97736_ + 82, 110, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.blueprint.view"), button -> {
                    // A fresh stack is built on every click and only handed to the viewer; it
                    // never enters the inventory.
                    ItemStack stack = new ItemStack(ModItems.CONSTRUCTION_BLUEPRINT.get());
                    stack.m_41784_().m_128359_("ConstructionDesignId", f_97732_.designId);
                    stack.m_41784_().m_128359_("DesignName", f_97732_.designName);
                    stack.m_41784_().m_128379_("ConstructionPreviewFull", true);
                    f_96541_.m_91152_(new BuildingViewerScreen(stack));
                })
                .m_252987_(f_97735_ + 82, f_97736_ + 56, 46, 20)
                .m_253136_());
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // A dark, mostly opaque fill covers the whole panel, then a one-pixel accent line runs
        // along the top edge.
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xF0161821);
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + 1, 0xFF81739F);
        for (Slot slot : f_97732_.f_38839_) {
            // Each frame is 18x18 and starts one pixel up and left of the slot. For example, a
            // slot at x 8 gets a frame from 7 to 25 around its 16-pixel item area.
            graphics.m_280509_(f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1, f_97735_ + slot.f_40220_ + 17, f_97736_ + slot.f_40221_ + 17, 0xFF51475F);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel origin, so the title is centred at x 98,
        // which is half of 196.
        graphics.m_280653_(f_96547_, f_96539_, f_97726_ / 2, 7, 0xFFF1EAF9);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.blueprint.empty_input"), 15, 43, 0xFFD5C9E0, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.blueprint.output"), 116, 43, 0xFFD5C9E0, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Writing is enabled only when the name has a non-whitespace character, slot 0 holds a
        // stack that emptyEcho accepts, and slot 1 is empty. Because this is recomputed every
        // frame, the button tracks slot changes immediately.
        write.f_93623_ = !name.m_94155_().isBlank()
                && BlueprintWritingMenu.emptyEcho(f_97732_.m_38853_(0).m_7993_())
                && !f_97732_.m_38853_(1).m_6657_();
        // Order matters: the dimmed backdrop comes first, then the panel and widgets, and the
        // hovered-slot tooltip last so it is not covered.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the field is focused, it gets every key except Escape, and its result is returned
        // even when false. This keeps keys such as the inventory key from closing the screen while
        // typing.
        if (name.m_93696_() && keyCode != 256) { // Escape still closes the screen
            return name.m_7933_(keyCode, scanCode, modifiers);
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
