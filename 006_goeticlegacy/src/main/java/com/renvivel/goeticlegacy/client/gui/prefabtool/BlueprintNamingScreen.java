/*
 * Asks for a blueprint name for the region between min and max, prefilling a text field with
 * defaultName. Done or Enter calls confirm, which sends PacketSetBlueprintName; Cancel or Escape
 * calls cancel, which sends PacketCancelBlueprintNaming. Both run clearCreateSelection first and
 * then pass null to m_91152_, so the selection state is reset whichever way the screen is left.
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

public class BlueprintNamingScreen extends Screen {

    private final String defaultName;
    private final BlockPos min;
    private final BlockPos max;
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

        nameField = new EditBox(this.f_96547_, cx - FIELD_W / 2, cy - 10, FIELD_W, FIELD_H, Component.m_237113_(""));
        nameField.m_94199_(64);
        nameField.m_94144_(defaultName);
        nameField.m_93692_(true);
        m_142416_(nameField);
        m_264313_(nameField);

        // Done spans cx - 105 to cx - 5 and Cancel spans cx + 5 to cx + 105: a symmetric pair with
        // a 10-pixel gap, placed below the 200-pixel field centred on cx.
        m_142416_(Button.m_253074_(
                Component.m_237115_("gui.done"), btn -> confirm())
                .m_252794_(cx - 105, cy + 20).m_253046_(100, 20).m_253136_());

        m_142416_(Button.m_253074_(
                Component.m_237115_("gui.cancel"), btn -> cancel())
                .m_252794_(cx + 5, cy + 20).m_253046_(100, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 40, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Enter and Escape are handled before the field sees the key, so Escape goes through
        // cancel and the server still receives the cancel packet.
        if (key == 257 || key == 335) { // Enter / Numpad Enter
            confirm();
            return true;
        }
        if (key == 256) { // Escape
            cancel();
            return true;
        }
        // Other keys go to the field first and reach super only if the field does not consume
        // them.
        if (nameField.m_7933_(key, scanCode, modifiers)) return true;
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (nameField.m_5534_(codePoint, modifiers)) return true;
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Passes the result of nameField.m_5953_ at the click point to m_93692_, the call init
        // made with true, before normal click handling.
        nameField.m_93692_(nameField.m_5953_(mx, my));
        return super.m_6375_(mx, my, btn);
    }

    private void confirm() {
        clearCreateSelection();
        // Whitespace is trimmed and an empty result falls back to defaultName; for example, "  "
        // sends defaultName while " Tower " sends "Tower".
        String name = nameField != null ? nameField.m_94155_().trim() : defaultName;
        if (name.isEmpty()) name = defaultName;
        ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintName(name, min, max));
        Minecraft.m_91087_().m_91152_(null);
    }

    private void cancel() {
        clearCreateSelection();
        ModNetwork.INSTANCE.sendToServer(new PacketCancelBlueprintNaming());
        Minecraft.m_91087_().m_91152_(null);
    }

    /**
     * The lock is cleared even without a player. The create position is then cleared on the
     * m_21205_ stack if it holds a VoidShapingStaff, otherwise on the m_21206_ stack, and on
     * neither if both lack one.
     */
    private static void clearCreateSelection() {
        CreateSelectionRenderer.clearLock();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        ItemStack staff = mc.f_91074_.m_21205_();
        if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
            staff = mc.f_91074_.m_21206_();
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) return;
        }
        StaffState.clearCreatePos1(staff);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
