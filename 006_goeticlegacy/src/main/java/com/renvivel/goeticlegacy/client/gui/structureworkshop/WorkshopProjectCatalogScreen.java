/*
 * Lists the structure workshop's module, pool and assembly catalogues in three columns: a paged,
 * filterable list on the left, a drawn overview in the middle and a property panel on the right.
 * All data comes from WorkshopCatalogClientCache; the screen asks it for a kind, page and selected
 * id, and in tick rebuilds every widget whenever the cache generation moves on. Each rebuild
 * recreates the edit boxes and carries their typed text across. Create, open, rename and delete
 * actions go to the server as workshop packets.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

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
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Browses the module, pool and assembly catalogues page by page, with an overview and property panel. */
public final class WorkshopProjectCatalogScreen extends Screen {
	/**
	 * Sent as the page size with every cache request; the left list still draws only as many rows
	 * as the panel height allows.
	 */
	private static final int PAGE_SIZE = 18;
	private PacketWorkshopCatalogRequest.Kind kind = PacketWorkshopCatalogRequest.Kind.MODULE;
	private int page;
	/**
	 * Index of the first pool entry or assembly binding drawn in the overview; the mouse wheel
	 * changes it, and each render clamps it to the current list.
	 */
	private int overviewOffset;
	private UUID selectedId;
	private EditBox search;
	private EditBox newName;
	private EditBox selectedName;
	/**
	 * Records which selection the rename box text belongs to, so a rebuild keeps half-typed text
	 * only while that same entry stays selected.
	 */
	private UUID selectedNameFor;
	/**
	 * Set while waiting for the server to switch the tool to another module project; tick watches
	 * for it.
	 */
	private UUID openingModuleId;
	/**
	 * Starts at -1 and is reset to the cache generation on every rebuild; tick rebuilds when the
	 * two differ.
	 */
	private long cacheGeneration = -1L;
	/**
	 * Whether a request has gone out for the current kind and page; switching kind or page clears
	 * it so the next rebuild asks again.
	 */
	private boolean requested;

	public WorkshopProjectCatalogScreen()
	{
		super(Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.title"));
	}

	@Override
	protected void m_7856_()
	{
		// Widgets are about to be recreated, so the old boxes' text is read first; on the first
		// build the boxes are null and empty strings are used.
		String oldSearch = search == null ? "" : search.m_94155_();
		String oldName = newName == null ? "" : newName.m_94155_();
		String oldSelectedName = selectedName == null ? "" : selectedName.m_94155_();
		UUID oldSelectedNameFor = selectedNameFor;
		// The list and property columns use the same width, so the middle overview is centred in
		// the panel.
		int x = left(), y = top(), w = panelWidth(), h = panelHeight();
		int leftWidth = sideWidth(w);
		int rightWidth = sideWidth(w);
		// Three tabs with 4-pixel gaps; for a 780-wide panel, (780 - 28) / 3 = 250 is capped to
		// 112.
		int tabWidth = Math.min(112, (w - 28) / 3);
		m_142416_(tab(x + 10, y + 8, tabWidth, PacketWorkshopCatalogRequest.Kind.MODULE));
		m_142416_(tab(x + 14 + tabWidth, y + 8, tabWidth, PacketWorkshopCatalogRequest.Kind.POOL));
		m_142416_(tab(x + 18 + tabWidth * 2, y + 8, tabWidth, PacketWorkshopCatalogRequest.Kind.ASSEMBLY));

		search = new EditBox(f_96547_, x + 10, y + 34, leftWidth - 20, 18,
				Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.search"));
		search.m_94199_(64);
		search.m_94144_(oldSearch);
		search.m_257771_(Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.search"));
		// Any edit to the search box rebuilds the screen so the filtered rows follow the query at
		// once. The rebuilt box takes over the focus and cursor, so typing goes on in it.
		search.m_94151_(value -> {
			// Rebuilding drops the old box, so the cursor is read here and restored on the new
			// box, which also takes focus.
			int cursor = search.m_94207_();
			m_232761_();
			m_7522_(search);
			search.m_94196_(cursor);
			search.m_94208_(cursor);
		});
		m_142416_(search);

		// The page is null until the server has answered, and the list is then empty.
		WorkshopCatalogClientCache.Page current = WorkshopCatalogClientCache.page(kind, page);
		// oldSearch already holds the new query here, because the listener rebuilds after the text
		// has changed.
		List<CompoundTag> visible = filtered(current == null ? List.of() : current.entries(), oldSearch);
		// List rows are 22 pixels high below a 102-pixel header and footer; a 390-high panel gives
		// 288 / 22 = 13 rows.
		int rows = Math.max(1, (h - 102) / 22);
		ItemStack tool = WorkshopRadialScreen.findTool();
		String currentDraftName = WorkshopToolState.projectName(tool);
		// In the module tab, a tool whose draft has no project id yet gets an extra first row that
		// opens the main screen; it moves the catalogue rows down by one.
		boolean showCurrentDraft = kind == PacketWorkshopCatalogRequest.Kind.MODULE
				&& WorkshopToolState.projectId(tool) == null && matches(currentDraftName, oldSearch);
		int firstCatalogRow = 0;
		if (showCurrentDraft) {
			m_142416_(Button.m_253074_(
							Component.m_237110_("gui.goeticlegacy.structure_workshop.catalog.current_draft", currentDraftName),
							button -> f_96541_.m_91152_(new WorkshopMainScreen()))
					.m_252987_(x + 10, y + 58, leftWidth - 20, 18).m_253136_());
			firstCatalogRow = 1;
		}
		for (int i = 0; i < Math.min(rows - firstCatalogRow, visible.size()); i++) {
			CompoundTag entry = visible.get(i);
			UUID id = entry.m_128342_("Id");
			Button row = Button.m_253074_(Component.m_237113_(entry.m_128461_("Name")), button -> select(id))
					.m_252987_(x + 10, y + 58 + (i + firstCatalogRow) * 22, leftWidth - 20, 18).m_253136_();
			// The selected row is drawn disabled, which marks it and stops it from being selected
			// again.
			row.f_93623_ = !id.equals(selectedId);
			m_142416_(row);
		}
		int footerY = y + h - 34;
		Button previous = Button.m_253074_(Component.m_237113_("<"), b -> changePage(-1))
				.m_252987_(x + 10, footerY, 24, 18).m_253136_();
		// Back is disabled on page 0; forward stays disabled until the page count is known.
		previous.f_93623_ = page > 0;
		m_142416_(previous);
		Button next = Button.m_253074_(Component.m_237113_(">"), b -> changePage(1))
				.m_252987_(x + 38, footerY, 24, 18).m_253136_();
		next.f_93623_ = current != null && page + 1 < current.totalPages();
		m_142416_(next);

		int rx = x + w - rightWidth + 10;
		// With no selection, or before its detail has arrived, the right panel shows a name box
		// and a create button.
		CompoundTag detail = selectedId == null ? null : WorkshopCatalogClientCache.detail(selectedId);
		if (detail == null) {
			newName = new EditBox(f_96547_, rx, y + h - 82, rightWidth - 20, 18,
					Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.new_name"));
			newName.m_94199_(64);
			newName.m_94144_(oldName);
			newName.m_257771_(Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.new_name"));
			m_142416_(newName);
			m_142416_(Button.m_253074_(Component.m_237113_("+").m_7220_(
							Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.create_" + createKey())),
							b -> create())
					.m_252987_(rx, y + h - 58, rightWidth - 20, 18).m_253136_());
		}
		else {
			newName = null;
			// While something is selected, create only clears the selection, so that the name box
			// appears on the next build.
			m_142416_(Button.m_253074_(Component.m_237113_("+").m_7220_(
							Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.create_" + createKey())),
							b -> beginCreate())
					.m_252987_(rx, y + h - 58, rightWidth - 20, 18).m_253136_());
		}
		m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.back"), b -> m_7379_())
				.m_252987_(rx, footerY, rightWidth - 20, 18).m_253136_());
		if (detail != null) {
			m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.open"), b -> open(detail))
					.m_252987_(rx, y + 72, rightWidth - 20, 18).m_253136_());
			int selectedEditorY = y + 112;
			int selectedActionY = selectedEditorY + 24;
			// Rename and delete share the row with a 6-pixel gap; a 174-wide column gives (174 -
			// 26) / 2 = 74 pixels each.
			int selectedActionWidth = (rightWidth - 26) / 2;
			selectedName = new EditBox(f_96547_, rx, selectedEditorY, rightWidth - 20, 18,
					Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.rename_hint"));
			selectedName.m_94199_(64);
			// Typed text survives a rebuild for the same entry; a new selection starts from its
			// stored name.
			selectedName.m_94144_(selectedId.equals(oldSelectedNameFor) ? oldSelectedName : detail.m_128461_("Name"));
			selectedNameFor = selectedId;
			m_142416_(selectedName);
			m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.rename"),
							b -> renameSelected())
					.m_252987_(rx, selectedActionY, selectedActionWidth, 18).m_253136_());
			m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.delete"),
							b -> confirmDelete(detail))
					.m_252987_(rx + selectedActionWidth + 6, selectedActionY, rightWidth - 26 - selectedActionWidth, 18).m_253136_());
		}
		else {
			selectedName = null;
			selectedNameFor = null;
		}
		cacheGeneration = WorkshopCatalogClientCache.generation();
		// A request is sent on the first build for this kind and page, and again on every rebuild
		// while that page is still missing.
		if (!requested || current == null) {
			request();
		}
	}

	private Button tab(int x, int y, int width, PacketWorkshopCatalogRequest.Kind tabKind)
	{
		Button button = Button.m_253074_(Component.m_237115_(
						"gui.goeticlegacy.structure_workshop.catalog.kind." + tabKind.name().toLowerCase(Locale.ROOT)),
				b -> switchKind(tabKind)).m_252987_(x, y, width, 18).m_253136_();
		// The tab for the kind on show is disabled.
		button.f_93623_ = tabKind != kind;
		return button;
	}
	/**
	 * Changing kind resets page, scroll and selection, and clears requested, so the rebuild
	 * fetches page 0 of the new kind.
	 */
	private void switchKind(PacketWorkshopCatalogRequest.Kind next)
	{
		kind = next;
		page = 0;
		overviewOffset = 0;
		selectedId = null;
		requested = false;
		m_232761_();
	}
	private void changePage(int delta)
	{
		// The page is clamped at zero only; the upper end depends on the caller.
		page = Math.max(0, page + delta);
		overviewOffset = 0;
		selectedId = null;
		requested = false;
		m_232761_();
	}
	/**
	 * Asks the cache for the entry's detail without rebuilding; the list and panel update when
	 * tick sees the generation change.
	 */
	private void select(UUID id)
	{
		selectedId = id;
		overviewOffset = 0;
		WorkshopCatalogClientCache.request(kind, page, PAGE_SIZE, id);
	}
	private void request()
	{
		requested = true;
		WorkshopCatalogClientCache.request(kind, page, PAGE_SIZE, selectedId);
	}

	/**
	 * Pools and assemblies open their editors at once. A module that is already the tool's project
	 * opens the main screen; any other module is first selected on the server.
	 */
	private void open(CompoundTag detail)
	{
		UUID id = detail.m_128342_("Id");
		switch (kind) {
			case POOL -> f_96541_.m_91152_(new WorkshopRoomPoolScreen(id));
			case ASSEMBLY -> f_96541_.m_91152_(new WorkshopAssemblyScreen(id));
			case MODULE -> {
				if (id.equals(WorkshopToolState.projectId(WorkshopRadialScreen.findTool()))) {
					f_96541_.m_91152_(new WorkshopMainScreen());
				}
				else {
					// The main screen opens in tick() once the server has switched the tool to this project.
					openingModuleId = id;
					ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(
							PacketWorkshopAction.Action.SELECT_PROJECT, 0, BlockPos.f_121853_, id.toString()));
				}
			}
		}
	}

	private void beginCreate() {
		selectedId = null;
		selectedName = null;
		selectedNameFor = null;
		m_232761_();
	}

	/**
	 * Blank names are ignored. A new module is set up on the local tool and the server together,
	 * then the main screen opens; pools and assemblies are created on the server only.
	 */
	private void create() {
		String name = newName.m_94155_().strip();
		if (name.isEmpty()) return;
		if (kind == PacketWorkshopCatalogRequest.Kind.MODULE) {
			ItemStack tool = WorkshopRadialScreen.findTool();
			WorkshopToolState.newModule(tool);
			WorkshopToolState.setProjectName(tool, name);
			ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(
					PacketWorkshopAction.Action.NEW_MODULE, 0, BlockPos.f_121853_, name));
			f_96541_.m_91152_(new WorkshopMainScreen());
			return;
		}
		UUID current = WorkshopToolState.projectId(WorkshopRadialScreen.findTool());
		// An assembly is created with the tool's current project id as its root, so nothing is
		// sent without one; a pool passes that id or an empty string.
		if (kind == PacketWorkshopCatalogRequest.Kind.ASSEMBLY && current == null) return;
		ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(
				kind == PacketWorkshopCatalogRequest.Kind.POOL
						? PacketWorkshopObjectAction.Action.CREATE_POOL
						: PacketWorkshopObjectAction.Action.CREATE_ASSEMBLY,
				"", name, current == null ? "" : current.toString(), "", "", 0, 0, 0, 0, 0, false, ""));
		// The box is cleared only after a pool or assembly request, so a second click does not
		// repeat it.
		newName.m_94144_("");
	}

	private void renameSelected() {
		// Does nothing without a selection or with a name that is blank after stripping.
		if (selectedId == null || selectedName == null || selectedName.m_94155_().strip().isEmpty()) return;
		PacketWorkshopObjectAction.Action action = switch (kind) {
			case POOL -> PacketWorkshopObjectAction.Action.RENAME_POOL;
			case ASSEMBLY -> PacketWorkshopObjectAction.Action.RENAME_ASSEMBLY;
			case MODULE -> PacketWorkshopObjectAction.Action.RENAME_MODULE;
		};
		sendObject(action, selectedId, selectedName.m_94155_().strip());
	}

	/**
	 * Whatever the answer, a new catalogue screen follows, so the view returns to page 0 of the
	 * module tab.
	 */
	private void confirmDelete(CompoundTag detail) {
		UUID id = detail.m_128342_("Id");
		Component name = Component.m_237113_(detail.m_128461_("Name"));
		f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
			if (confirmed) {
				PacketWorkshopObjectAction.Action action = switch (kind) {
					case POOL -> PacketWorkshopObjectAction.Action.DELETE_POOL;
					case ASSEMBLY -> PacketWorkshopObjectAction.Action.DELETE_ASSEMBLY;
					case MODULE -> PacketWorkshopObjectAction.Action.DELETE_MODULE;
				};
				sendObject(action, id, "");
			}
			f_96541_.m_91152_(new WorkshopProjectCatalogScreen());
		}, Component.m_237110_("gui.goeticlegacy.structure_workshop.catalog.delete_confirm", name),
				Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.delete_detail")));
	}

	/**
	 * Packs an action for one catalogue object: its id string, an optional name, and empty or zero
	 * for every other field.
	 */
	private void sendObject(PacketWorkshopObjectAction.Action action, UUID id, String name) {
		ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(action, id.toString(),
				name, "", "", "", 0, 0, 0, 0, 0, false, ""));
	}

	/**
	 * Suffix for the create button's translation key, matching the active tab.
	 */
	private String createKey()
	{
		return switch (kind) {
			case POOL -> "pool";
			case ASSEMBLY -> "assembly";
			case MODULE -> "module";
		};
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		m_280273_(graphics);
		int x = left(), y = top(), w = panelWidth(), h = panelHeight();
		int leftWidth = sideWidth(w);
		int rightWidth = sideWidth(w);
		// Dark panel background, then 1-pixel dividers on the inner edge of each side column.
		graphics.m_280509_(x, y, x + w, y + h, 0xF0181C21);
		graphics.m_280509_(x + leftWidth, y + 32, x + leftWidth + 1, y + h, 0xFF39424A);
		graphics.m_280509_(x + w - rightWidth, y + 32, x + w - rightWidth + 1, y + h, 0xFF39424A);
		WorkshopCatalogClientCache.Page current = WorkshopCatalogClientCache.page(kind, page);
		// Shows the entry count, the 1-based page and the page total, e.g. 40 entries on the first
		// of 3 pages read "40 · 1/3"; "..." while the page is loading.
		String count = current == null ? "..."
				: current.totalEntries() + " · " + (page + 1) + "/" + current.totalPages();
		graphics.m_280056_(f_96547_, count, x + 68, y + h - 29, 0x9EABB5, false);

		CompoundTag detail = selectedId == null ? null : WorkshopCatalogClientCache.detail(selectedId);
		// The overview fills the gap between the side columns, with 14 pixels of padding on each
		// side.
		renderOverview(graphics, detail, x + leftWidth + 14, y + 45, w - leftWidth - rightWidth - 28, h - 58);
		int rx = x + w - rightWidth + 10;
		graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.properties"), rx, y + 44, 0x7FEFFF, false);
		if (detail == null) {
			graphics.m_280554_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.select_hint"),
					rx, y + 62, rightWidth - 20, 0xB7C2CC);
		}
		else {
			graphics.m_280056_(f_96547_, detail.m_128461_("Name"), rx, y + 59, 0xE8EDF2, false);
			graphics.m_280614_(f_96547_, Component.m_237110_("gui.goeticlegacy.structure_workshop.catalog.status",
					WorkshopUiText.objectStatus(detail.m_128461_("Status"))), rx, y + 96, 0x9EABB5, false);
		}
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	private void renderOverview(GuiGraphics graphics, CompoundTag detail, int x, int y, int width, int height) {
		graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.overview"), x, y, 0x7FEFFF, false);
		if (detail == null) {
			graphics.m_280653_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.no_selection"),
					x + width / 2, y + height / 2, 0x77838D);
			return;
		}
		// The detail type is chosen by which compound tag (NBT type 10) it holds, tried as module,
		// then pool, then assembly; a detail with none of them shows only the heading.
		if (detail.m_128425_("Module", 10)) renderModule(graphics, detail.m_128469_("Module"), x, y + 18, width, height - 18);
		else if (detail.m_128425_("Pool", 10)) renderPool(graphics, detail, detail.m_128469_("Pool"), x, y + 18, width, height - 18);
		else if (detail.m_128425_("Assembly", 10)) renderAssembly(graphics, detail, detail.m_128469_("Assembly"), x, y + 18, width, height - 18);
	}

	private void renderModule(GuiGraphics graphics, CompoundTag module, int x, int y, int width, int height) {
		int[] size = module.m_128465_("Size");
		// A Size array that does not have exactly three values is treated as 1 by 1 by 1.
		int sx = size.length == 3 ? size[0] : 1, sz = size.length == 3 ? size[2] : 1;
		// Top-down footprint box, at most 190 by 130 pixels and at least 8 by 8, centred
		// horizontally.
		int boxW = Math.max(8, Math.min(width - 8, 190)), boxH = Math.max(8, Math.min(height - 36, 130));
		int bx = x + (width - boxW) / 2, by = y + 20;
		graphics.m_280509_(bx, by, bx + boxW, by + boxH, 0x502A343C);
		graphics.m_280656_(bx, bx + boxW, by, 0xFF778C99);
		graphics.m_280656_(bx, bx + boxW, by + boxH, 0xFF778C99);
		graphics.m_280315_(bx, by, by + boxH, 0xFF778C99);
		graphics.m_280315_(bx + boxW, by, by + boxH, 0xFF778C99);
		ListTag connectors = module.m_128437_("Connectors", 10);
		for (int i = 0; i < connectors.size(); i++) {
			CompoundTag connector = connectors.m_128728_(i);
			int[] pos = readPos(connector.m_128469_("Position"));
			// Each connector is placed at the centre of its cell in X and Z. With sx = 4, boxW =
			// 160 and X = 1, it lands (1.5 / 4) * 160 = 60 pixels from the left edge; ENTRY
			// connectors are drawn green, all others amber.
			int px = bx + Math.round((pos[0] + 0.5F) / Math.max(1, sx) * boxW);
			int py = by + Math.round((pos[2] + 0.5F) / Math.max(1, sz) * boxH);
			graphics.m_280509_(px - 3, py - 3, px + 4, py + 4, connector.m_128461_("Role").equals("ENTRY") ? 0xFF5DD6A8 : 0xFFFFC857);
		}
		// The summary gives the X, Y and Z size and the connector count.
		graphics.m_280653_(f_96547_, Component.m_237110_("gui.goeticlegacy.structure_workshop.catalog.module_summary", sx, size.length == 3 ? size[1] : 1, sz, connectors.size()), x + width / 2, by + boxH + 12, 0xCDD5DC);
	}
	private void renderPool(GuiGraphics graphics, CompoundTag detail, CompoundTag pool, int x, int y, int width, int height) {
		ListTag entries = pool.m_128437_("Entries", 10);
		graphics.m_280614_(f_96547_, Component.m_237110_("gui.goeticlegacy.structure_workshop.pool.summary", entries.size()), x, y, 0xCDD5DC, false);
		// Entries take 30 pixels each; the height here is panelHeight - 76, so a 390-high panel
		// fits (314 - 24) / 30 = 9 rows.
		int rows = Math.max(1, (height - 24) / 30);
		// The offset is clamped so the last screenful stays full, e.g. 12 entries and 9 rows allow
		// offsets 0 to 3.
		overviewOffset = Math.min(overviewOffset, Math.max(0, entries.size() - rows));
		for (int i = overviewOffset; i < Math.min(entries.size(), overviewOffset + rows); i++) {
			CompoundTag entry = entries.m_128728_(i);
			// Terminal entries get the green colour and their own prefix; others are grey.
			int color = entry.m_128471_("Terminal") ? 0xFF5DD6A8 : 0xFFB7C2CC;
			String role = entry.m_128471_("Terminal") ? "[结束] " : "[扩展] ";
			int rowY = y + 20 + (i - overviewOffset) * 30;
			graphics.m_280614_(f_96547_, Component.m_237113_(f_96547_.m_92834_(role + WorkshopUiText.connectorIdentity(detail, entry.m_128342_("ModuleProject"), entry.m_128461_("EntryConnector")), width - 12)), x + 8, rowY, color, false);
			// Second line shows the weight and whether the entry has a non-blank UniqueKey.
			graphics.m_280614_(f_96547_, Component.m_237113_("  权重 " + entry.m_128451_("Weight") + " · " + (entry.m_128461_("UniqueKey").isBlank() ? "允许重复" : "仅一次")), x + 14, rowY + 13, 0xFF8F9BA5, false);
		}
	}

	private void renderAssembly(GuiGraphics graphics, CompoundTag detail, CompoundTag assembly, int x, int y, int width, int height) {
		graphics.m_280614_(f_96547_, Component.m_237110_("gui.goeticlegacy.structure_workshop.assembly.root", WorkshopUiText.moduleName(detail, assembly.m_128342_("RootModule"))), x, y, 0xCDD5DC, false);
		ListTag bindings = assembly.m_128437_("Bindings", 10);
		int rows = Math.max(1, (height - 24) / 30);
		overviewOffset = Math.min(overviewOffset, Math.max(0, bindings.size() - rows));
		for (int i = overviewOffset; i < Math.min(bindings.size(), overviewOffset + rows); i++) {
			CompoundTag binding = bindings.m_128728_(i);
			// A closed binding shows the closed label; otherwise it shows the name of the pool it
			// draws from.
			String target = binding.m_128471_("Closed")
					? Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.closed").getString()
					: Component.m_237110_("gui.goeticlegacy.structure_workshop.assembly.pool_target",
							WorkshopUiText.poolName(detail, binding.m_128342_("PoolId"))).getString();
			int rowY = y + 20 + (i - overviewOffset) * 30;
			graphics.m_280614_(f_96547_, Component.m_237113_(f_96547_.m_92834_(WorkshopUiText.connectorIdentity(detail, binding.m_128342_("ModuleProject"), binding.m_128461_("ConnectorId")), width - 12)), x + 8, rowY, 0xFFCDD5DC, false);
			graphics.m_280614_(f_96547_, Component.m_237113_("  → " + target), x + 14, rowY + 13, binding.m_128471_("Closed") ? 0xFF5DD6A8 : 0xFFB7C2CC, false);
		}
		// With no bindings, a yellow warning is drawn where the rows would be.
		if (bindings.isEmpty()) graphics.m_280554_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.no_bindings"), x, y + 22, width, 0xF2CC60);
	}

	@Override
	public void m_86600_()
	{
		super.m_86600_();
		// Once the tool reports the awaited project id, the main screen opens; until then, or
		// after, a changed cache generation triggers a rebuild.
		if (openingModuleId != null && openingModuleId.equals(WorkshopToolState.projectId(WorkshopRadialScreen.findTool()))) {
			openingModuleId = null;
			f_96541_.m_91152_(new WorkshopMainScreen());
		} else if (cacheGeneration != WorkshopCatalogClientCache.generation()) m_232761_();
	}
	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta)
	{
		// Zero-delta events go to the default handling.
		if (delta == 0.0D) return super.m_6050_(mouseX, mouseY, delta);
		int x = left(), w = panelWidth();
		int leftWidth = sideWidth(w);
		int rightWidth = sideWidth(w);
		// Over the overview, each notch scrolls one row, up toward the start; with no detail
		// loaded the event is not consumed.
		if (mouseX >= x + leftWidth && mouseX < x + w - rightWidth) {
			CompoundTag detail = selectedId == null ? null : WorkshopCatalogClientCache.detail(selectedId);
			if (detail == null) return false;
			int count = detail.m_128425_("Pool", 10) ? detail.m_128469_("Pool").m_128437_("Entries", 10).size()
					: detail.m_128425_("Assembly", 10) ? detail.m_128469_("Assembly").m_128437_("Bindings", 10).size() : 0;
			// This row count mirrors the one the overview draws with: height - 58 for the
			// overview, minus 18 for its heading and 24 for the summary. That is panelHeight -
			// 100, rounded to 30-pixel rows.
			int rows = Math.max(1, (panelHeight() - 100) / 30);
			overviewOffset = Math.max(0, Math.min(Math.max(0, count - rows), overviewOffset + (delta > 0.0D ? -1 : 1)));
			return true;
		}
		// Over the list, wheel up goes back a page and wheel down goes forward; the property
		// column does not consume the wheel.
		if (mouseX < x + leftWidth) {
			changePage(delta > 0.0D ? -1 : 1);
			return true;
		}
		return false;
	}

	@Override
	public boolean m_7043_() { return false; }
	/**
	 * The panel keeps a 10-pixel margin on each side, is capped at 780 by 390, and never drops
	 * below 1.
	 */
	private int panelWidth() { return Math.max(1, Math.min(780, f_96543_ - 20)); }

	private int panelHeight() { return Math.max(1, Math.min(390, f_96544_ - 20)); }

	private int left() { return (f_96543_ - panelWidth()) / 2; }
	private int top() { return (f_96544_ - panelHeight()) / 2; }

	/**
	 * Case-insensitive substring match on Name; a blank query returns the source list itself
	 * rather than a copy.
	 */
	private static List<CompoundTag> filtered(List<CompoundTag> source, String query) {
		String q = query.strip().toLowerCase(Locale.ROOT);
		if (q.isEmpty()) return source;
		List<CompoundTag> result = new ArrayList<>();
		for (CompoundTag entry : source) if (entry.m_128461_("Name").toLowerCase(Locale.ROOT).contains(q)) result.add(entry);
		return result;
	}
	/**
	 * A blank query matches any value; otherwise the check is the same as in filtered.
	 */
	private static boolean matches(String value, String query) {
		return query.isBlank() || value.toLowerCase(Locale.ROOT).contains(query.strip().toLowerCase(Locale.ROOT));
	}
	/**
	 * Returns the first eight characters of the UUID's text form.
	 */
	private static String shortId(UUID id) { String value = id.toString(); return value.substring(0, 8); }
	/**
	 * A third of the panel after 72 pixels, kept between 88 and 174: 780 gives 236, capped to 174;
	 * 300 gives 76, raised to 88.
	 */
	private static int sideWidth(int panelWidth) { return Math.max(88, Math.min(174, (panelWidth - 72) / 3)); }
	/**
	 * Reads X, Y and Z into an array in that order; the module overview uses only X and Z.
	 */
	private static int[] readPos(CompoundTag pos) { return new int[] {pos.m_128451_("X"), pos.m_128451_("Y"), pos.m_128451_("Z")}; }
}
