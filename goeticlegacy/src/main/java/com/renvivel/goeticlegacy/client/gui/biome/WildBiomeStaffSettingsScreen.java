/*
 * Settings panel for the Wild Biome Staff held by the local player. It resolves the staff stack
 * once at construction, then builds mode buttons and a radius button whose handlers change that
 * stack locally and also send a request to the server. Mode changes go out as
 * PacketSetWildBiomeMode along with the hand flag, while the radius goes out as a staff preference
 * request through ClientStaffPreferences. Each frame, the render method reads the stack again to
 * show the current mode and the biome recorded in the staff's brew, so local edits appear without
 * waiting for the server.
 */
package com.renvivel.goeticlegacy.client.gui.biome;

import com.renvivel.goeticlegacy.client.prefab.ClientStaffPreferences;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaffState;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.biome.PacketSetWildBiomeMode;
import com.renvivel.goeticlegacy.network.prefab.PacketSetStaffPreferences;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;

/**
 * Simple settings GUI for the Wild Biome Staff.
 *
 * Buttons:
 * - Mode: Record / Preview / Convert
 * - Convert Radius (cycling)
 * - Close
 */
public class WildBiomeStaffSettingsScreen extends Screen {

    /**
     * The local player at construction time; when it is null, findStaff yields ItemStack.f_41583_
     * and isMainHand is false.
     */
    private final Player player;
    /**
     * Edited in place by the button handlers and read again on every frame by the render method.
     */
    private final ItemStack staffStack;
    /**
     * Sent with each mode packet. It is true only when the main hand holds a WildBiomeStaff, which
     * matches findStaff checking the main hand first, so when both hands hold one the main-hand
     * stack is the one edited.
     */
    private final boolean isMainHand;

    /**
     * Takes no arguments, so the player and stack come from the client's state at the moment the
     * screen is constructed, not when it is drawn.
     */
    protected WildBiomeStaffSettingsScreen() {
        super(Component.m_237115_("gui.goeticlegacy.wild_biome.title"));
        Minecraft mc = Minecraft.m_91087_();
        this.player = mc.f_91074_;
        // Resolve the held staff stack at open time
        this.staffStack = findStaff(player);
        this.isMainHand = player != null && player.m_21205_().m_41720_() instanceof WildBiomeStaff;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Layout origin is the horizontal centre and 60 px above the vertical centre. The mode
        // rows sit at cy and cy + 24, the radius button at cy + 48, and Close at cy + 106.
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2 - 60;

        int bw = 120; // button width
        int bh = 20;  // button height
        int gap = 24;

        // Mode buttons
        byte curMode = WildBiomeStaffState.getMode(staffStack);

        // Record
        this.m_142416_(
            Button.m_253074_(labelWithCheck("gui.goeticlegacy.wild_biome.mode_record", curMode, (byte)0),
                b -> {
                    sendMode((byte)0);
                    // sendMode writes the mode into the stack before m_232761_ runs, so getMode
                    // already returns the new value by then.
                    this.m_232761_();
                })
            .m_252987_(cx - bw - 10, cy, bw, bh)
            .m_253136_()
        );
        // Preview
        this.m_142416_(
            Button.m_253074_(labelWithCheck("gui.goeticlegacy.wild_biome.mode_preview", curMode, (byte)1),
                b -> {
                    sendMode((byte)1);
                    this.m_232761_();
                })
            .m_252987_(cx + 10, cy, bw, bh)
            .m_253136_()
        );
        // Convert
        this.m_142416_(
            Button.m_253074_(labelWithCheck("gui.goeticlegacy.wild_biome.mode_convert", curMode, (byte)2),
                b -> {
                    sendMode((byte)2);
                    this.m_232761_();
                })
            .m_252987_(cx - bw - 10, cy + gap, bw, bh)
            .m_253136_()
        );

        // Radius cycle button: the radius is the player's staff preference, which the server's
        // conversion reads.
        int r = ClientStaffPreferences.value(StaffPreferences.FIELD_BIOME_RADIUS);
        // The label shows the side length, twice the radius; a preference of 8 reads "⛶ 16×16".
        this.m_142416_(
            Button.m_253074_(Component.m_237113_("⛶ " + (r*2) + "×" + (r*2)), btn -> {
                // The stack steps from the preference, and the new radius goes to the server as a
                // preference request, as the settings page's radius slider sends it.
                WildBiomeStaffState.setConversionRadius(staffStack, ClientStaffPreferences.value(StaffPreferences.FIELD_BIOME_RADIUS));
                WildBiomeStaffState.cycleRadius(staffStack);
                int nr = WildBiomeStaffState.getConversionRadius(staffStack);
                // beginUpdate yields a request id, and a result of 0 sends no packet. The label
                // below is still changed to the cycled radius in that case.
                long request = ClientStaffPreferences.beginUpdate(StaffPreferences.FIELD_BIOME_RADIUS, nr);
                if (request != 0) PacketSetStaffPreferences.send(StaffPreferences.FIELD_BIOME_RADIUS, nr, request);
                // Relabels this button in place using the radius read back after cycling.
                btn.m_93666_(Component.m_237113_("⛶ " + (nr*2) + "×" + (nr*2)));
            })
            .m_252987_(cx - 60, cy + gap*2, 120, bh)
            .m_253136_()
        );

        // Close button
        this.m_142416_(
            Button.m_253074_(Component.m_237115_("gui.goeticlegacy.wild_biome.close"), btn -> this.m_7379_())
                .m_252987_(cx - 40, cy + gap*4 + 10, 80, bh)
                .m_253136_()
        );
    }

    /**
     * Appends a green check (the "§a" colour code) to the label of the mode equal to the stack's
     * current one; other modes get the plain translated key.
     */
    private static Component labelWithCheck(String key, byte cur, byte target) {
        return cur == target ? Component.m_237115_(key).m_6881_().m_130946_(" §a✓") : Component.m_237115_(key);
    }

    /**
     * The server packet carries the hand choice, and the same byte is then written into the local
     * stack.
     */
    private void sendMode(byte mode) {
        ModNetwork.INSTANCE.sendToServer(
            new PacketSetWildBiomeMode(mode, isMainHand)
        );
        // Optimistic local update so the GUI refresh shows immediately
        WildBiomeStaffState.setMode(staffStack, mode);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Draw current info
        byte curMode = WildBiomeStaffState.getMode(staffStack);
        int cx = this.f_96543_ / 2;
        // The text block starts 90 px above centre, 30 px above the first button row: title at cy,
        // mode line at cy + 14, brew line at cy + 28.
        int cy = this.f_96544_ / 2 - 90;

        g.m_280653_(this.f_96547_, this.f_96539_, cx, cy, 0x88FF88);
        g.m_280653_(this.f_96547_, Component.m_237110_("tooltip.goeticlegacy.wild_biome.mode",
            Component.m_237115_(WildBiomeStaffState.getModeTranslationKey(curMode))), cx, cy + 14, 0xAAAAAA);

        // Show recorded biome and brew status
        ItemStack brew = WildBiomeStaff.getBrewStack(staffStack);
        // Three cases are handled: no brew stack, a brew with no recorded biome, or a recorded
        // biome whose name is shown.
        if (!brew.m_41619_()) {
            ResourceKey<Biome> recorded = WildBiomeStaff.getRecordedBiomeFromBrew(brew);
            if (recorded != null) {
                // The translation key is built from the biome id with ':' turned into '.', so
                // minecraft:plains becomes biome.minecraft.plains.
                Component biomeLine = Component.m_237110_("tooltip.goeticlegacy.wild_biome.selected_biome",
                    Component.m_237115_("biome." + recorded.m_135782_().toString().replace(":", ".")));
                g.m_280653_(this.f_96547_, biomeLine, cx, cy + 28, 0x55FFFF);
            } else {
                g.m_280653_(this.f_96547_, Component.m_237115_("tooltip.goeticlegacy.wild_biome.brew_empty").m_6881_().m_130940_(ChatFormatting.GRAY), cx, cy + 28, 0x888888);
            }
        } else {
            g.m_280653_(this.f_96547_, Component.m_237115_("tooltip.goeticlegacy.wild_biome.no_brew").m_6881_().m_130940_(ChatFormatting.GRAY), cx, cy + 28, 0x888888);
        }

        g.m_280653_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.wild_biome.range_label"), cx, cy + 84, 0xFFAA55);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The main hand wins over the off hand. With no player, or no staff in either hand, the result
     * is ItemStack.f_41583_, which the state and brew helpers then receive.
     */
    private static ItemStack findStaff(Player player) {
        if (player == null) return ItemStack.f_41583_;
        ItemStack main = player.m_21205_();
        if (main.m_41720_() instanceof WildBiomeStaff) return main;
        ItemStack off = player.m_21206_();
        if (off.m_41720_() instanceof WildBiomeStaff) return off;
        return ItemStack.f_41583_;
    }
}
