/*
 * Draws a radial wheel, built on Goety's GenericRadialMenu, for the Void Shaping Staff found in
 * the player's hands when the screen was created. Five fixed entries either set the staff's
 * blueprint action or remove its echo. Each blueprint item in the player's inventory adds one more
 * entry, which swaps that item into the staff. Every click sends a packet to the server, copies
 * part of the change onto the local stacks and closes the screen. Entries are built on the first
 * draw. Each tick closes the screen if the staff is gone and clicks the highlighted entry once the
 * wandCircle key is released. Removal clears the echo-wheel flag that ClientStaffEvents sets.
 */
package com.renvivel.goeticlegacy.client.gui.staff;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.IRadialMenuHost;
import com.Polarice3.Goety.client.gui.radial.ItemStackRadialMenuItem;
import com.Polarice3.Goety.client.gui.radial.TextRadialMenuItem;
import com.Polarice3.Goety.init.ModKeybindings;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.PrefabPreviewRenderer;
import com.renvivel.goeticlegacy.common.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.staff.StaffState;
import com.renvivel.goeticlegacy.common.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabToolAction;
import com.renvivel.goeticlegacy.network.staff.PacketSetBlueprintAction;

import java.util.ArrayList;
import java.util.List;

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

import org.lwjgl.glfw.GLFW;

/**
 * Radial wheel shown while the player holds a Void Shaping Staff.
 *
 * <ul>
 *   <li>Always shows the blueprint action buttons: <b>Preview</b>, <b>Place</b>,
 *       <b>Retract</b>, <b>Create</b> and <b>Remove</b>; the current action is marked.</li>
 *   <li>Blueprint Memory Echos the player is carrying are also listed so
 *       they can quickly switch the active echo.</li>
 *   <li>The echo currently in the staff is shown in the centre.</li>
 * </ul>
 */
public class EchoRadialMenuScreen extends Screen {

    /**
     * Clicking outside the wheel closes the screen without sending any packet.
     */
    private final GenericRadialMenu menu;
    private final Player player;
    /**
     * Captured once at construction. All later reads and local edits in click handlers target this
     * stack, not whatever the player holds later.
     */
    private final ItemStack staffStack;
    /**
     * False whenever the staff is in the off hand. It is sent with every action packet so the
     * server can pick the hand.
     */
    private final boolean isMainHand;
    /**
     * Starts true so the first draw fills the wheel. Nothing here sets it back to true, so the
     * entries reflect the inventory as it was at the first draw.
     */
    private boolean needsRecheckStacks = true;

    public EchoRadialMenuScreen() {
        super(Component.m_237115_("gui.goeticlegacy.echo_radial.title"));
        Minecraft mc = Minecraft.m_91087_();
        this.player = mc.f_91074_;
        this.staffStack = findStaff(player);
        this.isMainHand = player != null && player.m_21205_().m_41720_() instanceof VoidShapingStaff;

        // The host lets Goety's menu draw item tooltips with this screen's font and reach the
        // screen itself.
        menu = new GenericRadialMenu(mc, Goety.location("textures/gui/focus_wheel.png"), new IRadialMenuHost() {
            @Override public void renderTooltip(GuiGraphics g, ItemStack stack, int x, int y) {
                g.m_280153_(EchoRadialMenuScreen.this.f_96547_, stack, x, y);
            }
            @Override public net.minecraft.client.gui.screens.Screen getScreen() { return EchoRadialMenuScreen.this; }
            @Override public Font getFontRenderer()         { return EchoRadialMenuScreen.this.f_96547_; }
        }) {
            @Override
            public void onClickOutside() {
                Minecraft.m_91087_().m_91152_(null);
            }
        };
    }

    // ── Menu construction ──────────────────────────────────────────────────

    private void buildStaticItems() {
        // Read once per build. Values 0 to 3 are Preview, Place, Retract and Create, the same
        // codes sent in PacketSetBlueprintAction.
        byte currentAction = StaffState.getBlueprintAction(staffStack);

        // ── Preview ──────────────────────────────────────────────────────────
        Component previewLabel = Component.m_237115_("gui.goeticlegacy.prefab_tool.preview").m_6881_();
        // Only the label of the action currently stored on the staff gets the marker; with action
        // 2, only Retract is marked.
        if (currentAction == 0) previewLabel = previewLabel.m_6881_().m_130946_(" §b◀");
        TextRadialMenuItem previewItem = new TextRadialMenuItem(menu, previewLabel) {
            @Override public boolean onClick() {
                // Switching away from Create drops the local first corner and selection lock
                // before the server is told.
                clearCreateIfNeeded((byte) 0);
                // The staff's current placement preset is sent back alongside the new action.
                ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction((byte) 0, isMainHand, StaffState.getPlacementPreset(staffStack)));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        previewItem.setVisible(true);
        menu.add(previewItem);

        // ── Place ────────────────────────────────────────────────────────────
        Component placeLabel = Component.m_237115_("gui.goeticlegacy.prefab_tool.place").m_6881_();
        if (currentAction == 1) placeLabel = placeLabel.m_6881_().m_130946_(" §b◀");
        TextRadialMenuItem placeItem = new TextRadialMenuItem(menu, placeLabel) {
            @Override public boolean onClick() {
                clearCreateIfNeeded((byte) 1);
                ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction((byte) 1, isMainHand, StaffState.getPlacementPreset(staffStack)));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        placeItem.setVisible(true);
        menu.add(placeItem);

        // ── Retract ──────────────────────────────────────────────────────────
        Component retractLabel = Component.m_237115_("gui.goeticlegacy.prefab_tool.retract").m_6881_();
        if (currentAction == 2) retractLabel = retractLabel.m_6881_().m_130946_(" §b◀");
        TextRadialMenuItem retractItem = new TextRadialMenuItem(menu, retractLabel) {
            @Override public boolean onClick() {
                // Retract and Create also clear any client-side preview; Preview and Place leave
                // it in place.
                if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
                clearCreateIfNeeded((byte) 2);
                ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction((byte) 2, isMainHand, StaffState.getPlacementPreset(staffStack)));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        retractItem.setVisible(true);
        menu.add(retractItem);

        // ── Create (enter selection mode) ────────────────────────────────────
        Component createLabel = Component.m_237115_("gui.goeticlegacy.prefab_tool.create_blueprint").m_6881_();
        if (currentAction == 3) createLabel = createLabel.m_6881_().m_130946_(" §b◀");
        TextRadialMenuItem createItem = new TextRadialMenuItem(menu, createLabel) {
            @Override public boolean onClick() {
                if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
                // Update the staff locally as well
                StaffState.setBlueprintAction(staffStack, (byte) 3);
                ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction((byte) 3, isMainHand, StaffState.getPlacementPreset(staffStack)));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        createItem.setVisible(true);
        menu.add(createItem);

        // ── Remove Echo ──────────────────────────────────────────────────────
        TextRadialMenuItem removeItem = new TextRadialMenuItem(menu,
                Component.m_237113_("§e✕ ").m_7220_(
                        Component.m_237115_("gui.goeticlegacy.prefab_tool.remove"))) {
            @Override public boolean onClick() {
                if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
                // Code 3 of PacketPrefabToolAction belongs to a different numbering from the
                // blueprint action codes above.
                ModNetwork.INSTANCE.sendToServer(new PacketPrefabToolAction(3));
                // Client-side visual: move the echo back to inventory
                VoidShapingStaff.BlueprintSlotHandler bp =
                        VoidShapingStaff.BlueprintSlotHandler.get(staffStack);
                if (bp != null && !bp.getStackInSlot(0).m_41619_()) {
                    // Takes one item from slot 0 and puts it into the first empty slot of the
                    // player's main inventory list. If no slot is empty, the extracted stack is
                    // not placed anywhere locally.
                    ItemStack removed = bp.extractItem(0, 1, false);
                    // Try to return to an empty player slot
                    for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
                        if (player.m_150109_().m_8020_(i).m_41619_()) {
                            player.m_150109_().m_6836_(i, removed);
                            break;
                        }
                    }
                }
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        removeItem.setVisible(true);
        menu.add(removeItem);
    }

    private void buildDynamicItems() {
        // Gather blueprint Memory Echos in the player's inventory
        ItemStack currentEcho = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staffStack);

        // Each entry pairs the inventory slot with its position among the echoes found. For
        // example, the third blueprint found gets ordinal 2, and if it has no template name it is
        // labelled with number 3.
        List<int[]> echoSlots = new ArrayList<>(); // [invSlot, ordinal]
        if (player != null) {
            for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
                ItemStack s = player.m_150109_().f_35974_.get(i);
                // Only non-empty PrefabBlueprintItem stacks become entries.
                if (s.m_41720_() instanceof PrefabBlueprintItem && !s.m_41619_()) {
                    echoSlots.add(new int[]{i, echoSlots.size()});
                }
            }
        }

        for (int[] slotInfo : echoSlots) {
            final int invSlot = slotInfo[0];
            final int idx     = slotInfo[1];
            ItemStack echo = player.m_150109_().f_35974_.get(invSlot);
            String tpl = PrefabBlueprintItem.getTemplateName(echo);
            // An empty template name gets the numbered fallback label; otherwise
            // PrefabTemplateManager supplies the display name.
            Component label = tpl.isEmpty()
                    ? Component.m_237110_("gui.goeticlegacy.prefab_tool.unnamed_echo", idx + 1)
                    : Component.m_237113_(PrefabTemplateManager.getDisplayName(tpl));

            ItemStackRadialMenuItem echoItem = new ItemStackRadialMenuItem(menu, idx, echo, label) {
                @Override public boolean onClick() {
                    if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
                    // Server: swap inventory echo into the staff's blueprint slot
                    ModNetwork.INSTANCE.sendToServer(new PacketPrefabToolAction(4, invSlot));
                    // Client: mirror the swap for immediate visual feedback
                    VoidShapingStaff.BlueprintSlotHandler bp =
                            VoidShapingStaff.BlueprintSlotHandler.get(staffStack);
                    if (bp != null) {
                        // Extracts first so slot 0 is empty before the insert. The staff's old
                        // echo, possibly empty, goes into the clicked slot, and a copy of the
                        // clicked stack goes into the staff.
                        ItemStack old = bp.extractItem(0, 1, false);
                        ItemStack target = player.m_150109_().m_8020_(invSlot);
                        bp.insertItem(0, target.m_41777_(), false);
                        player.m_150109_().m_6836_(invSlot, old);
                    }
                    Minecraft.m_91087_().m_91152_(null);
                    return true;
                }
            };
            echoItem.setVisible(true);
            menu.add(echoItem);
        }

        // Center the currently held echo
        if (!currentEcho.m_41619_()) {
            menu.setCentralItem(currentEcho);
        }
    }

    // ── Screen lifecycle ───────────────────────────────────────────────────

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The wheel is ticked before the close check, so it still advances on the tick the screen
        // closes.
        menu.tick();

        // If the player despawned or the staff was put away, close
        if (player == null || !player.m_6084_() ||
                !(findStaff(player).m_41720_() instanceof VoidShapingStaff)) {
            Minecraft.m_91087_().m_91152_(null);
        }

        // Fire the selected item when wandCircle key is not held
        if (ModKeybindings.wandCircle() != null && !isWandCircleDownGLFW()) {
            menu.clickItem();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Clears the wheel before building so a rebuild would not duplicate entries. Static
        // entries are added first, so the five action entries always precede the echo entries.
        if (needsRecheckStacks) {
            menu.clear();
            buildStaticItems();
            buildDynamicItems();
            needsRecheckStacks = false;
        }
        g.m_280168_().m_85836_();
        // The base screen draws between a matched pair of calls on the graphics object, and the
        // wheel draws last so it sits on top.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280168_().m_85849_();
        menu.draw(g, partialTick, mouseX, mouseY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing a mouse button also clicks the highlighted entry, before the base screen
        // handles the release.
        menu.clickItem();
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() { return false; }

    // ── Helpers ────────────────────────────────────────────────────────────

    /** Clears the client-side create-mode selection if switching away from create mode. */
    private void clearCreateIfNeeded(byte newAction) {
        // Runs only when moving from Create (3) to another action; re-selecting Create keeps the
        // selection.
        if (StaffState.getBlueprintAction(staffStack) == 3 && newAction != 3) {
            StaffState.clearCreatePos1(staffStack);
            CreateSelectionRenderer.clearLock();
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Clears the flag however the screen closes: by a click, by the tick check or by clicking
        // outside.
        StaffState.setEchoWheelOpen(false);
    }

    private static ItemStack findStaff(Player player) {
        ItemStack mainStack = player.m_21205_();
        if (mainStack.m_41720_() instanceof VoidShapingStaff) {
            return mainStack;
        }
        ItemStack offStack = player.m_21206_();
        if (offStack.m_41720_() instanceof VoidShapingStaff) {
            return offStack;
        }
        // Returns the empty stack when neither hand holds a staff, which the tick check treats as
        // grounds for closing.
        return ItemStack.f_41583_;
    }

    private static boolean isWandCircleDownGLFW() {
        if (ModKeybindings.wandCircle() == null || ModKeybindings.wandCircle().m_90862_()) return false;
        // Reads the physical key directly from GLFW using the window handle and the binding's key
        // code. A value of 1 is GLFW_PRESS, meaning the key is currently down.
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        int key = ModKeybindings.wandCircle().getKey().m_84873_();
        return GLFW.glfwGetKey(window, key) == 1;
    }

    /**
     * Suppress the crosshair while the radial wheel is open.
     */
    @SubscribeEvent
    public static void overlayEvent(RenderGuiOverlayEvent.Pre event) {
        // Only the crosshair overlay is affected, and it is cancelled only while this screen is
        // the current one.
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) return;
        if (Minecraft.m_91087_().f_91080_ instanceof EchoRadialMenuScreen) {
            event.setCanceled(true);
        }
    }
}
