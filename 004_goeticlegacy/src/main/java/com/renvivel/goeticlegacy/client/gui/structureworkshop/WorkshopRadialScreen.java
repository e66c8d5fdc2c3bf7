/*
 * A hold-to-open radial menu for the structure workshop tool. The constructor finds the tool in
 * either hand, builds a GenericRadialMenu, and adds mode slices chosen from the tool's stored
 * selection, anchor and runtime phase. Clicking a slice writes the mode onto the local stack and
 * sends a PacketWorkshopAction to the server. Each tick polls the radial key through
 * GoeticLegacyKeyRouter, and the first tick with the key up, or with no tool held, clicks whatever
 * slice is hovered.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.IRadialMenuHost;
import com.Polarice3.Goety.client.gui.radial.TextRadialMenuItem;
import com.renvivel.goeticlegacy.client.input.GoeticLegacyKeyRouter;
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

/** Hold-key workshop radial, built on Goety's GenericRadialMenu/TextRadialMenuItem. */
public final class WorkshopRadialScreen extends Screen {
    private final GenericRadialMenu menu;
    /**
     * Captured once from findTool at construction. It may be the empty stack, which the tick
     * treats as an immediate release.
     */
    private final ItemStack tool;
    /**
     * Latches after the first release so that menu.clickItem runs once, even though ticks keep
     * arriving after that.
     */
    private boolean released;

    public WorkshopRadialScreen() {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.radial"));
        Minecraft minecraft = Minecraft.m_91087_();
        tool = findTool();
        // The anonymous host gives the menu this screen and its f_96547_ font for drawing labels
        // and tooltips.
        menu = new GenericRadialMenu(minecraft, Goety.location("textures/gui/focus_wheel.png"), new IRadialMenuHost() {
            @Override
            public void renderTooltip(GuiGraphics graphics, ItemStack stack, int x, int y) {
                graphics.m_280153_(WorkshopRadialScreen.this.f_96547_, stack, x, y);
            }

            @Override
            public Screen getScreen() {
                return WorkshopRadialScreen.this;
            }

            @Override
            public Font getFontRenderer() {
                return WorkshopRadialScreen.this.f_96547_;
            }
        }) {
            @Override
            public void onClickOutside() {
                // Makes the same m_91152_(null) call that a slice click makes after it sends its
                // packet.
                Minecraft.m_91087_().m_91152_(null);
            }
        };
        // Show only the actions valid for the tool's current state.
        if (WorkshopToolState.pos1(tool) == null || WorkshopToolState.pos2(tool) == null
                || !WorkshopToolState.selectionConfirmed(tool)) {
            add(WorkshopToolState.Mode.SELECT, "select");
        } else if (WorkshopToolState.anchor(tool) == null) {
            add(WorkshopToolState.Mode.SELECT, "select");
            add(WorkshopToolState.Mode.ANCHOR, "anchor");
        } else {
            // The phase is read as a string tag, and an empty value falls into the isBlank branch
            // below.
            String phase = WorkshopToolState.runtimeStatus(tool).m_128461_("Phase");
            add(WorkshopToolState.Mode.CONNECTOR_FACING, "connector_facing");
            if (phase.equals("READY") || phase.equals("VALIDATED") || phase.equals("APPROVED")) {
                add(WorkshopToolState.Mode.CONNECTOR, "connector");
            }
            // The connector phases and the marker phases do not overlap. A phase in neither list,
            // or any unknown phase, gets only connector_facing, slice_view and check.
            if (phase.isBlank() || phase.equals("DRAFT") || phase.equals("SAVED")) {
                add(WorkshopToolState.Mode.LOOT_1, "loot_1");
                add(WorkshopToolState.Mode.LOOT_2, "loot_2");
                add(WorkshopToolState.Mode.LOOT_3, "loot_3");
                add(WorkshopToolState.Mode.CLEAR_MARKER, "clear_marker");
            }
            add(WorkshopToolState.Mode.SLICE_VIEW, "slice_view");
            add(WorkshopToolState.Mode.CHECK, "check");
        }
    }

    private void add(WorkshopToolState.Mode mode, String key) {
        // The key is appended to a fixed prefix, so "loot_1" becomes
        // gui.goeticlegacy.structure_workshop.mode.loot_1.
        Component label = Component.m_237115_("gui.goeticlegacy.structure_workshop.mode." + key).m_6881_();
        // The slice whose mode matches the tool's stored mode gets a marker suffix, which shows
        // the current mode in the wheel.
        if (!tool.m_41619_() && WorkshopToolState.mode(tool) == mode) label = label.m_6881_().m_130946_(" §b◀");
        TextRadialMenuItem item = new TextRadialMenuItem(menu, label) {
            @Override
            public boolean onClick() {
                // The local stack is updated before the packet is sent, so the client shows the
                // new mode without waiting for the server.
                WorkshopToolState.setMode(tool, mode);
                ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.mode(mode));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        item.setVisible(true);
        menu.add(item);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        menu.tick();
        // Releasing the hold key confirms the hovered slice.
        if ((tool.m_41619_() || !isDown()) && !released) {
            released = true;
            menu.clickItem();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        menu.draw(graphics, partialTick, mouseX, mouseY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Every call to m_6348_ confirms the hovered slice, whichever button is given, and it
        // always reports the event as handled.
        menu.clickItem();
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static boolean isDown() {
        return GoeticLegacyKeyRouter.isRadialKeyPhysicallyDown();
    }

    public static ItemStack findTool() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return ItemStack.f_41583_;
        // The m_21205_ stack is checked first and wins when both hands hold a workshop tool. When
        // neither hand holds one, the empty stack is returned.
        if (player.m_21205_().m_41720_() instanceof StructureWorkshopToolItem) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof StructureWorkshopToolItem) return player.m_21206_();
        return ItemStack.f_41583_;
    }
}
