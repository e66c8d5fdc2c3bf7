/*
 * Shows the workshop's saved modules, pools and assemblies one page at a time, with a search box,
 * a detail pane for the selected entry, and actions to open, rename, delete or create entries.
 * Page data and entry details come from WorkshopCatalogClientCache. m_7856_ builds every widget
 * from the screen's fields, and any state change calls m_232761_ so the layout is built again from
 * those fields. m_88315_ draws the text and the overview pictures. m_86600_ polls pending creates,
 * renames and module opens, and rebuilds when the cache generation moves. m_6050_ scrolls either
 * the entry list or the overview. Below a panel width of 460 the screen shows one pane at a time,
 * chosen by whether an entry is selected.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.settings.MenuLayout;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernTextField;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopObjectAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class WorkshopProjectCatalogScreen extends Screen {
    /**
     * Number of entries asked for in each page request. The list can show fewer rows than this and
     * scrolls within the page through listOffset.
     */
    private static final int PAGE_SIZE = 18;

    /**
     * The tab currently shown. switchKind changes it and resets page, offsets and selection
     * together.
     */
    private PacketWorkshopCatalogRequest.Kind kind = PacketWorkshopCatalogRequest.Kind.MODULE;
    /**
     * Zero-based page index. It is shown to the user as page + 1.
     */
    private int page;
    /**
     * Index of the first visible list row, counting the optional draft row as row 0. m_7856_
     * clamps it each time it lays out the screen.
     */
    private int listOffset;
    /**
     * First pool entry or assembly binding shown in the overview. m_6050_ changes it, and
     * renderPool and renderAssembly clamp it while drawing.
     */
    private int overviewOffset;
    /**
     * Null means nothing is selected. In compact mode this decides whether the list or the detail
     * pane is shown.
     */
    private UUID selectedId;
    private EditBox search;
    /**
     * Kept apart from the box, because the search box is null while compact mode shows the detail
     * pane; the query must survive that.
     */
    private String searchQuery = "";
    private EditBox newName;
    private EditBox selectedName;
    /**
     * The entry the rename box was filled for. Typed text is carried across rebuilds only while
     * the same entry stays selected.
     */
    private UUID selectedNameFor;
    /**
     * Set after asking the server to select a module project. m_86600_ waits until the tool
     * reports this id before it opens the main screen.
     */
    private UUID openingModuleId;
    /**
     * Cache generation seen at the last layout. m_86600_ rebuilds when the cache's current
     * generation differs from it.
     */
    private long cacheGeneration = -1L;
    /**
     * Whether a page request has been sent for the current kind and page. Kind or page changes and
     * deletes reset it so the next layout asks again.
     */
    private boolean requested;
    /**
     * Tracks the one rename in flight, together with renamingId, renamingKind and requestedName.
     */
    private final WorkshopSaveState renameState = new WorkshopSaveState();
    private UUID renamingId;
    private PacketWorkshopCatalogRequest.Kind renamingKind;
    private String requestedName;
    /**
     * Pending create tracking: the kind, name and page captured when the create was sent.
     */
    private PacketWorkshopCatalogRequest.Kind creatingKind;
    private String creatingName;
    private int creatingPage;
    /**
     * totalEntries of the page at send time, used as the baseline that a successful create must
     * exceed.
     */
    private int creatingTotal;
    /**
     * Ticks since the create was sent. It drives the polling interval and the 200-tick limit in
     * m_86600_.
     */
    private int createTicks;
    /**
     * Cache generation at send time, so only a page that arrived afterwards can confirm the
     * create.
     */
    private long creatingGeneration;
    private boolean createListChanged;
    private boolean createUnconfirmed;
    /**
     * When true, the rename box and its Save and Cancel buttons replace the edit-name and delete
     * buttons.
     */
    private boolean editingName;
    /**
     * Message shown in the detail area while nothing is selected, such as a missing name or a sent
     * delete.
     */
    private Component catalogNotice;

    public WorkshopProjectCatalogScreen() {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.title"));
    }

    @Override
    protected void m_7856_() {
        // Read the typed text before the boxes are replaced below, so a rebuild keeps what the
        // user entered.
        String oldSearch = search == null ? searchQuery : search.m_94155_();
        String oldName = newName == null ? "" : newName.m_94155_();
        String oldSelectedName = selectedName == null ? "" : selectedName.m_94155_();
        UUID oldSelectedNameFor = selectedNameFor;
        // All sizes come from the same viewport fit that m_88315_ and m_6050_ use, so widgets and
        // drawn text line up.
        int x = left(), y = top(), w = panelWidth(), h = panelHeight();
        boolean compact = compact(w);
        int leftWidth = listWidth(w);
        int rightX = detailX(x, w);
        int rightWidth = detailWidth(w);
        // In compact mode the list spans the whole panel less 10 px each side. Otherwise it fills
        // the left column less the same margins.
        int listX = x + 10, listWidth = compact ? w - 20 : leftWidth - 20;

        // 28 covers the 10 px margins on both sides plus two 4 px gaps. For example, w = 500 gives
        // tabs 157 wide at x+10, x+171 and x+332.
        int tabWidth = (w - 28) / 3;
        m_142416_(tab(x + 10, y + 8, tabWidth, PacketWorkshopCatalogRequest.Kind.MODULE));
        m_142416_(tab(x + 14 + tabWidth, y + 8, tabWidth, PacketWorkshopCatalogRequest.Kind.POOL));
        m_142416_(tab(x + 18 + tabWidth * 2, y + 8, tabWidth,
                PacketWorkshopCatalogRequest.Kind.ASSEMBLY));

        // The page is null until the cache has an answer, so the list is empty until then.
        WorkshopCatalogClientCache.Page current = WorkshopCatalogClientCache.page(kind, page);
        List<CompoundTag> entries = current == null ? List.of() : current.entries();
        List<CompoundTag> visible = filtered(entries, oldSearch);

        // Compact mode hides the list while an entry is selected, because the detail pane takes
        // the whole panel.
        boolean listVisible = !compact || selectedId == null;
        if (listVisible) {
            search = new ModernTextField(f_96547_, listX, y + 36, listWidth,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.search"));
            search.m_94199_(64);
            search.m_94144_(oldSearch);
            search.m_257771_(Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.search"));
            // Any edit jumps back to the first row, because the old offset may point past the
            // shorter filtered list. The rebuilt box takes over the focus and cursor, so typing
            // goes on in it.
            search.m_94151_(value -> {
                searchQuery = value;
                listOffset = 0;
                // Read before the rebuild, because the rebuild points search at a new box.
                int cursor = search.m_94207_();
                m_232761_();
                m_7522_(search);
                search.m_94196_(cursor);
                search.m_94208_(cursor);
            });
            m_142416_(search);
        } else {
            search = null;
        }
        // In compact mode a visible notice or create status needs an extra 22 px at the bottom,
        // which costs one list row.
        boolean createFeedbackVisible = catalogNotice != null
                || creatingName != null && creatingKind == kind;
        int listTop = y + 62;
        int rowHeight = 22;
        int bottomReserve = compact ? (createFeedbackVisible ? 162 : 140) : 134;
        // For example, h = 300 gives (300 - 134) / 22 = 7 rows when not compact, and (300 - 162) /
        // 22 = 6 in compact mode with feedback showing.
        int rows = Math.max(1, (h - bottomReserve) / rowHeight);
        ItemStack tool = WorkshopRadialScreen.findTool();
        String currentDraftName = WorkshopToolState.projectName(tool);
        // The unsaved draft on the tool gets its own row only on the module tab, only while the
        // tool has no project id, and only when its name passes the search.
        boolean showCurrentDraft = kind == PacketWorkshopCatalogRequest.Kind.MODULE
                && WorkshopToolState.projectId(tool) == null
                && matches(currentDraftName, oldSearch);
        int rowCount = visible.size() + (showCurrentDraft ? 1 : 0);
        // Clamped so the last page of rows stays full. For example, 10 rows of data with 7 visible
        // allows offsets 0 to 3. The outer max keeps the offset at 0 when everything fits.
        listOffset = Math.max(0, Math.min(listOffset, rowCount - rows));
        for (int index = 0; listVisible && index < rows && listOffset + index < rowCount; index++) {
            int row = listOffset + index;
            int rowY = listTop + index * rowHeight;
            // The draft row stays pinned as row 0 and goes back to the main screen. Every entry
            // below it shifts down by one.
            if (showCurrentDraft && row == 0) {
                m_142416_(ModernButton.create(Component.m_237110_(
                                "gui.goeticlegacy.structure_workshop.catalog.current_draft", currentDraftName),
                                b -> f_96541_.m_91152_(new WorkshopMainScreen()))
                        .bounds(listX, rowY, listWidth, 18)
                        .build());
                continue;
            }
            // Undo the draft-row shift to index into the filtered entries.
            int entryIndex = row - (showCurrentDraft ? 1 : 0);
            CompoundTag entry = visible.get(entryIndex);
            UUID id = entry.m_128342_("Id");
            Button entryButton = ModernButton.create(Component.m_237113_(entry.m_128461_("Name")),
                            b -> select(id))
                    .bounds(listX, rowY, listWidth, 18)
                    .variant(id.equals(selectedId) ? ModernButton.Variant.NAV_SELECTED : ModernButton.Variant.NAV)
                    .build();
            // The tooltip repeats the full name, because the button's 18 px row may not fit it.
            entryButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(entry.m_128461_("Name"))));
            m_142416_(entryButton);
        }
        // Footer row 34 px above the panel bottom, shared by the paging, list and back buttons.
        int footer = y + h - 34;
        if (listVisible) {
            // The extra + button appears only beside the list in the two-pane layout. It clears
            // the selection so the create form shows in the detail pane.
            if (!compact) {
                Button create = ModernButton.create(Component.m_237113_("+"), b -> beginCreate())
                        .bounds(listX, y + h - 60, 24, 18)
                        .build();
                create.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                        "gui.goeticlegacy.structure_workshop.catalog.create_" + createKey())));
                m_142416_(create);
            }
            Button prev = ModernButton.create(Component.m_237113_("<"), b -> changePage(-1))
                    .bounds(listX, footer, 24, 18).build();
            // Disabled on the first page.
            prev.f_93623_ = page > 0;
            m_142416_(prev);
            Button next = ModernButton.create(Component.m_237113_(">"), b -> changePage(1))
                    .bounds(listX + 28, footer, 24, 18).build();
            // Disabled until the page is loaded, and on the last page.
            next.f_93623_ = current != null && page + 1 < current.totalPages();
            m_142416_(next);
        } else {
            // In compact mode with a selection, this button clears the selection to return to the
            // list.
            m_142416_(ModernButton.create(Component.m_237115_(
                            "gui.goeticlegacy.structure_workshop.catalog.list"), b -> {
                        selectedId = null;
                        editingName = false;
                        m_232761_();
                    }).bounds(x + w - 154, footer, 80, 18)
                    .variant(ModernButton.Variant.NAV).build());
        }

        int rightRenderX = compact ? x + 10 : rightX;
        int rightRenderWidth = compact ? w - 20 : rightWidth;

        boolean detailVisible = !compact || selectedId != null;
        CompoundTag selected = selectedId == null ? null : WorkshopCatalogClientCache.detail(selectedId);
        // With nothing selected the detail pane holds the create form. Compact mode puts the field
        // and a 106 px button on one row with a 6 px gap. The wide layout puts the button under
        // the field at full width.
        if (selectedId == null) {
            int createWidth = compact ? rightRenderWidth - 112 : rightRenderWidth;
            int createY = compact ? y + h - 74 : y + h - 84;
            newName = new ModernTextField(f_96547_, rightRenderX, createY,
                    createWidth,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.new_name"));
            newName.m_94199_(64);
            newName.m_94144_(oldName);
            newName.m_257771_(Component.m_237115_(
                    "gui.goeticlegacy.structure_workshop.catalog.new_name"));
            m_142416_(newName);
            // While a create of this kind is pending, the button asks for the page again instead
            // of sending a second create.
            m_142416_(ModernButton.create(
                            creatingName != null && creatingKind == kind
                                    ? Component.m_237115_(
                                    "gui.goeticlegacy.structure_workshop.catalog.refresh_create")
                                    : Component.m_237113_("+").m_7220_(Component.m_237115_(
                                    "gui.goeticlegacy.structure_workshop.catalog.create_" + createKey())), b -> {
                                if (creatingName != null && creatingKind == kind) {
                                    requestCreatePage();
                                } else {
                                    create();
                                }
                            })
                    .bounds(compact ? rightRenderX + createWidth + 6 : rightRenderX,
                            compact ? createY : y + h - 60,
                            compact ? 106 : rightRenderWidth, 18)
                    .build());
            // Stop waiting only drops the local tracking. Nothing is sent to the server.
            if (creatingName != null && creatingKind == kind) {
                m_142416_(ModernButton.create(Component.m_237115_(
                                "gui.goeticlegacy.structure_workshop.catalog.stop_waiting"), b -> {
                            creatingName = null;
                            m_232761_();
                        }).bounds(rightRenderX + rightRenderWidth - 72, y + h - 108, 72, 18).build());
            }
        } else {
            newName = null;
        }

        m_142416_(ModernButton.create(Component.m_237115_(
                "gui.goeticlegacy.structure_workshop.back"), button -> m_7379_())
                .bounds(x + w - 70, footer, 60, 18)
                .variant(ModernButton.Variant.NAV)
                .build());

        // The action row holds three buttons. For example, rightRenderWidth = 200 gives
        // actionWidth 62, with rename at +68 and delete at +136. The delete slot takes the
        // remaining 64 px so that rounding never leaves a gap.
        if (selected != null && detailVisible) {
            int actions = actionY(y, h);
            int actionGap = 6;
            int actionWidth = (rightRenderWidth - actionGap * 2) / 3;
            m_142416_(ModernButton.create(Component.m_237115_(
                            "gui.goeticlegacy.structure_workshop.catalog.open"),
                    b -> open(selected)).bounds(rightRenderX, actions, actionWidth, 18).build());
            int renameX = rightRenderX + actionWidth + actionGap;
            int deleteX = renameX + actionWidth + actionGap;
            int deleteWidth = rightRenderX + rightRenderWidth - deleteX;
            // The rename box sits 24 px above the action row. m_88315_ and m_6050_ end the
            // overview 32 px higher while editing to make room for it.
            if (editingName) {
                selectedName = new ModernTextField(f_96547_, rightRenderX, actions - 24,
                        rightRenderWidth,
                        Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.rename_hint"));
                selectedName.m_94199_(64);
                // Text typed for this same entry is kept. A newly selected entry starts from its
                // cached name.
                selectedName.m_94144_(selectedId.equals(oldSelectedNameFor)
                        ? oldSelectedName : selected.m_128461_("Name"));
                selectedNameFor = selectedId;
                m_142416_(selectedName);
                Button save = ModernButton.create(Component.m_237115_(
                                "gui.goeticlegacy.structure_workshop.catalog.rename"),
                        b -> renameSelected()).bounds(renameX, actions, actionWidth, 18).build();
                // Save stays disabled while a rename is still waiting.
                save.f_93623_ = !renameState.waiting();
                m_142416_(save);
                m_142416_(ModernButton.create(Component.m_237115_(
                        "gui.goeticlegacy.structure_workshop.catalog.cancel_rename"), b -> {
                    editingName = false;
                    m_232761_();
                }).bounds(deleteX, actions, deleteWidth, 18).variant(ModernButton.Variant.NAV).build());
            } else {
                selectedName = null;
                selectedNameFor = null;
                m_142416_(ModernButton.create(Component.m_237115_(
                        "gui.goeticlegacy.structure_workshop.catalog.edit_name"), b -> {
                    editingName = true; m_232761_();
                }).bounds(renameX, actions, actionWidth, 18).build());
            }
            // While editing, the cancel button occupies the delete slot, so delete is left out.
            if (!editingName) {
                m_142416_(ModernButton.create(Component.m_237115_(
                                "gui.goeticlegacy.structure_workshop.catalog.delete"),
                        b -> confirmDelete(selected))
                        .bounds(deleteX, actions, deleteWidth, 18).variant(ModernButton.Variant.DANGER)
                        .build());
            }
        } else {
            selectedName = null;
            selectedNameFor = null;
        }

        // Recorded so m_86600_ rebuilds only when the cache has moved on since this layout.
        cacheGeneration = WorkshopCatalogClientCache.generation();
        // While the current page is still missing, every layout asks for it again.
        if (!requested || current == null) {
            request();
        }
    }

    /**
     * Builds one kind tab. Clicking the tab that is already active does nothing.
     */
    private Button tab(int x, int y, int width, PacketWorkshopCatalogRequest.Kind tabKind) {
        Button tab = ModernButton.create(Component.m_237115_(
                        "gui.goeticlegacy.structure_workshop.catalog.kind." +
                                tabKind.name().toLowerCase(Locale.ROOT)), b -> {
                    if (tabKind != kind) {
                        switchKind(tabKind);
                        return;
                    }
                })
                .bounds(x, y, width, 18)
                .variant(tabKind == kind ? ModernButton.Variant.NAV_SELECTED
                        : ModernButton.Variant.NAV)
                .centered()
                .build();
        return tab;
    }

    /**
     * Clears everything tied to the old kind and sets requested to false, so the rebuild fetches
     * page 0 of the new kind.
     */
    private void switchKind(PacketWorkshopCatalogRequest.Kind next) {
        kind = next;
        page = 0;
        listOffset = 0;
        overviewOffset = 0;
        selectedId = null;
        editingName = false;
        catalogNotice = null;
        requested = false;
        m_232761_();
    }

    /**
     * Ignored while the page is not loaded or when the target page would fall outside 0 to
     * totalPages - 1.
     */
    private void changePage(int delta) {
        WorkshopCatalogClientCache.Page current = WorkshopCatalogClientCache.page(kind, page);
        if (current == null || page + delta < 0 || page + delta >= current.totalPages()) {
            return;
        }
        page += delta;
        listOffset = 0;
        overviewOffset = 0;
        selectedId = null;
        editingName = false;
        catalogNotice = null;
        requested = false;
        m_232761_();
    }

    /**
     * Sends a page request that carries the chosen id, then rebuilds. The detail pane shows
     * loading until WorkshopCatalogClientCache.detail returns the entry.
     */
    private void select(UUID id) {
        selectedId = id;
        editingName = false;
        catalogNotice = null;
        overviewOffset = 0;
        WorkshopCatalogClientCache.request(kind, page, PAGE_SIZE, id);
        m_232761_();
    }

    /**
     * Sets requested first, so the layout does not send again while the page is on its way.
     */
    private void request() {
        requested = true;
        WorkshopCatalogClientCache.request(kind, page, PAGE_SIZE, selectedId);
    }

    /**
     * A module that is already the tool's project opens the main screen at once. Any other module
     * sends SELECT_PROJECT and waits; m_86600_ opens the main screen once the tool reports that
     * id. Pools and assemblies open their own editors, with this screen passed along.
     */
    private void open(CompoundTag detail) {
        UUID id = detail.m_128342_("Id");
        switch (kind) {
            case MODULE -> {
                if (id.equals(WorkshopToolState.projectId(WorkshopRadialScreen.findTool()))) {
                    f_96541_.m_91152_(new WorkshopMainScreen());
                    return;
                }
                openingModuleId = id;
                ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(
                        PacketWorkshopAction.Action.SELECT_PROJECT, 0, BlockPos.f_121853_, id.toString()));
            }
            case POOL -> f_96541_.m_91152_(new WorkshopRoomPoolScreen(id, this));
            case ASSEMBLY -> f_96541_.m_91152_(new WorkshopAssemblyScreen(id, this));
        }
    }

    /**
     * Clears the selection and the rename state so the create form takes over the detail pane.
     */
    private void beginCreate() {
        selectedId = null;
        editingName = false;
        catalogNotice = null;
        selectedName = null;
        selectedNameFor = null;
        m_232761_();
    }

    /**
     * Does nothing without the form, or while another create is pending. A blank name only sets a
     * notice.
     */
    private void create() {
        if (newName == null || creatingName != null) {
            return;
        }
        String name = newName.m_94155_().strip();
        if (name.isEmpty()) {
            catalogNotice = notice("name_required");
            return;
        }
        // Modules are created on the tool right away, then the server is told and the main screen
        // opens without waiting for an answer.
        if (kind == PacketWorkshopCatalogRequest.Kind.MODULE) {
            catalogNotice = null;
            ItemStack tool = WorkshopRadialScreen.findTool();
            WorkshopToolState.newModule(tool);
            WorkshopToolState.setProjectName(tool, name);
            ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(PacketWorkshopAction.Action.NEW_MODULE,
                    0, BlockPos.f_121853_, name));
            f_96541_.m_91152_(new WorkshopMainScreen());
            return;
        }
        var current = WorkshopToolState.projectId(WorkshopRadialScreen.findTool());
        // An assembly needs the tool's current project as its root, so it cannot be created
        // without one.
        if (kind == PacketWorkshopCatalogRequest.Kind.ASSEMBLY && current == null) {
            catalogNotice = notice("root_required");
            return;
        }
        // The loaded page serves as the baseline. Without it the create could not be confirmed
        // later, so the page is requested instead.
        WorkshopCatalogClientCache.Page baseline = WorkshopCatalogClientCache.page(kind, page);
        if (baseline == null) {
            catalogNotice = notice("catalog_loading");
            request();
            return;
        }
        catalogNotice = null;
        creatingKind = kind;
        creatingName = name;
        creatingPage = page;
        // m_86600_ counts the create as landed once a newer page reports more entries than this.
        creatingTotal = baseline.totalEntries();
        creatingGeneration = WorkshopCatalogClientCache.generation();
        createTicks = 0;
        createUnconfirmed = false;
        createListChanged = false;
        // The tool's project id goes with the request. Only a pool can reach here without one, and
        // then an empty string is sent.
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(kind ==
                PacketWorkshopCatalogRequest.Kind.POOL ? PacketWorkshopObjectAction.Action.CREATE_POOL
                : PacketWorkshopObjectAction.Action.CREATE_ASSEMBLY,
                "", name, current == null ? "" : current.toString(), "", "", 0, 0, 0, 0, 0,
                false, ""));
        requestCreatePage();
        m_232761_();
    }

    /**
     * Fetches the page the create started on, passing no selected id.
     */
    private void requestCreatePage() {
        if (creatingName != null) {
            WorkshopCatalogClientCache.request(creatingKind, creatingPage, PAGE_SIZE, null);
        }
    }

    /**
     * Skipped when nothing is selected, while a rename is in flight, for a blank name, when the
     * detail is missing, or when the name has not changed.
     */
    private void renameSelected() {
        if (selectedId == null || selectedName == null || renameState.waiting()) {
            return;
        }
        String replacement = selectedName.m_94155_().strip();
        CompoundTag current = WorkshopCatalogClientCache.detail(selectedId);
        if (replacement.isEmpty() || current == null || replacement.equals(current.m_128461_("Name"))) {
            return;
        }
        renamingId = selectedId;
        renamingKind = kind;
        requestedName = replacement;
        // Starts from the detail response and its Revision so the save state can recognise a newer
        // answer in m_86600_.
        renameState.begin(WorkshopCatalogClientCache.detailResponse(selectedId), current.m_128454_("Revision"), false);
        sendObject(switch (kind) {
            case MODULE -> PacketWorkshopObjectAction.Action.RENAME_MODULE;
            case POOL -> PacketWorkshopObjectAction.Action.RENAME_POOL;
            case ASSEMBLY -> PacketWorkshopObjectAction.Action.RENAME_ASSEMBLY;
        }, selectedId, replacement);
        request();
        m_232761_();
    }

    /**
     * Swaps to a confirm screen, and the callback returns to this screen either way. On confirm
     * the delete is sent at once and the selection is cleared. With requested set to false, the
     * page is fetched again when this screen is laid out on return.
     */
    private void confirmDelete(CompoundTag detail) {
        UUID id = detail.m_128342_("Id");
        Component name = Component.m_237113_(detail.m_128461_("Name"));
        f_96541_.m_91152_(new WorkshopConfirmScreen(confirmed -> {
            if (confirmed) {
                sendObject(switch (kind) {
                    case MODULE -> PacketWorkshopObjectAction.Action.DELETE_MODULE;
                    case POOL -> PacketWorkshopObjectAction.Action.DELETE_POOL;
                    case ASSEMBLY -> PacketWorkshopObjectAction.Action.DELETE_ASSEMBLY;
                }, id, "");
                selectedId = null;
                editingName = false;
                catalogNotice = notice("delete_sent");
                requested = false;
            }
            f_96541_.m_91152_(this);
        }, Component.m_237110_(
                "gui.goeticlegacy.structure_workshop.catalog.delete_confirm", name),
                Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.delete_detail")));
    }

    /**
     * Sends an object action for one id, filling every unused packet field with an empty string,
     * zero or false.
     */
    private void sendObject(PacketWorkshopObjectAction.Action action, UUID id, String name) {
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(action, id.toString(),
                name, "", "", "", 0, 0, 0, 0, 0, false, ""));
    }

    /**
     * Lower-case kind names used to build the translation keys for the create labels and tooltips.
     */
    private String createKey() {
        return switch (kind) {
            case MODULE -> "module";
            case POOL -> "pool";
            case ASSEMBLY -> "assembly";
        };
    }

    private static Component notice(String key) {
        return Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog." + key);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Uses the same viewport fit and the same compact rule as m_7856_, so text lands beside
        // the matching widgets.
        MenuLayout viewport = WorkshopWorkbenchLayout.fit(f_96543_, f_96544_);
        int x = viewport.x(), y = viewport.y(), w = viewport.width(), h = viewport.height();
        boolean compact = compact(w);
        int leftWidth = listWidth(w);
        boolean listVisible = !compact || selectedId == null;
        boolean detailVisible = !compact || selectedId != null;
        WorkshopWorkbenchSurface.drawBackground(graphics, viewport);
        if (!compact) {
            WorkshopWorkbenchSurface.drawDivider(graphics, x + leftWidth, y + 32, h - 64);
        }
        WorkshopCatalogClientCache.Page current = WorkshopCatalogClientCache.page(kind, page);
        // For example, 40 entries on the second of three pages reads "40 · 2/3". The text shows
        // "..." until the page arrives.
        String pageText = current == null ? "..." :
                current.totalEntries() + " · " + (page + 1) + "/" + current.totalPages();
        if (listVisible) {
            graphics.m_280056_(f_96547_, pageText, x + 68, y + h - 29, 0x9EABB5, false);
        }
        CompoundTag selected = selectedId == null ? null : WorkshopCatalogClientCache.detail(selectedId);
        int rightX = compact ? x + 10 : detailX(x, w);
        int rightWidth = compact ? w - 20 : detailWidth(w);
        if (detailVisible && selected != null) {
            graphics.m_280614_(f_96547_, Component.m_237115_(
                    "gui.goeticlegacy.structure_workshop.catalog.properties"), rightX, y + 42, 0x7FEFFF, false);
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(selected.m_128461_("Name"),
                    rightWidth), rightX, y + 58, 0xE8EDF2, false);
            graphics.m_280614_(f_96547_, Component.m_237110_(
                    "gui.goeticlegacy.structure_workshop.catalog.status",
                    WorkshopUiText.objectStatus(selected.m_128461_("Status"))), rightX, y + 73, 0x9EABB5, false);
            int overviewY = y + 94;
            // The overview ends 8 px above the action row, or 32 px while the rename box is shown.
            // On a short panel the height clamps to 0 and the overview is skipped.
            int overviewBottom = actionY(y, h) - (editingName ? 32 : 8);
            int overviewHeight = Math.max(0, overviewBottom - overviewY);
            if (overviewHeight > 0) {
                graphics.m_280588_(rightX, overviewY, rightX + rightWidth, overviewY + overviewHeight);
                renderOverview(graphics, selected, rightX, overviewY, rightWidth, overviewHeight);
                graphics.m_280618_();
            }
        }
        // A set selectedId with no cached detail shows the loading text instead of the select
        // hint.
        if (selected == null) {
            if (detailVisible) {
                graphics.m_280554_(f_96547_, Component.m_237115_(selectedId == null
                        ? "gui.goeticlegacy.structure_workshop.catalog.select_hint"
                        : "gui.goeticlegacy.structure_workshop.catalog.loading"), rightX, y + 44,
                        rightWidth, 0xB7C2CC);
            }
            int feedbackYPosition = y + 80;
            // In compact mode the notice moves down to just above the create row, at the same
            // height as the create status.
            if (catalogNotice != null && (!compact || selectedId == null)) {
                graphics.m_280554_(f_96547_, catalogNotice, rightX, compact ? y + h - 97 : feedbackYPosition,
                        rightWidth, 0xFFF2CC60);
            }
            if (creatingName != null && creatingKind == kind && (!compact || selectedId == null)) {
                // Status order: a changed list wins over unconfirmed, and unconfirmed wins over
                // waiting.
                String key = createListChanged ? "list_changed" : createUnconfirmed
                        ? "unconfirmed" : "waiting";
                graphics.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237115_(
                                "gui.goeticlegacy.structure_workshop.catalog.create_" + key).getString(),
                                rightWidth - 80), rightX, y + h - 97,
                        createListChanged ? 0xFF5DD6A8 : createUnconfirmed ? 0xFFF2CC60 : 0xFFB7C2CC, false);
            }
        } else if (detailVisible) {
            String suffix = null;
            // The draft counts as dirty when the stripped rename text differs from the cached
            // name.
            boolean dirtyDraft = selectedName != null
                    && !selectedName.m_94155_().strip().equals(selected.m_128461_("Name"));
            // The save-state label applies only to the entry and kind being renamed. A confirmed
            // rename whose box still differs is shown as unsaved.
            if (selectedId.equals(renamingId) && kind == renamingKind) {
                suffix = renameState.status().name().toLowerCase(Locale.ROOT);
                if (renameState.status() == WorkshopSaveState.Status.CONFIRMED && dirtyDraft) {
                    suffix = "unsaved";
                }
            } else if (dirtyDraft) {
                suffix = "unsaved";
            }
            if (suffix != null) {
                String label = Component.m_237115_(
                        "gui.goeticlegacy.structure_workshop.save." + suffix).getString();
                // The label is at most half the pane wide and is right-aligned on the status line.
                int labelWidth = Math.min(f_96547_.m_92895_(label), rightWidth / 2);
                graphics.m_280056_(f_96547_, f_96547_.m_92834_(label, labelWidth),
                        rightX + rightWidth - labelWidth, y + 73,
                        renameState.waiting() ? 0xFFB7C2CC : 0xFF7FEFFF, false);
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Chooses the picture by which compound tag the detail holds. The heading uses the first 18 px
     * of the area.
     */
    private void renderOverview(GuiGraphics graphics, CompoundTag detail, int x, int y, int width, int height) {
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "gui.goeticlegacy.structure_workshop.catalog.overview"), x, y, 0x7FEFFF, false);
        if (detail == null) {
            graphics.m_280653_(f_96547_, Component.m_237115_(
                    "gui.goeticlegacy.structure_workshop.catalog.no_selection"), x + width / 2,
                    y + height / 2, 0x77838D);
            return;
        }
        // 10 is the compound tag type id
        if (detail.m_128425_("Module", 10)) {
            renderModule(graphics, detail.m_128469_("Module"), x, y + 18, width, height - 18);
        } else if (detail.m_128425_("Pool", 10)) {
            renderPool(graphics, detail, detail.m_128469_("Pool"), x, y + 18, width, height - 18);
        } else if (detail.m_128425_("Assembly", 10)) {
            renderAssembly(graphics, detail, detail.m_128469_("Assembly"), x, y + 18, width, height - 18);
        }
    }

    /**
     * Draws a size summary, a framed top-down map, and one marker per connector. A Size array
     * without exactly three values counts as 1 × 1 × 1.
     */
    private void renderModule(GuiGraphics graphics, CompoundTag module, int x, int y, int width, int height) {
        int[] structureSize = module.m_128465_("Size");
        int sx = structureSize.length == 3 ? structureSize[0] : 1;
        int sz = structureSize.length == 3 ? structureSize[2] : 1;
        ListTag connectors = module.m_128437_("Connectors", 10);
        Component summary = Component.m_237110_(
                "gui.goeticlegacy.structure_workshop.catalog.module_summary", sx,
                structureSize.length == 3 ? structureSize[1] : 1, sz, connectors.size());
        int summaryLines = Math.max(1, f_96547_.m_92923_(summary, Math.max(1, width - 16)).size());
        graphics.m_280554_(f_96547_, summary, x + 8, y, width - 16, 0xCDD5DC);
        // The map fills the width less 16 px, up to 190 wide and 130 high, and is never smaller
        // than 8 px.
        int mapSize = Math.max(8, Math.min(width - 16, 190));
        int mapHeight = Math.max(8, Math.min(height - summaryLines * f_96547_.f_92710_ - 10, 130));
        int mapX = x + (width - mapSize) / 2;
        int mapY = y + summaryLines * f_96547_.f_92710_ + 5;
        graphics.m_280509_(mapX, mapY, mapX + mapSize, mapY + mapHeight, 0x502A343C);
        graphics.m_280656_(mapX, mapX + mapSize, mapY, 0xFF778C99);
        graphics.m_280656_(mapX, mapX + mapSize, mapY + mapHeight, 0xFF778C99);
        graphics.m_280315_(mapX, mapY, mapY + mapHeight, 0xFF778C99);
        graphics.m_280315_(mapX + mapSize, mapY, mapY + mapHeight, 0xFF778C99);
        for (int index = 0; index < connectors.size(); index++) {
            CompoundTag connector = connectors.m_128728_(index);
            int[] pos = readPos(connector.m_128469_("Position"));
            // Each connector is placed at its cell centre. For example, sx = 10, mapSize = 190 and
            // X = 4 give round(4.5 / 10 × 190) = 86 px from the map edge.
            int px = mapX + Math.round((pos[0] + 0.5F) / Math.max(1, sx) * mapSize);
            int py = mapY + Math.round((pos[2] + 0.5F) / Math.max(1, sz) * mapHeight);
            // Connectors whose Role is ENTRY get one colour and every other role gets another.
            graphics.m_280509_(px - 3, py - 3, px + 4, py + 4,
                    connector.m_128461_("Role").equals("ENTRY") ? 0xFF5DD6A8 : 0xFFFFC857);
        }
    }

    /**
     * Lists pool entries in 30 px rows below a count line, starting at overviewOffset. Each row
     * shows a terminal or non-terminal marker, the connector identity, the weight, and whether
     * UniqueKey is set.
     */
    private void renderPool(GuiGraphics graphics, CompoundTag detail, CompoundTag pool, int x, int y, int width, int height) {
        ListTag entries = pool.m_128437_("Entries", 10);
        graphics.m_280614_(f_96547_, Component.m_237110_(
                "gui.goeticlegacy.structure_workshop.pool.summary", entries.size()), x, y, 0xCDD5DC, false);
        // For example, a height of 100 gives (100 - 24) / 30 = 2 rows.
        int rows = Math.max(1, (height - 24) / 30);
        // Clamped here as well, because the entry count may have shrunk since the last scroll.
        overviewOffset = Math.min(overviewOffset, Math.max(0, entries.size() - rows));
        for (int index = overviewOffset; index < Math.min(entries.size(), overviewOffset + rows); index++) {
            CompoundTag entry = entries.m_128728_(index);
            int color = entry.m_128471_("Terminal") ? 0xFF5DD6A8 : 0xFFB7C2CC;
            String line = (entry.m_128471_("Terminal") ? "[结束] " : "[扩展] ") +
                    WorkshopUiText.connectorIdentity(detail, entry.m_128342_("ModuleProject"),
                            entry.m_128461_("EntryConnector"));
            int rowY = y + 20 + (index - overviewOffset) * 30;
            graphics.m_280614_(f_96547_, Component.m_237113_(f_96547_.m_92834_(line, width - 12)),
                    x + 8, rowY, color, false);
            graphics.m_280614_(f_96547_, Component.m_237113_("  权重 " + entry.m_128451_("Weight") + " · " +
                            (entry.m_128461_("UniqueKey").isBlank() ? "允许重复" : "仅一次")),
                    x + 14, rowY + 13, 0xFF8F9BA5, false);
        }
    }

    /**
     * Shows the root module name, then one 30 px row per binding: its connector and either the
     * closed label or the target pool's name. It uses the same row count and offset clamping as
     * renderPool.
     */
    private void renderAssembly(GuiGraphics graphics, CompoundTag detail, CompoundTag assembly, int x, int y, int width, int height) {
        graphics.m_280614_(f_96547_, Component.m_237110_(
                "gui.goeticlegacy.structure_workshop.assembly.root", WorkshopUiText.moduleName(detail,
                        assembly.m_128342_("RootModule"))), x, y, 0xCDD5DC, false);
        ListTag bindings = assembly.m_128437_("Bindings", 10);
        int rows = Math.max(1, (height - 24) / 30);
        overviewOffset = Math.min(overviewOffset, Math.max(0, bindings.size() - rows));
        for (int index = overviewOffset; index < Math.min(bindings.size(), overviewOffset + rows); index++) {
            CompoundTag binding = bindings.m_128728_(index);
            String target = binding.m_128471_("Closed")
                    ? Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.closed").getString()
                    : Component.m_237110_("gui.goeticlegacy.structure_workshop.assembly.pool_target",
                    WorkshopUiText.poolName(detail, binding.m_128342_("PoolId"))).getString();
            int rowY = y + 20 + (index - overviewOffset) * 30;
            graphics.m_280614_(f_96547_, Component.m_237113_(f_96547_.m_92834_(
                            WorkshopUiText.connectorIdentity(detail, binding.m_128342_("ModuleProject"),
                                    binding.m_128461_("ConnectorId")), width - 12)),
                    x + 8, rowY, 0xFFCDD5DC, false);
            graphics.m_280614_(f_96547_, Component.m_237113_("  → " + target), x + 14, rowY + 13,
                    binding.m_128471_("Closed") ? 0xFF5DD6A8 : 0xFFB7C2CC, false);
        }
        // With no bindings, a notice is drawn where the first row would go.
        if (bindings.isEmpty()) {
            graphics.m_280554_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.no_bindings"),
                    x, y + 22, width, 0xF2CC60);
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Create polling: the create is confirmed once a newer-generation page holds more entries
        // than the baseline. Without that, the page is asked for every 20 ticks up to tick 200,
        // which makes 10 requests, and then the create is marked unconfirmed.
        if (creatingName != null) {
            createTicks++;
            WorkshopCatalogClientCache.Page created = WorkshopCatalogClientCache.page(creatingKind, creatingPage);
            if (created != null && WorkshopCatalogClientCache.generation() > creatingGeneration
                    && created.totalEntries() > creatingTotal) {
                createListChanged = true;
            }
            if (!createListChanged && createTicks >= 200) {
                createUnconfirmed = true;
            }
            if (!createListChanged && createTicks <= 200 && createTicks % 20 == 0) {
                requestCreatePage();
            }
        }
        // Finishes a pending module open once the tool reports the requested project. The return
        // skips the rest of this tick because the screen is being replaced.
        if (openingModuleId != null && openingModuleId.equals(
                WorkshopToolState.projectId(WorkshopRadialScreen.findTool()))) {
            openingModuleId = null;
            f_96541_.m_91152_(new WorkshopMainScreen());
            return;
        }
        // Captured so that a status change made below triggers a rebuild.
        WorkshopSaveState.Status priorStatus = renameState.status();
        CompoundTag renamingDetail = renamingId == null ? null
                : WorkshopCatalogClientCache.detail(renamingId);
        // Feeds the save state only while it is tracking, passing whether the cached name already
        // equals the requested one.
        if (renamingDetail != null && renameState.tracking()) {
            renameState.observe(WorkshopCatalogClientCache.detailResponse(renamingId),
                    renamingDetail.m_128454_("Revision"),
                    renamingDetail.m_128461_("Name").equals(requestedName));
        }
        // This request always uses page 0 of the kind the rename began on, whatever page is open.
        if (renameState.tick()) {
            // Re-request the renamed entry's detail.
            WorkshopCatalogClientCache.request(renamingKind, 0, PAGE_SIZE, renamingId);
        }
        // Rebuilds when the save status changed this tick or when the cache received new data.
        if (priorStatus != renameState.status() || cacheGeneration != WorkshopCatalogClientCache.generation()) {
            m_232761_();
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // A zero delta is passed straight on and moves nothing.
        if (delta == 0.0D) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        int x = left(), w = panelWidth(), leftWidth = listWidth(w), y = top(), h = panelHeight();
        int rightX = compact(w) ? x + 10 : detailX(x, w);
        int rightWidth = compact(w) ? w - 20 : detailWidth(w);
        int overviewY = y + 94;
        int overviewBottom = actionY(y, h) - (editingName ? 32 : 8);
        int overviewHeight = Math.max(0, overviewBottom - overviewY);
        if (selectedId != null && mouseX >= rightX && mouseX < rightX + rightWidth
                && mouseY >= overviewY && mouseY < overviewY + overviewHeight) {
            CompoundTag detail = selectedId == null ? null : WorkshopCatalogClientCache.detail(selectedId);
            if (detail == null) {
                return false;
            }
            // Only pools and assemblies scroll. Modules count 0 entries, so their offset stays at
            // 0.
            int entryCount = detail.m_128425_("Pool", 10)
                    ? detail.m_128469_("Pool").m_128437_("Entries", 10).size()
                    : detail.m_128425_("Assembly", 10)
                    ? detail.m_128469_("Assembly").m_128437_("Bindings", 10).size() : 0;
            // Subtracting 42 matches renderPool and renderAssembly: an 18 px heading plus their 24
            // px reserve.
            int rows = Math.max(1, (overviewHeight - 42) / 30);
            // One row per notch; a positive delta scrolls up. The event is consumed even at either
            // end.
            overviewOffset = Math.max(0, Math.min(Math.max(0, entryCount - rows),
                    overviewOffset + (delta > 0.0D ? -1 : 1)));
            return true;
        }
        // Falls back to the parent outside the list area: the panel edges, the 62 px tab and
        // search strip at the top, and the bottom controls, which are 78 px tall in compact mode
        // and 62 px otherwise.
        if ((compact(w) && selectedId != null) || mouseX < x + 10
                || mouseX >= x + (compact(w) ? w - 10 : leftWidth - 10)
                || mouseY < y + 62 || mouseY >= y + h - (compact(w) ? 78 : 62)) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        WorkshopCatalogClientCache.Page current = WorkshopCatalogClientCache.page(kind, page);
        List<CompoundTag> entries = current == null ? List.of() : current.entries();
        List<CompoundTag> visible = filtered(entries, searchQuery);
        ItemStack tool = WorkshopRadialScreen.findTool();
        // Counts rows, including the draft row, the same way m_7856_ does, so the clamp here
        // matches the layout's clamp.
        int rowCount = visible.size() + (kind == PacketWorkshopCatalogRequest.Kind.MODULE
                && WorkshopToolState.projectId(tool) == null
                && matches(WorkshopToolState.projectName(tool), searchQuery) ? 1 : 0);
        boolean createFeedbackVisible = catalogNotice != null
                || creatingName != null && creatingKind == kind;
        int rows = Math.max(1, (h - (compact(w) ? createFeedbackVisible ? 162 : 140 : 134)) / 22);
        int next = Math.max(0, Math.min(Math.max(0, rowCount - rows),
                listOffset + (delta > 0.0D ? -1 : 1)));
        // Rebuilds only when the offset actually moved.
        if (next != listOffset) {
            listOffset = next;
            m_232761_();
        }
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The four panel getters each refit the viewport from the current screen size rather than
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

    /**
     * Case-insensitive substring match on Name. A blank query returns the source list itself, not
     * a copy.
     */
    private static List<CompoundTag> filtered(List<CompoundTag> source, String query) {
        String q = query.strip().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return source;
        }
        List<CompoundTag> result = new ArrayList<>();
        for (CompoundTag entry : source) {
            if (entry.m_128461_("Name").toLowerCase(Locale.ROOT).contains(q)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * A blank query matches any value. Otherwise this is the same substring test as filtered,
     * applied to one name.
     */
    private static boolean matches(String value, String query) {
        return query.isBlank() || value.toLowerCase(Locale.ROOT)
                .contains(query.strip().toLowerCase(Locale.ROOT));
    }

    private static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }

    /**
     * Panels narrower than 460 px show one pane at a time.
     */
    private static boolean compact(int panelWidth) {
        return panelWidth < 460;
    }

    /**
     * 36% of the panel, clamped to 150..244. For example, 500 gives 180, 800 gives 244 and 400
     * gives 150.
     */
    private static int listWidth(int panelWidth) {
        return Math.min(244, Math.max(150, panelWidth * 36 / 100));
    }

    /**
     * The detail pane starts 16 px after the list column. For example, w = 500 gives x+196, and
     * detailWidth gives 294, ending 10 px short of the panel edge.
     */
    private static int detailX(int panelX, int panelWidth) {
        return panelX + listWidth(panelWidth) + 16;
    }

    private static int detailWidth(int panelWidth) {
        return panelWidth - listWidth(panelWidth) - 26;
    }

    /**
     * The action row sits 78 px above the panel bottom, leaving room above the footer at 34 px.
     */
    private static int actionY(int panelY, int panelHeight) {
        return panelY + panelHeight - 78;
    }

    /**
     * Reads a connector Position compound as an X, Y, Z array. renderModule uses only X and Z.
     */
    private static int[] readPos(CompoundTag pos) {
        return new int[]{pos.m_128451_("X"), pos.m_128451_("Y"), pos.m_128451_("Z")};
    }
}
