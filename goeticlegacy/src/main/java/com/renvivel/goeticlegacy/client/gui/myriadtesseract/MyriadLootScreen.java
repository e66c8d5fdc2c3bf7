/*
 * Container screen for MyriadLootMenu that pages through rows with a vertical scroll bar and two
 * header buttons. The menu owns the row offset and its bound (rowOffset, maxOffset); the screen
 * only draws a knob from them and turns wheel, click and drag input into a clamped target offset.
 * Each change, and each header button, is sent as a numeric menu button id through f_91072_ with
 * the menu's container id: 10 and 11 for the buttons, and 100 plus the offset for rows. dragging
 * is set by a press on the bar and cleared on any release.
 */
package com.renvivel.goeticlegacy.client.gui.myriadtesseract;

import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLootMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class MyriadLootScreen extends AbstractContainerScreen<MyriadLootMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/myriad_tesseract_loot.png");
    private static final ResourceLocation SLIDER_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/myriad_tesseract_gui_slider.png");
    /**
     * Bar geometry is relative to the panel origin (f_97735_, f_97736_), and the knob moves over
     * BAR_HEIGHT - KNOB_HEIGHT = 76 px.
     */
    private static final int BAR_X = 211;
    private static final int BAR_Y = 23;
    private static final int BAR_HEIGHT = 90;
    private static final int KNOB_HEIGHT = 14;
    private static final int BUTTON_Y = 4;
    private static final int BUTTON_WIDTH = 36;
    private static final int BUTTON_HEIGHT = 14;
    private static final int COMPACT_X = 28;
    private static final int TAKE_ALL_X = 185;
    private boolean dragging;

    public MyriadLootScreen(MyriadLootMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 229;
        this.f_97727_ = 220;
        // The shown label method draws only the title at a fixed (125, 7) and reads neither of
        // these fields.
        this.f_97728_ = -1000;
        this.f_97730_ = -1000;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_, 0.0F, 0.0F, this.f_97726_, this.f_97727_, 256, 256);

        int travel = BAR_HEIGHT - KNOB_HEIGHT;
        // Knob position is offset / maxOffset of the 76 px travel, so offset 3 of 6 puts it 38 px
        // below the bar top. A maxOffset of 0 pins it at the top and avoids dividing by zero.
        int knobY = this.f_97736_ + BAR_Y + (this.f_97732_.maxOffset() == 0 ? 0 : Math.round(travel * ((float) this.f_97732_.rowOffset() / this.f_97732_.maxOffset())));
        graphics.m_280509_(this.f_97735_ + BAR_X + 2, knobY, this.f_97735_ + BAR_X + 8, knobY + KNOB_HEIGHT, 0xFFB98BD2);
        graphics.m_280637_(this.f_97735_ + BAR_X + 1, knobY - 1, 8, KNOB_HEIGHT + 2, 0xFF76578D);

        drawButton(graphics, COMPACT_X, Component.m_237115_("gui.goeticlegacy.myriad.loot_compact"), mouseX, mouseY);
        drawButton(graphics, TAKE_ALL_X, Component.m_237115_("gui.goeticlegacy.myriad.loot_take_all"), mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280653_(this.f_96547_, this.f_96539_, 125, 7, 0xFFFFE2A1);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partial);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Wheel input counts over x from BAR_X - 166 to BAR_X + 10 (45 to 221 in panel space), so
        // scrolling over the rows left of the bar works too. A negative delta moves one row down
        // and a positive one moves one row up.
        if (delta != 0.0 && mouseX >= this.f_97735_ + BAR_X - 166 && mouseX < this.f_97735_ + BAR_X + 10 && mouseY >= this.f_97736_ + BAR_Y && mouseY < this.f_97736_ + BAR_Y + BAR_HEIGHT) {
            setOffset(this.f_97732_.rowOffset() + (delta < 0.0 ? 1 : -1));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Header buttons are tested before the bar, and only mouse button 0 acts on them.
        if (button == 0 && buttonAt(mouseX, mouseY, COMPACT_X)) {
            // Menu button id for "compact"
            sendMenuButton(10);
            return true;
        }
        if (button == 0 && buttonAt(mouseX, mouseY, TAKE_ALL_X)) {
            // Menu button id for "take all"
            sendMenuButton(11);
            return true;
        }
        // A press on the bar jumps straight to the matching row and starts a drag that m_7979_
        // continues until m_6348_ clears the flag.
        if (button == 0 && mouseX >= this.f_97735_ + BAR_X && mouseX < this.f_97735_ + BAR_X + 11 && mouseY >= this.f_97736_ + BAR_Y && mouseY < this.f_97736_ + BAR_Y + BAR_HEIGHT) {
            this.dragging = true;
            updateFromMouse(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.dragging && button == 0) {
            updateFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Cleared for every button and position, so a release outside the bar still ends the drag.
        this.dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void updateFromMouse(double mouseY) {
        // With nothing to scroll, presses and drags on the bar change nothing.
        if (this.f_97732_.maxOffset() == 0) {
            return;
        }
        // Maps the mouse to 0..1 along the travel, taking the knob's centre as the pointer. A
        // mouse at top + 68 gives (68 - 30) / 76 = 0.5, which with maxOffset 6 rounds to row 3;
        // positions beyond either end clamp to 0 or 1.
        double fraction = (mouseY - (this.f_97736_ + BAR_Y + KNOB_HEIGHT / 2.0)) / (BAR_HEIGHT - KNOB_HEIGHT);
        setOffset((int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * this.f_97732_.maxOffset()));
    }

    private void setOffset(int offset) {
        // Clamps to [0, maxOffset] and returns when nothing would change, so scrolling past either
        // end sends no id.
        int target = Math.max(0, Math.min(this.f_97732_.maxOffset(), offset));
        if (target == this.f_97732_.rowOffset()) {
            return;
        }
        // Row offsets are sent as menu button ids starting at 100
        this.f_97732_.m_6366_(this.f_96541_.f_91074_, 100 + target);
        // The local menu's m_6366_ gets the same id first, and the send through f_91072_ happens
        // only when that is non-null.
        if (this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 100 + target);
        }
    }

    /**
     * Unlike setOffset, there is no local menu call here, so ids 10 and 11 go out only through
     * f_91072_.
     */
    private void sendMenuButton(int id) {
        if (this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, id);
        }
    }

    private void drawButton(GuiGraphics graphics, int x, Component label, int mouseX, int mouseY) {
        boolean hovered = buttonAt(mouseX, mouseY, x);
        // Nine-slice draw with 4 px borders from a 184 x 20 source region, where hovering moves
        // the source down 20 px. The label is centred at x + 18, half the 36 px width.
        graphics.m_280260_(SLIDER_TEXTURE, this.f_97735_ + x, this.f_97736_ + BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT, 4, 184, 20, 0, hovered ? 20 : 0);
        graphics.m_280653_(this.f_96547_, label, this.f_97735_ + x + 18, this.f_97736_ + BUTTON_Y + 3, hovered ? 0xFFFFE8A0 : 0xFFD7C2E4);
    }

    /**
     * Hit test over a 36 x 14 box at (x, 4) in panel space, inclusive on the left and top edges
     * and exclusive on the right and bottom.
     */
    private boolean buttonAt(double mouseX, double mouseY, int x) {
        return mouseX >= this.f_97735_ + x
                && mouseX < this.f_97735_ + x + BUTTON_WIDTH
                && mouseY >= this.f_97736_ + BUTTON_Y
                && mouseY < this.f_97736_ + BUTTON_Y + BUTTON_HEIGHT;
    }
}
