/*
 * Renders and drives a container screen that lays out up to four owners' servant storage as an
 * eight-column grid, with a left detail panel, three extension slots and a policy port. Drawing
 * starts in m_88315_, which records the mouse position and then hands off to the superclass, which
 * calls m_7286_ for the grid, buttons and panels; tooltips or a drag ghost are added on top
 * afterwards. The press, drag and release handlers share pressedAddress, dragging and
 * draggingScrollbar. A press on an entry therefore ends either as a selection on release or, once
 * the cursor has moved far enough, as a move request. Layout changes go to the server tagged with
 * the item's current layout revision, while selection and active row are also written to the local
 * item so the screen reflects them at once. The page and policyPage fields choose between the
 * roster, the per-unit policy panel and the searchable type list.
 */
package com.renvivel.goeticlegacy.client.gui.myriadtesseract;

import com.Polarice3.Goety.init.ModTags;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadGridBoundary;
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
import java.util.Locale;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

public class MyriadTesseractScreen extends AbstractContainerScreen<MyriadTesseractMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/myriad_tesseract_gui.png");
    private static final ResourceLocation DISABLED_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/disabled.png");
    private static final ResourceLocation LOCK_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_gui_lock.png");
    private static final ResourceLocation SLIDER_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/myriad_tesseract_gui_slider.png");
    private static final ResourceLocation SCROLL_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/myriad_tesseract_gui_scroll.png");
    private static final int LEFT_PANEL_TINT = 0xD01C1A1A;
    private static final int TYPE_LIST_TINT = 0xC82A2928;
    /**
     * A DRAG_DISTANCE_SQUARED of 16 means the cursor must move 4 pixels from the press point
     * before a press becomes a drag. SCROLL_X and SCROLL_WIDTH place the roster scrollbar's hit
     * area to the right of the grid.
     */
    private static final int TAB_Y = 171, DRAG_DISTANCE_SQUARED = 16, VISIBLE_ROWS = 8, SCROLL_X = 271, SCROLL_WIDTH = 8;
    /**
     * SCROLL_HEIGHT equals 8 rows of 18 pixels minus one, so the track spans the grid. The thumb
     * can travel SCROLL_HEIGHT - SCROLL_THUMB_HEIGHT = 129 pixels.
     */
    private static final int SCROLL_HEIGHT = 143, SCROLL_THUMB_HEIGHT = 14;
    /**
     * The left-panel model height limit is the clip height minus 4, divided by this factor.
     */
    private static final float PREVIEW_HEADROOM = 1.2F;
    private static final int CARD_TINT = 0xFF171A1B, SEPARATOR_LINE = 0xFFAAB7B8;
    /**
     * cornerColor compares these colour values directly to rank selection above active row above
     * separator, so they must stay distinct.
     */
    private static final int ACTIVE_ROW_LINE = 0xFFD0A63B, SELECTION_LINE = 0xFFE8C35B;

    /**
     * Previews are fetched by item, global row and column. The cache is cleared whenever a compact
     * or move is sent, and in m_7861_.
     */
    private final ServantPreviewCache previews = new ServantPreviewCache();
    /**
     * selectedRow is a global row across all owners and selectedColumn is 0 to 7. rowOffset is the
     * first global row drawn in the grid, and policyScroll is the index of the first type row
     * shown.
     */
    private int selectedRow, selectedColumn, policyScroll, rowOffset;
    private Page page = Page.ROSTER;
    private PolicyPage policyPage = PolicyPage.TYPE;
    /**
     * When true, the type list offers stored, unblocked servant types to add. When false, it shows
     * the item's current type blacklist.
     */
    private boolean addingTypes;

    private enum Page { ROSTER, POLICY }
    private enum PolicyPage { UNIT, TYPE }
    private EditBox typeSearch;
    private static final int TYPE_LIST_Y = 44, TYPE_ROWS = 6;
    /**
     * pressedAddress is set by a roster press on an entry and cleared on release or by cancelDrag.
     * dragging only becomes true after the cursor passes the drag threshold from pressX, pressY.
     */
    private MyriadAddress pressedAddress;
    private double pressX, pressY;
    private boolean dragging;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb top to the cursor while the scrollbar is held, so the thumb keeps
     * its grab point instead of jumping.
     */
    private int scrollbarGrabOffset;
    /**
     * Mouse position of the current frame, stored before the superclass render so that drawButton,
     * the scrollbar hover and the drop preview can read it without mouse arguments.
     */
    private int renderMouseX, renderMouseY;

    /**
     * Sets the area to 320 by 194, the size later used for the background draw. Selection starts
     * at the menu's active row and the column stored on the item, scrolled so that row is visible.
     */
    public MyriadTesseractScreen(MyriadTesseractMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 320;
        f_97727_ = 194;
        f_97728_ = -1000;
        f_97729_ = -1000;
        f_97730_ = -1000;
        f_97731_ = -1000;
        selectedRow = menu.activeRow();
        selectedColumn = MyriadTesseractItem.selectedColumn(menu.myriad());
        ensureRowVisible(selectedRow);
    }

    /**
     * Recreates the search box on each call and carries the previous query across, so typed text
     * survives a re-run. The responder resets policyScroll to 0 on every edit, so a narrower
     * result never starts past its end. The box is then hidden unless the type page is showing.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        var previousQuery = typeSearch == null ? "" : typeSearch.m_94155_();
        typeSearch = new EditBox(this.f_96547_, f_97735_ + 126 + 3, f_97736_ + 23, 136, 16,
                Component.m_237115_("gui.goeticlegacy.myriad.policy.search"));
        // Queries are capped at 128 characters.
        typeSearch.m_94199_(128);
        typeSearch.m_257771_(Component.m_237115_("gui.goeticlegacy.myriad.policy.search"));
        typeSearch.m_94144_(previousQuery);
        typeSearch.m_94151_(value -> policyScroll = 0);
        m_142416_(typeSearch);
        updateSearchVisibility();
    }

    /**
     * The box is visible and active only on the policy type page. Elsewhere it also loses focus,
     * so m_7933_ stops routing keys to it.
     */
    private void updateSearchVisibility() {
        if (typeSearch == null) return;
        typeSearch.f_93624_ = page == Page.POLICY && policyPage == PolicyPage.TYPE;
        typeSearch.f_93623_ = typeSearch.f_93624_;
        if (!typeSearch.f_93624_) typeSearch.m_93692_(false);
    }

    /**
     * Only an awakened item opens the policy page, at the type list in blocked mode and scrolled
     * to the top. Either way, any pending press or drag is dropped.
     */
    private void openPolicy() {
        if (MyriadAwakening.isAwakened(f_97732_.myriad())) {
            page = Page.POLICY;
            policyPage = PolicyPage.TYPE;
            addingTypes = false;
            policyScroll = 0;
        }
        cancelDrag();
        updateSearchVisibility();
    }

    /**
     * While the visible search box has focus, every key except Escape goes only to the box. The
     * event counts as handled when either of the box's two calls returns true, and the superclass
     * key handling is not reached. Escape still falls through to the superclass.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (typeSearch != null && typeSearch.f_93624_ && typeSearch.m_93696_()
                && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            return typeSearch.m_7933_(keyCode, scanCode, modifiers) || typeSearch.m_94204_();
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Draws in layers. First the background texture, then the tabs: compact only on the roster,
     * loot only when the menu has legacy loot and the item is awakened. Next comes either the type
     * list or the roster grid, then the extension column, and last the left panel for the current
     * page.
     */
    @Override protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY) {
        g.m_280163_(TEXTURE, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_, 512, 512);
        drawButton(g, 8, TAB_Y, 50, Component.m_237115_("gui.goeticlegacy.myriad.tab.roster"), page == Page.ROSTER);
        if (page == Page.ROSTER) drawButton(g, 62, TAB_Y, 50, Component.m_237115_("gui.goeticlegacy.myriad.compact.short"), false);
        if (f_97732_.hasLegacyLoot() && MyriadAwakening.isAwakened(f_97732_.myriad())) {
            drawButton(g, 126, TAB_Y, 142, Component.m_237115_("gui.goeticlegacy.myriad.loot"), false);
        }
        if (page == Page.POLICY && policyPage == PolicyPage.TYPE) renderTypeList(g);
        else renderRoster(g, partial);
        renderExtensions(g);
        if (page == Page.ROSTER) renderSelection(g, partial); else renderPolicyPanel(g, partial);
        g.m_280262_();
    }

    /**
     * Clamps rowOffset to the current maxRows before drawing. Each visible row that has storage
     * gets a faint tint that alternates between even and odd owners, and cells with no resolvable
     * slot are darkened.
     */
    private void renderRoster(GuiGraphics g, float partial) {
        clampRowOffset();
        // Indexed by owner. isLockedCapacityRow never flags owner 0, so the loop after the rows
        // starts at 1.
        boolean[] lockedOwners = new boolean[4];
        // Draws at most VISIBLE_ROWS rows, and fewer when maxRows is smaller.
        for (int display = 0; display < Math.min(VISIBLE_ROWS, MyriadStorageResolver.maxRows()); display++) {
            int actual = rowOffset + display;
            boolean hasStorage = MyriadStorageResolver.rowExists(f_97732_.myriad(), actual);
            int row = f_97736_ + 20 + display * 18, owner = actual / MyriadStorageResolver.rowsPerOwner();
            if (hasStorage) {
                g.m_280509_(f_97735_ + 126, row, f_97735_ + 126 + 142, row + 16, owner % 2 == 0 ? 0x183D3148 : 0x182B3A50);
            }
            for (int col = 0; col < 8; col++) {
                int x = f_97735_ + 126 + col * 18;
                int y = f_97736_ + 20 + display * 18;
                // Rows of a locked owner get no per-cell shading. Instead the owner is flagged and
                // later covered by a single block with a lock icon.
                if (isLockedCapacityRow(f_97732_.myriad(), actual)) lockedOwners[actual / MyriadStorageResolver.rowsPerOwner()] = true;
                else if (!hasStorage || MyriadStorageResolver.resolve(f_97732_.myriad(), new MyriadAddress(actual, col)) == null) {
                    g.m_280509_(x, y, x + 16, y + 16, 0x99302B38);
                }
            }
        }
        for (int owner = 1; owner < lockedOwners.length; owner++) {
            if (lockedOwners[owner]) renderLockedCapacityOwner(g, owner);
        }
        // Order matters: cards go over the cell shading, boundary lines over the cards, and the
        // drop outline and scrollbar on top.
        renderEntryCards(g, partial);
        renderGridBoundaries(g);
        if (dragging) {
            var target = addressAt(renderMouseX, renderMouseY);
            if (target != null) renderDropPreview(g, target[0], target[1]);
        }
        renderRosterScrollbar(g);
    }

    // One padding row above and below the visible rows so edge boundaries can be classified.
    private int[][] visibleFootprintIds() {
        // Each entry gets its own id, counting from 1 across all owners, and every slot it covers
        // is stamped with that id; 0 means no entry. Example: with rowOffset 2 and an owner
        // starting at row 0, an entry at start 17 with width 3 covers slots 17 to 19. That is grid
        // row 2 - 2 = 0, sheet row 1, columns 1 to 3. Slots outside the sheet are skipped.
        int[][] ids = new int[VISIBLE_ROWS + 2][8];
        int next = 1;
        for (int owner = 0; owner < 4; owner++) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolveOwner(f_97732_.myriad(), owner);
            if (resolved == null) continue;
            int ownerFirst = resolved.ownerFirstRow();
            for (var entry : EsotericTesseractAdapter.entries(resolved.storage())) {
                int id = next++;
                for (int slot = entry.start(); slot < entry.start() + entry.width(); slot++) {
                    int gridRow = ownerFirst + slot / 8 - rowOffset;
                    int sheetRow = gridRow + 1;
                    if (sheetRow >= 0 && sheetRow < ids.length) ids[sheetRow][slot % 8] = id;
                }
            }
        }
        return ids;
    }

    /**
     * Every cell edge compares the ids on its two sides. MyriadGridBoundary.classify turns that
     * into a kind, and the kind picks the colour, so lines appear where one entry meets another
     * entry or empty space.
     */
    private void renderGridBoundaries(GuiGraphics g) {
        int[][] ids = visibleFootprintIds();
        int activeRow = f_97732_.activeRow();
        // selectedId is the id under the selected cell. It is 0 when the selected row lies more
        // than one row outside the view, so a selection scrolled far away highlights nothing.
        int selectedSheetRow = selectedRow - rowOffset + 1;
        int selectedId = selectedSheetRow >= 0 && selectedSheetRow < ids.length ? ids[selectedSheetRow][selectedColumn] : 0;
        for (int display = 0; display < Math.min(VISIBLE_ROWS, MyriadStorageResolver.maxRows()); display++) {
            int actualRow = rowOffset + display;
            int y = f_97736_ + 20 + display * 18 - 1;
            // Nine vertical edges per row, at columns 0 to 8. The outer two compare against 0,
            // meaning empty.
            for (int column = 0; column <= 8; column++) {
                int left = column == 0 ? 0 : ids[display + 1][column - 1];
                int right = column == 8 ? 0 : ids[display + 1][column];
                int color = boundaryColor(left, right, actualRow, actualRow, activeRow, selectedId);
                if (color == 0) continue;
                int x = f_97735_ + 126 + column * 18 - 1;
                g.m_280509_(x, y, x + 1, y + 18, color);
            }
        }
        // Nine horizontal lines for eight rows. Line n lies between sheet rows n and n+1, which
        // are global rows rowOffset+n-1 and rowOffset+n.
        for (int line = 0; line <= VISIBLE_ROWS; line++) {
            int y = f_97736_ + 20 + line * 18 - 1;
            int topRow = rowOffset + line - 1;
            int bottomRow = rowOffset + line;
            for (int column = 0; column < 8; column++) {
                int color = boundaryColor(ids[line][column], ids[line + 1][column], topRow, bottomRow, activeRow, selectedId);
                if (color == 0) continue;
                int x = f_97735_ + 126 + column * 18 - 1;
                g.m_280509_(x, y, x + 18, y + 1, color);
            }
        }
        renderGridCorners(g, ids, activeRow, selectedId);
    }

    /**
     * Each one-pixel corner where lines meet takes the strongest colour among up to four adjoining
     * edges: the vertical edges in the rows above and below, and the horizontal edges to the left
     * and right. This lets highlighted outlines close without gaps.
     */
    private void renderGridCorners(GuiGraphics g, int[][] ids, int activeRow, int selectedId) {
        for (int line = 0; line <= VISIBLE_ROWS; line++) {
            int topRow = rowOffset + line - 1;
            int bottomRow = rowOffset + line;
            for (int column = 0; column <= 8; column++) {
                int color = 0;
                if (line > 0) color = cornerColor(color, verticalBoundaryColor(ids[line], column, topRow, activeRow, selectedId));
                if (line < VISIBLE_ROWS) color = cornerColor(color, verticalBoundaryColor(ids[line + 1], column, bottomRow, activeRow, selectedId));
                if (column > 0) color = cornerColor(color, horizontalBoundaryColor(ids[line][column - 1], ids[line + 1][column - 1], topRow, bottomRow, activeRow, selectedId));
                if (column < 8) color = cornerColor(color, horizontalBoundaryColor(ids[line][column], ids[line + 1][column], topRow, bottomRow, activeRow, selectedId));
                if (color == 0) continue;
                int x = f_97735_ + 126 + column * 18 - 1, y = f_97736_ + 20 + line * 18 - 1;
                g.m_280509_(x, y, x + 1, y + 1, color);
            }
        }
    }

    private static int verticalBoundaryColor(int[] row, int column, int actualRow, int activeRow, int selectedId) {
        int left = column == 0 ? 0 : row[column - 1];
        int right = column == 8 ? 0 : row[column];
        return boundaryColor(left, right, actualRow, actualRow, activeRow, selectedId);
    }

    private static int horizontalBoundaryColor(int topId, int bottomId, int topRow, int bottomRow, int activeRow, int selectedId) {
        return boundaryColor(topId, bottomId, topRow, bottomRow, activeRow, selectedId);
    }

    /**
     * Selection outranks active row, which outranks separator. The result is 0 only when both
     * inputs are 0.
     */
    private static int cornerColor(int current, int candidate) {
        if (candidate == SELECTION_LINE || current == SELECTION_LINE) return SELECTION_LINE;
        if (candidate == ACTIVE_ROW_LINE || current == ACTIVE_ROW_LINE) return ACTIVE_ROW_LINE;
        if (candidate == 0 && current == 0) return 0;
        return SEPARATOR_LINE;
    }

    /**
     * Classifies one edge from the ids and rows on its two sides. The overload below maps the kind
     * to a colour, where NONE gives 0 and callers skip it.
     */
    private static int boundaryColor(int left, int right, int top, int bottom, int activeRow, int selectedId) {
        return boundaryColor(MyriadGridBoundary.classify(left, right, top, bottom, activeRow, selectedId));
    }

    private static int boundaryColor(MyriadGridBoundary.Kind kind) {
        return switch (kind) {
            case SEPARATOR -> SEPARATOR_LINE;
            case ACTIVE_ROW -> ACTIVE_ROW_LINE;
            case SELECTION -> SELECTION_LINE;
            case NONE -> 0;
        };
    }

    /**
     * Outlines where the dragged entry would land: from the start of the entry already at the
     * target, or the target slot itself if empty, spanning the dragged entry's width. It is drawn
     * in green when canDrop accepts the move and red otherwise. Example: start 14 and width 4 give
     * first column 6, visible width min(4, 2) = 2, and rows ownerFirst+1 to ownerFirst+2, clipped
     * to the visible rows.
     */
    private void renderDropPreview(GuiGraphics g, int row, int column) {
        if (pressedAddress == null) return;
        MyriadAddress target = new MyriadAddress(row, column);
        var source = MyriadStorageResolver.resolve(f_97732_.myriad(), pressedAddress);
        var resolvedTarget = MyriadStorageResolver.resolve(f_97732_.myriad(), target);
        if (source == null || resolvedTarget == null) return;
        var sourceEntry = EsotericTesseractAdapter.covering(source.storage(), source.localSlot());
        var targetEntry = EsotericTesseractAdapter.covering(resolvedTarget.storage(), resolvedTarget.localSlot());
        int start = targetEntry == null ? resolvedTarget.localSlot() : targetEntry.start();
        int width = sourceEntry == null ? 1 : sourceEntry.width();
        int firstColumn = start % 8;
        int visibleWidth = Math.min(width, 8 - firstColumn);
        int first = resolvedTarget.ownerFirstRow() + start / 8;
        int last = resolvedTarget.ownerFirstRow() + (start + width - 1) / 8;
        int visibleFirst = Math.max(first, rowOffset);
        int visibleLast = Math.min(last, rowOffset + VISIBLE_ROWS - 1);
        if (visibleFirst > visibleLast) return;
        g.m_280637_(f_97735_ + 126 + firstColumn * 18 - 1, f_97736_ + 20 + (visibleFirst - rowOffset) * 18 - 1,
                visibleWidth * 18, (visibleLast - visibleFirst + 1) * 18,
                canDrop(target) ? 0xFF77E58D : 0xFFE35E6D);
    }


    /**
     * entryLast is one past the entry's last row. An entry is skipped only when it ends at or
     * before rowOffset or starts at or after rowOffset + VISIBLE_ROWS.
     */
    private void renderEntryCards(GuiGraphics g, float partial) {
        int firstVisible = rowOffset, lastVisible = rowOffset + VISIBLE_ROWS;
        for (int owner = 0; owner < 4; owner++) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolveOwner(f_97732_.myriad(), owner);
            if (resolved == null) continue;
            int ownerFirst = resolved.ownerFirstRow();
            for (var entry : EsotericTesseractAdapter.entries(resolved.storage())) {
                int entryFirst = ownerFirst + entry.start() / 8;
                int entryLast = ownerFirst + (entry.start() + entry.width() - 1) / 8 + 1;
                if (entryLast <= firstVisible || entryFirst >= lastVisible) continue;
                renderEntryCard(g, partial, resolved, entry, ownerFirst);
            }
        }
    }

    /**
     * Tints each visible slot of the entry. It then lays one card over the entry's visible rows,
     * starting from its first slot, with the preview clipped inside. On the policy page an
     * excluded entry gets a disabled mark, and wide entries get their width as a count in the
     * corner.
     */
    private void renderEntryCard(GuiGraphics g, float partial, MyriadStorageResolver.Resolved owner,
                                 EsotericTesseractAdapter.Entry entry, int ownerFirst) {
        for (int slot = entry.start(); slot < entry.start() + entry.width(); slot++) {
            int row = ownerFirst + slot / 8;
            if (!rowVisible(row)) continue;
            int x = f_97735_ + 126 + (slot % 8) * 18;
            int y = f_97736_ + 20 + (row - rowOffset) * 18;
            g.m_280509_(x - 1, y - 1, x + 17, y + 17, CARD_TINT);
        }
        // With no address for the entry's start there is nothing to key the preview on, so only
        // the slot tint is drawn.
        MyriadAddress anchor = MyriadStorageResolver.addressFor(owner.ownerIndex(), entry.start());
        if (anchor == null) return;
        int firstVisibleRow = Math.max(ownerFirst + entry.start() / 8, rowOffset);
        int lastVisibleRow = Math.min(ownerFirst + (entry.start() + entry.width() - 1) / 8, rowOffset + VISIBLE_ROWS - 1);
        // An entry filling a whole owner's capacity spans all eight columns from column 0.
        // Otherwise the card starts at the entry's first column and is cut at column 7. Example:
        // start 6 and width 4 give first column 6 and a width of min(2, 4) * 18 - 2 = 34 pixels.
        int firstColumn = entry.width() == MyriadStorageResolver.ownerCapacity() ? 0 : entry.start() % 8;
        int columns = entry.width() == MyriadStorageResolver.ownerCapacity() ? 8 : entry.width();
        int x = f_97735_ + 126 + firstColumn * 18 - 1, y = f_97736_ + 20 + (firstVisibleRow - rowOffset) * 18 - 1;
        int width = Math.min(8 - firstColumn, columns) * 18 - 2;
        int height = (lastVisibleRow - firstVisibleRow + 1) * 18 - 2;
        // The solid card is skipped for entries wider than 8 in an owner whose capacity is not a
        // multiple of 8. Such entries keep only the per-slot tint.
        if (entry.width() <= 8 || MyriadStorageResolver.ownerCapacity() % 8 == 0) {
            g.m_280509_(x, y, x + width + 2, y + height + 2, CARD_TINT);
        }
        ServantPreview preview = previews.get(f_97732_.myriad(), anchor.globalRow(), anchor.column());
        if (preview != null) {
            g.m_280588_(x + 1, y + 1, x + width, y + height);
            // The model turns with world time plus partial tick when a world is loaded, and uses a
            // fixed 15 otherwise.
            float rotation = f_96541_.f_91073_ == null ? 15F
                    : (f_96541_.f_91073_.m_46467_() + partial) * 0.6F;
            // Model size never drops below 11 by 13, so one-slot cards still show a figure.
            ServantPreviewRenderer.render(g, preview, x + width / 2F, y + height - 2, Math.max(11, width - 8),
                    Math.max(13, height - 6), rotation, 1.0F);
            g.m_280618_();
        }
        if (page == Page.POLICY && isSanctuaryExcluded(entry)) {
            g.m_280163_(DISABLED_TEXTURE, x + width - 16, y + height - 16, 0, 0, 16, 16, 16, 16);
        }
        // The width label is drawn only on the card segment that contains the entry's last row,
        // and never for single-slot entries.
        if (entry.width() > 1 && lastVisibleRow == ownerFirst + (entry.start() + entry.width() - 1) / 8) {
            String label = String.valueOf(entry.width());
            g.m_280056_(f_96547_, label, x + width + 2 - f_96547_.m_92895_(label) - 3, y + height + 2 - 3 - 9, 0xFFBFAEC9, true);
        }
    }

    /**
     * Nothing is drawn when every row fits. The thumb moves over 129 pixels in proportion to
     * rowOffset / maxRowOffset. Example: rowOffset 3 of 6 gives Math.round(64.5) = 65 pixels below
     * the track top. Hovering switches both track and thumb to the lower texture rows.
     */
    private void renderRosterScrollbar(GuiGraphics g) {
        int max = maxRowOffset();
        if (max <= 0) {
            return;
        }
        int x = f_97735_ + SCROLL_X, y = f_97736_ + 20;
        boolean hovered = scrollbarAt(renderMouseX, renderMouseY);
        int trackV = hovered ? 16 : 0;
        g.m_280260_(SCROLL_TEXTURE, x, y, 8, SCROLL_HEIGHT, 2, SCROLL_WIDTH, 16, 0, trackV);
        int travel = SCROLL_HEIGHT - SCROLL_THUMB_HEIGHT;
        int thumbY = y + Math.round(travel * rowOffset / (float) max);
        g.m_280260_(SCROLL_TEXTURE, x, thumbY, 8, SCROLL_THUMB_HEIGHT, 2, SCROLL_WIDTH, 16, 0,
                hovered ? 48 : 32);
    }

    /**
     * An entry is excluded if its unit is blocked, if its type is blacklisted on this item, or if
     * systemReasonKey finds a temporary, never-protect or unsupported reason.
     */
    private boolean isSanctuaryExcluded(EsotericTesseractAdapter.Entry entry) {
        return MyriadSanctuaryPolicy.isUnitBlocked(entry.data())
                || MyriadSanctuaryPolicy.isTypeBlocked(f_97732_.myriad(), entry.data())
                || systemReasonKey(entry) != null;
    }

    /**
     * Rows are grouped rowsPerOwner to an owner. Owner 0 is never locked. Owner n is locked when
     * extension slot n-1 is not a tesseract according to EsotericTesseractAdapter.
     */
    private boolean isLockedCapacityRow(ItemStack myriad, int row) {
        int rowsPerOwner = MyriadStorageResolver.rowsPerOwner();
        int owner = row / rowsPerOwner;
        return owner > 0 && !EsotericTesseractAdapter.isTesseract(MyriadTesseractItem.getExtension(myriad, owner - 1));
    }

    /**
     * Covers the visible part of a locked owner's rows with one block. The lock is centred on the
     * owner's full row range rather than only its visible part, so it scrolls with the rows. It is
     * skipped once it would lie wholly outside the grid, and is drawn clipped to the block.
     */
    private void renderLockedCapacityOwner(GuiGraphics g, int owner) {
        int rowsPerCapacity = MyriadStorageResolver.rowsPerOwner();
        int firstRow = owner * rowsPerCapacity;
        int lastRow = firstRow + rowsPerCapacity - 1;
        int firstVisible = Math.max(firstRow, rowOffset);
        int lastVisible = Math.min(lastRow, rowOffset + VISIBLE_ROWS - 1);
        if (firstVisible > lastVisible) return;

        int gridLeft = f_97735_ + 126;
        int top = f_97736_ + 20 + (firstVisible - rowOffset) * 18 - 1;
        int bottom = f_97736_ + 20 + (lastVisible - rowOffset + 1) * 18 + 1;
        g.m_280509_(gridLeft - 1, top, gridLeft + 8 * 18 + 1, bottom, CARD_TINT);

        float exactMiddle = f_97736_ + 20 + (firstRow - rowOffset) * 18.0F + rowsPerCapacity * 18.0F / 2.0F;
        int lockY = Math.round(exactMiddle - 16.0F / 2.0F);
        int viewportTop = f_97736_ + 20 - 1;
        int viewportBottom = viewportTop + 8 * 18 - 1;
        if (lockY + 16 <= viewportTop || lockY >= viewportBottom) return;

        int lockX = gridLeft + 8 * 18 / 2 - 16 / 2;
        g.m_280588_(gridLeft - 1, top, gridLeft + 8 * 18 + 1, bottom);
        g.m_280163_(LOCK_TEXTURE, lockX, lockY, 0, 0, 16, 16, 16, 16);
        g.m_280618_();
    }

    /**
     * The three extension slots are stacked 36 pixels apart starting at y 65, matching
     * extensionAt. Above them, the policy port draws three dot-and-bar rows. Its outline uses the
     * selection colour while the policy page is open, and the lock covers it until the item is
     * awakened.
     */
    private void renderExtensions(GuiGraphics g) {
        for (int i = 0; i < 3; i++) {
            ItemStack stack = MyriadTesseractItem.getExtension(f_97732_.myriad(), i);
            int x = f_97735_ + 284, y = f_97736_ + 65 + i * 36;
            if (!stack.m_41619_()) g.m_280480_(stack, x, y);
        }
        int px = f_97735_ + 284 - 1, py = f_97736_ + 28;
        g.m_280509_(px, py, px + 18, py + 18, 0xFF25282A);
        g.m_280637_(px, py, 18, 18, page == Page.POLICY ? SELECTION_LINE : SEPARATOR_LINE);
        for (int i = 0; i < 3; i++) {
            g.m_280509_(px + 3, py + 4 + i * 4, px + 5, py + 6 + i * 4, 0xFFE17889);
            g.m_280509_(px + 7, py + 4 + i * 4, px + 14, py + 5 + i * 4, 0xFFD9CBE2);
        }
        if (!MyriadAwakening.isAwakened(f_97732_.myriad())) {
            g.m_280163_(LOCK_TEXTURE, px + 1, py + 1, 0, 0, 16, 16, 16, 16);
        }
    }

    /**
     * Roster left panel: the selected slot's model and details, or a placeholder when the
     * selection has no preview.
     */
    private void renderSelection(GuiGraphics g, float partial) {
        tintLeftPanel(g);
        ServantPreview preview = selectedPreview();
        if (preview == null) {
            g.m_280653_(f_96547_, Component.m_237115_("gui.goeticlegacy.myriad.no_selection"), f_97735_ + 60, f_97736_ + 104, 0xFF776C80);
            return;
        }
        renderSelectedModel(g, preview, partial, 22, 33, 88);
        ServantInfoRenderer.rosterDetails(g, preview, f_97735_ + 15, f_97736_ + 97, 90, selectedRow, selectedColumn);
    }

    /**
     * The type sub-page shows help text and the add/blocked toggle. The unit sub-page shows the
     * selected servant's model, a status line in which a unit block takes precedence over a type
     * block, any system reason, and two buttons. Button positions here must match the hit tests in
     * m_6375_.
     */
    private void renderPolicyPanel(GuiGraphics g, float partial) {
        int x = f_97735_ + 11;
        tintLeftPanel(g);
        g.m_280637_(x, f_97736_ + 20, 98, 145, 0xFF9D76B8);
        drawButton(g, 15, 24, 43, Component.m_237115_("gui.goeticlegacy.myriad.policy.type"), policyPage == PolicyPage.TYPE);
        drawButton(g, 60, 24, 43, Component.m_237115_("gui.goeticlegacy.myriad.policy.unit"), policyPage == PolicyPage.UNIT);
        if (policyPage == PolicyPage.TYPE) {
            g.m_280554_(f_96547_, Component.m_237115_("gui.goeticlegacy.myriad.policy.type_help"), x + 7, f_97736_ + 50, 84, 0xFFD9CBE2);
            drawButton(g, 15, 140, 90, Component.m_237115_(addingTypes
                    ? "gui.goeticlegacy.myriad.policy.show_blocked" : "gui.goeticlegacy.myriad.policy.add_stored"), false);
            return;
        }
        ServantPreview preview = selectedPreview();
        if (preview == null) {
            g.m_280554_(f_96547_, Component.m_237115_("gui.goeticlegacy.myriad.policy.select"), x + 8, f_97736_ + 65, 82, 0xFF8D8297);
            return;
        }
        renderSelectedModel(g, preview, partial, 43, 54, 94);
        var entry = entryAt(selectedRow, selectedColumn);
        boolean blocked = entry != null && MyriadSanctuaryPolicy.isUnitBlocked(entry.data());
        boolean typeBlocked = entry != null && MyriadSanctuaryPolicy.isTypeBlocked(f_97732_.myriad(), entry.data());
        Component status = Component.m_237115_(blocked
                ? "gui.goeticlegacy.myriad.policy.status.unit_blocked"
                : typeBlocked ? "gui.goeticlegacy.myriad.policy.status.type_blocked"
                : "gui.goeticlegacy.myriad.policy.status.no_player_rule");
        g.m_280137_(f_96547_, f_96547_.m_92834_(status.getString(), 90),
                f_97735_ + 60, f_97736_ + 99, blocked || typeBlocked ? 0xFFE49A66 : 0xFF8EE29B);
        String systemReason = entry == null ? null : systemReasonKey(entry);
        if (systemReason != null) {
            g.m_280137_(f_96547_, f_96547_.m_92834_(Component.m_237115_(systemReason).getString(), 90),
                    f_97735_ + 60, f_97736_ + 112, 0xFF9AA6B8);
        }
        drawButton(g, 15, 126, 90, Component.m_237115_(blocked
                ? "gui.goeticlegacy.myriad.policy.unit_allow" : "gui.goeticlegacy.myriad.policy.unit_block"), false);
        drawButton(g, 15, 145, 90, Component.m_237115_("gui.goeticlegacy.myriad.policy.type_rules"), false);
    }

    /**
     * Shared by both panels with different bounds. The model is clipped between top and bottom,
     * and its height is limited to (bottom - top - 4) / 1.2. Example: top 33 and bottom 88 give 51
     * / 1.2 = 42.5.
     */
    private void renderSelectedModel(GuiGraphics g, ServantPreview preview, float partial, int nameY,
                                     int top, int bottom) {
        g.m_280653_(f_96547_, preview.name(), f_97735_ + 60, f_97736_ + nameY, 0xFFFFE7A0);
        g.m_280588_(f_97735_ + 14, f_97736_ + top, f_97735_ + 106, f_97736_ + bottom);
        float rotation = f_96541_.f_91073_ == null ? 15F
                : (f_96541_.f_91073_.m_46467_() + partial) * 0.6F;
        float maxHeight = (bottom - top - 4) / PREVIEW_HEADROOM;
        ServantPreviewRenderer.render(g, preview, f_97735_ + 60, f_97736_ + bottom - 1, 62, maxHeight, rotation, 1.0F);
        g.m_280618_();
    }

    /**
     * Clamps policyScroll to the current row count, because the rows depend on the blacklist and
     * the query. It then draws up to six rows, each with a name and an add or remove button, plus
     * a range line such as 4–9 / 9 for scroll 3 of 9 rows, or 0–0 / 0 when empty.
     */
    private void renderTypeList(GuiGraphics g) {
        int x = f_97735_ + 126;
        int y = f_97736_ + TYPE_LIST_Y;
        g.m_280509_(x - 1, f_97736_ + 20 - 1, x + 18 * 8, f_97736_ + 164, TYPE_LIST_TINT);
        var rows = typeRows();
        policyScroll = Math.min(policyScroll, Math.max(0, rows.size() - TYPE_ROWS));
        if (rows.isEmpty()) {
            g.m_280554_(f_96547_, Component.m_237115_(addingTypes
                    ? "gui.goeticlegacy.myriad.policy.stored_empty"
                    : "gui.goeticlegacy.myriad.policy.type_empty"), x + 8, y + 30, 126, 0xFFB7BEC0);
        }
        for (int i = 0; i < TYPE_ROWS && policyScroll + i < rows.size(); i++) {
            ResourceLocation type = rows.get(policyScroll + i).type();
            int rowY = y + i * 18;
            g.m_280509_(x + 1, rowY + 1, x + 141, rowY + 17, i % 2 == 0 ? 0x554F3C5C : 0x555A4668);
            EntityType<?> entityType = registeredType(type);
            // Ids not found in the entity registry fall back to the raw id text.
            Component name = entityType == null ? Component.m_237113_(type.toString()) : entityType.m_20676_();
            g.m_280056_(f_96547_, f_96547_.m_92834_(name.getString(), 88), x + 6, rowY + 5, 0xFFD9CBE2, false);
            drawButton(g, 224, TYPE_LIST_Y + i * 18 + 2, 42, Component.m_237115_(addingTypes
                    ? "gui.goeticlegacy.myriad.policy.add" : "gui.goeticlegacy.myriad.policy.remove"), false);
        }
        g.m_280137_(f_96547_, (rows.isEmpty() ? 0 : policyScroll + 1) + "\u2013"
                + Math.min(policyScroll + TYPE_ROWS, rows.size()) + " / " + rows.size(), x + 71, f_97736_ + 154, 0xFFB7BEC0);
    }

    /**
     * While dragging, the dragged servant follows the cursor, drawn with a 400 z offset so it sits
     * above the grid, and no tooltips are shown. Otherwise tooltip sources are tried in order:
     * grid cell, policy port, type row, unit toggle help, then a filled extension slot. The first
     * match wins.
     */
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderMouseX = mouseX;
        renderMouseY = mouseY;
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partial);
        if (dragging && pressedAddress != null) {
            ServantPreview preview = previews.get(f_97732_.myriad(), pressedAddress.globalRow(), pressedAddress.column());
            if (preview != null) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
                ServantPreviewRenderer.render(g, preview, mouseX, mouseY + 8, 20, 18, 20, 0.72F);
                g.m_280653_(f_96547_, preview.name(), mouseX, mouseY + 11, 0xEFFFFFFF);
                g.m_280168_().m_85849_();
            }
            return;
        }
        int[] cell = addressAt(mouseX, mouseY);
        if (cell != null && !(page == Page.POLICY && policyPage == PolicyPage.TYPE)) {
            // Hovering any cell of a wide entry is mapped by anchorAt to the cell its preview is
            // keyed on within that row.
            MyriadAddress anchor = anchorAt(cell[0], cell[1]);
            var tooltip = ServantInfoRenderer.tooltip(
                    previews.get(f_97732_.myriad(), anchor.globalRow(), anchor.column()), anchor.globalRow(), anchor.column());
            var entry = entryAt(anchor.globalRow(), anchor.column());
            // On the policy page, the hover tooltip gains the same block and system-reason lines
            // as the unit panel.
            if (page == Page.POLICY && entry != null) {
                if (MyriadSanctuaryPolicy.isUnitBlocked(entry.data())) {
                    tooltip.add(Component.m_237115_("gui.goeticlegacy.myriad.policy.status.unit_blocked"));
                }
                if (MyriadSanctuaryPolicy.isTypeBlocked(f_97732_.myriad(), entry.data())) {
                    tooltip.add(Component.m_237115_("gui.goeticlegacy.myriad.policy.status.type_blocked"));
                }
                String systemReason = systemReasonKey(entry);
                if (systemReason != null) tooltip.add(Component.m_237115_(systemReason));
            }
            if (!tooltip.isEmpty()) g.m_280666_(f_96547_, tooltip, mouseX, mouseY);
        } else if (policyPortAt(mouseX, mouseY)) g.m_280666_(f_96547_, List.of(
                Component.m_237115_(MyriadAwakening.isAwakened(f_97732_.myriad())
                        ? "gui.goeticlegacy.myriad.policy.title" : "gui.goeticlegacy.myriad.protection_locked"),
                Component.m_237115_("gui.goeticlegacy.myriad.policy.effect")), mouseX, mouseY);
        else if (page == Page.POLICY && policyPage == PolicyPage.TYPE
                && typeIndexAt(mouseX, mouseY) >= 0) {
            // typeIndexAt can point past the end of the list, so the index is checked against the
            // rows first.
            var rows = typeRows();
            int index = typeIndexAt(mouseX, mouseY);
            if (index < rows.size()) {
                ResourceLocation type = rows.get(index).type();
                EntityType<?> entityType = registeredType(type);
                g.m_280666_(f_96547_, List.of(
                        entityType == null ? Component.m_237113_(type.toString()) : entityType.m_20676_(),
                        Component.m_237113_(type.toString())), mouseX, mouseY);
            }
        } else if (page == Page.POLICY && buttonAt(mouseX, mouseY, 15, 126, 90)) {
            g.m_280557_(f_96547_, Component.m_237115_("gui.goeticlegacy.myriad.policy.unit_help"), mouseX, mouseY);
        } else if (extensionAt(mouseX, mouseY) >= 0 && !MyriadTesseractItem.getExtension(f_97732_.myriad(), extensionAt(mouseX, mouseY)).m_41619_()) {
            g.m_280153_(f_96547_, MyriadTesseractItem.getExtension(f_97732_.myriad(), extensionAt(mouseX, mouseY)), mouseX, mouseY);
        }
    }

    /**
     * Checks run in a fixed order and the first match consumes the click: tabs, policy buttons,
     * policy port, loot button, extension slots, scrollbar, then grid cells. Anything else goes to
     * the superclass.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && buttonAt(mouseX, mouseY, 8, TAB_Y, 50)) { page = Page.ROSTER; updateSearchVisibility(); cancelDrag(); return true; }
        if (button == 0 && page == Page.ROSTER && buttonAt(mouseX, mouseY, 62, TAB_Y, 50)) {
            // Compact sends the item's layout revision and clears cached previews, because the
            // slots they were keyed on can change.
            ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.compact(MyriadLayoutService.revision(f_97732_.myriad())));
            previews.clear();
            return true;
        }
        if (page == Page.POLICY) {
            if (button == 0 && buttonAt(mouseX, mouseY, 15, 24, 43)) { policyPage = PolicyPage.TYPE; updateSearchVisibility(); return true; }
            if (button == 0 && buttonAt(mouseX, mouseY, 60, 24, 43)) { policyPage = PolicyPage.UNIT; updateSearchVisibility(); return true; }
            if (policyPage == PolicyPage.TYPE) {
                // Switching modes clears the query, and the box's responder resets the scroll to 0
                // as well.
                if (button == 0 && buttonAt(mouseX, mouseY, 15, 140, 90)) {
                    addingTypes = !addingTypes;
                    policyScroll = 0;
                    typeSearch.m_94144_("");
                    return true;
                }
                // index already includes policyScroll, so the button's on-screen row is index -
                // policyScroll.
                int index = typeIndexAt(mouseX, mouseY);
                var typeRows = typeRows();
                if (button == 0 && index >= 0 && index < typeRows.size()
                        && buttonAt(mouseX, mouseY, 224, TYPE_LIST_Y + (index - policyScroll) * 18 + 2, 42)) {
                    var row = typeRows.get(index);
                    // In add mode the request carries the address of the first stored servant of
                    // that type found by typeRows. In blocked mode it carries the type id.
                    if (addingTypes) ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.toggleType(row.address(), MyriadLayoutService.revision(f_97732_.myriad())));
                    else ModNetwork.INSTANCE.sendToServer(new PacketMyriadTypeRule(
                            row.type(), MyriadLayoutService.revision(f_97732_.myriad())));
                    return true;
                }
            } else {
                // Unit-page buttons act only when the selection resolves to a preview.
                MyriadAddress selected = selectedAddress();
                if (button == 0 && selected != null && buttonAt(mouseX, mouseY, 15, 126, 90)) {
                    ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.toggle(
                            selected, MyriadLayoutService.revision(f_97732_.myriad())));
                    return true;
                }
                if (button == 0 && selected != null && buttonAt(mouseX, mouseY, 15, 145, 90)) {
                    policyPage = PolicyPage.TYPE;
                    addingTypes = false;
                    policyScroll = 0;
                    updateSearchVisibility();
                    return true;
                }
            }
        }
        if (button == 0 && policyPortAt(mouseX, mouseY)) { openPolicy(); return true; }
        if (button == 0 && f_97732_.hasLegacyLoot() && MyriadAwakening.isAwakened(f_97732_.myriad())
                && buttonAt(mouseX, mouseY, 126, TAB_Y, 142)) {
            ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.OPEN_LOOT, 0));
            return true;
        }
        int extension = extensionAt(mouseX, mouseY);
        if (button == 0 && extension >= 0) {
            ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.OPEN_EXTENSIONS, extension));
            return true;
        }
        // The scrollbar is ignored on the type page and when every row fits. Pressing on the thumb
        // keeps the grab point; pressing the track centres the thumb on the cursor with offset 7.
        if (button == 0 && (page != Page.POLICY || policyPage != PolicyPage.TYPE)
                && maxRowOffset() > 0 && scrollbarAt(mouseX, mouseY)) {
            int thumbY = scrollbarThumbY();
            scrollbarGrabOffset = mouseY >= thumbY && mouseY < thumbY + SCROLL_THUMB_HEIGHT
                    ? (int) mouseY - thumbY
                    : SCROLL_THUMB_HEIGHT / 2;
            draggingScrollbar = true;
            updateScrollbar(mouseY);
            return true;
        }
        int[] cell = addressAt(mouseX, mouseY);
        if (cell != null && !(page == Page.POLICY && policyPage == PolicyPage.TYPE)) {
            MyriadAddress address = anchorAt(cell[0], cell[1]);
            // A click on a row without storage is consumed and does nothing.
            if (!MyriadStorageResolver.rowExists(f_97732_.myriad(), address.globalRow())) return true;
            if (button == 0 && entryAt(address.globalRow(), address.column()) != null) {
                // On the roster, a press on an entry only records its point, and the release
                // decides between select and move. On the policy page the entry is selected at
                // once.
                if (page == Page.ROSTER) { pressedAddress = address; pressX = mouseX; pressY = mouseY; dragging = false; }
                else select(address);
                return true;
            }
            // Clicking an empty cell on the roster makes that row active.
            if (button == 0 && page == Page.ROSTER) { setActiveRow(cell[0]); return true; }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Holding the scrollbar moves it directly. For an entry press, the drag flag is set once the
     * squared distance reaches 16, so smaller jitter still ends as a click.
     */
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (button == 0 && draggingScrollbar) {
            updateScrollbar(mouseY);
            return true;
        }
        if (button == 0 && pressedAddress != null) {
            double deltaX = mouseX - pressX, deltaY = mouseY - pressY;
            if (deltaX * deltaX + deltaY * deltaY >= DRAG_DISTANCE_SQUARED) dragging = true;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    /**
     * A drag released on a cell that canDrop accepts sends a move with the revision and selects
     * locally where the entry lands. That is the target cell if it was empty, or the anchor of the
     * entry occupying it. A press released without dragging selects the pressed entry. Either way
     * the press state is cleared.
     */
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        if (button == 0 && pressedAddress != null) {
            if (dragging) {
                var cell = addressAt(mouseX, mouseY);
                if (cell != null) {
                    MyriadAddress target = new MyriadAddress(cell[0], cell[1]);
                    if (canDrop(target)) {
                        ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.move(pressedAddress,
                                target, MyriadLayoutService.revision(f_97732_.myriad())));
                        MyriadAddress landingLocal = entryAt(cell[0], cell[1]) == null
                                ? target : anchorAt(cell[0], cell[1]);
                        selectLocal(landingLocal);
                        previews.clear();
                    }
                }
            } else select(pressedAddress);
            cancelDrag();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Scrolls one row per wheel event, opposite to the sign of scrollY, clamped to the valid
     * range. The type list scrolls only with the cursor over it. The grid scrolls only over a cell
     * (not a gap) and when rows overflow, and a grid scroll also drops any pending press.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        if (page == Page.POLICY && policyPage == PolicyPage.TYPE && typeIndexAt(mouseX, mouseY) >= 0) {
            policyScroll = Math.max(0, Math.min(Math.max(0, typeRows().size() - TYPE_ROWS), policyScroll - (int) Math.signum(scrollY)));
            return true;
        }
        if (page == Page.POLICY && policyPage == PolicyPage.TYPE
                || addressAt(mouseX, mouseY) == null || maxRowOffset() <= 0) {
            return super.m_6050_(mouseX, mouseY, scrollY);
        }
        rowOffset = Math.max(0, Math.min(maxRowOffset(), rowOffset - (int) Math.signum(scrollY)));
        cancelDrag();
        return true;
    }

    /**
     * Moves the active row if that row exists, writes the column to the item's tag under
     * selectedColumn, and tells the server with SELECT_COLUMN.
     */
    private void select(MyriadAddress address) {
        setActiveRow(address.globalRow());
        selectedRow = address.globalRow();
        selectedColumn = address.column();
        f_97732_.myriad().m_41784_().m_128405_("selectedColumn", selectedColumn);
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.SELECT_COLUMN, selectedColumn));
    }

    /**
     * Sets the same local state as select but sends no packets. It is called right after a move
     * request has been sent.
     */
    private void selectLocal(MyriadAddress address) {
        selectedRow = address.globalRow();
        selectedColumn = address.column();
        MyriadStorageResolver.setActiveRow(f_97732_.myriad(), selectedRow);
        f_97732_.myriad().m_41784_().m_128405_("selectedColumn", selectedColumn);
        ensureRowVisible(selectedRow);
    }

    /**
     * Rows without storage are ignored. Otherwise the item's active row is updated, the server is
     * told with SET_ROW, and the row is scrolled into view.
     */
    private void setActiveRow(int row) {
        if (!MyriadStorageResolver.rowExists(f_97732_.myriad(), row)) return;
        MyriadStorageResolver.setActiveRow(f_97732_.myriad(), row);
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.SET_ROW, row));
        ensureRowVisible(row);
    }

    /**
     * Simulates the move as a swap on the maps returned by m_6426_(). The dragged entry and any
     * entry at the target are removed; the dragged one must then fit at the target start, and the
     * displaced one back at the dragged one's start. Two resolutions count as the same storage
     * when both are internal, or both external with the same extension index. Dropping an entry
     * onto its own start is refused.
     */
    private boolean canDrop(MyriadAddress target) {
        if (pressedAddress == null || !MyriadStorageResolver.rowExists(f_97732_.myriad(), target.globalRow())) return false;
        var source = MyriadStorageResolver.resolve(f_97732_.myriad(), pressedAddress);
        var destination = MyriadStorageResolver.resolve(f_97732_.myriad(), target);
        if (source == null || destination == null) return false;
        boolean sameStorage = source.internal() == destination.internal()
                && (source.internal() || source.extensionIndex() == destination.extensionIndex());
        var sourceEntry = EsotericTesseractAdapter.covering(source.storage(), source.localSlot());
        if (sourceEntry == null) return false;
        var sourceMap = source.storage().m_6426_();
        // Within one storage both checks use a single map, so removing both keys frees both
        // footprints before fitting.
        var destinationMap = sameStorage ? sourceMap : destination.storage().m_6426_();
        var destinationEntry = EsotericTesseractAdapter.covering(destinationMap, destination.localSlot());
        if (sameStorage && destinationEntry != null && sourceEntry.start() == destinationEntry.start()) return false;
        if (sameStorage) {
            sourceMap.m_128473_(sourceEntry.key());
            if (destinationEntry != null) sourceMap.m_128473_(destinationEntry.key());
            int destinationStart = destinationEntry == null ? destination.localSlot() : destinationEntry.start();
            return EsotericTesseractAdapter.canFit(sourceMap, destinationStart, sourceEntry.width())
                    && (destinationEntry == null || EsotericTesseractAdapter.canFit(sourceMap, sourceEntry.start(), destinationEntry.width()));
        }
        sourceMap.m_128473_(sourceEntry.key());
        if (destinationEntry != null) destinationMap.m_128473_(destinationEntry.key());
        int destinationStart = destinationEntry == null ? destination.localSlot() : destinationEntry.start();
        if (!EsotericTesseractAdapter.canFit(destinationMap, destinationStart, sourceEntry.width())) return false;
        return destinationEntry == null
                || EsotericTesseractAdapter.canFit(sourceMap, sourceEntry.start(), destinationEntry.width());
    }

    private ServantPreview selectedPreview() {
        return previews.get(f_97732_.myriad(), selectedRow, selectedColumn);
    }

    private void tintLeftPanel(GuiGraphics g) {
        g.m_280509_(f_97735_ + 9, f_97736_ + 19, f_97735_ + 111, f_97736_ + 167 - 1, LEFT_PANEL_TINT);
    }

    /**
     * Reasons are checked in order: temporary record first, then the never-protect tag, then the
     * no-heal tag. The result is null when none apply. A ServantType that does not parse, or is
     * not registered, yields no tag reason.
     */
    private String systemReasonKey(EsotericTesseractAdapter.Entry entry) {
        if (MyriadSanctuaryPolicy.isTemporaryRecord(entry.data())) {
            return "gui.goeticlegacy.myriad.policy.status.temporary";
        }
        ResourceLocation typeId = ResourceLocation.m_135820_(entry.data().m_128461_("ServantType"));
        EntityType<?> type = typeId == null ? null : registeredType(typeId);
        if (type != null && type.m_204039_(MyriadSanctuaryPolicy.NEVER_PROTECT)) {
            return "gui.goeticlegacy.myriad.policy.status.data_pack";
        }
        if (type != null && type.m_204039_(ModTags.EntityTypes.NO_HEAL_SERVANTS)) {
            return "gui.goeticlegacy.myriad.policy.status.unsupported";
        }
        return null;
    }

    /**
     * Null whenever the selected cell has no preview, which disables the unit-page buttons.
     */
    private MyriadAddress selectedAddress() {
        return selectedPreview() == null ? null : new MyriadAddress(selectedRow, selectedColumn);
    }

    /**
     * address is null in blocked mode. In add mode it points to one stored servant of that type.
     */
    private record TypeRow(ResourceLocation type, MyriadAddress address) {}

    /**
     * The TreeMap keeps rows sorted by id, and putIfAbsent keeps the first address met while
     * scanning owners 0 to 3. The query is trimmed, lower-cased with Locale.ROOT and matched as a
     * substring of the id or the display name. An empty query keeps every row.
     */
    private List<TypeRow> typeRows() {
        var blacklist = MyriadSanctuaryPolicy.typeBlacklist(f_97732_.myriad());
        var types = new TreeMap<ResourceLocation, MyriadAddress>();
        if (addingTypes) {
            for (int owner = 0; owner < 4; owner++) {
                var owner_resolved = MyriadStorageResolver.resolveOwner(f_97732_.myriad(), owner);
                if (owner_resolved == null) continue;
                for (var entry : EsotericTesseractAdapter.entries(owner_resolved.storage())) {
                    ResourceLocation id = ResourceLocation.m_135820_(entry.data().m_128461_("ServantType"));
                    if (id != null && !blacklist.contains(id) && ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                        types.putIfAbsent(id, MyriadStorageResolver.addressFor(owner, entry.start()));
                    }
                }
            }
        } else for (var id : blacklist) types.put(id, null);
        String query = typeSearch == null ? "" : typeSearch.m_94155_().strip().toLowerCase(Locale.ROOT);
        List<TypeRow> rows = new ArrayList<>();
        types.forEach((id, address) -> {
            EntityType<?> type = registeredType(id);
            if (query.isEmpty() || id.toString().toLowerCase(Locale.ROOT).contains(query)
                    || (type != null && type.m_20676_().getString().toLowerCase(Locale.ROOT).contains(query))) {
                rows.add(new TypeRow(id, address));
            }
        });
        return rows;
    }

    private static EntityType<?> registeredType(ResourceLocation id) {
        return ForgeRegistries.ENTITY_TYPES.containsKey(id) ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
    }

    /**
     * Returns an absolute index, policyScroll plus the row under the cursor, which can exceed the
     * list size. It returns -1 outside the 142 by 108 list area.
     */
    private int typeIndexAt(double mx, double my) {
        int x = (int) mx - f_97735_ - 126, y = (int) my - f_97736_ - TYPE_LIST_Y;
        return x >= 0 && x < 142 && y >= 0 && y < TYPE_ROWS * 18 ? policyScroll + y / 18 : -1;
    }

    /**
     * For a cell covered by an entry, returns the column where that entry starts within this row,
     * or column 0 when it began on an earlier row. Empty cells map to themselves. Example: an
     * entry at start 5 with width 6 covers slots 5 to 10. The cell at local slot 10 (column 2)
     * gives rowStart 8 and max(5, 8) - 8 = 0, while column 7 of the first row gives 5.
     */
    private MyriadAddress anchorAt(int row, int col) {
        var resolved = MyriadStorageResolver.resolve(f_97732_.myriad(), new MyriadAddress(row, col));
        var entry = resolved == null ? null : EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
        if (entry == null) return new MyriadAddress(row, col);
        int rowStart = resolved.localSlot() - col;
        int representative = Math.max(entry.start(), rowStart) - rowStart;
        return new MyriadAddress(row, Math.max(0, Math.min(7, representative)));
    }

    private EsotericTesseractAdapter.Entry entryAt(int row, int col) {
        var resolved = MyriadStorageResolver.resolve(f_97732_.myriad(), new MyriadAddress(row, col));
        return resolved == null ? null : EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
    }

    /**
     * Each cell is 16 pixels followed by a 2-pixel gap, and points in a gap return null. Example:
     * an x offset of 37 gives column 2 (37 % 18 = 1), while 34 falls in a gap (34 % 18 = 16). The
     * result is {global row, column}.
     */
    private int[] addressAt(double mx, double my) {
        int x = (int) mx - f_97735_ - 126, y = (int) my - f_97736_ - 20;
        if (x < 0 || y < 0) return null;
        int column = x / 18, row = y / 18;
        return column < 8 && row < VISIBLE_ROWS && x % 18 < 16 && y % 18 < 16 ? new int[]{rowOffset + row, column} : null;
    }

    private boolean rowVisible(int row) {
        return row >= rowOffset && row < rowOffset + VISIBLE_ROWS;
    }

    /**
     * Zero when all rows fit, which hides and disables the scrollbar.
     */
    private int maxRowOffset() {
        return Math.max(0, MyriadStorageResolver.maxRows() - VISIBLE_ROWS);
    }

    /**
     * Math.max(1, ...) avoids dividing by zero when nothing scrolls.
     */
    private int scrollbarThumbY() {
        int travel = SCROLL_HEIGHT - SCROLL_THUMB_HEIGHT;
        return f_97736_ + 20 + Math.round(travel * rowOffset / (float) Math.max(1, maxRowOffset()));
    }

    private boolean scrollbarAt(double mouseX, double mouseY) {
        return mouseX >= f_97735_ + SCROLL_X && mouseX < f_97735_ + SCROLL_X + SCROLL_WIDTH
                && mouseY >= f_97736_ + 20 && mouseY < f_97736_ + 20 + SCROLL_HEIGHT;
    }

    /**
     * Maps the thumb top (cursor minus grab offset) linearly onto 0..max and rounds. Example: max
     * 6, grab offset 7 and the cursor 71 pixels below the grid top give (71 - 7) / 129 × 6 = 2.98,
     * so rowOffset becomes 3.
     */
    private void updateScrollbar(double mouseY) {
        int max = maxRowOffset();
        if (max <= 0) return;
        int travel = SCROLL_HEIGHT - SCROLL_THUMB_HEIGHT;
        double progress = (mouseY - (f_97736_ + 20) - scrollbarGrabOffset) / Math.max(1, travel);
        rowOffset = Math.max(0, Math.min(max, (int) Math.round(progress * max)));
    }

    private void clampRowOffset() {
        rowOffset = Math.max(0, Math.min(maxRowOffset(), rowOffset));
    }

    /**
     * Scrolls only as far as needed. Example: row 10 with rowOffset 0 gives 10 - 8 + 1 = 3, then
     * clamps.
     */
    private void ensureRowVisible(int row) {
        if (row < rowOffset) rowOffset = row;
        else if (row >= rowOffset + VISIBLE_ROWS) rowOffset = row - VISIBLE_ROWS + 1;
        clampRowOffset();
    }

    /**
     * An active button uses the hover texture and the selection text colour. Coordinates are
     * relative to the screen origin, and the 14-pixel height matches buttonAt.
     */
    private void drawButton(GuiGraphics g, int x, int y, int width, Component text, boolean active) {
        int sx = f_97735_ + x, sy = f_97736_ + y;
        boolean hovered = active || buttonAt(renderMouseX, renderMouseY, x, y, width);
        g.m_280260_(SLIDER_TEXTURE, sx, sy, width, 14, 4, 184, 20, 0, hovered ? 20 : 0);
        g.m_280137_(f_96547_, f_96547_.m_92834_(text.getString(), width - 4),
                sx + width / 2, sy + 3, active ? SELECTION_LINE : 0xFFB7BEC0);
    }

    private boolean buttonAt(double mx, double my, int x, int y, int width) {
        return mx >= f_97735_ + x && mx < f_97735_ + x + width && my >= f_97736_ + y && my < f_97736_ + y + 14;
    }

    /**
     * Each slot has an 18 by 18 hit box starting one pixel left of and above the drawn item. The
     * first slot whose vertical range holds the cursor is returned.
     */
    private int extensionAt(double mx, double my) {
        int x = (int) mx - f_97735_ - 284;
        if (x < -1 || x >= 17) return -1;
        for (int i = 0; i < 3; i++) {
            int y = (int) my - f_97736_ - 65 - i * 36;
            if (y >= -1 && y < 17) return i;
        }
        return -1;
    }

    /**
     * Matches the 18 by 18 box drawn for the port in renderExtensions.
     */
    private boolean policyPortAt(double mx, double my) {
        return mx >= f_97735_ + 284 - 1 && mx < f_97735_ + 284 + 17 && my >= f_97736_ + 28 && my < f_97736_ + 46;
    }

    private void cancelDrag() {
        pressedAddress = null;
        dragging = false;
        draggingScrollbar = false;
    }

    /**
     * m_7379_ clears any press or drag before the superclass handling.
     */
    @Override public void m_7379_() { cancelDrag(); super.m_7379_(); }
    /**
     * m_7861_ clears cached previews before the superclass handling.
     */
    @Override public void m_7861_() { previews.clear(); super.m_7861_(); }
}
