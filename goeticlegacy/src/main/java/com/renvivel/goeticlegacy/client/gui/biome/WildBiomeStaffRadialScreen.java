/*
 * Non-pausing radial wheel listing the staff's three modes (bytes 0 to 2: record, preview,
 * convert) with a check mark on the current one. Choosing a mode sends it and the hand to the
 * server, then closes the wheel. The constructor captures the player, staff stack and hand once,
 * and the item list is built on the first render from the current mode. Each tick closes the
 * screen if the player is missing or dead or no longer holds the staff. Once the radial key is
 * physically released, each tick calls the menu's clickItem, and a mouse release does the same. A
 * static overlay handler hides the crosshair while this screen is showing.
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Contextual radial wheel for the Wild Biome Staff. Routes the three mode actions through
 * {@link com.renvivel.goeticlegacy.network.biome.PacketSetWildBiomeMode} and is built on Goety's
 * {@link GenericRadialMenu}.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public class WildBiomeStaffRadialScreen extends Screen {
    private final GenericRadialMenu menu;
    private final Player player;
    private final ItemStack staffStack;
    /**
     * Fixed at construction, so a packet sent later names the hand that held the staff when the
     * wheel opened.
     */
    private final boolean isMainHand;

    // Force a rebuild on the first render so the mode list reflects the staff’s current state.
    private boolean needsRecheck = true;

    public WildBiomeStaffRadialScreen() {
        super(Component.translatable("gui.goeticlegacy.wild_biome.title"));
        Minecraft mc = Minecraft.getInstance();
        player = mc.player;
        staffStack = findStaff(player);
        isMainHand = player != null
                && player.getMainHandItem().getItem() instanceof WildBiomeStaff;
        // Clicking outside the wheel closes the screen without sending any mode.
        menu = new GenericRadialMenu(mc, Goety.location("textures/gui/focus_wheel.png"), new RadialMenuHost()) {
            public void onClickOutside() {
                Minecraft.getInstance().setScreen(null);
            }
        };
    }

    /**
     * Adapter that gives the Goety menu this screen and its font for drawing and tooltips.
     */
    private class RadialMenuHost implements IRadialMenuHost {

        @Override
        public void renderTooltip(GuiGraphics graphics, ItemStack heldStack, int x, int y) {
            graphics.renderTooltip(font, heldStack, x, y);
        }

        @Override
        public Screen getScreen() {
            return WildBiomeStaffRadialScreen.this;
        }

        @Override
        public Font getFontRenderer() {
            return font;
        }
    }

    /**
     * Clears first, so a second call replaces the three rows instead of duplicating them.
     */
    private void rebuildItems() {
        menu.clear();
        // The same mode read the tick handler uses for the golden box, so the check mark matches
        // the box shown.
        byte currentMode = StaffPreferences.signed(player, 4);
        menu.add(new ModeMenuItem(menu, "gui.goeticlegacy.wild_biome.mode_record",
                (byte) 0, currentMode));
        menu.add(new ModeMenuItem(menu, "gui.goeticlegacy.wild_biome.mode_preview",
                (byte) 1, currentMode));
        menu.add(new ModeMenuItem(menu, "gui.goeticlegacy.wild_biome.mode_convert",
                (byte) 2, currentMode));
    }

    private class ModeMenuItem extends TextRadialMenuItem {
        private final byte targetMode;

        ModeMenuItem(GenericRadialMenu menu, String labelKey, byte targetMode, byte currentMode) {
            super(menu, makeLabel(labelKey, targetMode, currentMode));
            this.targetMode = targetMode;
            this.setVisible(true);
        }

        @Override
        public boolean onClick() {
            // Sends the mode even when it equals the current one, then closes the wheel.
            ModNetwork.INSTANCE.sendToServer(
                    new PacketSetWildBiomeMode(targetMode, WildBiomeStaffRadialScreen.this.isMainHand));
            Minecraft.getInstance().setScreen(null);
            return true;
        }
    }

    /**
     * @param current  the staff's currently-selected mode byte; rows matching
     *                 {@code target} get a {@code " ✓"} suffix.
     */
    private static Component makeLabel(String key, byte target, byte current) {
        Component label = Component.translatable(key).copy();
        // For example, with current mode 1 only the preview row gets the check mark.
        if (current == target) {
            // Inline check mark, no separate icon asset required.
            label = label.copy().append(" ✓");
        }
        return label;
    }

    @Override
    public void tick() {
        super.tick();
        menu.tick();
        // Finding no staff in either hand, or losing the player, closes the wheel on the next
        // tick.
        if (player == null || !player.isAlive()
                || !(findStaff(player).getItem() instanceof WildBiomeStaff)) {
            Minecraft.getInstance().setScreen(null);
        }
        // Release-to-select: this runs every tick the key is up, even in the same tick the screen
        // was just closed above.
        if (!isStaffRadialKeyDown()) {
            menu.clickItem();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (needsRecheck) {
            rebuildItems();
            needsRecheck = false;
        }
        // The push and pop keep any pose changes from the base render away from the wheel drawn
        // next.
        graphics.pose().pushPose();
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
        menu.draw(graphics, partialTick, mouseX, mouseY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        menu.clickItem();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running, so the movement forwarding in the client tick
        // and input handlers takes effect while the wheel is open.
        return false;
    }

    /**
     * Main hand is checked before off hand; empty means neither hand holds a staff.
     */
    private static ItemStack findStaff(Player player) {
        if (player == null) return ItemStack.EMPTY;
        ItemStack m = player.getMainHandItem();
        if (m.getItem() instanceof WildBiomeStaff) return m;
        ItemStack o = player.getOffhandItem();
        if (o.getItem() instanceof WildBiomeStaff) return o;
        return ItemStack.EMPTY;
    }

    private static boolean isStaffRadialKeyDown() {
        return GoeticLegacyKeyRouter.isRadialKeyPhysicallyDown();
    }

    @SubscribeEvent
    public static void overlayEvent(RenderGuiOverlayEvent.Pre event) {
        // Hide the crosshair while the wheel is open.
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) return;
        // Only the crosshair overlay is cancelled, and only while this screen is the current one.
        if (Minecraft.getInstance().screen instanceof WildBiomeStaffRadialScreen) {
            event.setCanceled(true);
        }
    }
}
