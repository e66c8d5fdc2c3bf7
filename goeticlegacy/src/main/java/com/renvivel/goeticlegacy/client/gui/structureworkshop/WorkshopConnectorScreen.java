/*
 * Edits the connectors of the workshop project held by the tool. A scrolling list on the right
 * selects a connector, a top-down map marks each one, and the id and type fields with role, save
 * and delete buttons below edit the connector the tool targets. Layout in m_7856_ reads the
 * project detail from WorkshopCatalogClientCache, and until that detail is cached it only requests
 * it and shows a back button. Save and delete send a packet, copy what was sent into the saving
 * fields and start WorkshopSaveState. Each m_86600_ then checks fresh snapshots through
 * WorkshopConnectorSnapshot until the change appears, and m_232761_ runs whenever the cache
 * generation or save status changes.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.settings.MenuLayout;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernTextField;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.client.gui.widgets.RoundedPanelRenderer;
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
import net.minecraft.client.gui.components.Tooltip;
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
    private final Screen parent;
    private UUID projectId;
    private String selectedId;
    private EditBox connectorId;
    private EditBox connectorType;
    private WorkshopConnector.Role role = WorkshopConnector.Role.BIDIRECTIONAL;
    private int connectorOffset;
    /**
     * Cache generation the current widgets were laid out from; m_86600_ calls m_232761_ when the
     * cache reports a different one.
     */
    private long generation = -1;
    private final WorkshopSaveState saveState = new WorkshopSaveState();
    private Button saveButton;
    private Button feedbackButton;
    /**
     * The saving fields hold one pending save or delete so later snapshots can be matched against
     * it; while savingProject is null, m_86600_ tracks nothing.
     */
    private UUID savingProject;
    private BlockPos savingLocal;
    private Direction savingFacing;
    private String savingId;
    /**
     * Id found at the target position before the save, used to spot a server-assigned id when the
     * requested id is blank.
     */
    private String previousId;
    private String savingType;
    private WorkshopConnector.Role savingRole;
    /**
     * Tells m_86600_ and saveFeedback whether the pending action is a delete rather than a save.
     */
    private boolean deleting;

    /**
     * Without a parent, closing opens a new WorkshopProjectCatalogScreen instead.
     */
    public WorkshopConnectorScreen() {
        this(null, null);
    }

    public WorkshopConnectorScreen(Screen parent, String selectedId) {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.title"));
        this.parent = parent;
        this.selectedId = selectedId;
    }

    @Override
    protected void m_7856_() {
        ItemStack tool = WorkshopRadialScreen.findTool();
        projectId = WorkshopToolState.projectId(tool);
        generation = WorkshopCatalogClientCache.generation();
        int x = left();
        int y = top();
        int w = panelWidth();
        int h = panelHeight();
        // No project on the tool: nothing to edit, so only the back button is shown.
        if (projectId == null) {
            addBack(x, y, w, h);
            return;
        }
        CompoundTag detail = WorkshopCatalogClientCache.detail(projectId);
        // Detail not cached yet: ask for it and show only the back button; the generation check in
        // m_86600_ lays out again once it arrives.
        if (detail == null) {
            request();
            addBack(x, y, w, h);
            // Re-read after request() so these widgets count as current for the generation the
            // cache reports now.
            generation = WorkshopCatalogClientCache.generation();
            return;
        }
        CompoundTag module = detail.m_128469_("Module");
        ListTag connectors = module.m_128437_("Connectors", 10);
        int rightWidth = rightWidth(w);
        int listX = x + w - rightWidth + 8;
        // Rows that fit between the list header and the editor, at 22 pixels each; a 320-pixel
        // panel gives (320 - 142) / 22 = 8.
        int rows = Math.max(1, (h - 142) / 22);
        // Keeps the scroll offset in range after connectors change, e.g. 12 connectors and 8 rows
        // allow offsets 0 to 4.
        connectorOffset = Math.min(connectorOffset, Math.max(0, connectors.size() - rows));
        for (int i = connectorOffset; i < Math.min(connectors.size(), connectorOffset + rows); i++) {
            CompoundTag connector = connectors.m_128728_(i);
            String id = connector.m_128461_("Id");
            // Each row shows the id plus the translated role and selects that connector when
            // clicked; the selected id gets the highlighted variant.
            Button row = ModernButton.create(
                    Component.m_237113_(id + "  ")
                            .m_7220_(Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.role."
                                    + connector.m_128461_("Role").toLowerCase(Locale.ROOT))),
                    button -> select(connector))
                    .bounds(listX, y + 48 + (i - connectorOffset) * 22, rightWidth - 16, 18)
                    .variant(id.equals(selectedId) ? ModernButton.Variant.NAV_SELECTED : ModernButton.Variant.NAV)
                    .build();
            m_142416_(row);
        }
        m_142416_(ModernButton.create(Component.m_237113_("+")
                        .m_7220_(Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.choose")),
                b -> chooseInWorld())
                .bounds(listX, y + h - 84, rightWidth - 16, 18)
                .build());
        // Empty tag when nothing is selected or the selected id is no longer in the list.
        CompoundTag selected = connector(module, selectedId);
        // On a later layout the old fields still exist, so their typed text is carried over rather
        // than reset from the stored connector.
        boolean initializeFields = connectorId == null;
        String oldId = connectorId == null ? "" : connectorId.m_94155_();
        // "door" is the starting type when the fields are first created with no selection.
        String oldType = connectorType == null ? "door" : connectorType.m_94155_();
        int editorY = y + h - 84;
        // With w = 450 and rightWidth 150, the editor is 276 wide and each field 135, the type
        // field starting 6 pixels after the id field.
        int editorWidth = Math.max(60, w - rightWidth - 24);
        int fieldWidth = Math.max(28, (editorWidth - 6) / 2);
        connectorId = new ModernTextField(f_96547_, x + 12, editorY,
                fieldWidth, Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.id"));
        connectorId.m_94199_(64);
        connectorId.m_94144_(initializeFields && !selected.m_128456_() ? selected.m_128461_("Id") : oldId);
        m_142416_(connectorId);
        connectorType = new ModernTextField(f_96547_, x + 18 + fieldWidth, editorY,
                editorWidth - fieldWidth - 6, Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.type"));
        connectorType.m_94199_(64);
        connectorType.m_94144_(initializeFields && !selected.m_128456_() ? selected.m_128461_("Type") : oldType);
        m_142416_(connectorType);
        // Each edit re-checks whether Save may be enabled.
        connectorId.m_94151_(value -> updateSaveButton());
        connectorType.m_94151_(value -> updateSaveButton());
        // The stored role is loaded only on the first layout with a selection; later layouts keep
        // the role the user cycled to.
        if (initializeFields && !selected.m_128456_()) {
            try {
                role = WorkshopConnector.Role.valueOf(selected.m_128461_("Role"));
            } catch (IllegalArgumentException ignored) {
                // Keep the current role when the stored one is unknown.
            }
        }
        // Three action buttons share the editor width; 276 gives 89 each, and the delete button
        // takes the rest (90).
        int actionWidth = Math.max(20, (editorWidth - 8) / 3);
        m_142416_(ModernButton.create(roleLabel(), button -> {
            // Advances to the next role, wrapping from the last back to the first, then lays out
            // again so the button label updates.
            role = WorkshopConnector.Role.values()[(role.ordinal() + 1)
                    % WorkshopConnector.Role.values().length];
            m_232761_();
        }).bounds(x + 12, editorY + 24, actionWidth, 18).build());
        saveButton = ModernButton.create(Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.save"),
                button -> save()).bounds(x + 16 + actionWidth, editorY + 24, actionWidth, 18).build();
        updateSaveButton();
        m_142416_(saveButton);
        Button delete = ModernButton.create(Component.m_237115_(
                        "gui.goeticlegacy.structure_workshop.connector.delete"), button -> confirmDelete())
                .bounds(x + 20 + actionWidth * 2, editorY + 24, editorWidth - actionWidth * 2 - 8, 18).build();
        // Delete is usable only with a selected connector and no save or delete pending.
        delete.f_93623_ = selectedId != null && !saveState.waiting();
        m_142416_(delete);
        // Clicking the status button re-requests the detail; its tooltip key follows the current
        // save status.
        feedbackButton = ModernButton.create(saveFeedback(), button -> request())
                .bounds(x + 12, y + h - 28, Math.min(112, w - 130), 18)
                .variant(ModernButton.Variant.NAV).build();
        feedbackButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                "gui.goeticlegacy.structure_workshop.save.help."
                        + saveState.status().name().toLowerCase(Locale.ROOT))));
        m_142416_(feedbackButton);
        addBack(x, y, w, h);
        // Recorded last so this layout counts as current for the generation that was just read.
        generation = WorkshopCatalogClientCache.generation();
    }

    /**
     * Selects a list entry and aims the tool at it: the world position is the truncated minimum
     * corner of the tool's bounds plus the stored local position, e.g. min (100, 64, -20) plus
     * local (2, 0, 5) gives (102, 64, -15). The target is set on the tool locally and sent to the
     * server.
     */
    private void select(CompoundTag connector) {
        selectedId = connector.m_128461_("Id");
        ItemStack tool = WorkshopRadialScreen.findTool();
        AABB bounds = WorkshopToolState.bounds(tool);
        if (bounds != null) {
            BlockPos local = NbtUtils.m_129239_(connector.m_128469_("Position"));
            BlockPos world = new BlockPos(
                    (int) bounds.f_82288_ + local.m_123341_(),
                    (int) bounds.f_82289_ + local.m_123342_(),
                    (int) bounds.f_82290_ + local.m_123343_());
            // If the stored facing does not parse, the tool target stays as it was, but the
            // selection still changes.
            Direction facing = Direction.m_122402_(connector.m_128461_("Facing"));
            if (facing != null) {
                WorkshopToolState.setConnectorTarget(tool, world, facing);
                ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(
                        PacketWorkshopAction.Action.SET_CONNECTOR_TARGET, facing.ordinal(), world, ""));
            }
        }
        // Dropping the fields makes the next layout fill them from the newly selected connector.
        connectorId = null;
        connectorType = null;
        m_232761_();
    }

    /**
     * Puts the tool in connector mode with no target, locally and on the server, passes the parent
     * to WorkshopClientEvents.awaitConnectorSelection and closes this screen.
     */
    private void chooseInWorld() {
        ItemStack tool = WorkshopRadialScreen.findTool();
        WorkshopToolState.clearConnectorTarget(tool);
        WorkshopToolState.setMode(tool, WorkshopToolState.Mode.CONNECTOR);
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(
                PacketWorkshopAction.Action.CLEAR_CONNECTOR_TARGET));
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.mode(WorkshopToolState.Mode.CONNECTOR));
        WorkshopClientEvents.awaitConnectorSelection(parent);
        f_96541_.m_91152_(null);
    }

    /**
     * Sends a save for the tool's current target and records what was sent; it does nothing
     * without a project, with a save pending, with a blank type, or without a target, facing,
     * cached detail or bounds.
     */
    private void save() {
        if (projectId == null || saveState.waiting() || connectorType == null
                || connectorType.m_94155_().isBlank()) {
            return;
        }
        ItemStack tool = WorkshopRadialScreen.findTool();
        BlockPos target = WorkshopToolState.connectorTarget(tool);
        Direction facing = WorkshopToolState.connectorFacing(tool);
        CompoundTag detail = WorkshopCatalogClientCache.detail(projectId);
        AABB bounds = WorkshopToolState.bounds(tool);
        if (target == null || facing == null || detail == null || bounds == null) {
            return;
        }
        savingProject = projectId;
        // Local position is the world target minus the truncated minimum corner of the bounds, the
        // reverse of the conversion in select.
        savingLocal = target.m_121996_(new BlockPos(
                (int) bounds.f_82288_, (int) bounds.f_82289_, (int) bounds.f_82290_));
        savingFacing = facing;
        savingId = connectorId.m_94155_().strip();
        savingType = connectorType.m_94155_().strip();
        savingRole = role;
        // Null when no connector exists at that position yet.
        previousId = WorkshopConnectorSnapshot.idAt(detail, savingLocal);
        deleting = false;
        // The save only starts tracking here; m_86600_ decides from later snapshots whether it has
        // landed.
        saveState.begin(WorkshopCatalogClientCache.detailResponse(savingProject),
                detail.m_128454_("Revision"), false);
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopConnectorAction(
                PacketWorkshopConnectorAction.Action.SAVE, savingId, savingType, savingRole));
        // Asks for fresh detail so a snapshot showing the change can arrive.
        request();
        m_232761_();
    }

    private void confirmDelete() {
        // Captured now so the confirm callback deletes the connector that was selected when Delete
        // was pressed.
        String targetId = selectedId;
        f_96541_.m_91152_(new WorkshopConfirmScreen(confirmed -> {
            // Checked again on confirm, because a save may have started or the detail may be gone
            // while the dialog was open.
            if (confirmed && targetId != null && projectId != null && !saveState.waiting()) {
                CompoundTag detail = WorkshopCatalogClientCache.detail(projectId);
                if (detail != null) {
                    savingProject = projectId;
                    savingId = targetId;
                    deleting = true;
                    saveState.begin(WorkshopCatalogClientCache.detailResponse(projectId),
                            detail.m_128454_("Revision"), false);
                    ModNetwork.INSTANCE.sendToServer(new PacketWorkshopConnectorAction(
                            PacketWorkshopConnectorAction.Action.DELETE, targetId, "", role));
                    request();
                }
            }
            // Returns to this screen whether or not the delete was confirmed.
            f_96541_.m_91152_(this);
        }, Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.delete_confirm"),
                Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.delete_detail")));
    }

    /**
     * Save is enabled only with a project, no pending action, a connector target on the tool and a
     * non-blank type.
     */
    private void updateSaveButton() {
        if (saveButton != null) {
            saveButton.f_93623_ = projectId != null && !saveState.waiting()
                    && WorkshopToolState.connectorTarget(WorkshopRadialScreen.findTool()) != null
                    && connectorType != null && !connectorType.m_94155_().isBlank();
        }
    }

    /**
     * Label priority: a confirmed delete, then unsaved edits while idle or confirmed, otherwise
     * the current status name.
     */
    private Component saveFeedback() {
        if (deleting && saveState.status() == WorkshopSaveState.Status.CONFIRMED) {
            return Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.deleted_confirmed");
        }
        if (!deleting && (saveState.status() == WorkshopSaveState.Status.IDLE
                || saveState.status() == WorkshopSaveState.Status.CONFIRMED)
                && draftUnsaved()) {
            return Component.m_237115_("gui.goeticlegacy.structure_workshop.save.unsaved");
        }
        return Component.m_237115_("gui.goeticlegacy.structure_workshop.save."
                + saveState.status().name().toLowerCase(Locale.ROOT));
    }

    /**
     * True when the tool targets a position with no connector, or when the stripped, lower-cased
     * id or type, or the role, differs from the connector stored there. It is false whenever the
     * fields, target, bounds or detail are missing.
     */
    private boolean draftUnsaved() {
        if (projectId == null || connectorId == null || connectorType == null) {
            return false;
        }
        ItemStack tool = WorkshopRadialScreen.findTool();
        BlockPos target = WorkshopToolState.connectorTarget(tool);
        AABB bounds = WorkshopToolState.bounds(tool);
        CompoundTag detail = WorkshopCatalogClientCache.detail(projectId);
        if (target == null || bounds == null || detail == null) {
            return false;
        }
        BlockPos local = target.m_121996_(new BlockPos(
                (int) bounds.f_82288_, (int) bounds.f_82289_, (int) bounds.f_82290_));
        String actualId = WorkshopConnectorSnapshot.idAt(detail, local);
        if (actualId == null) {
            return true;
        }
        CompoundTag actual = connector(detail.m_128469_("Module"), actualId);
        // Compares after the same normalisation savedId applies, so " Gate " in the id field
        // matches a stored "gate".
        return !connectorId.m_94155_().strip().toLowerCase(Locale.ROOT).equals(actualId)
                || !connectorType.m_94155_().strip().toLowerCase(Locale.ROOT).equals(actual.m_128461_("Type"))
                || !role.name().equals(actual.m_128461_("Role"));
    }

    private Component roleLabel() {
        return Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.role."
                + role.name().toLowerCase(Locale.ROOT));
    }

    private void request() {
        WorkshopCatalogClientCache.request(PacketWorkshopCatalogRequest.Kind.MODULE, 0, 18, projectId);
    }

    /**
     * Back button in the bottom-right corner; without detail it is the only widget.
     */
    private void addBack(int x, int y, int w, int h) {
        m_142416_(ModernButton.create(Component.m_237115_("gui.goeticlegacy.structure_workshop.back"),
                button -> m_7379_()).bounds(x + w - 104, y + h - 28, 92, 18).build());
    }

    /**
     * Returns to the parent screen, or to a new catalog screen when none was given.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent == null ? new WorkshopProjectCatalogScreen() : parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The layout is recomputed every frame, so the panel follows the current screen size.
        MenuLayout layout = WorkshopWorkbenchLayout.fit(f_96543_, f_96544_);
        int x = layout.x(), y = layout.y(), w = layout.width(), h = layout.height();
        int rightWidth = rightWidth(w);
        Palette p = Palette.current();
        RoundedPanelRenderer.fillAndStroke(graphics, x, y, w, h, 8.0F, 1.0F, p.panelTop, p.border, p.border);
        graphics.m_280509_(x + w - rightWidth, y + 34, x + w - rightWidth + 1, y + h - 34, p.divider);
        CompoundTag detail = projectId == null ? null : WorkshopCatalogClientCache.detail(projectId);
        // Falls back to f_96539_ while the project detail is not cached.
        graphics.m_280614_(f_96547_, detail == null ? f_96539_ : Component.m_237113_(detail.m_128461_("Name")),
                x + 12, y + 12, 15265266, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.list"),
                x + w - rightWidth + 8, y + 34, 8384511, false);
        if (detail != null) {
            // The map fills the left column above the editor rows.
            renderModule(graphics, detail.m_128469_("Module"), x + 12, y + 38, w - rightWidth - 24, h - 138);
        }
        int editorWidth = Math.max(60, w - rightWidth - 24);
        int fieldWidth = Math.max(28, (editorWidth - 6) / 2);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.id"),
                x + 12, y + h - 96, 10398645, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.type"),
                x + 18 + fieldWidth, y + h - 96, 10398645, false);
        // Widgets are drawn last, over the panel and labels.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws a top-down X/Z map of the module, scaling each connector's centre into a box. With
     * Size x = 10 and a box 200 wide, a connector at x = 2 lands (2.5 / 10) * 200 = 50 pixels from
     * the left edge.
     */
    private void renderModule(GuiGraphics graphics, CompoundTag module, int x, int y, int width, int height) {
        int[] size = module.m_128465_("Size");
        // A missing or malformed Size counts as 1 on both axes, so positions are not divided by
        // zero.
        int sx = size.length == 3 ? size[0] : 1;
        int sz = size.length == 3 ? size[2] : 1;
        // The box is capped at 260 by 160 and never smaller than 8 pixels; a 300-wide area gives
        // min(292, 260) = 260.
        int bw = Math.max(8, Math.min(width - 8, 260));
        int bh = Math.max(8, Math.min(height - 8, 160));
        int bx = x + (width - bw) / 2;
        int by = y + 10;
        graphics.m_280509_(bx, by, bx + bw, by + bh, 0x5036444D);
        graphics.m_280656_(bx, bx + bw, by, 0xFF778C99);
        graphics.m_280656_(bx, bx + bw, by + bh, 0xFF778C99);
        graphics.m_280315_(bx, by, by + bh, 0xFF778C99);
        graphics.m_280315_(bx + bw, by, by + bh, 0xFF778C99);
        ListTag connectors = module.m_128437_("Connectors", 10);
        for (int i = 0; i < connectors.size(); i++) {
            CompoundTag connector = connectors.m_128728_(i);
            BlockPos pos = NbtUtils.m_129239_(connector.m_128469_("Position"));
            int px = bx + Math.round((pos.m_123341_() + 0.5F) / Math.max(1, sx) * bw);
            int py = by + Math.round((pos.m_123343_() + 0.5F) / Math.max(1, sz) * bh);
            // Colour priority: the selected connector first, then ENTRY role, then every other
            // role.
            int color = connector.m_128461_("Id").equals(selectedId)
                    ? 0xFFFF6B6B
                    : connector.m_128461_("Role").equals("ENTRY")
                    ? 0xFF5DD6A8
                    : 0xFFFFC857;
            graphics.m_280509_(px - 3, py - 3, px + 4, py + 4, color);
        }
    }

    /**
     * Right column is a third of the panel clamped to 104 to 190, e.g. 450 gives 150, 300 gives
     * 104 and 700 gives 190.
     */
    private static int rightWidth(int panelWidth) {
        return Math.max(104, Math.min(190, panelWidth / 3));
    }

    /**
     * Returns the first connector with this id, or an empty tag when the id is null or not found,
     * so callers never get null.
     */
    private static CompoundTag connector(CompoundTag module, String id) {
        if (id == null) {
            return new CompoundTag();
        }
        ListTag values = module.m_128437_("Connectors", 10);
        for (int i = 0; i < values.size(); i++) {
            if (values.m_128728_(i).m_128461_("Id").equals(id)) {
                return values.m_128728_(i);
            }
        }
        return new CompoundTag();
    }

    /**
     * Polls each tick for the pending save or delete to appear in the cached detail and lays out
     * again when anything relevant changed.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (feedbackButton != null) {
            feedbackButton.m_93666_(saveFeedback());
        }
        // Taken before observe so the change to CONFIRMED is noticed on exactly one tick.
        WorkshopSaveState.Status prior = saveState.status();
        String confirmedId = null;
        CompoundTag snapshot = savingProject == null
                ? null
                : WorkshopCatalogClientCache.detail(savingProject);
        if (snapshot != null && saveState.tracking()) {
            boolean matches;
            if (deleting) {
                // A delete is confirmed once a consistent snapshot no longer has the id.
                matches = WorkshopConnectorSnapshot.absent(snapshot, savingProject, savingId);
            } else {
                // A save is confirmed once a connector with the sent position, facing, type and
                // role appears; the id it reports becomes the selection.
                confirmedId = WorkshopConnectorSnapshot.savedId(
                        snapshot, savingProject, savingLocal, savingFacing, savingId, previousId,
                        savingType, savingRole);
                matches = confirmedId != null;
            }
            saveState.observe(WorkshopCatalogClientCache.detailResponse(savingProject),
                    snapshot.m_128454_("Revision"), matches);
        }
        // Runs once, when the status first becomes CONFIRMED.
        if (prior != WorkshopSaveState.Status.CONFIRMED
                && saveState.status() == WorkshopSaveState.Status.CONFIRMED) {
            selectedId = deleting ? null : confirmedId;
            if (deleting) {
                // After a delete the fields are dropped so the next layout starts fresh.
                connectorId = null;
                connectorType = null;
            } else if (savingId.isBlank() && connectorId != null) {
                connectorId.m_94144_(confirmedId);
                savingId = confirmedId;
            }
        }
        // A true result re-requests the detail for the project being saved, which may differ from
        // the one now on the tool.
        if (saveState.tick()) {
            WorkshopCatalogClientCache.request(
                    PacketWorkshopCatalogRequest.Kind.MODULE, 0, 18, savingProject);
        }
        // Lays out again when the cached data or the save status changed.
        if (generation != WorkshopCatalogClientCache.generation() || prior != saveState.status()) {
            m_232761_();
        }
    }

    /**
     * Scrolls the connector list one row per wheel step, but only when the pointer is over the
     * right column and the detail is cached; otherwise the event is left unhandled.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        CompoundTag detail = projectId == null ? null : WorkshopCatalogClientCache.detail(projectId);
        if (detail == null || delta == 0 || mouseX < left() + panelWidth() - rightWidth(panelWidth())) {
            return false;
        }
        int count = detail.m_128469_("Module").m_128437_("Connectors", 10).size();
        int rows = Math.max(1, (panelHeight() - 142) / 22);
        // Positive delta moves up one row; the offset stays between 0 and count - rows, e.g. 0 to
        // 4 for 12 connectors and 8 rows.
        connectorOffset = Math.max(0, Math.min(Math.max(0, count - rows), connectorOffset + (delta > 0 ? -1 : 1)));
        m_232761_();
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * These helpers recompute the layout from the current screen size on every call rather than
     * caching it.
     */
    private int panelWidth() {
        return WorkshopWorkbenchLayout.fit(f_96543_, f_96544_).width();
    }

    private int panelHeight() {
        return WorkshopWorkbenchLayout.fit(f_96543_, f_96544_).height();
    }

    private int left() {
        return WorkshopWorkbenchLayout.fit(f_96543_, f_96544_).x();
    }

    private int top() {
        return WorkshopWorkbenchLayout.fit(f_96543_, f_96544_).y();
    }
}
