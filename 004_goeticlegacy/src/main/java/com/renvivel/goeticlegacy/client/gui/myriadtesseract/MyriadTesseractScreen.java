/*
 * Client screen for the myriad tesseract item: it draws an eight-column, scrollable grid of stored
 * servant entries across up to four owners, a left panel with the selected entry's model and
 * details, and a policy view for blocking single units or whole entity types. Each frame reads
 * layout straight from the menu's myriad() stack through MyriadStorageResolver and
 * EsotericTesseractAdapter, so the screen keeps only view state: scroll offsets, selection, and an
 * in-progress press or drag. Mouse handlers turn presses into drags only after a small movement
 * and check drops locally with canDrop. They then send network packets that carry the stack's
 * current layout revision. After compact and move requests the preview cache is cleared so models
 * are rebuilt from the updated stack.
 */
package com.renvivel.goeticlegacy.client.gui.myriadtesseract;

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

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Grid geometry shared by every render and hit-test helper: the grid's top-left is 126, 20 from
 * the f_97735_, f_97736_ origin, cells are 16 px with an 18 px pitch, and there are 8 columns by
 * VISIBLE_ROWS rows.
 */
public class MyriadTesseractScreen extends AbstractContainerScreen<MyriadTesseractMenu> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/myriad_tesseract_gui.png");
    private static final ResourceLocation DISABLED_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy",
                    "textures/gui/disabled.png"
            );
    private static final ResourceLocation LOCK_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy",
                    "textures/gui/night_cube_gui_lock.png"
            );
    private static final ResourceLocation SLIDER_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy",
                    "textures/gui/myriad_tesseract_gui_slider.png"
            );
    private static final ResourceLocation SCROLL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy",
                    "textures/gui/myriad_tesseract_gui_scroll.png"
            );
    private static final int LEFT_PANEL_TINT = 0xD01C1A1A;
    private static final int TYPE_LIST_TINT = 0xC82A2928;
    private static final int TAB_Y = 171;
    /**
     * Squared pixel distance a held press must travel before it counts as a drag: 16 means 4 px,
     * so small jitter on a click still selects instead of moving.
     */
    private static final int DRAG_DISTANCE_SQUARED = 16;
    /** Rows shown in the grid viewport. */
    private static final int VISIBLE_ROWS = 8;
    /**
     * Scrollbar track sits at x 271 beside the grid; its 143 px height minus the 14 px thumb
     * leaves 129 px of thumb travel.
     */
    private static final int SCROLL_X = 271;
    private static final int SCROLL_WIDTH = 8;
    private static final int SCROLL_HEIGHT = 143;
    private static final int SCROLL_THUMB_HEIGHT = 14;
    /** Headroom factor applied when fitting the selected model's height. */
    private static final float PREVIEW_HEADROOM = 1.2F;
    /** Card fill and grid line colours (ARGB). */
    private static final int CARD_TINT = 0xFF171A1B;
    /**
     * Boundary colours in priority order, as cornerColor resolves them: selection over active row
     * over plain separator.
     */
    private static final int SEPARATOR_LINE = 0xFFAAB7B8;
    private static final int ACTIVE_ROW_LINE = 0xFFD0A63B;
    private static final int SELECTION_LINE = 0xFFE8C35B;
    private enum Page { ROSTER, POLICY }
    private enum PolicyPage { UNIT, TYPE }

    /**
     * Cache of servant models keyed by row and column of the myriad stack; it is cleared whenever
     * a request may change the layout, so stale models are not drawn at old positions.
     */
    private final ServantPreviewCache previews = new ServantPreviewCache();
    private int selectedRow;
    private int selectedColumn;

    /**
     * First visible index in the sorted blocked-type list; clamped again each time the list is
     * drawn, because the list can shrink between frames.
     */
    private int policyScroll;
    /**
     * Global index of the top grid row shown; kept within 0 to maxRowOffset() by clampRowOffset
     * and the scroll handlers.
     */
    private int rowOffset;
    private Page page = Page.ROSTER;
    private PolicyPage policyPage = PolicyPage.UNIT;
    /**
     * Anchor address of the entry under a left press on the roster page; non-null from press until
     * release or cancelDrag, and dragging turns true only once the pointer has moved far enough.
     */
    private MyriadAddress pressedAddress;
    private double pressX;
    private double pressY;
    private boolean dragging, draggingScrollbar;
    private int scrollbarGrabOffset;
    /**
     * Pointer position captured at the start of each frame, so render helpers that get no mouse
     * arguments can still show hover states.
     */
    private int renderMouseX, renderMouseY;

    /**
     * Starts with the selection on the menu's active row and the column stored on the stack, then
     * scrolls so that row is in view.
     */
    public MyriadTesseractScreen(MyriadTesseractMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 320;
        f_97727_ = 194;
        f_97731_ = -1000;
        f_97730_ = -1000;
        f_97728_ = -1000;
        f_97729_ = -1000;
        selectedRow = menu.activeRow();
        selectedColumn = MyriadTesseractItem.selectedColumn(menu.myriad());
        ensureRowVisible(selectedRow);
    }

    /**
     * Draw order matters: the background texture first, then the tabs, then either the grid or the
     * type list in the right area, the extension icons, and finally the left panel. The compact
     * button is passed false, so it never shows as an active tab.
     */
    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY) {
        g.m_280163_(TEXTURE, f_97735_, f_97736_, 0.0F, 0.0F, f_97726_, f_97727_,
                512, 512);
        drawButton(g, 8, TAB_Y, 38, Component.m_237115_("gui.goeticlegacy.myriad.tab.roster"), page == Page.ROSTER);
        drawButton(g, 48, TAB_Y, 38, Component.m_237115_("gui.goeticlegacy.myriad.tab.policy"), page == Page.POLICY);
        drawButton(g, 88, TAB_Y, 24, Component.m_237115_("gui.goeticlegacy.myriad.compact.short"), false);
        if (page == Page.POLICY && policyPage == PolicyPage.TYPE) renderTypeList(g); else renderRoster(g, partial);
        renderExtensions(g);
        if (page == Page.ROSTER) renderSelection(g, partial); else renderPolicyPanel(g, partial);
        g.m_280262_();
    }

    /**
     * Paints the roster in layers: row tints and dimmed cells, lock overlays for locked owners,
     * entry cards, entry boundaries, the drop outline while dragging, and the scrollbar. Each
     * layer is drawn over the ones before it.
     */
    private void renderRoster(GuiGraphics g, float partial) {
        // Clamps first so rowOffset cannot point past the end if maxRows() shrank since the last
        // frame.
        clampRowOffset();
        boolean[] lockedOwners = new boolean[4];
        for (int y = 0; y < VISIBLE_ROWS; y++) {
            int globalRow = rowOffset + y;
            boolean exists = MyriadStorageResolver.rowExists(f_97732_.myriad(), globalRow);
            int rowY = f_97736_ + 20 + y * 18;
            // Integer division maps a row to its owner; for example, with rowsPerOwner 6, row 13
            // belongs to owner 2. Owner parity then picks one of two alternating tints, so owner
            // blocks can be told apart.
            int owner = globalRow / MyriadStorageResolver.rowsPerOwner();
            if (exists) {
                g.m_280509_(f_97735_ + 126, rowY, f_97735_ + 126 + 142, rowY + 16, owner % 2 == 0 ? 0x183D3148 : 0x182B3A50);
            }
            for (int x = 0; x < 8; x++) {
                int sx = f_97735_ + 126 + x * 18, sy = f_97736_ + 20 + y * 18;
                // Locked rows skip the per-cell dimming, because renderLockedCapacityOwner later
                // covers the whole owner block with one overlay and lock icon.
                if (isLockedCapacityRow(f_97732_.myriad(), globalRow)) {
                    lockedOwners[globalRow / MyriadStorageResolver.rowsPerOwner()] = true;
                } else if (!exists || MyriadStorageResolver.resolve(f_97732_.myriad(), new MyriadAddress(globalRow, x)) == null) {
                    g.m_280509_(sx, sy, sx + 16, sy + 16, 0x99302B38);
                }
            }
        }
        // Starts at 1 because isLockedCapacityRow never reports owner 0 as locked.
        for (int owner = 1; owner < lockedOwners.length; owner++) {
            if (lockedOwners[owner]) renderLockedCapacityOwner(g, owner);
        }
        renderEntryCards(g, partial);
        renderGridBoundaries(g);
        if (dragging) {
            int[] raw = addressAt(renderMouseX, renderMouseY);
            if (raw != null) renderDropPreview(g, raw[0], raw[1]);
        }
        renderRosterScrollbar(g);
    }

    /**
     * Footprint id map for the visible rows plus one margin row above and below.
     * 0 marks empty space; every layout entry gets its own id, so boundaries can be
     * drawn wherever neighbouring cells carry different ids.
     */
    private int[][] visibleFootprintIds() {
        // Row index 0 is the row just above the viewport and index VISIBLE_ROWS + 1 the row just
        // below it, so the outer edges of the viewport can compare against real neighbours instead
        // of empty space.
        int[][] ids = new int[VISIBLE_ROWS + 2][8];
        int nextId = 1;
        for (int owner = 0; owner < 4; owner++) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolveOwner(f_97732_.myriad(), owner);
            if (resolved == null) continue;
            int firstRow = resolved.ownerFirstRow();
            for (EsotericTesseractAdapter.Entry entry : EsotericTesseractAdapter.entries(resolved.storage())) {
                int id = nextId++;
                for (int slot = entry.start(); slot < entry.start() + entry.width(); slot++) {
                    // Converts an owner-local slot to a map row. For example, with ownerFirstRow
                    // 6, slot 13 and rowOffset 4: 6 + 13/8 - 4 + 1 = 4, which is visible row 3
                    // (global row 7), column 13 % 8 = 5. Slots outside the margin rows are
                    // dropped.
                    int map = firstRow + slot / 8 - rowOffset + 1;
                    if (map >= 0 && map < ids.length) ids[map][slot % 8] = id;
                }
            }
        }
        return ids;
    }

    /**
     * Draws one-pixel lines between cells whose footprint ids differ, coloured by
     * MyriadGridBoundary.classify. The vertical pass runs first, then the horizontal pass, then
     * corner pixels to close the gaps where lines meet.
     */
    private void renderGridBoundaries(GuiGraphics g) {
        int[][] ids = visibleFootprintIds();
        int active = f_97732_.activeRow();
        // The selected cell's id is read from the map, so the whole footprint of a multi-slot
        // selection gets the selection colour. If the selected row is outside the map, the id is
        // 0.
        int selectedMapRow = selectedRow - rowOffset + 1;
        int selectedId = selectedMapRow >= 0 && selectedMapRow < ids.length ? ids[selectedMapRow][selectedColumn] : 0;
        for (int y = 0; y < VISIBLE_ROWS; y++) {
            int row = rowOffset + y;
            int py = f_97736_ + 20 + y * 18 - 1;
            // Runs to x == 8 so the right grid edge is drawn too; columns 0 and 8 compare against
            // 0, which marks the outside as empty space.
            for (int x = 0; x <= 8; x++) {
                int before = x == 0 ? 0 : ids[y + 1][x - 1];
                int after = x == 8 ? 0 : ids[y + 1][x];
                int color = boundaryColor(before, after, row, row, active, selectedId);
                if (color != 0) {
                    int px = f_97735_ + 126 + x * 18 - 1;
                    g.m_280509_(px, py, px + 1, py + 18, color);
                }
            }
        }
        for (int x = 0; x < 8; x++) {
            for (int line = 0; line <= VISIBLE_ROWS; line++) {
                int before = ids[line][x], after = ids[line + 1][x];
                int color = boundaryColor(before, after, rowOffset + line - 1, rowOffset + line,
                        active, selectedId);
                if (color != 0) {
                    int px = f_97735_ + 126 + x * 18 - 1;
                    int py = f_97736_ + 20 + line * 18 - 1;
                    g.m_280509_(px, py, px + 18, py + 1, color);
                }
            }
        }
        renderGridCorners(g, ids, active, selectedId);
    }

    /**
     * Each corner pixel takes the strongest colour among up to four boundaries meeting there: the
     * vertical segments above and below, and the horizontal segments left and right. Without it,
     * line crossings would leave one-pixel holes.
     */
    private void renderGridCorners(GuiGraphics g, int[][] ids, int active, int selectedId) {
        for (int line = 0; line <= VISIBLE_ROWS; line++) {
            int firstRow = rowOffset + line - 1, secondRow = rowOffset + line;
            for (int x = 0; x <= 8; x++) {
                int color = 0;
                if (line > 0) color = cornerColor(color, verticalBoundaryColor(ids[line], x,
                        firstRow, active, selectedId));
                if (line < VISIBLE_ROWS) color = cornerColor(color, verticalBoundaryColor(ids[line + 1], x,
                        secondRow, active, selectedId));
                if (x > 0) color = cornerColor(color, horizontalBoundaryColor(ids[line][x - 1],
                        ids[line + 1][x - 1], firstRow, secondRow, active, selectedId));
                if (x < 8) color = cornerColor(color, horizontalBoundaryColor(ids[line][x],
                        ids[line + 1][x], firstRow, secondRow, active, selectedId));
                if (color != 0) {
                    int px = f_97735_ + 126 + x * 18 - 1, py = f_97736_ + 20 + line * 18 - 1;
                    g.m_280509_(px, py, px + 1, py + 1, color);
                }
            }
        }
    }

    private static int verticalBoundaryColor(int[] row, int x, int gridRow, int active, int selectedId) {
        int before = x == 0 ? 0 : row[x - 1], after = x == 8 ? 0 : row[x];
        return boundaryColor(before, after, gridRow, gridRow, active, selectedId);
    }

    private static int horizontalBoundaryColor(int before, int after, int beforeRow, int afterRow,
                                               int active, int selectedId) {
        return boundaryColor(before, after, beforeRow, afterRow, active, selectedId);
    }

    /**
     * Merges two candidate colours, where selection beats active row, active row beats separator,
     * and 0 counts as no line. For example, 0 and SEPARATOR_LINE give SEPARATOR_LINE, and
     * ACTIVE_ROW_LINE and SELECTION_LINE give SELECTION_LINE.
     */
    private static int cornerColor(int current, int proposal) {
        if (proposal == SELECTION_LINE || current == SELECTION_LINE) return SELECTION_LINE;
        if (proposal == ACTIVE_ROW_LINE || current == ACTIVE_ROW_LINE) return ACTIVE_ROW_LINE;
        return proposal == 0 && current == 0 ? 0 : SEPARATOR_LINE;
    }

    /** Translates grid topology into the concrete line colour that should be painted. */
    private static int boundaryColor(int before, int after, int beforeRow, int afterRow, int active, int selectedId) {
        return boundaryColor(MyriadGridBoundary.classify(before, after, beforeRow, afterRow, active, selectedId));
    }

    /**
     * A result of 0 tells callers to skip drawing that segment.
     */
    private static int boundaryColor(MyriadGridBoundary.Kind kind) {
        return switch (kind) {
            case SELECTION -> SELECTION_LINE;
            case ACTIVE_ROW -> ACTIVE_ROW_LINE;
            case SEPARATOR -> SEPARATOR_LINE;
            case NONE -> 0;
        };
    }

    /** Shows how a drag will resolve under the live cursor; no client state is mutated. */
    private void renderDropPreview(GuiGraphics g, int row, int column) {
        if (pressedAddress == null) return;
        // The outline snaps to the start of any entry already under the cursor, because a drop
        // there lands at that entry's start slot.
        MyriadAddress destination = new MyriadAddress(row, column);
        MyriadStorageResolver.Resolved source = MyriadStorageResolver.resolve(f_97732_.myriad(), pressedAddress);
        MyriadStorageResolver.Resolved target = MyriadStorageResolver.resolve(f_97732_.myriad(), destination);
        if (source == null || target == null) return;
        EsotericTesseractAdapter.Entry sourceEntry = EsotericTesseractAdapter.covering(source.storage(), source.localSlot());
        EsotericTesseractAdapter.Entry targetEntry = EsotericTesseractAdapter.covering(target.storage(), target.localSlot());
        int destinationSlot = targetEntry == null ? target.localSlot() : targetEntry.start();
        int width = sourceEntry == null ? 1 : sourceEntry.width();
        int firstColumn = destinationSlot % 8;
        // The outline is one rectangle: it uses the first row's column span for every row it
        // covers. For width 3 at slot 14, firstColumn is 6, spanColumns is min(3, 2) = 2, and the
        // rows run from ownerFirstRow + 1 to ownerFirstRow + 2.
        int spanColumns = Math.min(width, 8 - firstColumn);
        int firstRow = target.ownerFirstRow() + destinationSlot / 8;
        int lastRow = target.ownerFirstRow() + (destinationSlot + width - 1) / 8;
        // Clips the outline to the visible rows; if none of its rows are visible, nothing is
        // drawn.
        int firstVisible = Math.max(firstRow, rowOffset);
        int lastVisible = Math.min(lastRow, rowOffset + VISIBLE_ROWS - 1);
        if (firstVisible > lastVisible) return;
        int x = f_97735_ + 126 + firstColumn * 18 - 1;
        int y = f_97736_ + 20 + (firstVisible - rowOffset) * 18 - 1;
        // Green when canDrop accepts the destination, red otherwise; the same check runs again on
        // release before a move is sent.
        int color = canDrop(destination) ? 0xFF77E58D : 0xFFE35E6D;
        g.m_280637_(x, y, spanColumns * 18, (lastVisible - firstVisible + 1) * 18, color);
    }

    /** One card per layout entry that overlaps the visible rows. */
    private void renderEntryCards(GuiGraphics g, float partial) {
        // lastVisibleRow here is exclusive, matching endRow below, which is also one past the
        // entry's last row.
        int firstVisibleRow = rowOffset, lastVisibleRow = rowOffset + VISIBLE_ROWS;
        for (int owner = 0; owner < 4; owner++) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolveOwner(f_97732_.myriad(), owner);
            if (resolved == null) continue;
            int ownerFirstRow = resolved.ownerFirstRow();
            for (EsotericTesseractAdapter.Entry entry : EsotericTesseractAdapter.entries(resolved.storage())) {
                int startRow = ownerFirstRow + entry.start() / 8;
                int endRow = ownerFirstRow + (entry.start() + entry.width() - 1) / 8 + 1;
                if (endRow <= firstVisibleRow || startRow >= lastVisibleRow) continue;
                renderEntryCard(g, partial, resolved, entry, ownerFirstRow);
            }
        }
    }

    private void renderEntryCard(GuiGraphics g, float partial, MyriadStorageResolver.Resolved owner,
                                 EsotericTesseractAdapter.Entry entry, int ownerFirstRow) {
        // Fills each slot with a one-pixel margin, so adjacent slots of the same entry merge into
        // a single card.
        for (int slot = entry.start(); slot < entry.start() + entry.width(); slot++) {
            int row = ownerFirstRow + slot / 8;
            if (!rowVisible(row)) continue;
            int x = f_97735_ + 126 + (slot % 8) * 18, y = f_97736_ + 20 + (row - rowOffset) * 18;
            g.m_280509_(x - 1, y - 1, x + 17, y + 17, CARD_TINT);
        }
        // The preview is looked up at the entry's start slot, so a multi-slot entry shows one
        // model whichever of its cells is visible.
        MyriadAddress anchor = MyriadStorageResolver.addressFor(owner.ownerIndex(), entry.start());
        if (anchor == null) return;
        int firstVisibleRow = Math.max(ownerFirstRow + entry.start() / 8, rowOffset);
        int lastVisibleRow = Math.min(ownerFirstRow + (entry.start() + entry.width() - 1) / 8,
                rowOffset + VISIBLE_ROWS - 1);
        // An entry as wide as a whole owner is laid out from column 0 across all 8 columns; any
        // other entry starts at its own column. Its box is capped at the grid's right edge, so a
        // wrapping entry's box covers only its first row's columns.
        int firstColumn = entry.width() == MyriadStorageResolver.ownerCapacity() ? 0 : entry.start() % 8;
        int visibleColumns = entry.width() == MyriadStorageResolver.ownerCapacity() ? 8 : entry.width();
        int x = f_97735_ + 126 + firstColumn * 18 - 1;
        int y = f_97736_ + 20 + (firstVisibleRow - rowOffset) * 18 - 1;
        int pixelWidth = Math.min(8 - firstColumn, visibleColumns) * 18 - 2;
        int pixelHeight = (lastVisibleRow - firstVisibleRow + 1) * 18 - 2;
        if (entry.width() <= 8 || MyriadStorageResolver.ownerCapacity() % 8 == 0) {
            g.m_280509_(x, y, x + pixelWidth + 2, y + pixelHeight + 2, CARD_TINT);
        }
        // The model is clipped to the card's inner box and centred at its bottom; it gets at least
        // 11 by 13 px even in single-slot cards.
        ServantPreview preview = previews.get(f_97732_.myriad(), anchor.globalRow(), anchor.column());
        if (preview != null) {
            g.m_280588_(x + 1, y + 1, x + pixelWidth, y + pixelHeight);
            // Turns with the value of m_46467_ plus the partial tick, scaled by 0.6, and falls
            // back to a fixed 15 when f_96541_.f_91073_ is null.
            float yaw = f_96541_.f_91073_ == null ? 15.0F : (f_96541_.f_91073_.m_46467_() + partial) * 0.6F;
            ServantPreviewRenderer.render(g, preview, x + pixelWidth / 2.0F, y + pixelHeight - 2,
                    Math.max(11, pixelWidth - 8), Math.max(13, pixelHeight - 6), yaw, 1.0F);
            g.m_280618_();
        }
        if (page == Page.POLICY && isSanctuaryExcluded(entry)) {
            // Keep the icon inside the footprint.
            g.m_280163_(DISABLED_TEXTURE, x + pixelWidth - 16, y + pixelHeight - 16, 0.0F, 0.0F,
                    16, 16, 16, 16);
        }
        // The width count goes in the card's bottom-right corner, and only when the entry's last
        // row is on screen, so a scrolled-off tail shows no number.
        if (entry.width() > 1 && lastVisibleRow == ownerFirstRow + (entry.start() + entry.width() - 1) / 8) {
            String count = String.valueOf(entry.width());
            g.m_280056_(f_96547_, count, x + pixelWidth + 2 - f_96547_.m_92895_(count) - 3,
                    y + pixelHeight + 2 - 3 - f_96547_.f_92710_, 0xFFBFAEC9, true);
        }
    }

    private void renderRosterScrollbar(GuiGraphics g) {
        // No scrollbar is drawn when every row fits in the viewport.
        int maxOffset = maxRowOffset();
        if (maxOffset <= 0) return;
        int x = f_97735_ + SCROLL_X, top = f_97736_ + 20;
        boolean hovered = scrollbarAt(renderMouseX, renderMouseY);
        // Hover picks the lower texture rows: track at v 0 or 16, thumb at v 32 or 48.
        int trackV = hovered ? 16 : 0;
        g.m_280260_(SCROLL_TEXTURE, x, top, SCROLL_WIDTH, SCROLL_HEIGHT, 2, 8, 16, 0, trackV);
        int travel = SCROLL_HEIGHT - SCROLL_THUMB_HEIGHT;
        // Places the thumb in proportion to the scroll position. For example, if maxOffset were 24
        // and rowOffset 12, the thumb would sit at top + round(129 * 12 / 24.0) = top + 65.
        int thumbY = top + Math.round((float) (travel * rowOffset) / maxOffset);
        g.m_280260_(SCROLL_TEXTURE, x, thumbY, SCROLL_WIDTH, SCROLL_THUMB_HEIGHT, 2, 8, 16, 0,
                hovered ? 48 : 32);
    }

    /**
     * True when the entry is blocked on its own, blocked by its type's rule on this stack, or is a
     * temporary record; each of these is shown with the disabled icon and a tooltip reason on the
     * policy page.
     */
    private boolean isSanctuaryExcluded(EsotericTesseractAdapter.Entry entry) {
        return MyriadSanctuaryPolicy.isUnitBlocked(entry.data())
                || MyriadSanctuaryPolicy.isTypeBlocked(f_97732_.myriad(), entry.data())
                || MyriadSanctuaryPolicy.isTemporaryRecord(entry.data());
    }

    /**
     * Owner 0 is never locked. Owner n, for n of at least 1, is locked while extension slot n - 1
     * does not hold an item that EsotericTesseractAdapter.isTesseract accepts.
     */
    private boolean isLockedCapacityRow(ItemStack myriad, int row) {
        int rowsPerOwner = MyriadStorageResolver.rowsPerOwner();
        int owner = row / rowsPerOwner;
        return owner > 0 && !EsotericTesseractAdapter.isTesseract(
                MyriadTesseractItem.getExtension(myriad, owner - 1));
    }

    /**
     * Covers the visible part of the locked owner's rows with the card tint and centres a 16 px
     * lock icon on the whole owner block, not just its visible part.
     */
    private void renderLockedCapacityOwner(GuiGraphics g, int owner) {
        int rowsPerOwner = MyriadStorageResolver.rowsPerOwner();
        int firstRow = owner * rowsPerOwner, lastRow = firstRow + rowsPerOwner - 1;
        int top = Math.max(firstRow, rowOffset);
        int bottom = Math.min(lastRow, rowOffset + VISIBLE_ROWS - 1);
        if (top > bottom) return;
        int gridX = f_97735_ + 126, gridY = f_97736_ + 20;
        int outlineY = gridY + (top - rowOffset) * 18 - 1;
        int outlineHeight = (bottom - top + 1) * 18 + 2;
        g.m_280509_(gridX - 1, outlineY, gridX + 144 + 1, outlineY + outlineHeight, CARD_TINT);
        // Centre of the full owner block, minus half the icon height. For example, with
        // rowsPerOwner 6 and the block starting at the top of the view, that is gridY + 54 - 8 =
        // gridY + 46.
        int centerY = Math.round(gridY + (firstRow - rowOffset) * 18.0F + rowsPerOwner * 9F - 8F);
        int viewportY = gridY - 1, viewportBottom = viewportY + SCROLL_HEIGHT;
        // Skips the icon when it lies wholly outside the viewport; a partly visible icon is
        // clipped to the outline by the region set just below.
        if (centerY + 16 <= viewportY || centerY >= viewportBottom) return;
        int textureX = gridX + 64;
        g.m_280588_(gridX - 1, outlineY, gridX + 144 + 1, outlineY + outlineHeight);
        g.m_280163_(LOCK_TEXTURE, textureX, centerY, 0.0F, 0.0F, 16, 16, 16, 16);
        g.m_280618_();
    }

    private void renderExtensions(GuiGraphics g) {
        // Three extension slots at a 36 px vertical pitch; the same positions are used by
        // extensionAt for clicks and tooltips.
        for (int i = 0; i < 3; i++) {
            ItemStack stack = MyriadTesseractItem.getExtension(f_97732_.myriad(), i);
            int x = f_97735_ + 284, y = f_97736_ + 65 + i * 36;
            if (!stack.m_41619_()) g.m_280480_(stack, x, y);
        }
        // Dim the loot port until the myriad is awakened.
        if (!MyriadAwakening.isAwakened(f_97732_.myriad())) {
            g.m_280509_(f_97735_ + 284 - 1, f_97736_ + 29, f_97735_ + 284 + 15, f_97736_ + 45, 0xAA1A1D1E);
        }
    }

    /** Left panel: model and details of the selected entry. */
    private void renderSelection(GuiGraphics g, float partial) {
        tintLeftPanel(g);
        ServantPreview preview = selectedPreview();
        if (preview == null) {
            g.m_280653_(f_96547_,
                    Component.m_237115_("gui.goeticlegacy.myriad.no_selection"),
                    f_97735_ + 60, f_97736_ + 104, 0xFF776C80);
            return;
        }
        // The title sits at y 22 and the model is clipped to y 33 to 88, leaving room below for
        // the roster details.
        renderSelectedModel(g, preview, partial, 22, 33, 88);
        ServantInfoRenderer.rosterDetails(g, preview, f_97735_ + 15, f_97736_ + 97, 90,
                selectedRow, selectedColumn);
    }

    private void renderPolicyPanel(GuiGraphics g, float partial) {
        int x = f_97735_ + 11;
        tintLeftPanel(g);
        g.m_280637_(x, f_97736_ + 20, 98, 145, 0xFF9D76B8);
        drawButton(g, 15, 24, 43, Component.m_237115_("gui.goeticlegacy.myriad.policy.unit"), policyPage == PolicyPage.UNIT);
        drawButton(g, 60, 24, 43, Component.m_237115_("gui.goeticlegacy.myriad.policy.type"), policyPage == PolicyPage.TYPE);
        // On the type page the grid area shows the type list, so the left panel only shows help
        // text.
        if (policyPage == PolicyPage.TYPE) {
            g.m_280554_(f_96547_, Component.m_237115_("gui.goeticlegacy.myriad.policy.type_help"),
                    x + 7, f_97736_ + 50, 84, 0xFFD9CBE2);
            return;
        }
        ServantPreview preview = selectedPreview();
        if (preview == null) {
            g.m_280554_(f_96547_, Component.m_237115_("gui.goeticlegacy.myriad.policy.select"),
                    x + 8, f_97736_ + 65, 82, 0xFF8D8297);
            return;
        }
        renderSelectedModel(g, preview, partial, 43, 54, 106);

        EsotericTesseractAdapter.Entry selectedEntry = entryAt(selectedRow, selectedColumn);
        boolean temporary = selectedEntry != null
                && MyriadSanctuaryPolicy.isTemporaryRecord(selectedEntry.data());
        boolean unitBlocked = selectedEntry != null
                && MyriadSanctuaryPolicy.isUnitBlocked(selectedEntry.data());
        boolean typeBlocked = selectedEntry != null
                && MyriadSanctuaryPolicy.isTypeBlocked(f_97732_.myriad(), selectedEntry.data());
        // Status precedence is temporary, then unit-blocked, then type-blocked, then allowed;
        // policyReasonKey uses the same order.
        Component status = Component.m_237115_(temporary ? "gui.goeticlegacy.myriad.policy.status.temporary"
                : unitBlocked ? "gui.goeticlegacy.myriad.policy.status.unit_blocked"
                : typeBlocked ? "gui.goeticlegacy.myriad.policy.status.type_blocked"
                : "gui.goeticlegacy.myriad.policy.status.allowed");
        g.m_280653_(f_96547_, status,
                f_97735_ + 60, f_97736_ + 112, temporary || unitBlocked || typeBlocked ? 0xFFE49A66 : 0xFF8EE29B);
        // Button labels flip to the allow form when the block is already on; these y positions of
        // 126 and 145 must match the hit tests in m_6375_.
        drawButton(g, 15, 126, 90, Component.m_237115_(unitBlocked
                ? "gui.goeticlegacy.myriad.policy.unit_allow" : "gui.goeticlegacy.myriad.policy.unit_block"), false);
        drawButton(g, 15, 145, 90, Component.m_237115_(typeBlocked
                ? "gui.goeticlegacy.myriad.policy.type_allow" : "gui.goeticlegacy.myriad.policy.type_block"), false);
    }

    /** Draws the name above a clipped, turning model preview; the name itself is not clipped. */
    private void renderSelectedModel(GuiGraphics g, ServantPreview preview, float partial,
                                     int titleY, int clipY, int clipBottom) {
        g.m_280653_(f_96547_, preview.name(), f_97735_ + 60, f_97736_ + titleY, 0xFFFFE7A0);
        g.m_280588_(f_97735_ + 14, f_97736_ + clipY, f_97735_ + 106, f_97736_ + clipBottom);
        float yaw = f_96541_.f_91073_ == null ? 15.0F : (f_96541_.f_91073_.m_46467_() + partial) * 0.6F;
        // Leaves 4 px and 20% headroom above the model: the selection panel gets (88 - 33 - 4) /
        // 1.2 = 42.5 px and the policy panel (106 - 54 - 4) / 1.2 = 40 px.
        float fittingHeight = (clipBottom - clipY - 4) / PREVIEW_HEADROOM;
        ServantPreviewRenderer.render(g, preview, f_97735_ + 60, f_97736_ + clipBottom - 1,
                62.0F, fittingHeight, yaw, 1.0F);
        g.m_280618_();
    }

    private void renderTypeList(GuiGraphics g) {
        int x = f_97735_ + 126, y = f_97736_ + 20;
        g.m_280509_(x, y, x + 142, y + 142, TYPE_LIST_TINT);
        List<ResourceLocation> types = blockedTypes();
        // Re-clamps the scroll if the list got shorter, so the last page stays full where
        // possible; an empty list gives 0.
        policyScroll = Math.min(policyScroll, Math.max(0, types.size() - VISIBLE_ROWS));
        if (types.isEmpty()) {
            g.m_280653_(f_96547_, Component.m_237115_("gui.goeticlegacy.myriad.policy.type_empty"),
                    x + 71, y + 66, 0xFF776C80);
        }
        for (int i = 0; i < VISIBLE_ROWS && policyScroll + i < types.size(); i++) {
            ResourceLocation id = types.get(policyScroll + i);
            int ry = y + i * 18;
            g.m_280509_(x + 1, ry + 1, x + 141, ry + 17, i % 2 == 0 ? 0x554F3C5C : 0x555A4668);
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            // Unregistered ids fall back to their raw identifier text.
            Component name = type == null ? Component.m_237113_(id.toString()) : type.m_20676_();
            g.m_280056_(f_96547_, f_96547_.m_92834_(name.getString(), 116), x + 6,
                    ry + 5, 0xFFD9CBE2, false);
            // Every row shows a remove mark, but the click handler reacts to a press anywhere on
            // the row.
            g.m_280137_(f_96547_, "\u00d7", x + 133, ry + 4, 0xFFE17889);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Stored before any drawing, so drawButton and the scrollbar see this frame's pointer
        // position.
        renderMouseX = mouseX; renderMouseY = mouseY;
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partial);
        // While dragging, the held entry's model and name follow the cursor, pushed 400 units
        // forward so they draw above everything else. The early return shows no tooltips during a
        // drag.
        if (dragging && pressedAddress != null) {
            ServantPreview preview = previews.get(f_97732_.myriad(), pressedAddress.globalRow(), pressedAddress.column());
            if (preview != null) {
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
                ServantPreviewRenderer.render(graphics, preview, mouseX, mouseY + 8, 20F, 18F, 20F, 0.72F);
                graphics.m_280653_(f_96547_, preview.name(), mouseX, mouseY + 11, 0xEFFFFFFF);
                graphics.m_280168_().m_85849_();
            }
            return;
        }
        int[] raw = addressAt(mouseX, mouseY);
        // Grid tooltips are suppressed on the type page, where the same area shows the type list.
        if (raw != null && (page != Page.POLICY || policyPage != PolicyPage.TYPE)) {
            // Uses the entry's anchor column in the hovered row, so every cell of a multi-slot
            // entry shows the same tooltip.
            MyriadAddress address = anchorAt(raw[0], raw[1]);
            List<Component> tooltip = ServantInfoRenderer.tooltip(previews.get(f_97732_.myriad(),
                    address.globalRow(), address.column()), address.globalRow(), address.column());
            EsotericTesseractAdapter.Entry entry = entryAt(address.globalRow(), address.column());
            if (page == Page.POLICY && entry != null && isSanctuaryExcluded(entry)) {
                tooltip.add(Component.m_237115_(policyReasonKey(entry)).m_130938_(style -> style.m_178520_(0xE17889)));
            }
            if (!tooltip.isEmpty()) graphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
        } else if (lootPortAt(mouseX, mouseY)) {
            graphics.m_280557_(f_96547_, Component.m_237115_(MyriadAwakening.isAwakened(f_97732_.myriad())
                    ? "gui.goeticlegacy.myriad.loot" : "gui.goeticlegacy.myriad.loot_locked"),
                    mouseX, mouseY);
        } else if (extensionAt(mouseX, mouseY) >= 0) {
            // extensionAt is called a second time here with the same pointer, so it returns the
            // same index as the check above.
            ItemStack stack = MyriadTesseractItem.getExtension(f_97732_.myriad(), extensionAt(mouseX, mouseY));
            if (!stack.m_41619_()) graphics.m_280153_(f_96547_, stack, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Handlers are tried in a fixed order: tabs, policy buttons or type list, loot port,
        // extension slots, scrollbar, then grid cells. The first one that matches consumes the
        // click.
        if (button == 0 && buttonAt(mouseX, mouseY, 8, TAB_Y, 38)) {
            page = Page.ROSTER; cancelDrag(); return true;
        }
        if (button == 0 && buttonAt(mouseX, mouseY, 48, TAB_Y, 38)) {
            // The policy tab opens only once the myriad is awakened, but any pending drag is
            // cancelled either way.
            if (MyriadAwakening.isAwakened(f_97732_.myriad())) page = Page.POLICY;
            cancelDrag();
            return true;
        }
        if (button == 0 && buttonAt(mouseX, mouseY, 88, TAB_Y, 24)) {
            // Every layout request sends the revision read from the stack at send time. The
            // preview cache is cleared right away so models are rebuilt from whatever layout the
            // stack holds next.
            ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.compact(MyriadLayoutService.revision(f_97732_.myriad())));
            previews.clear();
            return true;
        }
        if (page == Page.POLICY) {
            if (button == 0 && buttonAt(mouseX, mouseY, 15, 24, 43)) { policyPage = PolicyPage.UNIT; return true; }
            if (button == 0 && buttonAt(mouseX, mouseY, 60, 24, 43)) { policyPage = PolicyPage.TYPE; return true; }
            if (policyPage == PolicyPage.TYPE) {
                // typeIndexAt and blockedTypes use the same sorted order as renderTypeList, so the
                // index picks the row the user sees.
                int index = typeIndexAt(mouseX, mouseY); List<ResourceLocation> types = blockedTypes();
                if (button == 0 && index >= 0 && index < types.size()) {
                    ModNetwork.INSTANCE.sendToServer(new PacketMyriadTypeRule(types.get(index),
                            MyriadLayoutService.revision(f_97732_.myriad())));
                    return true;
                }
            } else {
                // null when no preview exists at the selection, which keeps both block buttons
                // inactive with nothing selected.
                MyriadAddress selected = selectedAddress();
                if (button == 0 && selected != null && buttonAt(mouseX, mouseY, 15, 126, 90)) {
                    ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.toggle(selected,
                            MyriadLayoutService.revision(f_97732_.myriad())));
                    return true;
                }
                if (button == 0 && selected != null && buttonAt(mouseX, mouseY, 15, 145, 90)) {
                    ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.toggleType(selected,
                            MyriadLayoutService.revision(f_97732_.myriad())));
                    return true;
                }
            }
        }
        if (button == 0 && lootPortAt(mouseX, mouseY)) {
            if (MyriadAwakening.isAwakened(f_97732_.myriad()))
                ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(
                        PacketMyriadAction.Action.OPEN_LOOT, 0
                ));
            return true;
        }
        int extension = extensionAt(mouseX, mouseY);
        if (button == 0 && extension >= 0) {
            ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(
                    PacketMyriadAction.Action.OPEN_EXTENSIONS, extension
            ));
            return true;
        }
        if (button == 0 && page == Page.ROSTER && maxRowOffset() > 0 && scrollbarAt(mouseX, mouseY)) {
            int thumbY = scrollbarThumbY();
            // Grabbing the thumb keeps the pointer's offset within it; a click on the track
            // centres the thumb under the pointer by using half its height.
            scrollbarGrabOffset = mouseY >= thumbY && mouseY < thumbY + SCROLL_THUMB_HEIGHT
                    ? (int) mouseY - thumbY : SCROLL_THUMB_HEIGHT / 2;
            draggingScrollbar = true;
            updateScrollbar(mouseY);
            return true;
        }
        int[] raw = addressAt(mouseX, mouseY);
        if (raw != null && (page != Page.POLICY || policyPage != PolicyPage.TYPE)) {
            MyriadAddress address = anchorAt(raw[0], raw[1]);
            // Clicks on rows that do not exist are consumed without doing anything, so they do not
            // fall through to the superclass.
            if (!MyriadStorageResolver.rowExists(f_97732_.myriad(), address.globalRow())) return true;
            if (button == 0 && entryAt(address.globalRow(), address.column()) != null) {
                // On the roster a press only records the anchor and position. Whether it becomes a
                // select or a move is decided on release, after m_7979_ has measured how far the
                // pointer moved.
                if (page == Page.ROSTER) { pressedAddress = address; pressX = mouseX; pressY = mouseY; dragging = false; }
                else select(address);
                return true;
            }
            // A click on an empty cell of an existing row only makes that row active, using the
            // raw row under the cursor.
            if (button == 0 && page == Page.ROSTER) { setActiveRow(raw[0]); return true; }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingScrollbar) {
            updateScrollbar(mouseY);
            return true;
        }
        if (button == 0 && pressedAddress != null) {
            double dx = mouseX - pressX, dy = mouseY - pressY;
            // Example: moving 3 px right and 3 px down gives 9 + 9 = 18, which is at least 16, so
            // dragging starts; once true it stays true until cancelDrag.
            if (dx * dx + dy * dy >= DRAG_DISTANCE_SQUARED) dragging = true;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        if (button == 0 && pressedAddress != null) {
            if (dragging) {
                // A release in a gap between cells or outside the grid ends the drag without
                // sending anything.
                int[] raw = addressAt(mouseX, mouseY);
                if (raw != null) {
                    MyriadAddress destination = new MyriadAddress(raw[0], raw[1]);
                    if (canDrop(destination)) {
                        ModNetwork.INSTANCE.sendToServer(PacketMyriadLayoutAction.move(pressedAddress,
                                destination, MyriadLayoutService.revision(f_97732_.myriad())));
                        // The local selection moves at once to the anchor under the cursor, or to
                        // the destination itself when that cell is empty, without a further
                        // packet, since the move request is already sent.
                        MyriadAddress movedAnchor = entryAt(raw[0], raw[1]) == null
                                ? destination : anchorAt(raw[0], raw[1]);
                        selectLocal(movedAnchor);
                        previews.clear();
                    }
                }
            } else {
                // A press that never passed the drag threshold acts as a plain click and selects
                // the entry.
                select(pressedAddress);
            }
            // Runs on every release of a tracked press, whether it was a drop, a rejected drop or
            // a click.
            cancelDrag();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (page == Page.POLICY && policyPage == PolicyPage.TYPE && addressAt(mouseX, mouseY) != null) {
            // Moves one row per wheel event, whatever the delta's size, because only the sign of
            // delta is used; the result is clamped to 0 through size - VISIBLE_ROWS.
            policyScroll = Math.max(0, Math.min(Math.max(0, blockedTypes().size() - VISIBLE_ROWS), policyScroll - (int) Math.signum(delta)));
            return true;
        }
        if (addressAt(mouseX, mouseY) != null && maxRowOffset() > 0) {
            // Scrolling the roster cancels any pending drag, since the cell under the pointer
            // changes.
            rowOffset = Math.max(0, Math.min(maxRowOffset(), rowOffset - (int) Math.signum(delta)));
            cancelDrag();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Full selection: makes the row active (when it exists) with a SET_ROW packet, writes
     * selectedColumn into the stack's tag for the client, and sends SELECT_COLUMN so the server
     * records the column too.
     */
    private void select(MyriadAddress address) {
        setActiveRow(address.globalRow());
        selectedRow = address.globalRow(); selectedColumn = address.column();
        f_97732_.myriad().m_41784_().m_128405_("selectedColumn", selectedColumn);
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.SELECT_COLUMN, selectedColumn));
    }

    /**
     * Client-only version of select used after a move: it updates the row and column on the local
     * stack without sending SET_ROW or SELECT_COLUMN packets.
     */
    private void selectLocal(MyriadAddress address) {
        selectedRow = address.globalRow(); selectedColumn = address.column();
        MyriadStorageResolver.setActiveRow(f_97732_.myriad(), selectedRow);
        f_97732_.myriad().m_41784_().m_128405_("selectedColumn", selectedColumn);
        ensureRowVisible(selectedRow);
    }

    /**
     * Ignores rows that do not exist; otherwise updates the local stack, tells the server, and
     * scrolls the row into view.
     */
    private void setActiveRow(int row) {
        if (!MyriadStorageResolver.rowExists(f_97732_.myriad(), row)) return;
        MyriadStorageResolver.setActiveRow(f_97732_.myriad(), row);
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.SET_ROW, row));
        ensureRowVisible(row);
    }

    /**
     * Drop check run on scratch tags from m_6426_. Both the source and any target entry are
     * removed, then the code checks that the source fits at the destination start and, for a swap,
     * that the target fits at the source's old start.
     */
    private boolean canDrop(MyriadAddress destination) {
        if (pressedAddress == null || !MyriadStorageResolver.rowExists(f_97732_.myriad(), destination.globalRow())) return false;
        MyriadStorageResolver.Resolved source = MyriadStorageResolver.resolve(f_97732_.myriad(), pressedAddress);
        MyriadStorageResolver.Resolved target = MyriadStorageResolver.resolve(f_97732_.myriad(), destination);
        if (source == null || target == null) return false;
        // Two resolutions share an owner when both are internal, or both are external with the
        // same extension index; then both removals and both fit checks use one tag.
        boolean sameOwner = source.internal() == target.internal()
                && (source.internal() || source.extensionIndex() == target.extensionIndex());
        EsotericTesseractAdapter.Entry sourceEntry = EsotericTesseractAdapter.covering(source.storage(), source.localSlot());
        if (sourceEntry == null) return false;
        CompoundTag sourceCopy = source.storage().m_6426_();
        CompoundTag targetCopy = sameOwner ? sourceCopy : target.storage().m_6426_();
        EsotericTesseractAdapter.Entry targetEntry = EsotericTesseractAdapter.covering(targetCopy, target.localSlot());
        // Dropping an entry onto itself is refused, so no empty move is sent.
        if (sameOwner && targetEntry != null && sourceEntry.start() == targetEntry.start()) return false;
        if (sameOwner) {
            sourceCopy.m_128473_(sourceEntry.key());
            if (targetEntry != null) sourceCopy.m_128473_(targetEntry.key());
            int destinationStart = targetEntry == null ? target.localSlot() : targetEntry.start();
            return EsotericTesseractAdapter.canFit(sourceCopy, destinationStart, sourceEntry.width())
                    && (targetEntry == null || EsotericTesseractAdapter.canFit(sourceCopy,
                    sourceEntry.start(), targetEntry.width()));
        }
        sourceCopy.m_128473_(sourceEntry.key());
        if (targetEntry != null) targetCopy.m_128473_(targetEntry.key());
        int destinationStart = targetEntry == null ? target.localSlot() : targetEntry.start();
        if (!EsotericTesseractAdapter.canFit(targetCopy, destinationStart, sourceEntry.width())) return false;
        return targetEntry == null || EsotericTesseractAdapter.canFit(sourceCopy, sourceEntry.start(),
                targetEntry.width());
    }

    private ServantPreview selectedPreview() {
        return previews.get(f_97732_.myriad(), selectedRow, selectedColumn);
    }

    private void tintLeftPanel(GuiGraphics g) {
        g.m_280509_(f_97735_ + 9, f_97736_ + 19, f_97735_ + 111, f_97736_ + 166, LEFT_PANEL_TINT);
    }

    /**
     * Same precedence as the status line in renderPolicyPanel; it is only called for entries that
     * isSanctuaryExcluded accepts, so the final fallback is the type-blocked reason.
     */
    private String policyReasonKey(EsotericTesseractAdapter.Entry entry) {
        if (MyriadSanctuaryPolicy.isTemporaryRecord(entry.data()))
            return "gui.goeticlegacy.myriad.policy.status.temporary";
        if (MyriadSanctuaryPolicy.isUnitBlocked(entry.data()))
            return "gui.goeticlegacy.myriad.policy.status.unit_blocked";
        return "gui.goeticlegacy.myriad.policy.status.type_blocked";
    }

    private MyriadAddress selectedAddress() {
        return selectedPreview() == null ? null : new MyriadAddress(selectedRow, selectedColumn);
    }

    /**
     * Sorting gives a stable order, so an index computed at click time refers to the same type as
     * the row drawn at that position.
     */
    private List<ResourceLocation> blockedTypes() {
        List<ResourceLocation> result = new ArrayList<>(MyriadSanctuaryPolicy.typeBlacklist(f_97732_.myriad()));
        result.sort(ResourceLocation::compareTo);
        return result;
    }

    /**
     * Unlike addressAt, this counts the 2 px gaps between rows, so the whole 142 px wide list area
     * is clickable.
     */
    private int typeIndexAt(double mx, double my) {
        int x = (int) mx - f_97735_ - 126, y = (int) my - f_97736_ - 20;
        return x >= 0 && x < 142 && y >= 0 && y < VISIBLE_ROWS * 18 ? policyScroll + y / 18 : -1;
    }

    /**
     * Maps a cell to the leftmost cell of the covering entry within the same row. For an entry at
     * slots 5 to 10: column 7 on the first row (localSlot 7, rowStart 0) gives column 5, and
     * column 2 on the next row (localSlot 10, rowStart 8) gives column 0. Empty cells map to
     * themselves.
     */
    private MyriadAddress anchorAt(int row, int column) {
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(f_97732_.myriad(),
                new MyriadAddress(row, column));
        EsotericTesseractAdapter.Entry entry = resolved == null ? null
                : EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
        if (entry == null) return new MyriadAddress(row, column);
        int rowStart = resolved.localSlot() - column;
        int representativeColumn = Math.max(entry.start(), rowStart) - rowStart;
        return new MyriadAddress(row, Math.max(0, Math.min(7, representativeColumn)));
    }

    private EsotericTesseractAdapter.Entry entryAt(int row, int column) {
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(f_97732_.myriad(),
                new MyriadAddress(row, column));
        return resolved == null ? null : EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
    }

    /**
     * Converts pointer coordinates to a global row and column, returning null outside the grid or
     * in the 2 px gaps between cells. For example, local 20, 40 gives column 1, row rowOffset + 2,
     * while local 35 falls in a gap because 35 % 18 is 17.
     */
    private int[] addressAt(double mx, double my) {
        int x = (int) mx - f_97735_ - 126, y = (int) my - f_97736_ - 20;
        if (x < 0 || y < 0) return null;
        int col = x / 18, row = y / 18;
        return col < 8 && row < VISIBLE_ROWS && x % 18 < 16 && y % 18 < 16 ? new int[]{rowOffset + row, col} : null;
    }

    private boolean rowVisible(int row) { return row >= rowOffset && row < rowOffset + VISIBLE_ROWS; }

    /**
     * Zero when all rows fit in the viewport, which hides the scrollbar and disables roster wheel
     * scrolling.
     */
    private int maxRowOffset() {
        return Math.max(0, MyriadStorageResolver.maxRows() - VISIBLE_ROWS);
    }

    private int scrollbarThumbY() {
        int travel = SCROLL_HEIGHT - SCROLL_THUMB_HEIGHT;
        // Math.max(1, ...) avoids dividing by zero when nothing can scroll.
        return f_97736_ + 20 + Math.round((float) (travel * rowOffset) / Math.max(1, maxRowOffset()));
    }

    private boolean scrollbarAt(double mouseX, double mouseY) {
        return mouseX >= f_97735_ + SCROLL_X && mouseX < f_97735_ + SCROLL_X + SCROLL_WIDTH
                && mouseY >= f_97736_ + 20 && mouseY < f_97736_ + 20 + SCROLL_HEIGHT;
    }

    private void updateScrollbar(double mouseY) {
        int max = maxRowOffset();
        if (max <= 0) return;
        int travel = SCROLL_HEIGHT - SCROLL_THUMB_HEIGHT;
        // Inverse of the thumb placement: with a grab offset of 7 and the pointer 71.5 px below
        // the top, local is 64.5 / 129 = 0.5, which gives offset 12 if the maximum is 24.
        double local = (mouseY - (f_97736_ + 20) - scrollbarGrabOffset) / Math.max(1, travel);
        rowOffset = Math.max(0, Math.min(max, (int) Math.round(local * max)));
    }

    private void clampRowOffset() {
        rowOffset = Math.max(0, Math.min(maxRowOffset(), rowOffset));
    }

    /**
     * Scrolls as little as needed: with VISIBLE_ROWS 8 and rowOffset 0, row 10 sets rowOffset to 3
     * so that row 10 is the bottom visible row.
     */
    private void ensureRowVisible(int row) {
        if (row < rowOffset) rowOffset = row;
        else if (row >= rowOffset + VISIBLE_ROWS) rowOffset = row - VISIBLE_ROWS + 1;
        clampRowOffset();
    }

    private void drawButton(GuiGraphics g, int x, int y, int width, Component text, boolean active) {
        int sx = f_97735_ + x, sy = f_97736_ + y;
        // Highlights when active or hovered, using the pointer captured at frame start.
        boolean highlighted = active || buttonAt(renderMouseX, renderMouseY, x, y, width);
        int textureY = highlighted ? 20 : 0;
        g.m_280260_(SLIDER_TEXTURE, sx, sy, width, 14, 4, 184, 20, 0, textureY);
        g.m_280137_(f_96547_, f_96547_.m_92834_(text.getString(), width - 4),
                sx + width / 2, sy + 3, active ? SELECTION_LINE : 0xFFB7BEC0);
    }

    private boolean buttonAt(double mx, double my, int x, int y, int width) {
        return mx >= f_97735_ + x && mx < f_97735_ + x + width && my >= f_97736_ + y && my < f_97736_ + y + 14;
    }

    /**
     * Hit boxes are 18 px square, one pixel larger than the item on each side, and tested against
     * the same 36 px pitch that renderExtensions uses.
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

    private boolean lootPortAt(double mx, double my) {
        return mx >= f_97735_ + 284 - 1 && mx < f_97735_ + 284 + 17 && my >= f_97736_ + 28 && my < f_97736_ + 46;
    }

    /**
     * Resets both the entry press and scrollbar drag together, so no half-finished gesture carries
     * over to another page, scroll position or screen state.
     */
    private void cancelDrag() { pressedAddress = null; dragging = false; draggingScrollbar = false; }

    @Override
    public void m_7379_() { cancelDrag(); super.m_7379_(); }

    /**
     * Clears cached previews before handing over to the superclass.
     */
    @Override
    public void m_7861_() { previews.clear(); super.m_7861_(); }
}
