/*
 * Collects a name for a new blueprint covering the two corner positions passed in, and reports the
 * player's choice to the server. The constructor stores the default name and both corners. The
 * widget setup builds a focused text field filled with the default name, plus Done and Cancel
 * buttons. Enter or Done runs confirm, which sends the name together with both corners. Escape or
 * Cancel sends a cancellation packet instead. Both paths close the screen by setting the current
 * screen to null.
 */
package com.renvivel.goeticlegacy.client.gui.staff;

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

/**
 * Text-input screen asking for a name for a new blueprint.
 * On confirm, sends PacketSetBlueprintName to the server.
 */
public class BlueprintNamingScreen extends Screen {

    private final String defaultName;
    private final BlockPos min;
    private final BlockPos max;

    /**
     * Assigned during widget setup, so it is null before then; confirm checks for null and falls
     * back to the default name.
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

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        // Text field
        nameField = new EditBox(this.f_96547_, cx - FIELD_W / 2, cy - FIELD_H / 2,
                FIELD_W, FIELD_H, Component.m_237113_(""));
        nameField.m_94199_(64);
        nameField.m_94144_(defaultName);
        nameField.m_93692_(true);
        this.m_142416_(nameField);
        this.m_264313_(nameField);

        // Done button
        this.m_142416_(
                Button.m_253074_(Component.m_237115_("gui.done"), btn -> confirm())
                        .m_252794_(cx - FIELD_W / 2 - 5, cy + FIELD_H / 2 + 10)
                        .m_253046_(100, FIELD_H)
                        .m_253136_());

        // Cancel button
        this.m_142416_(
                Button.m_253074_(Component.m_237115_("gui.cancel"), btn -> cancel())
                        .m_252794_(cx + FIELD_W / 2 + 5 - 100, cy + FIELD_H / 2 + 10)
                        .m_253046_(100, FIELD_H)
                        .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_,
                this.f_96543_ / 2, this.f_96544_ / 2 - 40, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter, keypad Enter and Escape are checked before the field sees the key, so they are
        // never passed on as field input. Escape also sends the cancel packet rather than only
        // closing.
        if (keyCode == 257 || keyCode == 335) { // Enter
            confirm();
            return true;
        }
        if (keyCode == 256) { // Escape
            cancel();
            return true;
        }
        if (nameField.m_7933_(keyCode, scanCode, modifiers)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char ch, int modifiers) {
        if (nameField.m_5534_(ch, modifiers)) return true;
        return super.m_5534_(ch, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Passes whether the click lands on the field into the same call used to focus it at
        // setup, then lets the base screen handle the click.
        nameField.m_93692_(nameField.m_5953_(mouseX, mouseY));
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void confirm() {
        // Trimming means a whitespace-only entry such as "   " becomes empty and is replaced by
        // the default name, so the server never receives a blank name from here.
        String name = nameField != null ? nameField.m_94155_().trim() : defaultName;
        if (name.isEmpty()) name = defaultName;
        ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintName(name, min, max));
        Minecraft.m_91087_().m_91152_(null);
    }

    private void cancel() {
        // Tell the server the naming was cancelled
        ModNetwork.INSTANCE.sendToServer(new PacketCancelBlueprintNaming());
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public boolean m_7043_() { return false; }
}
