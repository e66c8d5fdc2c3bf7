/*
 * Client-side editor for the connectors of the workshop project linked to the held tool. It reads
 * the project's module detail from WorkshopCatalogClientCache, lists the connectors in a
 * scrollable right-hand column, draws a top-down map of their positions, and offers id and type
 * fields plus role, save and delete buttons that send packets to the server. Selecting, cycling
 * the role, scrolling and every change in the cache generation (checked each tick) call m_232761_,
 * which runs m_7856_ again. The fields hold the selection, scroll offset, role and typed text
 * across those rebuilds. Selecting a connector also sets the tool's connector target, locally and
 * on the server, and Save needs that target.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopConnectorAction;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public final class WorkshopConnectorScreen extends Screen {
    /**
     * Read from the tool on each build; when it is null the screen shows only the Back button.
     */
    private UUID projectId;
    /**
     * Id of the chosen connector: its list row is disabled, its map marker is highlighted, it
     * fills the editor, and Delete sends it.
     */
    private String selectedId;
    /**
     * Both edit boxes are recreated on every build and carry the old text over; setting
     * connectorId to null asks the next build to refill the editor from the selection.
     */
    private EditBox connectorId;
    private EditBox connectorType;
    /**
     * Changed only by the role button, or loaded from the selected connector when the editor is
     * refilled.
     */
    private WorkshopConnector.Role role = WorkshopConnector.Role.BIDIRECTIONAL;
    /**
     * Index of the first visible list row, clamped on each build and on each scroll.
     */
    private int connectorOffset;
    /**
     * Cache generation seen at the last build; m_86600_ rebuilds when the cache reports a
     * different one.
     */
    private long generation = -1L;

    public WorkshopConnectorScreen() {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.title"));
    }

    @Override protected void m_7856_() {
        ItemStack tool = WorkshopRadialScreen.findTool();
        projectId = WorkshopToolState.projectId(tool);
        int x = left(), y = top(), w = panelWidth(), h = panelHeight();
        if (projectId == null) { addBack(x, y, w, h); return; }
        CompoundTag detail = WorkshopCatalogClientCache.detail(projectId);
        // With no detail cached yet, the screen requests it and records the generation so that the
        // reply's arrival triggers a rebuild in m_86600_.
        if (detail == null) {
            request(); addBack(x, y, w, h); generation = WorkshopCatalogClientCache.generation(); return;
        }
        CompoundTag module = detail.m_128469_("Module");
        ListTag connectors = module.m_128437_("Connectors", 10);
        int rightWidth = rightWidth(w);
        // For example, with a panel height of 390, rows = (390 - 142) / 22 = 11. With a width of
        // 720, rightWidth clamps 240 to 190.
        int listX = x + w - rightWidth + 8, rows = Math.max(1, (h - 142) / 22);
        // This keeps the last page full: 15 connectors with 11 rows allow offsets 0 to 4, and
        // fewer connectors than rows force 0.
        connectorOffset = Math.min(connectorOffset, Math.max(0, connectors.size() - rows));
        for (int i = connectorOffset; i < Math.min(connectors.size(), connectorOffset + rows); i++) {
            CompoundTag connector = connectors.m_128728_(i); String id = connector.m_128461_("Id");
            Button row = Button.m_253074_(
                    Component.m_237113_(id + "  [" + connector.m_128461_("Role") + "]"),
                    b -> select(connector)).m_252987_(listX, y + 48 + (i - connectorOffset) * 22, rightWidth - 16, 18).m_253136_();
            // The selected row is shown as a disabled button rather than being highlighted.
            row.f_93623_ = !id.equals(selectedId); m_142416_(row);
        }
        m_142416_(Button.m_253074_(Component.m_237113_("+").m_7220_(Component.m_237115_(
                "gui.goeticlegacy.structure_workshop.connector.choose")), b -> chooseInWorld()).m_252987_(listX,
                y + h - 84, rightWidth - 16, 18).m_253136_());
        CompoundTag selected = connector(module, selectedId);
        // The editor is refilled only on the first build or after select clears the boxes; the
        // type defaults to "door" only when no box existed before.
        boolean refill = connectorId == null;
        String oldId = connectorId == null ? "" : connectorId.m_94155_(), oldType = connectorType == null
                ? "door" : connectorType.m_94155_(); int editorY = y + h - 84;
        int editorWidth = Math.max(60, w - rightWidth - 24), fieldWidth = Math.max(28, (editorWidth - 6) / 2);
        connectorId = new EditBox(f_96547_, x + 12, editorY, fieldWidth, 18, Component.m_237115_(
                "gui.goeticlegacy.structure_workshop.connector.id")); connectorId.m_94199_(64);
        // With no matching selection the typed text is kept; otherwise both fields take the
        // selected connector's stored values on every build.
        connectorId.m_94144_(selected.m_128456_() ? oldId : selected.m_128461_("Id")); m_142416_(connectorId);
        connectorType = new EditBox(f_96547_, x + 18 + fieldWidth, editorY, editorWidth - fieldWidth - 6, 18,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.type"));
        connectorType.m_94199_(64); connectorType.m_94144_(selected.m_128456_() ? oldType : selected.m_128461_("Type"));
        m_142416_(connectorType);
        // Unknown role names leave the current role unchanged, and loading only on refill keeps a
        // cycled role across rebuilds.
        if (refill && !selected.m_128456_()) try { role = WorkshopConnector.Role.valueOf(selected.m_128461_("Role")); } catch (IllegalArgumentException ignored) { }
        int actionWidth = Math.max(20, (editorWidth - 8) / 3);
        m_142416_(Button.m_253074_(roleLabel(), b -> {
            // Advances to the next Role constant, wrapping from the last back to the first.
            role = WorkshopConnector.Role.values()[(role.ordinal() + 1)
                    % WorkshopConnector.Role.values().length];
            m_232761_();
        }).m_252987_(x + 12, editorY + 24, actionWidth, 18).m_253136_());
        Button save = Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.save"), b -> save())
                .m_252987_(x + 16 + actionWidth, editorY + 24, actionWidth, 18).m_253136_();
        // Save is enabled only when the tool has a connector target and both fields hold text;
        // this state is set when the screen is built and updated as the user types.
        Runnable saveState = () -> save.f_93623_ = WorkshopToolState.connectorTarget(tool) != null && !connectorId.m_94155_().isBlank()
                && !connectorType.m_94155_().isBlank();
        saveState.run(); connectorId.m_94151_(s -> saveState.run()); connectorType.m_94151_(s -> saveState.run()); m_142416_(save);
        Button delete = Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.delete"),
                b -> confirmDelete()).m_252987_(x + 20 + actionWidth * 2, editorY + 24, editorWidth - actionWidth * 2 - 8, 18).m_253136_();
        // Delete needs a selection, though the id is sent even if the connector is no longer in
        // the list.
        delete.f_93623_ = selectedId != null; m_142416_(delete); addBack(x, y, w, h);
        generation = WorkshopCatalogClientCache.generation();
    }

    /**
     * Stores the selection, points the tool at the connector's world position, then clears the
     * boxes so the rebuild reloads the editor from it.
     */
    private void select(CompoundTag connector) {
        selectedId = connector.m_128461_("Id"); ItemStack tool = WorkshopRadialScreen.findTool();
        AABB bounds = WorkshopToolState.bounds(tool);
        if (bounds != null) {
            // The local position is offset by the bounds' minimum corner, truncated to int. For
            // example, min (10.0, 64.0, -5.0) plus local (2, 0, 3) gives (12, 64, -2).
            BlockPos local = NbtUtils.m_129239_(connector.m_128469_("Position")),
                    world = new BlockPos((int) bounds.f_82288_ + local.m_123341_(),
                    (int) bounds.f_82289_ + local.m_123342_(), (int) bounds.f_82290_ + local.m_123343_());
            Direction facing = Direction.m_122402_(connector.m_128461_("Facing"));
            // The target is set only when both the bounds and a valid facing name exist; otherwise
            // just the selection changes.
            if (facing != null) {
                WorkshopToolState.setConnectorTarget(tool, world, facing);
                ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(
                        PacketWorkshopAction.Action.SET_CONNECTOR_TARGET, facing.ordinal(), world, ""));
            }
        }
        connectorId = null; connectorType = null; m_232761_();
    }

    /**
     * Clears the target and switches the tool to connector mode, on both client and server, then
     * closes the screen so the next target is picked in the world.
     */
    private void chooseInWorld() {
        ItemStack tool = WorkshopRadialScreen.findTool();
        WorkshopToolState.clearConnectorTarget(tool);
        WorkshopToolState.setMode(tool, WorkshopToolState.Mode.CONNECTOR);
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(
                PacketWorkshopAction.Action.CLEAR_CONNECTOR_TARGET));
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.mode(
                WorkshopToolState.Mode.CONNECTOR));
        WorkshopClientEvents.awaitConnectorSelection();
        m_7379_();
    }

    /**
     * Sends the current field text and role; the editor is not changed here.
     */
    private void save() {
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopConnectorAction(PacketWorkshopConnectorAction.Action.SAVE,
                connectorId.m_94155_(), connectorType.m_94155_(), role));
    }

    /**
     * Whatever the answer, a new screen instance opens, so the selection, scroll offset and field
     * text start fresh.
     */
    private void confirmDelete() {
        f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
            if (confirmed) ModNetwork.INSTANCE.sendToServer(new PacketWorkshopConnectorAction(
                    PacketWorkshopConnectorAction.Action.DELETE, selectedId == null ? "" : selectedId, "", role));
            f_96541_.m_91152_(new WorkshopConnectorScreen());
        }, Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.delete_confirm"),
                Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.delete_detail")));
    }

    private Component roleLabel() { return Component.m_237115_(
            "gui.goeticlegacy.structure_workshop.connector.role." + role.name().toLowerCase(Locale.ROOT)); }
    private void request() { WorkshopCatalogClientCache.request(PacketWorkshopCatalogRequest.Kind.MODULE, 0, 18, projectId); }

    private void addBack(int x, int y, int w, int h) {
        m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.back"),
                b -> f_96541_.m_91152_(new WorkshopProjectCatalogScreen())).m_252987_(x + w - 104, y + h - 28, 92, 18).m_253136_());
    }

    /**
     * Draws the panel, the divider, the project name (or the title while loading), the list
     * heading and the map. The field labels sit 12 pixels above the editor boxes, and super draws
     * the widgets on top.
     */
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = left(), y = top(), w = panelWidth(), h = panelHeight(), rightX = x + w - rightWidth(w);
        graphics.m_280509_(x, y, x + w, y + h, 0xf0181c21); graphics.m_280509_(rightX, y + 34, rightX + 1, y + h - 34, 0xff39424a);
        CompoundTag detail = projectId == null ? null : WorkshopCatalogClientCache.detail(projectId);
        graphics.m_280614_(f_96547_, detail == null ? f_96539_ : Component.m_237113_(detail.m_128461_("Name")), x + 12, y + 12, 0xe8edf2, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.list"),
                rightX + 8, y + 34, 0x7fefff, false);
        if (detail != null) renderModule(graphics, detail.m_128469_("Module"), x + 12, y + 38, w - rightWidth(w) - 24, h - 138);
        int editorWidth = Math.max(60, w - rightWidth(w) - 24), fieldWidth = Math.max(28, (editorWidth - 6) / 2);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.id"),
                x + 12, y + h - 96, 0x9eabb5, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.type"),
                x + 18 + fieldWidth, y + h - 96, 0x9eabb5, false); super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws a box up to 260 by 160 and plots each connector's X and Z scaled into it; height is
     * ignored. A Size array without three entries counts as 1 by 1.
     */
    private void renderModule(GuiGraphics graphics, CompoundTag module, int x, int y, int width, int height) {
        int[] size = module.m_128465_("Size"); int sx = size.length == 3 ? size[0] : 1,
                sz = size.length == 3 ? size[2] : 1, bw = Math.max(8, Math.min(width - 8, 260)),
                bh = Math.max(8, Math.min(height - 8, 160)), bx = x + (width - bw) / 2, by = y + 10;
        graphics.m_280509_(bx, by, bx + bw, by + bh, 0x5036444d);
        graphics.m_280656_(bx, bx + bw, by, 0xff778c99); graphics.m_280656_(bx, bx + bw, by + bh, 0xff778c99);
        graphics.m_280315_(bx, by, by + bh, 0xff778c99); graphics.m_280315_(bx + bw, by, by + bh, 0xff778c99);
        ListTag connectors = module.m_128437_("Connectors", 10);
        for (int i = 0; i < connectors.size(); i++) {
            CompoundTag connector = connectors.m_128728_(i); BlockPos pos = NbtUtils.m_129239_(
                    connector.m_128469_("Position"));
            // The +.5 centres a marker in its block. For example, sx=10, bw=260 and x=4 give
            // round(4.5 / 10 * 260) = 117 pixels from the left edge.
            int px = bx + Math.round((pos.m_123341_() + .5F) / Math.max(1, sx) * bw),
                    py = by + Math.round((pos.m_123343_() + .5F) / Math.max(1, sz) * bh),
                    color = connector.m_128461_("Id").equals(selectedId) ? 0xffff6b6b
                    : connector.m_128461_("Role").equals("ENTRY") ? 0xff5dd6a8 : 0xffffc857;
            graphics.m_280509_(px - 3, py - 3, px + 4, py + 4, color);
        }
    }

    @Override public void m_86600_() { super.m_86600_(); if (generation != WorkshopCatalogClientCache.generation()) m_232761_(); }
    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        CompoundTag detail = projectId == null ? null : WorkshopCatalogClientCache.detail(projectId);
        // Wheel input outside the right-hand list column, or with no detail loaded, is passed on and
        // not handled here.
        if (detail == null || delta == 0 || mouseX < left() + panelWidth() - rightWidth(panelWidth())) return false;
        int count = detail.m_128469_("Module").m_128437_("Connectors", 10).size(),
                rows = Math.max(1, (panelHeight() - 142) / 22);
        // A positive delta scrolls up one row and a negative one scrolls down, clamped to the same
        // range used in m_7856_.
        connectorOffset = Math.max(0, Math.min(Math.max(0, count - rows), connectorOffset + (delta > 0 ? -1 : 1)));
        m_232761_(); return true;
    }
    @Override public boolean m_7043_() { return false; }
    /**
     * The panel keeps a 10-pixel margin on each side, up to 720 wide and 390 high, and left and
     * top centre it. For example, a 500-wide screen gives a panel 480 wide with left at 10.
     */
    private int panelWidth() { return Math.max(1, Math.min(720, f_96543_ - 20)); }
    private int panelHeight() { return Math.max(1, Math.min(390, f_96544_ - 20)); }
    private int left() { return (f_96543_ - panelWidth()) / 2; }
    private int top() { return (f_96544_ - panelHeight()) / 2; }
    private static int rightWidth(int panelWidth) { return Math.max(104, Math.min(190, panelWidth / 3)); }
    /**
     * Returns the first connector whose Id matches, or an empty tag for a null or unknown id.
     * Callers test for the empty tag instead of null.
     */
    private static CompoundTag connector(CompoundTag module, String id) {
        if (id == null) return new CompoundTag(); ListTag list = module.m_128437_("Connectors", 10);
        for (int i = 0; i < list.size(); i++) if (list.m_128728_(i).m_128461_("Id").equals(id)) return list.m_128728_(i);
        return new CompoundTag();
    }
}
