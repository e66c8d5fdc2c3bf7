/*
 * Shows a radial menu of workshop tool modes and offers only the modes the tool's progress allows:
 * selection first, then anchor, then marker modes gated by the runtime Phase. Picking an item sets
 * the mode on the client stack, sends it to the server and closes the screen. The menu stays open
 * while the wand-circle key is held. On the first tick after the key is released, or once the tool
 * is gone, it clicks the hovered item once. findTool, which the publish screen also uses, takes
 * the tool from the main hand first, then the off hand.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.IRadialMenuHost;
import com.Polarice3.Goety.client.gui.radial.TextRadialMenuItem;
import com.Polarice3.Goety.init.ModKeybindings;
import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class WorkshopRadialScreen
extends Screen {
    private final GenericRadialMenu menu;
    private final ItemStack tool;
    /**
     * Guards the automatic click so it happens only once per opening.
     */
    private boolean released;

    public WorkshopRadialScreen() {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.radial"));
        Minecraft minecraft = Minecraft.m_91087_();
        this.tool = WorkshopRadialScreen.findTool();
        this.menu = new GenericRadialMenu(minecraft, Goety.location("textures/gui/focus_wheel.png"), new IRadialMenuHost(){

            public void renderTooltip(GuiGraphics graphics, ItemStack stack, int x, int y) {
                graphics.m_280153_(WorkshopRadialScreen.this.f_96547_, stack, x, y);
            }

            public Screen getScreen() {
                return WorkshopRadialScreen.this;
            }

            public Font getFontRenderer() {
                return WorkshopRadialScreen.this.f_96547_;
            }
        }){

            // Clicking outside the wheel closes the screen without changing the mode.
            public void onClickOutside() {
                Minecraft.m_91087_().m_91152_(null);
            }
        };
        // Until both corners are set and the selection is confirmed, SELECT is the only item.
        if (WorkshopToolState.pos1(this.tool) == null || WorkshopToolState.pos2(this.tool) == null || !WorkshopToolState.selectionConfirmed(this.tool)) {
            this.add(WorkshopToolState.Mode.SELECT, "select");
        } else if (WorkshopToolState.anchor(this.tool) == null) {
            this.add(WorkshopToolState.Mode.SELECT, "select");
            this.add(WorkshopToolState.Mode.ANCHOR, "anchor");
        } else {
            String phase = WorkshopToolState.runtimeStatus(this.tool).m_128461_("Phase");
            this.add(WorkshopToolState.Mode.CONNECTOR_FACING, "connector_facing");
            // Connector placement is offered only once the phase is READY, VALIDATED or APPROVED.
            if (phase.equals("READY") || phase.equals("VALIDATED") || phase.equals("APPROVED")) {
                this.add(WorkshopToolState.Mode.CONNECTOR, "connector");
            }
            // Loot and clear-marker editing are offered only for a blank (missing) Phase, DRAFT or
            // SAVED.
            if (phase.isBlank() || phase.equals("DRAFT") || phase.equals("SAVED")) {
                this.add(WorkshopToolState.Mode.LOOT_1, "loot_1");
                this.add(WorkshopToolState.Mode.LOOT_2, "loot_2");
                this.add(WorkshopToolState.Mode.LOOT_3, "loot_3");
                this.add(WorkshopToolState.Mode.CLEAR_MARKER, "clear_marker");
            }
            this.add(WorkshopToolState.Mode.SLICE_VIEW, "slice_view");
            this.add(WorkshopToolState.Mode.CHECK, "check");
        }
    }

    private void add(WorkshopToolState.Mode mode, String key) {
        Component label = Component.m_237115_("gui.goeticlegacy.structure_workshop.mode." + key).m_6881_();
        // Marks the tool's current mode with a trailing aqua arrow.
        if (!this.tool.m_41619_() && WorkshopToolState.mode(this.tool) == mode) {
            label = label.m_6881_().m_130946_(" \u00a7b\u25c0");
        }
        TextRadialMenuItem item = new TextRadialMenuItem(this.menu, label){

            public boolean onClick() {
                // Sets the mode on the local stack first so the client shows it at once, then
                // sends the same mode in a packet.
                WorkshopToolState.setMode(WorkshopRadialScreen.this.tool, mode);
                ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.mode(mode));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        item.setVisible(true);
        this.menu.add(item);
    }

    public void m_86600_() {
        super.m_86600_();
        this.menu.tick();
        // Fires when the key is let go or the tool is no longer held; released stops later ticks
        // from clicking again.
        if ((this.tool.m_41619_() || !WorkshopRadialScreen.isDown()) && !this.released) {
            this.released = true;
            this.menu.clickItem();
        }
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.menu.draw(graphics, partialTick, mouseX, mouseY);
    }

    public boolean m_6348_(double x, double y, int button) {
        // Any mouse click picks the hovered item, wherever the click lands.
        this.menu.clickItem();
        return true;
    }

    public boolean m_7043_() {
        return false;
    }

    private static boolean isDown() {
        return WorkshopClientEvents.isPhysicalDown(ModKeybindings.wandCircle());
    }

    /**
     * Returns the held workshop tool, preferring the main hand, or the empty stack when there is
     * no player or neither hand holds one; callers then work on an empty stack rather than null.
     */
    public static ItemStack findTool() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return ItemStack.f_41583_;
        }
        if (player.m_21205_().m_41720_() instanceof StructureWorkshopToolItem) {
            return player.m_21205_();
        }
        if (player.m_21206_().m_41720_() instanceof StructureWorkshopToolItem) {
            return player.m_21206_();
        }
        return ItemStack.f_41583_;
    }
}
