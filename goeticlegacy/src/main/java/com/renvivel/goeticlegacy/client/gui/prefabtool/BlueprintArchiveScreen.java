/*
 * Shows a client-side list of archived blueprint entries, filtered by a category tab and a search
 * text, and lets the player pick one row and send view, export, rename, purge, trash, restore or
 * write requests. Entries arrive through the constructor and replace, and updateExportButton
 * recomputes every action button from the selected record, which is kept as a record id within the
 * current category. Rendering and click handling share one geometry: panel size and visibleRows
 * come from m_7856_, and rows start 73 pixels below the panel top. Opened from a
 * ConstructionScreen, the screen is in writing mode: it starts on the design tab and draws a
 * per-row Write button that sends the entry and returns to the parent. Mutation buttons only send
 * packets, so the list changes only when replace supplies new entries.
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
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class BlueprintArchiveScreen extends Screen {
    /**
     * Vertical pitch of one row; each filled row box is ROW_HEIGHT - 2 tall, leaving a 2-pixel
     * gap, and m_6375_ divides by this value to map a click to a row.
     */
    private static final int ROW_HEIGHT = 38;
    /**
     * The Write button sits 4 pixels in from the row's right edge and 8 below its top; the render
     * hover test, drawWriteButton and m_6375_ all use this same rectangle.
     */
    private static final int ROW_WRITE_WIDTH = 48;
    private static final int ACTIONS_BOTTOM_MARGIN = 19;
    private static final int ACTION_ROW_GAP = 4;
    private static final int ACTION_ROW_HEIGHT = 20;
    /**
     * Returned to on close and after a write; its type also decides writing mode and where model
     * comes from.
     */
    private final Screen parent;
    /**
     * Container menu the player had when this screen was built; m_86600_ and m_7379_ compare
     * against it, and null turns those checks off.
     */
    private final AbstractContainerMenu owner;
    private final ItemStack model;
    /**
     * Always an immutable copy, swapped wholesale by replace.
     */
    private List<BlueprintArchiveEntry> entries;
    private BlueprintArchiveCategory category = BlueprintArchiveCategory.CREATE;
    private EditBox search;
    private Button exportButton;
    private Button viewButton;
    private Button renameButton;
    private Button stateButton;
    private final EnumMap<BlueprintArchiveCategory, Button> tabButtons =
            new EnumMap<>(BlueprintArchiveCategory.class);
    /**
     * Empty means nothing selected; selected() matches it only inside the current category, and a
     * tab change or search edit clears it.
     */
    private String selectedRecord = "";
    /**
     * Index into filtered() of the first drawn row, clamped on every render and scroll.
     */
    private int scroll;
    /** Sized to fit the screen in {@link #m_7856_()}; the rows draw between the search box and the actions. */
    private int panelWidth;
    private int panelHeight;
    private int visibleRows;
    private VoidShapingGuiBackdrop backdrop;

    public BlueprintArchiveScreen(Screen parent, List<BlueprintArchiveEntry> entries) {
        super(Component.m_237115_("gui.goeticlegacy.blueprint_archive.title"));
        this.parent = parent;
        this.entries = List.copyOf(entries);
        // Captured once, so later checks can tell whether the player's menu has since changed.
        LocalPlayer player = Minecraft.m_91087_().f_91074_; owner = player == null ? null : player.f_36096_;
        // Chosen in order: a copy of the construction screen's model, an empty stack if there is
        // no player, a copy of player.m_21120_ for the staff screen's hand, or else a fresh prefab
        // tool stack.
        model = parent instanceof ConstructionScreen construction ? construction.model().m_41777_()
                : player == null
                ? ItemStack.f_41583_
                : parent instanceof VoidShapingStaffScreen held
                ? player.m_21120_(held.m_6262_().getHand()).m_41777_()
                : new ItemStack(ModItems.PREFAB_BUILDING_TOOL.get());
        if (writingMode()) {
            // Writing mode opens on the design tab.
            category = BlueprintArchiveCategory.DESIGN;
        }
    }

    /**
     * Selection and scroll are kept, so if the selected record is no longer present selected()
     * finds nothing and the buttons turn inactive.
     */
    public void replace(List<BlueprintArchiveEntry> updated) {
        entries = List.copyOf(updated); updateExportButton();
    }

    /**
     * Rebuilds the whole layout; the backdrop is closed first so render creates a new one at the
     * new panel size, and tabButtons is cleared because the tabs are added again.
     */
    @Override protected void m_7856_() {
        closeBackdrop();
        tabButtons.clear();
        // On a 427 by 240 screen this gives a 390 wide, 228 tall panel.
        panelWidth = Math.min(390, f_96543_ - 16);
        panelHeight = Math.min(290, f_96544_ - 12);
        // Rows fill the space between the search box and the action buttons.
        visibleRows = Math.max(1, (panelHeight - 140) / ROW_HEIGHT);
        int left = (f_96543_ - panelWidth) / 2;
        int top = (f_96544_ - panelHeight) / 2;
        // Three tabs with two 8-pixel gaps and 11-pixel margins; at 390 wide each tab is 352 / 3 =
        // 117.
        int tabWidth = (panelWidth - 38) / 3;
        int tabX = left + 11;
        for (BlueprintArchiveCategory value : List.of(BlueprintArchiveCategory.CREATE,
                BlueprintArchiveCategory.DESIGN, BlueprintArchiveCategory.TRASH)) {
            BlueprintArchiveCategory selected = value;
            Button tab = m_142416_(PrefabButton.create(tabName(value),
                    button -> selectCategory(selected), tabX, top + 24, tabWidth, 20));
            tabButtons.put(value, tab); tabX += tabWidth + 8;
        }
        // The search text is carried over so a rebuild keeps the current query.
        String previousSearch = search == null ? "" : search.m_94155_();
        search = new EditBox(f_96547_, left + 11, top + 50, panelWidth - 22, 18,
                Component.m_237115_("gui.goeticlegacy.blueprint_archive.search"));
        search.m_257771_(Component.m_237115_("gui.goeticlegacy.blueprint_archive.search"));
        search.m_94144_(previousSearch);
        // Any edit clears selection and scroll because the filtered list changes and the old row
        // may vanish or sit past the new end.
        search.m_94151_(value -> { selectedRecord = ""; scroll = 0; updateExportButton(); });
        m_142416_(search);
        // Opens a viewer on a carrier stack built for the selected entry; nothing happens without
        // a selection.
        viewButton = m_142416_(PrefabButton.create(Component.m_237115_("gui.goeticlegacy.blueprint.view"),
                button -> selected().ifPresent(entry -> f_96541_.m_91152_(new BuildingViewerScreen(carrier(entry)))),
                left + 11, actionRowY(top, 0), actionWidth(), ACTION_ROW_HEIGHT));
        // Only asks the server to resend the archive; the list shown changes only when replace is
        // called.
        m_142416_(PrefabButton.create(Component.m_237115_("gui.goeticlegacy.blueprint_archive.refresh"),
                button -> ModNetwork.INSTANCE.sendToServer(new PacketRequestBlueprintArchive()),
                left + 15 + actionWidth(), actionRowY(top, 0), actionWidth(), ACTION_ROW_HEIGHT));
        // In the trash tab this same button purges instead; updateExportButton swaps its label and
        // enabled rule.
        renameButton = m_142416_(PrefabButton.create(Component.m_237115_("gui.goeticlegacy.blueprint_archive.rename"),
                button -> renameOrPurge(), left + 19 + actionWidth() * 2, actionRowY(top, 0),
                actionWidth(), ACTION_ROW_HEIGHT));
        stateButton = m_142416_(PrefabButton.create(Component.m_237115_("gui.goeticlegacy.blueprint_archive.trash"),
                button -> changeArchiveState(), left + 11, actionRowY(top, 1),
                actionWidth(), ACTION_ROW_HEIGHT));
        m_142416_(PrefabButton.create(Component.m_237115_("gui.goeticlegacy.blueprint_archive.import"),
                button -> {
                    if (f_96541_ != null) {
                        f_96541_.m_91152_(new BlueprintImportScreen(this));
                    }
                }, left + 15 + actionWidth(), actionRowY(top, 1), actionWidth(), ACTION_ROW_HEIGHT));
        exportButton = m_142416_(PrefabButton.create(Component.m_237115_("gui.goeticlegacy.blueprint_archive.export"),
                button -> exportSelected(), left + 19 + actionWidth() * 2, actionRowY(top, 1),
                actionWidth(), ACTION_ROW_HEIGHT));
        m_142416_(PrefabButton.create(Component.m_237113_("<"), button -> m_7379_(),
                left + 11, top + 4, 18, 17));
        // Run after every button exists so their states and the tab states match the current
        // selection and category.
        updateExportButton();
        updateTabs();
    }

    /**
     * At 390 wide each button is (390 - 30) / 3 = 120, placed at left + 11, + 135 and + 259,
     * leaving 4-pixel gaps and an 11-pixel right margin.
     */
    private int actionWidth() {
        // Three buttons between the side margins and two gaps.
        return (panelWidth - 30) / 3;
    }

    /**
     * The two rows are anchored to the panel bottom: with top 0 and height 228 the first row is at
     * 228 - 19 - 44 = 165 and the second at 189, ending 19 pixels above the bottom.
     */
    private int actionRowY(int panelTop, int row) {
        // Anchored to the panel bottom.
        int totalHeight = ACTION_ROW_HEIGHT * 2 + ACTION_ROW_GAP;
        return panelTop + panelHeight - ACTIONS_BOTTOM_MARGIN - totalHeight
                + row * (ACTION_ROW_HEIGHT + ACTION_ROW_GAP);
    }

    /**
     * Clearing selection and scroll keeps a record chosen in another tab from staying selected
     * here.
     */
    private void selectCategory(BlueprintArchiveCategory value) {
        category = value; selectedRecord = ""; scroll = 0; updateExportButton(); updateTabs();
    }

    private void updateTabs() {
        // The flag is false only for the current category's tab and true for the other two.
        tabButtons.forEach((value, button) -> button.f_93623_ = value != category);
    }

    private void exportSelected() {
        // Sends only category and record id; without a selection nothing is sent.
        selected().ifPresent(entry -> ModNetwork.INSTANCE.sendToServer(
                new PacketExportBlueprintArchiveEntry(entry.category(), entry.recordId())));
    }

    private Optional<BlueprintArchiveEntry> selected() {
        // Searches the full list rather than the filtered one, taking the first entry whose
        // category and record id both match.
        return entries.stream().filter(entry -> entry.category() == category
                && entry.recordId().equals(selectedRecord)).findFirst();
    }

    /**
     * Null checks allow replace to run before m_7856_ has created the buttons.
     */
    private void updateExportButton() {
        if (exportButton != null) exportButton.f_93623_ = selected()
                .map(BlueprintArchiveEntry::exportable).orElse(false);
        // BROKEN entries have nothing to view.
        if (viewButton != null) viewButton.f_93623_ = selected()
                .filter(entry -> !entry.status().equals("BROKEN")).isPresent();
        Optional<BlueprintArchiveEntry> selectedEntry = selected();
        if (renameButton != null) {
            // Outside the trash, rename follows renamable; in the trash the button purges and
            // follows archiveMutable.
            renameButton.f_93623_ = selectedEntry.map(entry -> category == BlueprintArchiveCategory.TRASH
                    ? entry.archiveMutable() : entry.renamable()).orElse(false);
            renameButton.m_93666_(Component.m_237115_(category == BlueprintArchiveCategory.TRASH
                    ? "gui.goeticlegacy.blueprint_archive.purge"
                    : "gui.goeticlegacy.blueprint_archive.rename"));
            // A reason tooltip appears only on an inactive button with a selected entry; with no
            // selection the tooltip is cleared.
            renameButton.m_257544_(renameButton.f_93623_ ? null : selectedEntry.map(BlueprintArchiveScreen::mutationTooltip)
                    .map(Tooltip::m_257550_).orElse(null));
        }
        if (stateButton != null) {
            // Trash and restore both follow archiveMutable; the label depends on whether the trash
            // tab is open.
            stateButton.f_93623_ = selectedEntry.map(BlueprintArchiveEntry::archiveMutable).orElse(false);
            stateButton.m_93666_(Component.m_237115_(category == BlueprintArchiveCategory.TRASH
                    ? "gui.goeticlegacy.blueprint_archive.restore"
                    : "gui.goeticlegacy.blueprint_archive.trash"));
            stateButton.m_257544_(stateButton.f_93623_ ? null : selectedEntry.map(BlueprintArchiveScreen::mutationTooltip)
                    .map(Tooltip::m_257550_).orElse(null));
        }
    }

    private static Component mutationTooltip(BlueprintArchiveEntry entry) {
        // A blank reason falls back to the unsupported_entry key, so the tooltip never ends in a
        // bare dot.
        String reason = entry.mutationUnavailableReason().isBlank()
                ? "unsupported_entry" : entry.mutationUnavailableReason();
        return Component.m_237115_("gui.goeticlegacy.blueprint_archive.mutation." + reason);
    }

    private void renameOrPurge() {
        selected().ifPresent(entry -> {
            if (category != BlueprintArchiveCategory.TRASH) {
                // Outside the trash this opens the rename screen and stops, so nothing is sent
                // from here.
                if (f_96541_ != null) f_96541_.m_91152_(new ArchiveRenameScreen(this, entry));
                return;
            }
            // Purging from the trash asks for confirmation first.
            if (f_96541_ != null) f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
                // This screen is shown again first, whether or not the purge was confirmed.
                f_96541_.m_91152_(this);
                if (confirmed) mutate(entry, BlueprintArchiveAction.PURGE);
            }, Component.m_237115_("gui.goeticlegacy.blueprint_archive.purge"),
                    Component.m_237115_("gui.goeticlegacy.blueprint_archive.purge_warning")));
        });
    }

    private void changeArchiveState() {
        selected().ifPresent(entry -> mutate(entry, category == BlueprintArchiveCategory.TRASH
                ? BlueprintArchiveAction.RESTORE : BlueprintArchiveAction.TRASH));
    }

    private void mutate(BlueprintArchiveEntry entry, BlueprintArchiveAction action) {
        // recordId must be UUID text, since UUID.fromString throws on anything else; the entry's
        // revision goes along with the action.
        ModNetwork.INSTANCE.sendToServer(new PacketMutateBlueprintArchive(action,
                entry.design(), UUID.fromString(entry.recordId()), entry.revision(), ""));
    }

    private List<BlueprintArchiveEntry> filtered() {
        // The query is trimmed and lower-cased, so " Tower " matches a display name "Old Tower";
        // an empty query keeps every entry of the category.
        String query = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        return entries.stream().filter(entry -> entry.category() == category)
                .filter(entry -> query.isEmpty() || entry.displayName().toLowerCase(Locale.ROOT).contains(query)
                        || entry.recordId().toLowerCase(Locale.ROOT).contains(query)
                        || entry.blueprintId().toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    @Override public void m_88315_(GuiGraphics graphics,
                                 int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int left = (f_96543_ - panelWidth) / 2, top = (f_96544_ - panelHeight) / 2;
        // Created lazily at the current panel size and released by closeBackdrop.
        if (backdrop == null) backdrop = new VoidShapingGuiBackdrop(panelWidth, panelHeight, List.of());
        backdrop.render(graphics, left, top, model,
                f_96541_.f_91073_ == null ? 0.0F : f_96541_.f_91073_.m_46467_() + partialTick, false);
        PrefabGuiSkin.panel(graphics, left, top, panelWidth, panelHeight);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 8, 0xFFF1EAF9);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        final int rowsTop = top + 73;
        List<BlueprintArchiveEntry> visible = filtered();
        int maximum = Math.max(0, visible.size() - visibleRows);
        // With 5 matches and 2 visible rows the scroll limit is 3; re-clamping here covers a list
        // that shrank since the last frame.
        scroll = Mth.m_14045_(scroll, 0, maximum);
        int rowLeft = left + 11, rowTop = rowsTop, rowRight = left + panelWidth - 11;
        for (int row = 0; row < visibleRows; row++) {
            int index = scroll + row, y = rowTop + row * ROW_HEIGHT;
            if (index >= visible.size()) break;
            BlueprintArchiveEntry entry = visible.get(index);
            // Selection is by record id alone here, which is enough because only entries of the
            // current category are drawn.
            boolean selected = entry.recordId().equals(selectedRecord),
                    hovered = mouseX >= rowLeft && mouseX < rowRight && mouseY >= y &&
                            mouseY < y + ROW_HEIGHT - 2;
            graphics.m_280509_(rowLeft, y, rowRight, y + ROW_HEIGHT - 2,
                    selected ? 0xCC55496B : hovered ? 0xAA34303D : 0x88302B35);
            int nameColor = entry.exportable() ? 0xFFF4EEF8 : 0xFF938B98;
            // In writing mode the Write button takes space from the right; the archive text shrinks to make room.
            int writeSpace = writingMode() ? (ROW_WRITE_WIDTH + 8) : 0;
            // At 390 wide the row is 368 pixels; minus the 46-pixel thumbnail column that leaves
            // 322 for text, or 266 in writing mode.
            int textWidth = rowRight - rowLeft - 46 - writeSpace;
            ItemStack stack = carrier(entry);
            // The preview may be null until it is available, and the thumbnail is then left out
            // for that frame.
            StructurePreviewData preview = StructurePreviewCache.getOrRequest(stack, StructurePreviewQuality.THUMBNAIL);
            if (preview != null) {
                // The voxel render is given an 80 by 50 box around the thumbnail, while these
                // bracketing calls use the smaller 36 by 35 cell bounds.
                graphics.m_280588_(rowLeft + 2, y + 2, rowLeft + 38, y + 37);
                EchoTooltipVoxelRenderer.render(new TooltipRenderContext(graphics, stack, rowLeft - 40,
                        y - 7, rowLeft + 40, y + 43, 0.0F, 0.0F, 0.0F, 1.0F,
                        TooltipRenderContext.Pipeline.VANILLA), preview, PrefabRarity.COMMON);
                graphics.m_280618_();
            }
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(entry.displayName(), textWidth),
                    rowLeft + 42, y + 4, nameColor, false);
            graphics.m_280056_(f_96547_, entry.dimensions(),
                    rowLeft + 42, y + 15, 0xFFAAA0BA, false);
            Component detail = detail(entry);
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(detail.getString(), textWidth),
                    rowLeft + 42, y + 26, 0xFF9F98A5, false);
            // The write button sits inside the row; clicking it writes the entry.
            if (writingMode()) drawWriteButton(graphics, entry, rowRight, y, mouseX, mouseY);
            // Same rectangle as drawWriteButton, so hovering the Write button suppresses the row
            // tooltip.
            boolean writeHovered = writingMode() && mouseX >= rowRight - ROW_WRITE_WIDTH - 4
                    && mouseX < rowRight - 4 && mouseY >= y + 8 && mouseY < y + 8 + ACTION_ROW_HEIGHT;
            if (hovered && !writeHovered) {
                List<Component> hints = new ArrayList<>();
                hints.add(Component.m_237115_("gui.goeticlegacy.blueprint_archive.file."
                        + entry.artifactStatus()));
                // The red reason line is added only when the entry carries a non-empty reason.
                if (!entry.unavailableReason().isEmpty()) {
                    hints.add(Component.m_237115_("gui.goeticlegacy.blueprint_archive.reason."
                            + entry.unavailableReason()).m_130940_(ChatFormatting.RED));
                }
                graphics.m_280666_(f_96547_, hints, mouseX, mouseY);
            }
        }
        // Shown when the category and query leave no entries.
        if (visible.isEmpty()) graphics.m_280653_(f_96547_,
                Component.m_237115_("gui.goeticlegacy.blueprint_archive.empty"),
                f_96543_ / 2, rowTop + 58, 0xFF8D8792);
    }

    private boolean writingMode() {
        return parent instanceof ConstructionScreen;
    }

    private void drawWriteButton(GuiGraphics graphics, BlueprintArchiveEntry entry, int rowRight,
                                 int rowY, int mouseX, int mouseY) {
        int x = rowRight - ROW_WRITE_WIDTH - 4, y = rowY + 8;
        boolean hovered = mouseX >= x && mouseX < x + ROW_WRITE_WIDTH
                && mouseY >= y && mouseY < y + ACTION_ROW_HEIGHT;
        // Entries that cannot be exported get a dimmed face and label, and m_6375_ ignores clicks
        // on them.
        PrefabButton.drawFace(graphics, x, y, ROW_WRITE_WIDTH, ACTION_ROW_HEIGHT, entry.exportable(), hovered);
        graphics.m_280653_(f_96547_, Component.m_237115_("gui.goeticlegacy.blueprint_archive.write"),
                x + ROW_WRITE_WIDTH / 2, y + 6, entry.exportable() ? 0xFFF1EAF9 : 0xFF77717C);
    }

    private static Component detail(BlueprintArchiveEntry entry) {
        // The status is lower-cased into the key, and a non-empty dimension is appended after two
        // spaces.
        return Component.m_237115_("gui.goeticlegacy.blueprint_archive.status."
                        + entry.status().toLowerCase(Locale.ROOT))
                .m_130946_(entry.dimension().isEmpty() ? "" : "  " + entry.dimension());
    }

    private static ItemStack carrier(BlueprintArchiveEntry entry) {
        ItemStack stack = new ItemStack(entry.design()
                ? (ItemLike) ModItems.CONSTRUCTION_BLUEPRINT.get()
                : ModItems.PREFAB_BLUEPRINT.get());
        if (entry.design()) {
            stack.m_41784_().m_128359_("ConstructionDesignId", entry.contentId());
            stack.m_41784_().m_128359_("DesignName", entry.displayName());
            stack.m_41784_().m_128379_("ConstructionPreviewFull", true);
        } else if (!entry.blueprintId().isBlank()) {
            // A non-blank blueprintId must be UUID text; a blank one leaves the stack without an
            // id.
            stack.m_41784_().m_128362_("BlueprintId", UUID.fromString(entry.blueprintId()));
        }
        return stack;
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Here top already includes the 73-pixel offset, so it equals rowsTop in render.
        int left = (f_96543_ - panelWidth) / 2, top = (f_96544_ - panelHeight) / 2 + 73;
        if (mouseX < left + 11 || mouseX >= left + panelWidth - 11 || mouseY < top
                || mouseY >= top + visibleRows * ROW_HEIGHT) return super.m_6375_(mouseX, mouseY, button);
        // A click 80 pixels below the rows' top gives row 80 / 38 = 2, the third visible row.
        int row = ((int) mouseY - top) / ROW_HEIGHT; List<BlueprintArchiveEntry> visible = filtered();
        // Clicks below the last entry fall through to the widgets, like clicks outside the row
        // area.
        int index = scroll + row; if (index >= visible.size()) return super.m_6375_(mouseX, mouseY, button);
        BlueprintArchiveEntry entry = visible.get(index);
        // Any click on a row selects it before the Write area is checked, so the buttons are up to
        // date even when the screen then closes.
        selectedRecord = entry.recordId(); updateExportButton();
        int rowRight = left + panelWidth - 11, rowY = top + row * ROW_HEIGHT, writeX = rowRight - ROW_WRITE_WIDTH - 4;
        if (writingMode() && entry.exportable() && f_96541_ != null && mouseX >= writeX
                && mouseX < writeX + ROW_WRITE_WIDTH && mouseY >= rowY + 8
                && mouseY < rowY + 8 + ACTION_ROW_HEIGHT) {
            ModNetwork.INSTANCE.sendToServer(new PacketWriteBlueprint(entry.category(), entry.recordId()));
            // Returns to the parent right after sending, without waiting for a reply.
            f_96541_.m_91152_(parent);
        }
        // A row click is always consumed, so widgets behind the rows never see it.
        return true;
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int maximum = Math.max(0, filtered().size() - visibleRows);
        // Moves exactly one row per event whatever the delta size, with a positive delta scrolling
        // up.
        scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, maximum); return true;
    }

    private static Component tabName(BlueprintArchiveCategory value) {
        return Component.m_237115_("gui.goeticlegacy.blueprint_archive.tab."
                + value.name().toLowerCase(Locale.ROOT));
    }

    @Override public void m_86600_() {
        // Closes every screen once the player is gone or their menu is no longer the one captured
        // at construction; with no captured menu it never does this.
        if (owner != null && (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != owner)) {
            f_96541_.m_91152_(null);
        }
    }

    @Override public boolean m_7043_() {
        return false;
    }

    @Override public void m_7861_() {
        // Releases the backdrop when the screen goes away, so it is rebuilt if the screen returns.
        closeBackdrop();
        super.m_7861_();
    }

    private void closeBackdrop() {
        if (backdrop != null) { backdrop.close(); backdrop = null; }
    }

    @Override public void m_7379_() {
        // Goes back to the parent only while the captured menu is still the player's current one;
        // otherwise all screens are closed.
        if (f_96541_ != null) f_96541_.m_91152_(
                owner != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == owner
                        ? parent : null);
    }
}
