/*
 * Asks the player to name a selected region, then closes itself. Setup centres a text field,
 * prefilled with the default name, above confirm and cancel buttons. Enter and the confirm button
 * lead to one private path, and Escape and the cancel button lead to another. Both paths first
 * clear the client-side create selection, meaning the renderer lock and the first corner stored on
 * whichever hand holds the staff. Then each sends one packet and closes the screen. Only the name
 * packet carries the two corners.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketCancelBlueprintNaming;
import com.renvivel.goeticlegacy.network.prefab.PacketSetBlueprintName;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A minimal text-input screen for naming a blueprint selection.
 *
 * <p>On confirm, the player's typed name (or {@code defaultName} if left blank)
 * is sent to the server via {@link PacketSetBlueprintName}. On cancel,
 * {@link PacketCancelBlueprintNaming} is sent.
 */
public class BlueprintNamingScreen extends Screen {

    /**
     * Serves both as the prefilled text and as the fallback when the trimmed input is empty.
     */
    private final String   defaultName;
    /**
     * The corners are never read here; confirm only forwards them to the server.
     */
    private final BlockPos min;
    private final BlockPos max;

    /**
     * Assigned during setup, so it is null before that runs, which is why confirm checks it.
     */
    private EditBox nameField;

    private static final int FIELD_W = 200;
    private static final int FIELD_H = 20;

    public BlueprintNamingScreen(String defaultName, BlockPos min, BlockPos max) {
        super(Component.m_237115_("gui.goeticlegacy.blueprint_naming.title"));
        this.defaultName = defaultName;
        this.min = min;
        this.max = max;
    }

    // -------------------------------------------------------------------------

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // All widget positions hang off the screen centre. For example, a 400-wide screen gives cx
        // 200, so the 200-wide field spans x 100 to 300.
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        this.nameField = new EditBox(this.f_96547_, cx - FIELD_W / 2, cy - FIELD_H / 2,
                FIELD_W, FIELD_H, Component.m_237113_(""));
        // Caps input at 64 characters before the default is filled in.
        this.nameField.m_94199_(64);
        this.nameField.m_94144_(this.defaultName);
        this.nameField.m_93692_(true);  // focused by default
        this.m_142416_(this.nameField);
        this.m_264313_(this.nameField); // initial focus

        // Each button is 100 wide and sits 10 pixels below the field. Confirm spans cx-105 to cx-5
        // and cancel spans cx+5 to cx+105, leaving a 10-pixel gap.
        this.m_142416_(
                net.minecraft.client.gui.components.Button.m_253074_(
                                Component.m_237115_("gui.done"), btn -> this.confirm())
                        .m_252794_(cx - 105, cy + FIELD_H / 2 + 10)
                        .m_253046_(100, FIELD_H)
                        .m_253136_());

        this.m_142416_(
                net.minecraft.client.gui.components.Button.m_253074_(
                                Component.m_237115_("gui.cancel"), btn -> this.cancel())
                        .m_252794_(cx + 5, cy + FIELD_H / 2 + 10)
                        .m_253046_(100, FIELD_H)
                        .m_253136_());
    }

    // -------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // The background is drawn first and the title second, and super draws the widgets last so
        // they end up on top.
        this.m_280273_(graphics);
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        // Title above the text field
        graphics.m_280653_(this.f_96547_, this.f_96539_,
                cx, cy - 40, 0xFFFFFF);

        super.m_88315_(graphics, mouseX, mouseY, partial);
    }

    // -------------------------------------------------------------------------

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // These keys are caught before the field sees them. Routing Escape to cancel means closing
        // the screen this way still clears the selection and sends the cancel packet.
        if (keyCode == 257 || keyCode == 335) { // Enter / Numpad Enter
            this.confirm();
            return true;
        }
        if (keyCode == 256) { // Escape
            this.cancel();
            return true;
        }
        // Every other key goes to the field first and falls through to the default handling only
        // if the field ignores it.
        if (this.nameField.m_7933_(keyCode, scanCode, modifiers)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (this.nameField.m_5534_(codePoint, modifiers)) return true;
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Focus follows the click: clicking outside the field unfocuses it, and clicking inside
        // refocuses it before the default handling runs.
        this.nameField.m_93692_(this.nameField.m_5953_(mouseX, mouseY));
        return super.m_6375_(mouseX, mouseY, button);
    }

    // -------------------------------------------------------------------------

    private void confirm() {
        clearCreateSelection();
        // Trimming makes a whitespace-only entry such as "   " empty, so it is replaced by the
        // default name.
        String name = this.nameField != null
                ? this.nameField.m_94155_().trim()
                : this.defaultName;
        if (name.isEmpty()) name = this.defaultName;

        ModNetwork.INSTANCE.sendToServer(
                new PacketSetBlueprintName(name, this.min, this.max));

        // Setting no screen closes this one.
        Minecraft.m_91087_().m_91152_(null);
    }

    private void cancel() {
        clearCreateSelection();
        ModNetwork.INSTANCE.sendToServer(new PacketCancelBlueprintNaming());
        Minecraft.m_91087_().m_91152_(null);
    }

    /** Clears the create-mode selection (render lock + staff corner). */
    private static void clearCreateSelection() {
        CreateSelectionRenderer.clearLock();
        Minecraft mc = Minecraft.m_91087_();
        // Without a player, only the renderer lock is cleared.
        if (mc.f_91074_ == null) return;
        // The main hand is checked before the off hand, and only the first staff found has its
        // stored corner cleared. If neither hand holds a staff, nothing stored is touched.
        ItemStack staff = mc.f_91074_.m_21205_();
        if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
            staff = mc.f_91074_.m_21206_();
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) return;
        }
        StaffState.clearCreatePos1(staff);
    }

    @Override
    public boolean m_7043_() {
        return false; // game continues running
    }
}
