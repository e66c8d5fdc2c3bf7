/*
 * Builds the focus tab of the unholy scroll as a 276 by 240 container screen centred in the
 * window. It draws five focus slot frames, a frame for the menu's staff slot and a slider strip.
 * Below each focus slot it draws a marker in one of three colours: empty, holding an item, or the
 * menu's selected slot. Clicking an occupied marker sends that slot's index through the game mode,
 * and clicking tab 0 or 1 switches to the spells or statistics view. All drawing and hit tests are
 * offsets from the centred corner f_97735_/f_97736_, so every method depends on m_7856_ having set
 * them.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketOpenUnholyScrollMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class UnholyScrollFocusScreen extends AbstractContainerScreen<UnholyScrollFocusMenu> {
    private static final ResourceLocation SLIDER_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/unholy_scroll_gui_slider_slot.png");
    private static final ResourceLocation FOCUS_SLOT_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/unholy_scroll_gui_focus_slot.png");
    private static final ResourceLocation STAFF_SLOT_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/unholy_scroll_gui_staff_slot.png");
    /**
     * Relative x of the first of five focus slots; each further slot is 18 pixels to the right, so
     * the slots start at 92, 110, 128, 146 and 164.
     */
    private static final int FIRST_SLOT_X = 92;
    private static final int SLOT_FRAME_Y = 71;
    private static final int SELECT_Y = 94;

    public UnholyScrollFocusScreen(UnholyScrollFocusMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Fixed panel size, which m_7856_ uses to centre the panel.
        this.f_97726_ = 276;
        this.f_97727_ = 240;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the panel: in a window 428 pixels wide, (428 - 276) / 2 gives a left edge of 76.
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        UnholyScrollChrome.background(guiGraphics, this.f_97735_, this.f_97736_);
        for (int i = 0; i < 5; i++) {
            int x = this.f_97735_ + FIRST_SLOT_X + i * 18;
            guiGraphics.m_280163_(FOCUS_SLOT_TEXTURE, x, this.f_97736_ + SLOT_FRAME_Y, 0, 0, 18, 18, 18, 18);
        }
        Slot staffSlot = this.f_97732_.getStaffSlot();
        if (staffSlot != null) {
            int x = this.f_97735_ + staffSlot.f_40220_;
            int y = this.f_97736_ + staffSlot.f_40221_;
            // Drawn one pixel up and left so the 18-pixel frame surrounds the slot's 16-pixel item
            // area.
            guiGraphics.m_280163_(STAFF_SLOT_TEXTURE, x - 1, y - 1, 0, 0, 18, 18, 18, 18);
        }
        // Copies a 162 by 76 region from texture row 20 of a 256 by 256 sheet to relative x 56 (36
        // left of the first focus slot) and y 123.
        guiGraphics.m_280163_(SLIDER_TEXTURE, this.f_97735_ + FIRST_SLOT_X - 36, this.f_97736_ + 123, 0, 20, 162, 76, 256, 256);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop goes down first, so the slots and items drawn by super appear above it.
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        UnholyScrollChrome.frame(guiGraphics, this.f_97735_, this.f_97736_);
        renderSelectionMarkers(guiGraphics);
        // Flushes the batch and lifts the pose by 300 on z, so the title and navigation draw above
        // slot items; the flush and pop afterwards restore the depth for tooltips.
        guiGraphics.m_280262_();
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        UnholyScrollChrome.title(guiGraphics, this.f_96547_, this.f_97735_, this.f_97736_, getGameTime());
        UnholyScrollChrome.navigation(guiGraphics, this.f_96547_, this.f_97735_, this.f_97736_, mouseX, mouseY, 2, true);
        guiGraphics.m_280262_();
        guiGraphics.m_280168_().m_85849_();
        this.m_280072_(guiGraphics, mouseX, mouseY);
        // The staff hint shows only while hovering an empty staff slot with nothing on the cursor,
        // so it never hides the item tooltip.
        if (this.f_97734_ != null
                && this.f_97734_ == this.f_97732_.getStaffSlot()
                && !this.f_97734_.m_6657_()
                && this.f_97732_.m_142621_().m_41619_()) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.unholy_scrow.staff_slot"), mouseX, mouseY);
        }
        for (int i = 0; i < 5; i++) {
            int x = this.f_97735_ + FIRST_SLOT_X + i * 18;
            int y = this.f_97736_ + SELECT_Y - 3;
            // The hover box matches the one used for clicks: 12 wide and 9 tall from SELECT_Y - 3.
            // For slot 2 that is x 131 to 142 relative to the panel left, and y 91 to 99.
            if (this.f_97732_.hasFocusSlots()
                    && this.f_97732_.f_38839_.get(i).m_6657_()
                    && mouseX >= x + 3 && mouseX < x + 15
                    && mouseY >= y && mouseY < y + 9) {
                guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.unholy_scrow.select_focus"), mouseX, mouseY);
                break;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks get tab or marker handling; other buttons go to the normal container
        // logic.
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        int tab = UnholyScrollChrome.tabAt(this.f_97735_, this.f_97736_, mouseX, mouseY);
        // Tab 2 is this screen, so a click on it is consumed and does nothing; any other value
        // falls through to the marker and slot checks.
        if (tab != 0 && tab != 1) {
            if (tab == 2) {
                return true;
            }
            for (int i = 0; i < 5; i++) {
                int x = this.f_97735_ + FIRST_SLOT_X + i * 18;
                int y = this.f_97736_ + SELECT_Y - 3;
                // A click inside a marker box is always consumed, even when the slot is empty and
                // nothing is sent.
                if (mouseX >= x + 3 && mouseX < x + 15 && mouseY >= y && mouseY < y + 9) {
                    if (this.f_97732_.hasFocusSlots() && this.f_97732_.f_38839_.get(i).m_6657_()
                            && this.f_96541_.f_91072_ != null) {
                        this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, i);
                    }
                    return true;
                }
            }
            return super.m_6375_(mouseX, mouseY, button);
        }
        // Tab 1 opens statistics and tab 0 opens spells; the client screen is chosen before the
        // open request goes to the server.
        if (tab == 1) {
            UnholyScrollScreen.openAtStatistics();
        } else {
            UnholyScrollScreen.openAtSpells();
        }
        PacketOpenUnholyScrollMenu.sendToServer();
        return true;
    }

    /**
     * Left empty so the default container labels are not drawn; the title comes from
     * UnholyScrollChrome instead.
     */
    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    private void renderSelectionMarkers(GuiGraphics graphics) {
        for (int i = 0; i < 5; i++) {
            // x is the centre of slot i; the bar spans x - 4 to x + 5 and is 2 pixels tall.
            int x = this.f_97735_ + FIRST_SLOT_X + i * 18 + 9;
            int y = this.f_97736_ + SELECT_Y + 3;
            boolean occupied = this.f_97732_.hasFocusSlots() && this.f_97732_.f_38839_.get(i).m_6657_();
            boolean selected = occupied && i == this.f_97732_.getSelectedSlot();
            // Bright red marks the selected slot, dull red an occupied one, and dark red an empty
            // one; a slot counts as selected only if it is also occupied.
            int color = selected ? 0xFFE84D60 : occupied ? 0xFF873640 : 0xFF431820;
            graphics.m_280509_(x - 4, y, x + 5, y + 2, color);
            if (selected) {
                graphics.m_280509_(x - 2, y, x + 3, y + 1, 0xFFFFA8A9);
            }
        }
    }

    /**
     * Uses the world's game time for the title animation; with no world, milliseconds divided by
     * 50 give a similar rate of about 20 steps per second.
     */
    private long getGameTime() {
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            return this.f_96541_.f_91073_.m_46467_();
        }
        return System.currentTimeMillis() / 50L;
    }
}
