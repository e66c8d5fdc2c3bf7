/*
 * Shows the blueprint archive entries in a scrollable three-row list, split by the CREATE, DESIGN
 * and TRASH categories and narrowed by a search box. Clicking a row stores its record id as the
 * selection, and updateExportButton then decides from the selected entry's flags which of the
 * view, rename/purge, trash/restore and export buttons are usable. Actions never edit the list
 * locally: they send packets to the server, and the rows shown change only when replace is handed
 * a new list. When the screen is opened over a ConstructionScreen, each row also gets a write
 * button that sends the record and returns to that screen. Row thumbnails come from
 * StructurePreviewCache, keyed by an item stack that carrier builds for each entry.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.renvivel.goeticlegacy.client.prefab.EchoTooltipVoxelRenderer;
import com.renvivel.goeticlegacy.client.prefab.StructurePreviewCache;
import com.renvivel.goeticlegacy.client.tooltip.TooltipRenderContext;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveAction;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveCategory;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveEntry;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewData;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewQuality;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketExportBlueprintArchiveEntry;
import com.renvivel.goeticlegacy.network.prefab.PacketMutateBlueprintArchive;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestBlueprintArchive;
import com.renvivel.goeticlegacy.network.prefab.PacketWriteBlueprint;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Archive browser for blueprint records, grouped into create, design and trash tabs. */
public final class BlueprintArchiveScreen extends Screen {
    private static final int PANEL_WIDTH = 326;
    private static final int PANEL_HEIGHT = 290;
    /**
     * Each row takes 38 pixels: a 36-pixel box and a 2-pixel gap. Three rows starting at top+73
     * end at top+187, above the first action row at top+203.
     */
    private static final int ROW_HEIGHT = 38;
    private static final int VISIBLE_ROWS = 3;
    /**
     * The write button sits 4 pixels in from the row's right edge, and in writing mode the row
     * text gives up this width plus 8.
     */
    private static final int ROW_WRITE_WIDTH = 48;
    private static final int ACTIONS_BOTTOM_MARGIN = 19;
    private static final int ACTION_ROW_GAP = 4;
    private static final int ACTION_ROW_HEIGHT = 20;
    private final Screen parent;
    /**
     * Holds every category at once; filtered() and selected() narrow it to the current tab each
     * time they run.
     */
    private List<BlueprintArchiveEntry> entries;
    private BlueprintArchiveCategory category = BlueprintArchiveCategory.CREATE;
    private EditBox search;
    private Button exportButton, viewButton, renameButton, stateButton;
    private final EnumMap<BlueprintArchiveCategory, Button> tabButtons = new EnumMap<>(BlueprintArchiveCategory.class);
    /**
     * Matched together with the current category in selected(), and reset whenever the tab or the
     * search text changes.
     */
    private String selectedRecord = "";
    /**
     * Index of the first filtered entry drawn; clamped to 0..size-3 on every render and wheel
     * step.
     */
    private int scroll;

    public BlueprintArchiveScreen(Screen parent, List<BlueprintArchiveEntry> entries) {
        super(Component.m_237115_("gui.goeticlegacy.blueprint_archive.title"));
        this.parent = parent;
        this.entries = List.copyOf(entries);
    }

    /**
     * Keeps selectedRecord, so the same record stays selected if it is still present under the
     * current tab, and re-derives the button states from it.
     */
    public void replace(List<BlueprintArchiveEntry> updated) {
        this.entries = List.copyOf(updated);
        updateExportButton();
    }

    /**
     * Lays out the three tabs across the top, the search box below them and six action buttons in
     * three rows at the bottom, then syncs the buttons with the selection.
     */
    @Override
    protected void m_7856_() {
        int left = (f_96543_ - PANEL_WIDTH) / 2;
        int top = (f_96544_ - PANEL_HEIGHT) / 2;
        int tabWidth = 96;
        int tabX = left + 11;
        // Tabs are 96 wide with a 104-pixel step from left+11, giving x = left+11, left+115 and
        // left+219, so the last tab ends at left+315, 11 pixels inside the panel's right edge.
        for (var value : List.of(BlueprintArchiveCategory.CREATE, BlueprintArchiveCategory.DESIGN,
                BlueprintArchiveCategory.TRASH)) {
            var selected = value;
            Button tab = m_142416_(PrefabButton.create(tabName(value),
                    button -> selectCategory(selected), tabX, top + 24, tabWidth, 20));
            tabButtons.put(value, tab);
            tabX += tabWidth + 8;
        }
        // When this runs again with a box already present, the typed query is carried into the new
        // box so filtering survives the rebuild.
        String previousSearch = search == null ? "" : search.m_94155_();
        search = new EditBox(f_96547_, left + 11, top + 50, PANEL_WIDTH - 22, 18,
                Component.m_237115_("gui.goeticlegacy.blueprint_archive.search"));
        search.m_257771_(Component.m_237115_("gui.goeticlegacy.blueprint_archive.search"));
        search.m_94144_(previousSearch);
        // Any edit resets the selection and scroll, because the old row index and the chosen
        // record may no longer be in the filtered list.
        search.m_94151_(text -> {
            selectedRecord = "";
            scroll = 0;
            updateExportButton();
        });
        m_142416_(search);
        // View opens BuildingViewerScreen on the carrier stack of the selected entry and does
        // nothing when no entry is selected.
        viewButton = m_142416_(PrefabButton.create(
                Component.m_237115_("gui.goeticlegacy.blueprint.view"), button -> selected()
                        .ifPresent(entry -> f_96541_.m_91152_(new BuildingViewerScreen(carrier(entry)))),
                left + 11, actionRowY(top, 0), 148, 20));
        // Refresh only asks the server for the archive; the rows stay as they are until replace is
        // called.
        m_142416_(PrefabButton.create(
                Component.m_237115_("gui.goeticlegacy.blueprint_archive.refresh"),
                button -> ModNetwork.INSTANCE.sendToServer(new PacketRequestBlueprintArchive()),
                left + 167, actionRowY(top, 0), 148, 20));
        renameButton = m_142416_(PrefabButton.create(
                Component.m_237115_("gui.goeticlegacy.blueprint_archive.rename"),
                button -> renameOrPurge(), left + 11, actionRowY(top, 1), 148, 20));
        stateButton = m_142416_(PrefabButton.create(
                Component.m_237115_("gui.goeticlegacy.blueprint_archive.trash"),
                button -> changeArchiveState(), left + 167, actionRowY(top, 1), 148, 20));
        m_142416_(PrefabButton.create(
                Component.m_237115_("gui.goeticlegacy.blueprint_archive.import"), button -> {
                    if (this.f_96541_ != null) this.f_96541_.m_91152_(new BlueprintImportScreen(this));
                }, left + 11, actionRowY(top, 2), 148, 20));
        exportButton = m_142416_(PrefabButton.create(
                Component.m_237115_("gui.goeticlegacy.blueprint_archive.export"), button -> exportSelected(),
                left + 167, actionRowY(top, 2), 148, 20));
        // Runs last so that, after a rebuild with a record already selected, the new buttons start
        // in the matching state.
        updateExportButton();
        updateTabs();
    }

    /**
     * Places the last row ACTIONS_BOTTOM_MARGIN above the panel bottom. The total height is
     * 20*3+4*2 = 68, so row 0 is at panelTop+290-19-68 = panelTop+203, row 1 at +227 and row 2 at
     * +251, ending at +271.
     */
    private static int actionRowY(int panelTop, int row) {
        int totalHeight = ACTION_ROW_HEIGHT * 3 + ACTION_ROW_GAP * 2;
        return panelTop + PANEL_HEIGHT - ACTIONS_BOTTOM_MARGIN - totalHeight
                + row * (ACTION_ROW_HEIGHT + ACTION_ROW_GAP);
    }

    /**
     * The selection must be cleared here because selected() only matches inside the current
     * category.
     */
    private void selectCategory(BlueprintArchiveCategory value) {
        category = value;
        selectedRecord = "";
        scroll = 0;
        updateExportButton();
        updateTabs();
    }

    /**
     * The current category's tab gets f_93623_ false; the other two get true.
     */
    private void updateTabs() {
        tabButtons.forEach((value, button) -> button.f_93623_ = value != category);
    }

    /**
     * Nothing is sent when there is no selection; the button is only enabled for exportable
     * entries.
     */
    private void exportSelected() {
        selected().ifPresent(entry -> ModNetwork.INSTANCE.sendToServer(new PacketExportBlueprintArchiveEntry(
                entry.category(), entry.recordId())));
    }

    /**
     * Ignores the search text, so a selected record stays selected even when the query hides its
     * row.
     */
    private Optional<BlueprintArchiveEntry> selected() {
        return entries.stream().filter(entry -> entry.category() == category
                && entry.recordId().equals(selectedRecord)).findFirst();
    }

    /**
     * With no selection all four buttons are off. Otherwise export follows exportable, view is off
     * for status BROKEN, rename/purge follows archiveMutable in TRASH and renamable elsewhere, and
     * trash/restore follows archiveMutable.
     */
    private void updateExportButton() {
        // Each button is null-checked because replace can run before the first layout has created
        // the buttons.
        if (exportButton != null) {
            exportButton.f_93623_ = selected().map(BlueprintArchiveEntry::exportable).orElse(false);
        }
        if (viewButton != null) {
            viewButton.f_93623_ = selected().filter(entry -> !entry.status().equals("BROKEN")).isPresent();
        }
        Optional<BlueprintArchiveEntry> selectedEntry = selected();
        if (renameButton != null) {
            renameButton.f_93623_ = selectedEntry.map(entry -> category == BlueprintArchiveCategory.TRASH
                    ? entry.archiveMutable() : entry.renamable()).orElse(false);
            // One button purges in the TRASH tab and renames elsewhere, so its label is set again
            // on every update.
            renameButton.m_93666_(Component.m_237115_(category == BlueprintArchiveCategory.TRASH
                    ? "gui.goeticlegacy.blueprint_archive.purge"
                    : "gui.goeticlegacy.blueprint_archive.rename"));
            // A Tooltip from mutationTooltip is passed only while the button is disabled for a
            // selected entry; when the button is enabled or nothing is selected, null is passed.
            renameButton.m_257544_(renameButton.f_93623_ ? null : selectedEntry
                    .map(BlueprintArchiveScreen::mutationTooltip).map(Tooltip::m_257550_).orElse(null));
        }
        if (stateButton != null) {
            stateButton.f_93623_ = selectedEntry.map(BlueprintArchiveEntry::archiveMutable).orElse(false);
            stateButton.m_93666_(Component.m_237115_(category == BlueprintArchiveCategory.TRASH
                    ? "gui.goeticlegacy.blueprint_archive.restore"
                    : "gui.goeticlegacy.blueprint_archive.trash"));
            stateButton.m_257544_(stateButton.f_93623_ ? null : selectedEntry
                    .map(BlueprintArchiveScreen::mutationTooltip).map(Tooltip::m_257550_).orElse(null));
        }
    }

    /**
     * Falls back to unsupported_entry when the reason is blank; otherwise a reason X gives the key
     * gui.goeticlegacy.blueprint_archive.mutation.X.
     */
    private static Component mutationTooltip(BlueprintArchiveEntry entry) {
        String reason = entry.mutationUnavailableReason().isBlank()
                ? "unsupported_entry" : entry.mutationUnavailableReason();
        return Component.m_237115_("gui.goeticlegacy.blueprint_archive.mutation." + reason);
    }

    /**
     * Outside TRASH this opens ArchiveRenameScreen. In TRASH it asks for confirmation, returns to
     * this screen for either answer, and sends PURGE only when confirmed.
     */
    private void renameOrPurge() {
        selected().ifPresent(entry -> {
            if (category != BlueprintArchiveCategory.TRASH) {
                if (f_96541_ != null) f_96541_.m_91152_(new ArchiveRenameScreen(this, entry));
                return;
            }
            if (f_96541_ != null) {
                f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
                    f_96541_.m_91152_(this);
                    if (confirmed) mutate(entry, BlueprintArchiveAction.PURGE);
                }, Component.m_237115_("gui.goeticlegacy.blueprint_archive.purge"),
                        Component.m_237115_("gui.goeticlegacy.blueprint_archive.purge_warning")));
            }
        });
    }

    /**
     * Trashes from the CREATE or DESIGN tab and restores from TRASH.
     */
    private void changeArchiveState() {
        selected().ifPresent(entry -> mutate(entry, category == BlueprintArchiveCategory.TRASH
                ? BlueprintArchiveAction.RESTORE : BlueprintArchiveAction.TRASH));
    }

    /**
     * The record id must be UUID text, or UUID.fromString throws before anything is sent.
     */
    private void mutate(BlueprintArchiveEntry entry, BlueprintArchiveAction action) {
        ModNetwork.INSTANCE.sendToServer(new PacketMutateBlueprintArchive(action, entry.design(),
                java.util.UUID.fromString(entry.recordId()), entry.revision(), ""));
    }

    /**
     * Keeps entries of the current category whose display name, record id or blueprint id contains
     * the trimmed query, all lower-cased with Locale.ROOT; for example, the query " Tower "
     * matches the name "Old tower". An empty query keeps the whole category.
     */
    private List<BlueprintArchiveEntry> filtered() {
        String query = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        return entries.stream().filter(entry -> entry.category() == category).filter(entry -> query.isEmpty()
                || entry.displayName().toLowerCase(Locale.ROOT).contains(query)
                || entry.recordId().toLowerCase(Locale.ROOT).contains(query)
                || entry.blueprintId().toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    /**
     * Draws the background, panel, title and widgets first, then the rows on top. Rows are
     * recomputed from filtered() every frame, so search edits and replace take effect with no
     * cached state.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int left = (f_96543_ - PANEL_WIDTH) / 2, top = (f_96544_ - PANEL_HEIGHT) / 2;
        graphics.m_280509_(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xEE161821);
        graphics.m_280509_(left, top, left + PANEL_WIDTH, top + 1, 0xFF81739F);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 8, 0xFFF1EAF9);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        List<BlueprintArchiveEntry> visible = filtered();
        // Clamping here keeps scroll valid after the list shrinks: with 5 matches the maximum is
        // 2, and with 3 or fewer it is 0.
        int maximum = Math.max(0, visible.size() - VISIBLE_ROWS);
        scroll = Mth.m_14045_(scroll, 0, maximum);
        int rowLeft = left + 11;
        int rowTop = top + 73;
        int rowRight = left + PANEL_WIDTH - 11;
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = scroll + row;
            int y = rowTop + row * ROW_HEIGHT;
            if (index >= visible.size()) break;
            BlueprintArchiveEntry entry = visible.get(index);
            // Compares only the record id, since visible already holds just the current category.
            boolean selected = entry.recordId().equals(selectedRecord);
            boolean hovered = mouseX >= rowLeft && mouseX < rowRight
                    && mouseY >= y && mouseY < y + ROW_HEIGHT - 2;
            // The selected fill takes precedence over the hovered fill, which takes precedence
            // over the plain fill.
            graphics.m_280509_(rowLeft, y, rowRight, y + ROW_HEIGHT - 2,
                    selected ? 0xCC55496B : hovered ? 0xAA34303D : 0x88302B35);
            int nameColor = entry.exportable() ? 0xFFF4EEF8 : 0xFF938B98;
            int writeSpace = writingMode() ? ROW_WRITE_WIDTH + 8 : 0;
            // The row is 304 pixels wide; removing the 46-pixel thumbnail column leaves 258, or
            // 202 when 56 more are kept for the write button.
            int textWidth = rowRight - rowLeft - 46 - writeSpace;

            ItemStack stack = carrier(entry);
            StructurePreviewData preview = StructurePreviewCache.getOrRequest(stack,
                    StructurePreviewQuality.THUMBNAIL);
            // When getOrRequest yields null the thumbnail is skipped and only the text is drawn.
            if (preview != null) {
                graphics.m_280588_(rowLeft + 2, y + 2, rowLeft + 38, y + ROW_HEIGHT - 1);
                // The renderer gets an 80 by 50 box, from rowLeft-40 to rowLeft+40 and from y-7 to
                // y+43, with the rarity fixed at COMMON.
                EchoTooltipVoxelRenderer.render(new TooltipRenderContext(graphics, stack,
                        rowLeft - 40, y - 7, rowLeft + 40, y + 43, 0.0F, 0.0F, 0.0F, 1.0F,
                        TooltipRenderContext.Pipeline.VANILLA), preview, PrefabRarity.COMMON);
                graphics.m_280618_();
            }
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(entry.displayName(), textWidth),
                    rowLeft + 42, y + 4, nameColor, false);
            graphics.m_280056_(f_96547_, entry.dimensions(), rowLeft + 42, y + 15, 0xFFAAA0BA, false);
            Component detail = detail(entry);
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(detail.getString(), textWidth),
                    rowLeft + 42, y + 26, 0xFF9F98A5, false);
            if (writingMode()) drawWriteButton(graphics, entry, rowRight, y, mouseX, mouseY);
            // Uses the same 48 by 20 box as drawWriteButton and the click test: it ends 4 pixels
            // left of the row edge and spans y+8 to y+28.
            boolean writeHovered = writingMode()
                    && mouseX >= rowRight - ROW_WRITE_WIDTH - 4 && mouseX < rowRight - 4
                    && mouseY >= y + 8 && mouseY < y + 28;
            // Hints are hidden while the mouse is over the write button, so they do not cover it;
            // a red reason line is added only when unavailableReason is non-empty.
            if (hovered && !writeHovered) {
                List<Component> hints = new ArrayList<>();
                hints.add(Component.m_237115_("gui.goeticlegacy.blueprint_archive.file."
                        + entry.artifactStatus()));
                if (!entry.unavailableReason().isEmpty()) {
                    hints.add(Component.m_237115_("gui.goeticlegacy.blueprint_archive.reason."
                            + entry.unavailableReason()).m_130940_(ChatFormatting.RED));
                }
                graphics.m_280666_(f_96547_, hints, mouseX, mouseY);
            }
        }
        // rowTop+58 is about halfway down the 114-pixel list area.
        if (visible.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_(
                    "gui.goeticlegacy.blueprint_archive.empty"), f_96543_ / 2, rowTop + 58, 0xFF8D8792);
        }
    }

    /**
     * Write buttons exist only when the parent is a ConstructionScreen.
     */
    private boolean writingMode() {
        return parent instanceof ConstructionScreen;
    }

    /**
     * The face and label use their enabled look only for exportable entries; the label is centred
     * at x+24, half the 48-pixel width.
     */
    private void drawWriteButton(GuiGraphics graphics, BlueprintArchiveEntry entry, int rowRight, int rowY,
            int mouseX, int mouseY) {
        int x = rowRight - ROW_WRITE_WIDTH - 4, y = rowY + 8;
        boolean hovered = mouseX >= x && mouseX < x + ROW_WRITE_WIDTH
                && mouseY >= y && mouseY < y + 20;
        PrefabButton.drawFace(graphics, x, y, ROW_WRITE_WIDTH, 20, entry.exportable(), hovered);
        graphics.m_280653_(f_96547_, Component.m_237115_(
                "gui.goeticlegacy.blueprint_archive.write"), x + 24, y + 6,
                entry.exportable() ? 0xFFF1EAF9 : 0xFF77717C);
    }

    /**
     * The status is lower-cased into the key, so BROKEN gives ...status.broken; two spaces and the
     * dimension are appended only when a dimension is set.
     */
    private static Component detail(BlueprintArchiveEntry entry) {
        return Component.m_237115_("gui.goeticlegacy.blueprint_archive.status."
                + entry.status().toLowerCase(Locale.ROOT)).m_130946_(entry.dimension().isEmpty() ? ""
                : "  " + entry.dimension());
    }

    /**
     * Builds a construction blueprint carrying the design's content id, name and a true
     * ConstructionPreviewFull flag, or a prefab blueprint carrying BlueprintId when one is set. A
     * non-blank blueprint id must be UUID text, or this throws.
     */
    private static ItemStack carrier(BlueprintArchiveEntry entry) {
        ItemStack stack = new ItemStack(entry.design() ? ModItems.CONSTRUCTION_BLUEPRINT.get()
                : ModItems.PREFAB_BLUEPRINT.get());
        if (entry.design()) {
            stack.m_41784_().m_128359_("ConstructionDesignId", entry.contentId());
            stack.m_41784_().m_128359_("DesignName", entry.displayName());
            stack.m_41784_().m_128379_("ConstructionPreviewFull", true);
        } else if (!entry.blueprintId().isBlank()) {
            stack.m_41784_().m_128362_("BlueprintId", java.util.UUID.fromString(entry.blueprintId()));
        }
        return stack;
    }

    /**
     * Handles clicks in the 114-pixel list area from top+73 with row = (mouseY-top)/38, so a click
     * 50 pixels down is row 1 and selects filtered entry scroll+1. A click on an existing row
     * always selects it and consumes the click; clicks below the last entry fall through to the
     * widgets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int left = (f_96543_ - PANEL_WIDTH) / 2, top = (f_96544_ - PANEL_HEIGHT) / 2 + 73;
        if (mouseX >= left + 11 && mouseX < left + PANEL_WIDTH - 11
                && mouseY >= top && mouseY < top + VISIBLE_ROWS * ROW_HEIGHT) {
            int row = ((int) mouseY - top) / ROW_HEIGHT;
            List<BlueprintArchiveEntry> visible = filtered();
            int index = scroll + row;
            if (index < visible.size()) {
                BlueprintArchiveEntry entry = visible.get(index);
                selectedRecord = entry.recordId();
                updateExportButton();
                int rowRight = left + PANEL_WIDTH - 11;
                int rowY = top + row * ROW_HEIGHT;
                int writeX = rowRight - ROW_WRITE_WIDTH - 4;
                // Writing also needs writing mode, an exportable entry and a click inside the
                // write box; it sends the record and goes back to the parent.
                if (writingMode() && entry.exportable() && f_96541_ != null && mouseX >= writeX
                        && mouseX < writeX + ROW_WRITE_WIDTH
                        && mouseY >= rowY + 8 && mouseY < rowY + 28) {
                    ModNetwork.INSTANCE.sendToServer(new PacketWriteBlueprint(entry.category(),
                            entry.recordId()));
                    f_96541_.m_91152_(parent);
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int maximum = Math.max(0, filtered().size() - VISIBLE_ROWS);
        scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, maximum);
        return true;
    }

    /**
     * Lower-cases the category name, so TRASH gives ...tab.trash.
     */
    private static Component tabName(BlueprintArchiveCategory value) {
        return Component.m_237115_("gui.goeticlegacy.blueprint_archive.tab."
                + value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Closing shows the parent screen again.
     */
    @Override
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }
}
