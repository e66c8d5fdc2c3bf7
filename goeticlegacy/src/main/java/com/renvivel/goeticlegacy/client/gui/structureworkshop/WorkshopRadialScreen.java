/*
 * Builds a radial wheel of structure-workshop tool modes for the workshop tool the local player
 * holds, using the shared GenericRadialMenu with a text item per mode. The entries offered depend
 * on the tool's saved state: which positions are set, whether the selection is confirmed, whether
 * an anchor exists and the runtime "Phase" string. Clicking an entry writes the mode onto the
 * client-side stack, sends it to the server as a PacketWorkshopAction and calls m_91152_ with
 * null, as a click outside the wheel also does. The wheel also picks the hovered entry when the
 * radial key is no longer physically held.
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

public final class WorkshopRadialScreen extends Screen {
    private final GenericRadialMenu menu;
    private final ItemStack tool;
    /**
     * Set on the first tick the key is seen released, so the hovered entry is clicked only once
     * per opening.
     */
    private boolean released;

    public WorkshopRadialScreen() {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.radial"));
        Minecraft minecraft = Minecraft.m_91087_();
        this.tool = findTool();
        this.menu = new GenericRadialMenu(minecraft, Goety.location("textures/gui/focus_wheel.png"), new IRadialMenuHost() {
            public void renderTooltip(GuiGraphics graphics, ItemStack stack, int mouseX, int mouseY) {
                graphics.m_280153_(WorkshopRadialScreen.this.f_96547_, stack, mouseX, mouseY);
            }

            public Screen getScreen() {
                return WorkshopRadialScreen.this;
            }

            public Font getFontRenderer() {
                return WorkshopRadialScreen.this.f_96547_;
            }
        }) {
            public void onClickOutside() {
                Minecraft.m_91087_().m_91152_(null);
            }
        };
        // Without both positions and a confirmed selection, only SELECT is offered.
        if (WorkshopToolState.pos1(this.tool) != null && WorkshopToolState.pos2(this.tool) != null && WorkshopToolState.selectionConfirmed(this.tool)) {
            if (WorkshopToolState.anchor(this.tool) == null) {
                this.add(WorkshopToolState.Mode.SELECT, "select");
                this.add(WorkshopToolState.Mode.ANCHOR, "anchor");
            } else {
                // The phase is compared against fixed strings below, and an empty phase is treated
                // like DRAFT or SAVED.
                String phase = WorkshopToolState.runtimeStatus(this.tool).m_128461_("Phase");
                this.add(WorkshopToolState.Mode.CONNECTOR_FACING, "connector_facing");
                // CONNECTOR appears only in the READY, VALIDATED or APPROVED phases; for example,
                // phase "DRAFT" yields seven entries: connector facing, the three loot modes,
                // clear marker, slice view and check.
                if (phase.equals("READY") || phase.equals("VALIDATED") || phase.equals("APPROVED")) {
                    this.add(WorkshopToolState.Mode.CONNECTOR, "connector");
                }
                // Loot and clear-marker entries appear only for blank, DRAFT or SAVED phases, so
                // any other phase shows just connector facing, slice view and check.
                if (phase.isBlank() || phase.equals("DRAFT") || phase.equals("SAVED")) {
                    this.add(WorkshopToolState.Mode.LOOT_1, "loot_1");
                    this.add(WorkshopToolState.Mode.LOOT_2, "loot_2");
                    this.add(WorkshopToolState.Mode.LOOT_3, "loot_3");
                    this.add(WorkshopToolState.Mode.CLEAR_MARKER, "clear_marker");
                }
                this.add(WorkshopToolState.Mode.SLICE_VIEW, "slice_view");
                this.add(WorkshopToolState.Mode.CHECK, "check");
            }
        } else {
            this.add(WorkshopToolState.Mode.SELECT, "select");
        }
    }

    /**
     * Entries are added in call order, which fixes their order on the wheel; the empty-stack check
     * skips the active-mode marker when no tool was found.
     */
    private void add(WorkshopToolState.Mode mode, String key) {
        Component label = Component.m_237115_("gui.goeticlegacy.structure_workshop.mode." + key).m_6881_();
        if (!tool.m_41619_() && WorkshopToolState.mode(tool) == mode) {
            // Marks the currently active mode
            label = label.m_6881_().m_130946_(" §b◀");
        }
        TextRadialMenuItem item = new TextRadialMenuItem(menu, label) {
            public boolean onClick() {
                // The stack is updated locally as well as on the server.
                WorkshopToolState.setMode(tool, mode);
                ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.mode(mode));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        item.setVisible(true);
        menu.add(item);
    }

    public void m_86600_() {
        super.m_86600_();
        menu.tick();
        // Picks the hovered entry once the radial key is let go
        if ((tool.m_41619_() || !isDown()) && !released) {
            // Flag first, so the later click cannot run twice.
            released = true;
            menu.clickItem();
        }
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        menu.draw(graphics, partialTick, mouseX, mouseY);
    }

    /**
     * Any click of this kind picks whatever entry the wheel currently has hovered, and reports the
     * event as handled.
     */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        menu.clickItem();
        return true;
    }

    public boolean m_7043_() {
        return false;
    }

    private static boolean isDown() {
        return GoeticLegacyKeyRouter.isRadialKeyPhysicallyDown();
    }

    /**
     * Checks m_21205_ before m_21206_, so when both hold a workshop tool the first wins; with no
     * player or no tool it returns f_41583_.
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
