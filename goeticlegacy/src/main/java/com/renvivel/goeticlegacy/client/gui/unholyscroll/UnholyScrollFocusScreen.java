/*
 * Container screen for the focus page of the unholy scroll. It draws the shared chrome with the
 * focus tab active, five slot frames with a marker under each, and a larger lower panel. A left
 * click on the spells or statistics tab switches the scroll screen to that page and sends
 * PacketOpenUnholyScrollMenu. A click on the marker of an occupied slot is passed to
 * f_91072_.m_105208_ along with the slot index. Marker colours are worked out again every frame
 * from hasFocusSlots, the slot's m_6657_ and getSelectedSlot.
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
    private static final ResourceLocation SLIDER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/unholy_scroll_gui_slider_slot.png");
    /**
     * Slot i sits at FIRST_SLOT_X + i * 18 from the panel's left, which gives offsets 92 to 164.
     * Its marker sits near SELECT_Y.
     */
    private static final int FIRST_SLOT_X = 92;
    private static final int SLOT_FRAME_Y = 71;
    private static final int SELECT_Y = 94;

    public UnholyScrollFocusScreen(
            UnholyScrollFocusMenu menu,
            Inventory inventory,
            Component title
    ) {
        super(menu, inventory, title);
        // The panel size matches UnholyScrollChrome so the shared textures and tab positions line
        // up.
        this.f_97726_ = UnholyScrollChrome.WIDTH;
        this.f_97727_ = UnholyScrollChrome.HEIGHT;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the panel. For example, a width of 480 gives (480 - 276) / 2 = 102, and an odd
        // leftover is rounded down.
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    protected void m_7286_(
            GuiGraphics guiGraphics,
            float partialTick,
            int mouseX,
            int mouseY
    ) {
        UnholyScrollChrome.background(guiGraphics, this.f_97735_, this.f_97736_);
        // Five 18 by 18 frames, all sampled from the same region of the slider texture, starting
        // at v = 20.
        for (int i = 0; i < 5; i++) {
            int x = this.f_97735_ + FIRST_SLOT_X + i * 18;
            guiGraphics.m_280163_(
                    SLIDER_TEXTURE,
                    x,
                    this.f_97736_ + SLOT_FRAME_Y,
                    0.0F,
                    20.0F,
                    18,
                    18,
                    256,
                    256
            );
        }
        // One larger 162 by 76 region from the same texture, placed at offset (56, 123).
        guiGraphics.m_280163_(
                SLIDER_TEXTURE,
                this.f_97735_ + 56,
                this.f_97736_ + 123,
                0.0F,
                20.0F,
                162,
                76,
                256,
                256
        );
    }

    @Override
    public void m_88315_(
            GuiGraphics guiGraphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // The order matters. First the backdrop and the base rendering, then the chrome overlay
        // over the slots, then the markers. Title and navigation come next inside a 300.0F bracket
        // so they sit above the overlay's 200.0F offset. Tooltips are drawn last.
        m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        UnholyScrollChrome.frame(guiGraphics, this.f_97735_, this.f_97736_);
        renderSelectionMarkers(guiGraphics);
        guiGraphics.m_280262_();
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        UnholyScrollChrome.title(
                guiGraphics,
                this.f_96547_,
                this.f_97735_,
                this.f_97736_,
                getGameTime()
        );
        // This screen always passes active 2 with focusEnabled true.
        UnholyScrollChrome.navigation(
                guiGraphics,
                this.f_96547_,
                this.f_97735_,
                this.f_97736_,
                mouseX,
                mouseY,
                2,
                true
        );
        guiGraphics.m_280262_();
        guiGraphics.m_280168_().m_85849_();
        m_280072_(guiGraphics, mouseX, mouseY);
        // The tooltip area is the same box used for clicks in m_6375_: 12 wide and 9 tall,
        // starting 3 above SELECT_Y. Only the first matching slot shows a tooltip.
        for (int i = 0; i < 5; i++) {
            int x = this.f_97735_ + FIRST_SLOT_X + i * 18;
            int y = this.f_97736_ + SELECT_Y - 3;
            if (this.f_97732_.hasFocusSlots() && this.f_97732_.f_38839_.get(i).m_6657_() && mouseX >= x + 3 && mouseX < x + 15 && mouseY >= y && mouseY < y + 9) {
                guiGraphics.m_280557_(
                        this.f_96547_,
                        Component.m_237115_("gui.goeticlegacy.unholy_scroll.select_focus"),
                        mouseX,
                        mouseY
                );
                break;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons other than the left one skip both tab and marker handling.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);

        int tab = UnholyScrollChrome.tabAt(this.f_97735_, this.f_97736_, mouseX, mouseY);
        // The target page is set on UnholyScrollScreen before the server is asked to reopen the
        // menu.
        if (tab == 0 || tab == 1) {
            if (tab == 1) {
                UnholyScrollScreen.openAtStatistics();
            } else {
                UnholyScrollScreen.openAtSpells();
            }
            PacketOpenUnholyScrollMenu.sendToServer();
            return true;
        }
        // A click on the focus tab, which is already active, is consumed and does nothing.
        if (tab == 2) return true;

        for (int i = 0; i < 5; i++) {
            int x = this.f_97735_ + FIRST_SLOT_X + i * 18;
            int y = this.f_97736_ + SELECT_Y - 3;
            // With left and top at 0, slot 0's box covers x from 95 through 106 and y from 91
            // through 99.
            if (mouseX < x + 3 || mouseX >= x + 15 || mouseY < y || mouseY >= y + 9) {
                continue;
            }

            // A click on an empty slot's marker, or one made while f_91072_ is null, still returns
            // true. It sends nothing and never reaches the base slot handling.
            if (this.f_97732_.hasFocusSlots()
                    && this.f_97732_.f_38839_.get(i).m_6657_()
                    && this.f_96541_.f_91072_ != null) {
                this.f_96541_.f_91072_.m_105208_(
                        this.f_97732_.f_38840_,
                        i
                );
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Left empty so the base class draws no labels; the title comes from UnholyScrollChrome
     * instead.
     */
    @Override
    protected void m_280003_(
            GuiGraphics guiGraphics,
            int mouseX,
            int mouseY
    ) {}

    /**
     * Each marker is a 9 by 2 bar centred under its slot, 3 below SELECT_Y. A slot counts as
     * selected only when it is also occupied, so a selected index that points to an empty slot
     * shows the empty colour. The selected bar gets a lighter 5-pixel strip on its top row.
     */
    private void renderSelectionMarkers(GuiGraphics graphics) {
        for (int i = 0; i < 5; i++) {
            int x = this.f_97735_ + FIRST_SLOT_X + i * 18 + 9;
            int y = this.f_97736_ + SELECT_Y + 3;
            boolean occupied = this.f_97732_.hasFocusSlots() && this.f_97732_.f_38839_.get(i).m_6657_();
            boolean selected = occupied && i == this.f_97732_.getSelectedSlot();
            int color = selected ? 0xFFE84D60 : occupied ? 0xFF873640 : 0xFF431820;
            graphics.m_280509_(x - 4, y, x + 5, y + 2, color);
            if (selected) {
                graphics.m_280509_(x - 2, y, x + 3, y + 1, 0xFFFFA8A9);
            }
        }
    }

    /**
     * When either reference is null, it falls back to wall-clock time in 50 ms units, 20 per
     * second, so the title keeps bobbing.
     */
    private long getGameTime() {
        return this.f_96541_ != null && this.f_96541_.f_91073_ != null
                ? this.f_96541_.f_91073_.m_46467_()
                : System.currentTimeMillis() / 50L;
    }
}
