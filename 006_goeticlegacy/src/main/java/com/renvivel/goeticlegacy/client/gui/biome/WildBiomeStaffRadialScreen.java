/*
 * Shows a radial wheel of three wild biome staff modes and sends the chosen one to the server. The
 * constructor captures the player, the staff stack (main hand first, then off hand) and whether
 * the main hand holds it. The items are built from that stack's mode on the first render.
 * Releasing the radial key during a tick, or a mouse-button event, calls clickItem on the shared
 * menu, whose ModeMenuItem sends PacketSetWildBiomeMode and closes the screen. Each tick also
 * closes the screen once the player is gone, dead or no longer holds a staff.
 */
package com.renvivel.goeticlegacy.client.gui.biome;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.IRadialMenuHost;
import com.Polarice3.Goety.client.gui.radial.TextRadialMenuItem;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.biome.PacketSetWildBiomeMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Radial menu for switching wild biome staff modes.
 * Shows three options: Record, Preview, Convert.
 * The currently active mode displays a checkmark.
 * Opened by the staff's radial key ({@link com.Polarice3.Goety.init.ModKeybindings#wandCircle()}).
 */
public class WildBiomeStaffRadialScreen extends Screen {

    private final GenericRadialMenu menu;
    private final Player player;
    private final ItemStack staffStack;
    private final boolean isMainHand;
    /**
     * Only ever cleared in this class, so the items and their checkmark are built once, on the
     * first frame, from the mode at that moment.
     */
    private boolean needsRecheck = true;

    public WildBiomeStaffRadialScreen() {
        super(Component.m_237115_("gui.goeticlegacy.wild_biome.title"));

        Minecraft mc = Minecraft.m_91087_();
        this.player = mc.f_91074_;
        this.staffStack = findStaff(this.player);
        // True only for a main-hand staff; an off-hand staff, or none, gives false, and this value
        // is sent as-is with every mode packet.
        this.isMainHand = this.player != null
                && this.player.m_21205_().m_41720_() instanceof WildBiomeStaff;

        this.menu = new GenericRadialMenu(mc,
                Goety.location("textures/gui/focus_wheel.png"),
                new RadialMenuHost()) {
            // Clicking outside the wheel just closes the screen without sending a mode.
            @Override
            public void onClickOutside() {
                Minecraft.m_91087_().m_91152_(null);
            }
        };
    }

    // ── IRadialMenuHost ──────────────────────────────────────────────────────

    private class RadialMenuHost implements IRadialMenuHost {
        @Override
        public void renderTooltip(GuiGraphics g, ItemStack stack, int x, int y) {
            g.m_280153_(WildBiomeStaffRadialScreen.this.f_96547_, stack, x, y);
        }

        @Override
        public Screen getScreen() {
            return WildBiomeStaffRadialScreen.this;
        }

        @Override
        public Font getFontRenderer() {
            return WildBiomeStaffRadialScreen.this.f_96547_;
        }
    }

    private void rebuildItems() {
        this.menu.clear();
        // Bytes 0, 1 and 2 go with the record, preview and convert labels; only the item whose
        // byte equals current gets the checkmark, e.g. current 2 marks convert alone.
        byte current = WildBiomeStaffState.getMode(this.staffStack);
        this.menu.add(new ModeMenuItem(menu, "gui.goeticlegacy.wild_biome.mode_record",
                (byte) 0, current));
        this.menu.add(new ModeMenuItem(menu, "gui.goeticlegacy.wild_biome.mode_preview",
                (byte) 1, current));
        this.menu.add(new ModeMenuItem(menu, "gui.goeticlegacy.wild_biome.mode_convert",
                (byte) 2, current));
    }

    private class ModeMenuItem extends TextRadialMenuItem {
        private final byte targetMode;

        ModeMenuItem(GenericRadialMenu menu, String labelKey, byte targetMode, byte current) {
            super(menu, makeLabel(labelKey, targetMode, current));
            this.targetMode = targetMode;
            this.setVisible(true);
        }

        @Override
        public boolean onClick() {
            // Sends the item's mode byte with the hand flag fixed at construction, then closes the
            // screen.
            ModNetwork.INSTANCE.sendToServer(new PacketSetWildBiomeMode(this.targetMode, isMainHand));
            Minecraft.m_91087_().m_91152_(null);
            return true;
        }
    }

    private static Component makeLabel(String key, byte myMode, byte current) {
        // Takes a mutable copy of the translated label so text can be appended; e.g. myMode 1 with
        // current 1 gives the preview label followed by " ✓".
        Component label = Component.m_237115_(key).m_6881_();
        if (current == myMode) {
            label = label.m_6881_().m_130946_(" ✓");
        }
        return label;
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void m_86600_() {
        super.m_86600_();
        this.menu.tick();

        // Close if the player is gone or dead, or no longer holds a staff
        if (this.player == null || !this.player.m_6084_()
                || !(findStaff(this.player).m_41720_() instanceof WildBiomeStaff)) {
            Minecraft.m_91087_().m_91152_(null);
        }
        // Select the hovered item when the radial key is released (hold-and-release UX).
        if (!ClientWildBiomeStaffEvents.isRadialKeyPhysicallyDown()) {
            this.menu.clickItem();
        }
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (this.needsRecheck) {
            this.rebuildItems();
            this.needsRecheck = false;
        }
        
        // Keep the superclass render inside its own pose push/pop, then draw the wheel.
        g.m_280168_().m_85836_();
        super.m_88315_(g, mx, my, pt);
        g.m_280168_().m_85849_();

        this.menu.draw(g, pt, mx, my);
    }

    @Override
    public boolean m_6348_(double x, double y, int btn) {
        // Any mouse-button event reaching this handler commits the hovered item before the
        // superclass handles it.
        this.menu.clickItem();
        return super.m_6348_(x, y, btn);
    }

    /**
     * Returning false keeps the game from pausing while the wheel is open.
     */
    @Override
    public boolean m_7043_() { return false; }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static ItemStack findStaff(Player player) {
        // The main hand wins when both hands hold a staff; a null player or no staff gives the
        // empty stack.
        if (player == null) return ItemStack.f_41583_;
        ItemStack main = player.m_21205_();
        if (main.m_41720_() instanceof WildBiomeStaff) return main;
        ItemStack off = player.m_21206_();
        if (off.m_41720_() instanceof WildBiomeStaff) return off;
        return ItemStack.f_41583_;
    }

    private static boolean isStaffRadialKeyDown() {
        return ClientWildBiomeStaffEvents.isRadialKeyPhysicallyDown();
    }

    // ── Crosshair hide-while-open ───────────────────────────────────────────

    @SubscribeEvent
    public static void overlayEvent(RenderGuiOverlayEvent.Pre event) {
        // Only the crosshair layer is cancelled, and only while this screen is the current one.
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) return;
        if (Minecraft.m_91087_().f_91080_ instanceof WildBiomeStaffRadialScreen) {
            event.setCanceled(true);
        }
    }
}
