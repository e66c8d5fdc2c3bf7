/*
 * Client-side screen for a Myriad Tesseract menu. It draws a scrollable grid of eight-column
 * storage rows, with each stored entry shown as a card across its slots holding a turning model
 * preview, beside a left detail panel, three extension icons and a loot port. A roster page lets
 * the player select entries, set the active row and drag entries to move or swap them. A policy
 * page shows and toggles per-unit and per-type blocking. Mouse handlers never edit storage
 * themselves: they send packets carrying MyriadLayoutService.revision and clear the preview cache
 * after a compact or move. rowOffset is shared by drawing and hit-testing, and pressedAddress and
 * dragging carry one press-drag-release gesture across the three mouse handlers.
 */
package com.renvivel.goeticlegacy.client.gui.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLayoutService;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadSanctuaryPolicy;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadTesseractMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadAction;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadLayoutAction;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadTypeRule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class MyriadTesseractScreen extends AbstractContainerScreen<MyriadTesseractMenu> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/myriad_tesseract_gui.png");
    private static final ResourceLocation DISABLED_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/disabled.png");
    private static final ResourceLocation SLIDER_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/myriad_tesseract_gui_slider.png");
    private static final int SELECTED_U = 0;
    private static final int SELECTED_V = 201;
    private static final int SELECTED_SIZE = 26;
    private static final int LEFT_PANEL_TINT = -800836529;
    private static final int TYPE_LIST_TINT = -934659753;
    private static final int TAB_Y = 3;
    /**
     * Compared against dx*dx+dy*dy, so a drag starts once the cursor is 4 px from the press point:
     * moving 3 right and 3 down gives 18 and starts a drag, while 2 and 2 gives 8 and still counts
     * as a click.
     */
    private static final int DRAG_DISTANCE_SQUARED = 16;
    /**
     * Eight rows of 18 px give the 144 px grid height that addressAt and typeIndexAt test against;
     * the blocked-type list shows the same number of rows.
     */
    private static final int VISIBLE_ROWS = 8;

    /**
     * Used both for the per-slot tiles and for the merged card fill, so a multi-slot entry reads
     * as one block.
     */
    private static final int CARD_TINT = -15133921;

    /**
     * POLICY is only entered when the item is awakened; the tab click is swallowed otherwise.
     */
    private enum Page {ROSTER, POLICY}

    /**
     * TYPE replaces the slot grid with the blocked-type list, which turns off grid tooltips, grid
     * clicks and row scrolling.
     */
    private enum PolicyPage {UNIT, TYPE}

    /**
     * Keyed by item, global row and column; cleared after compact, after a local move and in
     * m_7861_, so previews are rebuilt from the updated storage.
     */
    private final ServantPreviewCache previews = new ServantPreviewCache();
    /**
     * Global row index of the selection, not a visible-row index; combined with selectedColumn it
     * is the key used for the left panel preview.
     */
    private int selectedRow;
    private int selectedColumn;
    /**
     * Index of the first blocked type shown; clamped both in renderTypeList and in m_6050_ because
     * the list can shrink between frames.
     */
    private int policyScroll;
    /**
     * Global row drawn at the top of the grid; kept within 0..maxRowOffset by clampRowOffset.
     */
    private int rowOffset;
    private Page page = Page.ROSTER;
    private PolicyPage policyPage = PolicyPage.UNIT;
    /**
     * Anchor of the entry pressed on the roster page; while non-null, the drag and release
     * handlers consume left-button events. Cleared by cancelDrag.
     */
    private MyriadAddress pressedAddress;
    private double pressX;
    private double pressY;
    /**
     * Becomes true only after the cursor passes the drag threshold and stays true until
     * cancelDrag, so a release without enough motion is treated as a click.
     */
    private boolean dragging;
    /**
     * Latest cursor position from m_88315_, kept so background-drawing helpers (button hover, drop
     * highlight) can use it without having the mouse passed in.
     */
    private int renderMouseX;
    private int renderMouseY;

    public MyriadTesseractScreen(MyriadTesseractMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The same two values are the region size m_7286_ draws from TEXTURE.
        this.f_97726_ = 320;
        this.f_97727_ = 174;
        // Hide the player inventory label.
        this.f_97731_ = -1000;
        // Set to the same off-screen value as the line above.
        this.f_97730_ = -1000;
        // 126 is the x offset the slot grid also starts at, aligning the title with the grid.
        this.f_97728_ = 126;
        this.f_97729_ = 6;
        // Initial selection comes from the menu's active row and the column stored on the item,
        // and the grid is scrolled so that row is shown.
        this.selectedRow = menu.activeRow();
        this.selectedColumn = MyriadTesseractItem.selectedColumn(menu.myriad());
        this.ensureRowVisible(this.selectedRow);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        // Draw order matters: frame, tabs, grid or type list, extensions, then the left panel on
        // top.
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_, 0.0F, 0.0F, this.f_97726_, this.f_97727_, 512, 512);
        this.drawButton(graphics, 8, TAB_Y, 38, Component.m_237115_("gui.goeticlegacy.myriad.tab.roster"), this.page == Page.ROSTER);
        this.drawButton(graphics, 48, TAB_Y, 38, Component.m_237115_("gui.goeticlegacy.myriad.tab.policy"), this.page == Page.POLICY);
        // The compact button is never drawn as active; it only highlights on hover.
        this.drawButton(graphics, 88, TAB_Y, 24, Component.m_237115_("gui.goeticlegacy.myriad.compact.short"), false);
        // On the policy page's UNIT view the roster grid still shows, with blocked entries badged
        // by renderEntryCard.
        if (this.page == Page.POLICY && this.policyPage == PolicyPage.TYPE)
            this.renderTypeList(graphics);
        else
            this.renderRoster(graphics, partialTicks);
        this.renderExtensions(graphics);
        if (this.page == Page.ROSTER) this.renderSelection(graphics, partialTicks);
        else this.renderPolicyPanel(graphics, partialTicks);
        graphics.m_280262_();
    }

    private void renderRoster(GuiGraphics graphics, float partialTicks) {
        int active = this.f_97732_.activeRow();
        // Clamping first pulls back a rowOffset left beyond maxRowOffset if displayRowCount has
        // dropped since the last frame.
        this.clampRowOffset();
        for (int visibleRow = 0; visibleRow < VISIBLE_ROWS; visibleRow++) {
            int row = this.rowOffset + visibleRow;
            boolean exists = MyriadStorageResolver.rowExists(this.f_97732_.myriad(), row);
            // Rows sit 18 px apart starting 20 px down; each slot is 16 px with a 2 px gap.
            int rowY = this.f_97736_ + 20 + visibleRow * 18;
            // Rows are grouped per owner; alternating owners get different shades by owner parity.
            int owner = row / MyriadStorageResolver.rowsPerOwner();
            if (exists) graphics.m_280509_(this.f_97735_ + 126, rowY, this.f_97735_ + 126 + 142, rowY + 16,
                    owner % 2 == 0 ? 406663496 : 405486160);
            // A thin line marks the first row of each owner's group.
            if (row % MyriadStorageResolver.rowsPerOwner() == 0)
                graphics.m_280509_(this.f_97735_ + 126, rowY, this.f_97735_ + 126 + 142, rowY + 1, -1432521032);
            for (int col = 0; col < 8; col++) {
                int x = this.f_97735_ + 126 + col * 18;
                int y = this.f_97736_ + 20 + visibleRow * 18;
                // Slots in missing rows or with no resolvable storage are dimmed.
                if (!exists || MyriadStorageResolver.resolve(this.f_97732_.myriad(), new MyriadAddress(row, col)) == null)
                    graphics.m_280509_(x, y, x + 16, y + 16, -1724896456);
            }
        }
        // The active row gets an outline one pixel outside its eight slots (144x18 starting at
        // 125,19).
        if (this.rowVisible(active) && MyriadStorageResolver.rowExists(this.f_97732_.myriad(), active))
            graphics.m_280637_(this.f_97735_ + 125, this.f_97736_ + 19 + (active - this.rowOffset) * 18, 144, 18, -9608);
        this.renderEntryCards(graphics, partialTicks);
        if (MyriadStorageResolver.rowExists(this.f_97732_.myriad(), this.selectedRow)) {
            EsotericTesseractAdapter.Entry selectedEntry = this.entryAt(this.selectedRow, this.selectedColumn);
            // Multi-slot entries are outlined across their whole span; single slots get the 26x26
            // frame from texture region (0,201), placed 5 px up and left of the slot so it centres
            // on the 16 px slot.
            if (selectedEntry != null && selectedEntry.width() > 1)
                this.renderEntryOutline(graphics, selectedEntry, this.selectedRow, -9608);
            else if (this.rowVisible(this.selectedRow))
                graphics.m_280163_(TEXTURE, this.f_97735_ + 121 + this.selectedColumn * 18,
                        this.f_97736_ + 15 + (this.selectedRow - this.rowOffset) * 18, 0.0F, 201.0F, 26, 26, 512, 512);
        }
        if (this.dragging) {
            // Uses the position stored by m_88315_ and colours the hovered slot by whether canDrop
            // accepts it.
            int[] raw = this.addressAt(this.renderMouseX, this.renderMouseY);
            if (raw != null) {
                int x = this.f_97735_ + 125 + raw[1] * 18;
                int y = this.f_97736_ + 19 + (raw[0] - this.rowOffset) * 18;
                graphics.m_280637_(x, y, 18, 18, this.canDrop(new MyriadAddress(raw[0], raw[1])) ? -8919667 : -1876371);
            }
        }
        this.renderRosterScrollbar(graphics);
    }

    /**
     * Draws each servant's occupied slots as one card.
     */
    private void renderEntryCards(GuiGraphics graphics, float partialTicks) {
        // Half-open window of visible global rows, [rowOffset, rowOffset + 8).
        int first = this.rowOffset, last = this.rowOffset + VISIBLE_ROWS;
        // Up to four owners are scanned; owners with no resolved storage are skipped.
        for (int owner = 0; owner < 4; owner++) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolveOwner(
                    this.f_97732_.myriad(), owner);
            if (resolved == null) continue;
            int ownerFirst = resolved.ownerFirstRow();
            for (EsotericTesseractAdapter.Entry entry :
                    EsotericTesseractAdapter.entries(resolved.storage())) {
                // entryFirst is inclusive and entryLast exclusive. Example: ownerFirst 4, start 6,
                // width 5 gives slots 6..10, so entryFirst = 4 and entryLast = 4 + 10/8 + 1 = 6,
                // covering rows 4 and 5.
                int entryFirst = ownerFirst
                        + entry.start() / 8;
                int entryLast = ownerFirst
                        + (entry.start() + entry.width() - 1)
                        / 8 + 1;
                // Entries with no row in the visible window are skipped.
                if (entryLast <= first || entryFirst >= last) continue;
                this.renderEntryCard(graphics, partialTicks, resolved, entry, ownerFirst);
            }
        }
    }

    private void renderEntryCard(
            GuiGraphics graphics, float partialTicks,
            MyriadStorageResolver.Resolved owner,
            EsotericTesseractAdapter.Entry entry, int ownerFirst) {
        // Each slot gets a tile one pixel larger on every side, which fills the 2 px gaps so
        // adjacent slots of one entry join. Slot 10 lands in row ownerFirst + 1, column 2.
        for (int slot = entry.start();
             slot < entry.start() + entry.width(); slot++) {
            int globalRow = ownerFirst
                    + slot / 8;
            if (!this.rowVisible(globalRow)) continue;
            int x = this.f_97735_ + 126
                    + slot % 8 * 18;
            int y = this.f_97736_ + 20 + (globalRow - this.rowOffset) * 18;
            graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, CARD_TINT);
        }
        // The anchor is the global address of the entry's first slot and is the preview cache key;
        // without it only the tiles are drawn.
        MyriadAddress anchor = MyriadStorageResolver.addressFor(
                owner.ownerIndex(), entry.start());
        if (anchor == null) return;
        // Clip the card's row span to the visible window so a partly scrolled-out entry draws only
        // its visible rows.
        int firstVisible = Math.max(ownerFirst + entry.start()
                / 8, this.rowOffset);
        int lastVisible = Math.min(ownerFirst
                        + (entry.start() + entry.width() - 1)
                        / 8,
                this.rowOffset + VISIBLE_ROWS - 1);
        // An entry filling the whole owner capacity is drawn as a full-width block from column 0;
        // otherwise the card starts at its own column and is as wide as its slot count.
        int startColumn = entry.width()
                == MyriadStorageResolver.ownerCapacity()
                ? 0 : entry.start()
                % 8;
        int columns = entry.width()
                == MyriadStorageResolver.ownerCapacity()
                ? 8 : entry.width();
        int x = this.f_97735_ + 125 + startColumn * 18;
        int y = this.f_97736_ + 19
                + (firstVisible - this.rowOffset) * 18;
        // Width is capped at the columns left in the start row. Example: start column 6 and width
        // 5 give min(2, 5) * 18 - 2 = 34 px, while the height still spans both rows it touches.
        int width = Math.min(8
                - startColumn, columns) * 18 - 2;
        int height = (lastVisible - firstVisible + 1) * 18 - 2;

        // The merged fill is drawn only when the entry is at most eight slots or the capacity is a
        // multiple of 8; otherwise only the per-slot tiles show.
        if (entry.width() <= 8 || MyriadStorageResolver.ownerCapacity()
                        % 8 == 0) {
            graphics.m_280509_(x, y, x + width + 2,
                    y + height + 2, CARD_TINT);
        }
        ServantPreview preview = this.previews.get(
                this.f_97732_.myriad(), anchor.globalRow(),
                anchor.column());
        if (preview != null) {
            // The model is clipped to the card interior and given at least 11 by 13 px so narrow
            // cards still show something.
            graphics.m_280588_(x + 1, y + 1, x + width,
                    y + height);
            // Rotation follows the game time from f_91073_ plus partialTicks, scaled by 0.6; a
            // fixed 15 is used when f_91073_ is null.
            float turn = this.f_96541_.f_91073_ == null ? 15.0F : (this.f_96541_.f_91073_.m_46467_() + partialTicks) * 0.6F;
            ServantPreviewRenderer.render(graphics, preview, x + width / 2.0F, y + height - 2,
                    Math.max(11, width - 8), Math.max(13, height - 6), turn, 1.0F);
            graphics.m_280618_();
        }
        if (entry.width() > 1) {
            // Multi-slot cards show their width over ownerCapacity in the bottom-right corner.
            String occupancy = entry.width() + "/" + MyriadStorageResolver.ownerCapacity();
            graphics.m_280056_(this.f_96547_, occupancy, x + width - this.f_96547_.m_92895_(occupancy) - 2,
                    y + height - 9, -4215095, true);
        }
        // The disabled badge is shown only on the policy page.
        if (this.page == Page.POLICY && this.isSanctuaryExcluded(entry))
            graphics.m_280163_(DISABLED_TEXTURE, x + width - 16, y + height - 16,
                    0.0F, 0.0F, 16, 16, 16, 16);
    }

    private void renderEntryOutline(GuiGraphics graphics, EsotericTesseractAdapter.Entry entry, int selectedGlobalRow, int color) {
        // The owner is resolved from the current selection to get its first row; the geometry then
        // matches renderEntryCard but sits one pixel further out.
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(this.f_97732_.myriad(),
                new MyriadAddress(selectedGlobalRow, this.selectedColumn));
        if (resolved == null) return;
        int firstRow = resolved.ownerFirstRow() + entry.start() / 8;
        int lastRow = resolved.ownerFirstRow()
                + (entry.start() + entry.width() - 1) / 8;
        int visibleFirst = Math.max(firstRow, this.rowOffset);
        int visibleLast = Math.min(lastRow, this.rowOffset + VISIBLE_ROWS - 1);
        // Nothing is drawn when every row of the entry is scrolled out of view.
        if (visibleFirst > visibleLast) return;
        int startColumn = entry.width() == MyriadStorageResolver.ownerCapacity() ? 0 : entry.start() % 8;
        int columns = entry.width() == MyriadStorageResolver.ownerCapacity() ? 8 : entry.width();
        graphics.m_280637_(this.f_97735_ + 124 + startColumn * 18,
                this.f_97736_ + 18 + (visibleFirst - this.rowOffset) * 18,
                Math.min(8 - startColumn, columns) * 18,
                (visibleLast - visibleFirst + 1) * 18, color);
    }

    private void renderRosterScrollbar(GuiGraphics graphics) {
        int max = this.maxRowOffset();
        // No scrollbar when every row fits.
        if (max <= 0) return;
        int x = this.f_97735_ + 126 + 145;
        int y = this.f_97736_ + 20;
        graphics.m_280509_(x, y, x + 3, y + 144 - 2, -2008861618);
        // Track length 142 minus the 12 px thumb. Example: max 4 and rowOffset 2 give thumbY = y +
        // round(260 / 4) = y + 65.
        int travel = 130;
        int thumbY = y + Math.round((float) (travel * this.rowOffset) / max);
        graphics.m_280509_(x - 1, thumbY, x + 4, thumbY + 12, -3037718);
    }

    private boolean isSanctuaryExcluded(EsotericTesseractAdapter.Entry entry) {
        // Any one of the three conditions excludes the entry; policyReasonKey checks the same
        // three to choose the tooltip text.
        return MyriadSanctuaryPolicy.isUnitBlocked(entry.data())
                || MyriadSanctuaryPolicy.isTypeBlocked(this.f_97732_.myriad(), entry.data())
                || MyriadSanctuaryPolicy.isTemporaryRecord(entry.data());
    }

    private void renderExtensions(GuiGraphics graphics) {
        for (int i = 0; i < 3; i++) {
            // Three extension icons at y 65, 101 and 137, the same spacing extensionAt tests.
            ItemStack stack = MyriadTesseractItem.getExtension(this.f_97732_.myriad(), i);
            if (!stack.m_41619_()) graphics.m_280480_(stack, this.f_97735_ + 290, this.f_97736_ + 65 + i * 36);
        }
        // The loot port square is dimmed until the item is awakened; lootPortAt tests this square
        // plus a 1 px margin.
        if (!MyriadAwakening.isAwakened(this.f_97732_.myriad()))
            graphics.m_280509_(this.f_97735_ + 290, this.f_97736_ + 29, this.f_97735_ + 306, this.f_97736_ + 45, -2010109384);
    }

    private void renderSelection(GuiGraphics graphics, float partialTicks) {
        this.tintLeftPanel(graphics);
        ServantPreview selected = this.selectedPreview();
        if (selected == null) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.myriad.no_selection"), this.f_97735_ + 60, this.f_97736_ + 104, -8950656);
            return;
        }
        // Name at 22, model clipped between 33 and 88, details below from y 97.
        this.renderSelectedModel(graphics, selected, partialTicks, 22, 33, 88);
        ServantInfoRenderer.rosterDetails(graphics, selected, this.f_97735_ + 15, this.f_97736_ + 97, 90,
                this.selectedRow, this.selectedColumn);
    }

    private void renderPolicyPanel(GuiGraphics graphics, float partialTicks) {
        int x = this.f_97735_ + 11;
        this.tintLeftPanel(graphics);
        graphics.m_280637_(x, this.f_97736_ + 20, 98, 145, -6457672);
        this.drawButton(graphics, 15, 24, 43, Component.m_237115_("gui.goeticlegacy.myriad.policy.unit"), this.policyPage == PolicyPage.UNIT);
        this.drawButton(graphics, 60, 24, 43, Component.m_237115_("gui.goeticlegacy.myriad.policy.type"), this.policyPage == PolicyPage.TYPE);
        // The TYPE view shows only help text here; the list itself is drawn in the grid area.
        if (this.policyPage == PolicyPage.TYPE) {
            graphics.m_280554_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.myriad.policy.type_help"), x + 7, this.f_97736_ + 50, 84, -2503710);
            return;
        }
        ServantPreview selected = this.selectedPreview();
        if (selected == null) {
            graphics.m_280554_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.myriad.policy.select"), x + 8, this.f_97736_ + 65, 82, -7503209);
            return;
        }
        this.renderSelectedModel(graphics, selected, partialTicks, 43, 54, 106);
        EsotericTesseractAdapter.Entry entry = this.entryAt(this.selectedRow, this.selectedColumn);
        // All three flags are false when no entry is at the selection.
        boolean temporary = entry != null
                && MyriadSanctuaryPolicy.isTemporaryRecord(entry.data());
        boolean unitBlocked = entry != null
                && MyriadSanctuaryPolicy.isUnitBlocked(entry.data());
        boolean typeBlocked = entry != null
                && MyriadSanctuaryPolicy.isTypeBlocked(
                this.f_97732_.myriad(), entry.data());
        // Precedence is temporary, then unit, then type, then allowed, the same order
        // policyReasonKey uses.
        Component status = Component.m_237115_(temporary
                ? "gui.goeticlegacy.myriad.policy.status.temporary"
                : unitBlocked
                ? "gui.goeticlegacy.myriad.policy.status.unit_blocked"
                : typeBlocked
                ? "gui.goeticlegacy.myriad.policy.status.type_blocked"
                : "gui.goeticlegacy.myriad.policy.status.allowed");
        graphics.m_280653_(this.f_96547_, status, this.f_97735_ + 60, this.f_97736_ + 112,
                temporary || unitBlocked || typeBlocked
                        ? -1795482 : -7413093);
        // Button labels reflect the current state; clicks on these two boxes at y 126 and 145 send
        // the toggle packets in m_6375_.
        this.drawButton(graphics, 15, 126, 90, Component.m_237115_(unitBlocked
                ? "gui.goeticlegacy.myriad.policy.unit_allow"
                : "gui.goeticlegacy.myriad.policy.unit_block"), false);
        this.drawButton(graphics, 15, 145, 90, Component.m_237115_(typeBlocked
                ? "gui.goeticlegacy.myriad.policy.type_allow"
                : "gui.goeticlegacy.myriad.policy.type_block"), false);
    }

    /**
     * Shared by both left-panel layouts, which differ only in name height and clip band.
     */
    private void renderSelectedModel(GuiGraphics graphics, ServantPreview selected, float partialTicks, int nameY, int clipTop, int clipBottom) {
        graphics.m_280653_(this.f_96547_, selected.name(), this.f_97735_ + 60, this.f_97736_ + nameY, -6240);
        graphics.m_280588_(this.f_97735_ + 14, this.f_97736_ + clipTop, this.f_97735_ + 106, this.f_97736_ + clipBottom);
        float turn = this.f_96541_.f_91073_ == null ? 15.0F
                : (this.f_96541_.f_91073_.m_46467_() + partialTicks) * 0.6F;
        ServantPreviewRenderer.render(graphics, selected, this.f_97735_ + 60, this.f_97736_ + clipBottom - 3, 62.0F, 48.0F, turn, 1.0F);
        graphics.m_280618_();
    }

    private void renderTypeList(GuiGraphics graphics) {
        int x = this.f_97735_ + 126, y = this.f_97736_ + 20;
        graphics.m_280509_(x, y, x + 142, y + 142, TYPE_LIST_TINT);
        List<ResourceLocation> types = this.blockedTypes();
        // Clamp in case the list shrank: with 10 types the largest scroll is 2.
        this.policyScroll = Math.min(this.policyScroll, Math.max(0, types.size() - VISIBLE_ROWS));
        if (types.isEmpty())
            graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.myriad.policy.type_empty"), x + 71, y + 66, -8950656);
        for (int i = 0; i < VISIBLE_ROWS && this.policyScroll + i < types.size(); i++) {
            ResourceLocation id = types.get(this.policyScroll + i);
            int rowY = y + i * 18;
            graphics.m_280509_(x + 1, rowY + 1, x + 141, rowY + 17,
                    i % 2 == 0 ? 1431256156 : 1431979624);
            // Unregistered ids fall back to showing the raw id; names are trimmed to 116 px so
            // they stay clear of the marker at the right.
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            Component name = type == null ? Component.m_237113_(id.toString()) : type.m_20676_();
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(name.getString(), 116),
                    x + 6, rowY + 5, -2503710, false);
            graphics.m_280137_(this.f_96547_, "\u00D7", x + 133, rowY + 4, -2000759);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Stored before anything draws so helpers used during the background pass see this frame's
        // cursor.
        this.renderMouseX = mouseX;
        this.renderMouseY = mouseY;
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        // While dragging, the pressed entry's preview follows the cursor, lifted by 400 in z so it
        // draws over the rest, and tooltips are skipped.
        if (this.dragging && this.pressedAddress != null) {
            ServantPreview preview = this.previews.get(this.f_97732_.myriad(), this.pressedAddress.globalRow(), this.pressedAddress.column());
            if (preview != null) {
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
                ServantPreviewRenderer.render(graphics, preview, mouseX, mouseY + 8, 20.0F, 18.0F, 20.0F, 0.72F);
                graphics.m_280653_(this.f_96547_, preview.name(), mouseX, mouseY + 11, 0xEFFFFFFF);
                graphics.m_280168_().m_85849_();
            }
            return;
        }
        int[] hovered = this.addressAt(mouseX, mouseY);
        // Tooltips use the anchor so hovering any slot of a multi-slot entry shows that entry;
        // they are skipped on the TYPE view, where the grid area holds the type list.
        if (hovered != null && (this.page != Page.POLICY || this.policyPage != PolicyPage.TYPE)) {
            MyriadAddress anchor = this.anchorAt(hovered[0], hovered[1]);
            List<Component> tooltip = ServantInfoRenderer.tooltip(
                    this.previews.get(this.f_97732_.myriad(), anchor.globalRow(), anchor.column()),
                    anchor.globalRow(), anchor.column());
            EsotericTesseractAdapter.Entry entry = this.entryAt(anchor.globalRow(), anchor.column());
            // On the policy page excluded entries get an extra coloured line naming the reason.
            if (this.page == Page.POLICY && entry != null && this.isSanctuaryExcluded(entry))
                tooltip.add(Component.m_237115_(this.policyReasonKey(entry))
                        .m_130938_(style -> style.m_178520_(14776457)));
            if (!tooltip.isEmpty()) graphics.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
        } else if (this.lootPortAt(mouseX, mouseY)) graphics.m_280557_(this.f_96547_,
                Component.m_237115_(MyriadAwakening.isAwakened(this.f_97732_.myriad())
                        ? "gui.goeticlegacy.myriad.loot" : "gui.goeticlegacy.myriad.loot_locked"), mouseX, mouseY);
        else if (this.extensionAt(mouseX, mouseY) >= 0) {
            ItemStack extension = MyriadTesseractItem.getExtension(this.f_97732_.myriad(), this.extensionAt(mouseX, mouseY));
            if (!extension.m_41619_()) graphics.m_280153_(this.f_96547_, extension, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Hit tests run in a fixed order: tabs, compact, policy buttons, loot port, extensions,
        // then the grid; the first match consumes the click.
        if (button == 0 && this.buttonAt(mouseX, mouseY, 8, TAB_Y, 38)) {
            this.page = Page.ROSTER;
            this.cancelDrag();
            return true;
        }
        if (button == 0 && this.buttonAt(mouseX, mouseY, 48, TAB_Y, 38)) {
            // The click is consumed even when the item is not awakened and the page stays
            // unchanged.
            if (MyriadAwakening.isAwakened(this.f_97732_.myriad())) this.page = Page.POLICY;
            this.cancelDrag();
            return true;
        }
        if (button == 0 && this.buttonAt(mouseX, mouseY, 88, TAB_Y, 24)) {
            // Compaction is asked of the server with the current revision; previews are dropped at
            // once so none stay keyed to old positions.
            ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.compact(
                    MyriadLayoutService.revision(this.f_97732_.myriad())));
            this.previews.clear();
            return true;
        }
        if (this.page == Page.POLICY) {
            if (button == 0 && this.buttonAt(mouseX, mouseY, 15, 24, 43)) {
                this.policyPage = PolicyPage.UNIT;
                return true;
            }
            if (button == 0 && this.buttonAt(mouseX, mouseY, 60, 24, 43)) {
                this.policyPage = PolicyPage.TYPE;
                return true;
            }
            if (this.policyPage == PolicyPage.TYPE) {
                // typeIndexAt can return an index past the end of the list, so the size check
                // below guards it.
                int index = this.typeIndexAt(mouseX, mouseY);
                List<ResourceLocation> types = this.blockedTypes();
                if (button == 0 && index >= 0 && index < types.size()) {
                    ModNetwork.INSTANCE.sendToServer(new PacketMyriadTypeRule(types.get(index),
                            MyriadLayoutService.revision(this.f_97732_.myriad())));
                    return true;
                }
            } else {
                // Both toggle buttons act only when the selected slot has a preview.
                MyriadAddress selected = this.selectedAddress();
                if (button == 0 && selected != null && this.buttonAt(mouseX, mouseY, 15, 126, 90)) {
                    ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.toggle(selected,
                            MyriadLayoutService.revision(this.f_97732_.myriad())));
                    return true;
                }
                if (button == 0 && selected != null && this.buttonAt(mouseX, mouseY, 15, 145, 90)) {
                    ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.toggleType(selected,
                            MyriadLayoutService.revision(this.f_97732_.myriad())));
                    return true;
                }
            }
        }
        if (button == 0 && this.lootPortAt(mouseX, mouseY)) {
            // Clicking a locked loot port is still consumed.
            if (MyriadAwakening.isAwakened(this.f_97732_.myriad()))
                ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.OPEN_LOOT, 0));
            return true;
        }
        int extension = this.extensionAt(mouseX, mouseY);
        if (button == 0 && extension >= 0) {
            ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.OPEN_EXTENSIONS, extension));
            return true;
        }
        int[] raw = this.addressAt(mouseX, mouseY);
        if (raw != null && (this.page != Page.POLICY || this.policyPage != PolicyPage.TYPE)) {
            MyriadAddress address = this.anchorAt(raw[0], raw[1]);
            // Clicks on rows that do not exist are consumed without doing anything.
            if (!MyriadStorageResolver.rowExists(this.f_97732_.myriad(), address.globalRow())) return true;
            if (button == 0 && this.entryAt(address.globalRow(), address.column()) != null) {
                // On the roster page the press only records a possible drag; selection happens on
                // release in m_6348_ if no drag follows. The policy page selects at once.
                if (this.page == Page.ROSTER) {
                    this.pressedAddress = address;
                    this.pressX = mouseX;
                    this.pressY = mouseY;
                    this.dragging = false;
                } else this.select(address);
                return true;
            }
            // Clicking an empty slot on the roster page only changes the active row.
            if (button == 0 && this.page == Page.ROSTER) {
                this.setActiveRow(raw[0]);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While a press is pending, all left-button drag events are consumed so the base class
        // does not handle them as slot drags.
        if (button == 0 && this.pressedAddress != null) {
            double dx = mouseX - this.pressX, dy = mouseY - this.pressY;
            if (dx * dx + dy * dy >= DRAG_DISTANCE_SQUARED) this.dragging = true;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && this.pressedAddress != null) {
            if (this.dragging) {
                // Drops outside the grid, or into a gap between slots, do nothing.
                int[] raw = this.addressAt(mouseX, mouseY);
                if (raw != null) {
                    MyriadAddress destination = new MyriadAddress(raw[0], raw[1]);
                    if (this.canDrop(destination)) {
                        ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.move(this.pressedAddress, destination,
                                MyriadLayoutService.revision(this.f_97732_.myriad())));
                        // For a drop on an empty slot the entry now starts at the destination; for
                        // a swap it takes the target entry's start, which anchorAt finds from the
                        // storage before the server applies the move.
                        MyriadAddress moved = this.entryAt(raw[0], raw[1]) == null ? destination
                                : this.anchorAt(raw[0], raw[1]);
                        // Selection is updated locally without extra packets, and previews are
                        // cleared so they rebuild from the updated storage.
                        this.selectLocal(moved); this.previews.clear();
                    }
                }
            } else this.select(this.pressedAddress);
            // Every release ends the gesture, dropped or not.
            this.cancelDrag();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // On the TYPE view, scrolling over the grid area moves the type list; signum makes each
        // event move exactly one row whatever the delta size.
        if (this.page == Page.POLICY && this.policyPage == PolicyPage.TYPE && this.addressAt(mouseX, mouseY) != null) {
            this.policyScroll = Math.max(0, Math.min(Math.max(0, this.blockedTypes().size() - VISIBLE_ROWS),
                    this.policyScroll - (int) Math.signum(delta)));
            return true;
        }
        if (this.addressAt(mouseX, mouseY) != null && this.maxRowOffset() > 0) {
            this.rowOffset = Math.max(0, Math.min(this.maxRowOffset(), this.rowOffset - (int) Math.signum(delta)));
            // Scrolling moves the grid under a pending press, so the gesture is cancelled and the
            // later release does nothing.
            this.cancelDrag(); return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void select(MyriadAddress address) {
        // The row goes through setActiveRow, which also notifies the server; the column is written
        // to the item tag locally and then sent separately.
        this.setActiveRow(address.globalRow());
        this.selectedRow = address.globalRow();
        this.selectedColumn = address.column();
        this.f_97732_.myriad().m_41784_().m_128405_("selectedColumn", this.selectedColumn);
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.SELECT_COLUMN, this.selectedColumn));
    }

    /**
     * Local-only counterpart of select: updates the item and the view but sends no packets.
     */
    private void selectLocal(MyriadAddress address) {
        this.selectedRow = address.globalRow();
        this.selectedColumn = address.column();
        MyriadStorageResolver.setActiveRow(this.f_97732_.myriad(), this.selectedRow);
        this.f_97732_.myriad().m_41784_().m_128405_("selectedColumn", this.selectedColumn);
        this.ensureRowVisible(this.selectedRow);
    }

    private void setActiveRow(int row) {
        // Rows that do not exist are ignored, so neither the item nor the server is changed.
        if (!MyriadStorageResolver.rowExists(this.f_97732_.myriad(), row)) return;
        MyriadStorageResolver.setActiveRow(this.f_97732_.myriad(), row);
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.SET_ROW, row));
        this.ensureRowVisible(row);
    }

    /** Checks placement on copies of the client-side storage. */
    private boolean canDrop(MyriadAddress destination) {
        // Dropping needs a pending press and an existing destination row.
        if (this.pressedAddress == null || !MyriadStorageResolver.rowExists(this.f_97732_.myriad(), destination.globalRow())) return false;
        MyriadStorageResolver.Resolved source = MyriadStorageResolver.resolve(this.f_97732_.myriad(), this.pressedAddress);
        MyriadStorageResolver.Resolved target = MyriadStorageResolver.resolve(this.f_97732_.myriad(), destination);
        if (source == null || target == null) return false;
        // Same owner means both internal, or both the same extension; then both edits share one
        // copy, so removals and fit checks see each other.
        boolean sameOwner = source.internal() == target.internal()
                && (source.internal() || source.extensionIndex() == target.extensionIndex());
        EsotericTesseractAdapter.Entry sourceEntry = EsotericTesseractAdapter.covering(source.storage(), source.localSlot());
        if (sourceEntry == null) return false;
        CompoundTag sourceCopy = source.storage().m_6426_();
        CompoundTag targetCopy = sameOwner ? sourceCopy : target.storage().m_6426_();
        EsotericTesseractAdapter.Entry targetEntry = EsotericTesseractAdapter.covering(targetCopy, target.localSlot());
        // Dropping onto any slot of the entry being dragged is rejected.
        if (sameOwner && targetEntry != null && sourceEntry.start() == targetEntry.start()) return false;
        // Same owner: remove both entries, then the source width must fit at the destination start
        // and, when swapping, the target width must fit at the source start. Example: source at 0
        // width 2, target at 4 width 1: after removing both, check 2 slots at 4 and 1 slot at 0.
        if (sameOwner) {
            sourceCopy.m_128473_(sourceEntry.key());
            if (targetEntry != null) sourceCopy.m_128473_(targetEntry.key());
            int destinationStart = targetEntry == null ? target.localSlot() : targetEntry.start();
            return EsotericTesseractAdapter.canFit(sourceCopy, destinationStart, sourceEntry.width())
                    && (targetEntry == null || EsotericTesseractAdapter.canFit(sourceCopy, sourceEntry.start(), targetEntry.width()));
        }
        // Different owners: each side is checked in its own copy with its own entry removed.
        sourceCopy.m_128473_(sourceEntry.key());
        if (targetEntry != null) targetCopy.m_128473_(targetEntry.key());
        int destinationStart = targetEntry == null ? target.localSlot() : targetEntry.start();
        if (!EsotericTesseractAdapter.canFit(targetCopy, destinationStart, sourceEntry.width())) return false;
        return targetEntry == null || EsotericTesseractAdapter.canFit(sourceCopy, sourceEntry.start(), targetEntry.width());
    }

    private ServantPreview selectedPreview() {
        return this.previews.get(this.f_97732_.myriad(), this.selectedRow, this.selectedColumn);
    }

    private void tintLeftPanel(GuiGraphics graphics) {
        graphics.m_280509_(this.f_97735_ + 11, this.f_97736_ + 20, this.f_97735_ + 109, this.f_97736_ + 165, LEFT_PANEL_TINT);
    }

    private String policyReasonKey(EsotericTesseractAdapter.Entry entry) {
        if (MyriadSanctuaryPolicy.isTemporaryRecord(entry.data()))
            return "gui.goeticlegacy.myriad.policy.status.temporary";
        if (MyriadSanctuaryPolicy.isUnitBlocked(entry.data()))
            return "gui.goeticlegacy.myriad.policy.status.unit_blocked";
        return "gui.goeticlegacy.myriad.policy.status.type_blocked";
    }

    /**
     * Null unless the selected slot has a preview, which gates the policy toggle buttons.
     */
    private MyriadAddress selectedAddress() {
        return this.selectedPreview() == null ? null : new MyriadAddress(this.selectedRow, this.selectedColumn);
    }

    private List<ResourceLocation> blockedTypes() {
        List<ResourceLocation> result = new ArrayList<>(
                MyriadSanctuaryPolicy.typeBlacklist(this.f_97732_.myriad()));
        // Sorting gives a stable order so the index drawn in renderTypeList matches the index
        // clicked in m_6375_.
        result.sort(ResourceLocation::compareTo);
        return result;
    }

    private int typeIndexAt(double mx, double my) {
        int x = (int) mx - this.f_97735_ - 126;
        int y = (int) my - this.f_97736_ - 20;
        // Returns policyScroll plus the row under the cursor, e.g. y = 40 gives row 2; the result
        // is not checked against the list size.
        return x < 0 || x >= 142 || y < 0 || y >= 144
                ? -1 : this.policyScroll + y / 18;
    }

    /**
     * Maps any slot of an entry to the column in the same row where the entry begins, or column 0
     * if it began on an earlier row. Example: local slot 13 at column 5 gives rowStart 8; an entry
     * starting at 10 maps to column 2, one starting at 3 maps to column 0.
     */
    private MyriadAddress anchorAt(int row, int col) {
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(this.f_97732_.myriad(),
                new MyriadAddress(row, col));
        EsotericTesseractAdapter.Entry entry = resolved == null
                ? null : EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
        if (entry == null) return new MyriadAddress(row, col);
        int rowStart = resolved.localSlot() - col;
        int representative = Math.max(entry.start(), rowStart) - rowStart;
        return new MyriadAddress(row, Math.max(0, Math.min(7, representative)));
    }

    /**
     * Null when the address does not resolve or the slot is empty.
     */
    private EsotericTesseractAdapter.Entry entryAt(int row, int col) {
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(this.f_97732_.myriad(),
                new MyriadAddress(row, col));
        return resolved == null
                ? null : EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
    }

    /**
     * Returns {global row, column} only over a 16 px slot; points in the 2 px gaps return null.
     * Example: an x offset of 40 is column 2 (40 % 18 = 4), while 52 gives 52 % 18 = 16 and is a
     * gap. Whether the row exists is not checked here.
     */
    private int[] addressAt(double mx, double my) {
        int x = (int) mx - this.f_97735_ - 126, y = (int) my - this.f_97736_ - 20;
        if (x < 0 || y < 0) return null;
        int col = x / 18, visibleRow = y / 18;
        return col >= 8 || visibleRow >= VISIBLE_ROWS || x % 18 >= 16 || y % 18 >= 16 ? null
                : new int[]{this.rowOffset + visibleRow, col};
    }

    private boolean rowVisible(int row) {
        return row >= this.rowOffset && row < this.rowOffset + VISIBLE_ROWS;
    }

    /**
     * Example: 12 displayed rows give a maximum offset of 4.
     */
    private int maxRowOffset() {
        return Math.max(0, MyriadStorageResolver.displayRowCount(this.f_97732_.myriad()) - VISIBLE_ROWS);
    }

    private void clampRowOffset() {
        this.rowOffset = Math.max(0, Math.min(this.maxRowOffset(), this.rowOffset));
    }

    /**
     * Scrolls the smallest amount: with rowOffset 0 and row 10 the offset becomes 3, making row 10
     * the last visible one.
     */
    private void ensureRowVisible(int row) {
        if (row < this.rowOffset) this.rowOffset = row;
        else if (row >= this.rowOffset + VISIBLE_ROWS) this.rowOffset = row - VISIBLE_ROWS + 1;
        this.clampRowOffset();
    }

    private void drawButton(GuiGraphics g, int x, int y, int width, Component text, boolean active) {
        int sx = this.f_97735_ + x, sy = this.f_97736_ + y;
        // Highlights when active or when the stored cursor is over it; the label is trimmed to
        // width - 4.
        boolean highlighted = active || this.buttonAt(this.renderMouseX, this.renderMouseY, x, y, width);
        g.m_280260_(SLIDER_TEXTURE, sx, sy, width, 14, 4, 184, 20, 0, highlighted ? 20 : 0);
        g.m_280137_(this.f_96547_, this.f_96547_.m_92834_(text.getString(), width - 4),
                sx + width / 2, sy + 3, active ? -5984 : -2637084);
    }

    /**
     * Coordinates are offsets from f_97735_ and f_97736_; every button is 14 px tall.
     */
    private boolean buttonAt(double mx, double my, int x, int y, int width) {
        return mx >= this.f_97735_ + x && mx < this.f_97735_ + x + width && my >= this.f_97736_ + y && my < this.f_97736_ + y + 14;
    }

    /**
     * Each icon's hit box is 18 px, the 16 px icon plus a 1 px margin, spaced 36 px apart; returns
     * the index or -1.
     */
    private int extensionAt(double mx, double my) {
        int x = (int) mx - this.f_97735_ - 290;
        if (x < -1 || x >= 17) return -1;
        for (int i = 0; i < 3; i++) {
            int y = (int) my - this.f_97736_ - 65 - i * 36;
            if (y >= -1 && y < 17) return i;
        }
        return -1;
    }

    private boolean lootPortAt(double mx, double my) {
        return mx >= this.f_97735_ + 289 && mx < this.f_97735_ + 307 && my >= this.f_97736_ + 28 && my < this.f_97736_ + 46;
    }

    private void cancelDrag() {
        this.pressedAddress = null;
        this.dragging = false;
    }

    @Override
    public void m_7379_() {
        // A press left pending here would otherwise outlive the screen's gesture.
        this.cancelDrag();
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        // Drops all cached previews before passing on to the base class.
        this.previews.clear();
        super.m_7861_();
    }

}
