/*
 * Shows a radial menu for picking one of three modes for a wild biome staff held in either hand,
 * and sends the pick to the server. The constructor captures the player, the staff stack and
 * whether the main hand holds it. Each tick the screen closes if the player is null, fails
 * m_6084_, or holds no staff in either hand, and it calls the wheel's clickItem once the radial
 * key is no longer physically down. Items are built on the first render, and the current mode gets
 * a check mark. The static overlayEvent handler cancels the crosshair while this screen is
 * current.
 */
package com.renvivel.goeticlegacy.client.gui.biome;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.IRadialMenuHost;
import com.Polarice3.Goety.client.gui.radial.TextRadialMenuItem;
import com.renvivel.goeticlegacy.client.input.GoeticLegacyKeyRouter;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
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

public class WildBiomeStaffRadialScreen extends Screen {
    private final GenericRadialMenu menu;
    private final Player player;
    private final ItemStack staffStack;
    /**
     * Fixed at open: true only when the main hand holds a staff, so a staff in both hands counts
     * as main hand; it is sent with the mode packet.
     */
    private final boolean isMainHand;
    /**
     * Starts true so the first render builds the items, and nothing sets it back to true, so the
     * check mark shows the mode as read at that point.
     */
    private boolean needsRecheck = true;

    public WildBiomeStaffRadialScreen() {
        super(Component.m_237115_("gui.goeticlegacy.wild_biome.title"));
        Minecraft mc = Minecraft.m_91087_();
        this.player = mc.f_91074_;
        this.staffStack = WildBiomeStaffRadialScreen.findStaff(this.player);
        this.isMainHand = this.player != null && this.player.m_21205_().m_41720_() instanceof WildBiomeStaff;
        this.menu = new GenericRadialMenu(mc, Goety.location((String)"textures/gui/focus_wheel.png"), new RadialMenuHost()){

            // Clicking outside the wheel closes the screen without sending anything.
            public void onClickOutside() {
                Minecraft.m_91087_().m_91152_(null);
            }
        };
    }

    public void m_86600_() {
        super.m_86600_();
        this.menu.tick();
        // Rechecks both hands each tick rather than the stored stack, so moving the staff to the
        // other hand keeps the screen open.
        if (this.player == null || !this.player.m_6084_() || !(WildBiomeStaffRadialScreen.findStaff((Player)this.player).m_41720_() instanceof WildBiomeStaff)) {
            Minecraft.m_91087_().m_91152_(null);
        }
        // Releasing the radial key calls clickItem, so the menu works by hold and release as well
        // as by mouse button.
        if (!WildBiomeStaffRadialScreen.isStaffRadialKeyDown()) {
            this.menu.clickItem();
        }
    }

    public void m_88315_(GuiGraphics graphics, int mx, int my, float pt) {
        if (this.needsRecheck) {
            this.rebuildItems();
            this.needsRecheck = false;
        }
        graphics.m_280168_().m_85836_();
        super.m_88315_(graphics, mx, my, pt);
        graphics.m_280168_().m_85849_();
        this.menu.draw(graphics, pt, mx, my);
    }

    public boolean m_6348_(double x, double y, int btn) {
        // Any button reaching this handler triggers clickItem before the default handling.
        this.menu.clickItem();
        return super.m_6348_(x, y, btn);
    }

    private void rebuildItems() {
        this.menu.clear();
        // The mode is read as a signed byte from preference index 4; 0, 1 and 2 match record,
        // preview and convert, and any other value leaves every item unmarked.
        byte currentMode = StaffPreferences.signed((Player)this.player, (int)4);
        this.menu.add(new ModeMenuItem(this.menu, "gui.goeticlegacy.wild_biome.mode_record", (byte)0, currentMode));
        this.menu.add(new ModeMenuItem(this.menu, "gui.goeticlegacy.wild_biome.mode_preview", (byte)1, currentMode));
        this.menu.add(new ModeMenuItem(this.menu, "gui.goeticlegacy.wild_biome.mode_convert", (byte)2, currentMode));
    }

    /**
     * Appends a space and a check mark only when the target equals the current mode; with current
     * 1, only the preview label is marked.
     */
    private static Component makeLabel(String key, byte target, byte current) {
        Component label = Component.m_237115_(key).m_6881_();
        if (current == target) {
            label = label.m_6881_().m_130946_(" \u2713");
        }
        return label;
    }

    public boolean m_7043_() {
        return false;
    }

    /**
     * The main hand wins when both hands hold a staff; with no player or no staff it returns
     * ItemStack.f_41583_ rather than null.
     */
    private static ItemStack findStaff(Player player) {
        if (player == null) {
            return ItemStack.f_41583_;
        }
        ItemStack mainStack = player.m_21205_();
        if (mainStack.m_41720_() instanceof WildBiomeStaff) {
            return mainStack;
        }
        ItemStack offStack = player.m_21206_();
        if (offStack.m_41720_() instanceof WildBiomeStaff) {
            return offStack;
        }
        return ItemStack.f_41583_;
    }

    private static boolean isStaffRadialKeyDown() {
        return GoeticLegacyKeyRouter.isRadialKeyPhysicallyDown();
    }

    @SubscribeEvent
    public static void overlayEvent(RenderGuiOverlayEvent.Pre e) {
        // Only the crosshair overlay is looked at; all others draw normally.
        if (e.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) {
            return;
        }
        if (Minecraft.m_91087_().f_91080_ instanceof WildBiomeStaffRadialScreen) {
            e.setCanceled(true);
        }
    }

    /**
     * Gives the Goety radial menu this screen's font, tooltip drawing and screen reference.
     */
    private class RadialMenuHost
    implements IRadialMenuHost {
        private RadialMenuHost() {
        }

        public void renderTooltip(GuiGraphics graphics, ItemStack stack, int x, int y) {
            graphics.m_280153_(WildBiomeStaffRadialScreen.this.f_96547_, stack, x, y);
        }

        public Screen getScreen() {
            return WildBiomeStaffRadialScreen.this;
        }

        public Font getFontRenderer() {
            return WildBiomeStaffRadialScreen.this.f_96547_;
        }
    }

    private class ModeMenuItem
    extends TextRadialMenuItem {
        /**
         * Mode byte sent to the server when this entry is clicked.
         */
        private final byte targetMode;

        ModeMenuItem(GenericRadialMenu menu, String labelKey, byte targetMode, byte currentMode) {
            super(menu, WildBiomeStaffRadialScreen.makeLabel(labelKey, targetMode, currentMode));
            this.targetMode = targetMode;
            this.setVisible(true);
        }

        public boolean onClick() {
            // Sends the mode with the hand flag captured at open, then closes the screen, so the
            // label's check mark is never refreshed.
            ModNetwork.INSTANCE.sendToServer(new PacketSetWildBiomeMode(this.targetMode, WildBiomeStaffRadialScreen.this.isMainHand));
            Minecraft.m_91087_().m_91152_(null);
            return true;
        }
    }
}
