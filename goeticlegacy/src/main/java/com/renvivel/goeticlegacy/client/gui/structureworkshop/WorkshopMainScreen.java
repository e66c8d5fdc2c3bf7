/*
 * Shows the structure-workshop module workflow as a screen with a row of step tabs, a scrolling
 * column of actions for the step being viewed, a footer of three buttons and, unless hidden in
 * compact layout, a module canvas. Each rebuild (m_7856_) reads the held tool through
 * WorkshopToolState and WorkshopModuleWorkflow.from. It then lays out widgets and records a
 * signature string of the tool's state. Every tick (m_86600_) that signature is recomputed and the
 * screen is rebuilt when it differs. Buttons send PacketWorkshopAction packets to the server, and
 * some also change the tool locally first.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernTextField;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * 结构工坊模块主界面：把 WorkshopModuleWorkflow.Step 转为可执行的操作流程。
 */
public final class WorkshopMainScreen extends WorkshopScrollableScreen {
	private EditBox name;
	private int rotation;
	private int lootTier;
	/**
	 * Workflow snapshot taken at the last rebuild; every enabled flag and reason in the layout
	 * comes from it.
	 */
	private WorkshopModuleWorkflow state;
	/**
	 * Step the user is looking at, which can differ from the recommended step after a tab click or
	 * switchStep.
	 */
	private WorkshopModuleWorkflow.Step viewed;
	/**
	 * Recommended step as of the last rebuild, kept so a change in it can be detected and the view
	 * moved to it.
	 */
	private WorkshopModuleWorkflow.Step recommended;
	private WorkshopWorkbenchLayout.Module layout;
	private boolean showCanvas;
	/**
	 * Signature of the tool state the current widgets were built from; it is null until the first
	 * rebuild, which keeps m_86600_ from rebuilding early.
	 */
	private String renderedSignature;
	/**
	 * Name sent by saveName and not yet seen on the tool; null means no rename is pending.
	 */
	private String submittedName;
	private int nameWaitTicks;
	private int nameFeedbackY;
	private int progressY;
	private boolean nameUnconfirmed;
	private final List<TextBlock> textBlocks = new ArrayList<>();
	private WorkshopModuleCanvas canvas;
	private UUID canvasProject;
	private CompoundTag canvasDetail;
	/**
	 * Starts at -1 so the first refreshCanvas call always counts as a cache change and loads the
	 * detail.
	 */
	private long canvasGeneration = -1L;
	/**
	 * Invalidation generation at the last catalog request, so the same invalidation is not
	 * requested twice.
	 */
	private long requestedInvalidation = -1L;
	private String canvasSignature;
	private Command primary;

	public WorkshopMainScreen() { super(text("title")); }

	@Override
	protected void m_7856_() {
		ItemStack tool = WorkshopRadialScreen.findTool();
		// Keeps unsaved text in the name field across rebuilds; on the first rebuild the field is
		// null and the tool's stored name is used.
		String editedName = name == null ? WorkshopToolState.projectName(tool) : name.m_94155_();
		state = WorkshopModuleWorkflow.from(tool);
		// The view moves to the recommended step only on the first build or when the
		// recommendation changes, so a step the user picked survives ordinary rebuilds.
		if (viewed == null || recommended != state.recommended()) {
			viewed = state.recommended();
			viewport.scrollTo(0);
		}
		recommended = state.recommended();
		WorkshopClientEvents.rememberModule(this, tool);
		layout = WorkshopWorkbenchLayout.module(f_96543_, f_96544_);
		WorkshopWorkbenchLayout.Area area = layout.operations();
		resetViewport(area.x(), area.y(), area.width() - 8, area.height());
		textBlocks.clear();
		progressY = -1;
		for (WorkshopModuleWorkflow.Step step : WorkshopModuleWorkflow.Step.values()) {
			WorkshopWorkbenchLayout.Area bounds = layout.step(step.ordinal());
			Component label = stepLabel(step);
			// When the step label is wider than the tab less 16 pixels of padding, it is replaced
			// by the one-based step number; the third step (ordinal 2) shows "3".
			if (f_96547_.m_92852_(label) > bounds.width() - 16)
				label = Component.m_237113_(Integer.toString(step.ordinal() + 1));
			ModernButton button = ModernButton.create(label, press -> switchStep(step))
					.bounds(bounds.x(), bounds.y(), bounds.width(), bounds.height()).centered()
					.variant(step == viewed ? ModernButton.Variant.NAV_SELECTED : ModernButton.Variant.NAV)
					.build();
			button.m_257544_(Tooltip.m_257550_(text("workflow.step_status",
					stepLabel(step), stateLabel(state.state(step)))));
			m_142416_(button);
		}
		// primary must be computed before initContent and initFooter, since both read it for the
		// blocked-reason paragraph and the main footer button.
		primary = primaryFor(tool);
		// In compact layout with the canvas shown, the operation column is left empty with zero
		// content height, and the canvas takes its place.
		if (layout.compact() && showCanvas) finishContent(0);
		else initContent(tool, editedName);
		initFooter();
		if (canvas == null) canvas = new WorkshopModuleCanvas(this::editCanvasPort);
		// The canvas is added in wide layout always, and in compact layout only when toggled on;
		// the compact branch adds a button that turns it off again.
		if (!layout.compact() || showCanvas) {
			canvas.setArea(layout.canvas());
			refreshCanvas(tool);
			m_142416_(canvas);
			canvas.controls().forEach(control -> {
				AbstractWidget widget = m_142416_(control);
			});
			if (layout.compact()) m_142416_(ModernButton.create(text("workspace.actions"), press -> {
				showCanvas = false;
				m_232761_();
			}).bounds(area.x() + area.width() - 78, area.y() + 6, 72, 18).centered()
					.variant(ModernButton.Variant.NAV).build());
		}
		// Stored after the widgets are built so the next tick compares against the state this
		// layout reflects.
		renderedSignature = signature(tool);
	}

	private void initContent(ItemStack tool, String editedName) {
		// In compact layout the first 22 pixels hold the canvas toggle button, so the name row
		// starts below it.
		int top = layout.compact() ? 22 : 0;
		if (layout.compact()) button(text("canvas.title"), 0, 0, viewport.width(), () -> {
			showCanvas = true;
			m_232761_();
		}, true, null);
		name = new ModernTextField(f_96547_, 0, 0, viewport.width() - 56, text("project_name"));
		name.m_94199_(64);
		name.m_94144_(editedName);
		addContentWidget(name, 0, top);
		button(text("save_name"), viewport.width() - 52, top, 52, this::saveName, true, null);
		nameFeedbackY = top + 24;
		// The gap left under the name row is the tallest wrapped height among the four
		// name-feedback messages, at least 9 pixels, plus 3. renderContent draws whichever message
		// applies there without shifting the rows below.
		int y = paragraph(text("workflow.step_status", stepLabel(viewed), stateLabel(state.state(viewed))),
				nameFeedbackY + Math.max(9, Arrays.stream(new String[] { "name_synced", "name_unsaved",
						"name_saving", "name_unconfirmed" }).mapToInt(key -> f_96547_.m_92923_(
						text("workflow." + key), viewport.width()).size()).max().orElse(1) * f_96547_.f_92713_)
				+ 3,
				Palette.current().primaryBottom);
		y = paragraph(WorkshopUiText.modulePhase(state.phase()), y, Palette.current().textSub);
		if (state.busy()) {
			// progressY marks where renderContent draws live job counts; it stays -1 when no job
			// is busy, which turns that drawing off.
			progressY = y;
			// Reserves the height of the progress line as wrapped with six-digit counts, at least
			// 22 pixels, so the live counts drawn later fit above the cancel button.
			y += Math.max(22, f_96547_.m_92923_(text("job_progress", 999999, 999999),
					viewport.width()).size() * f_96547_.f_92713_ + 3);
			Button cancel = full(text("cancel_job"), y, () -> send(PacketWorkshopAction.Action.CANCEL),
					true, null);
			cancel.m_257544_(Tooltip.m_257550_(text("cancel_job")));
			y += 21;
		}
		// A blank Error string in the runtime status means there is no task error to show.
		String error = WorkshopToolState.runtimeStatus(tool).m_128461_("Error");
		if (!error.isBlank()) y = paragraph(WorkshopUiText.taskError(error), y, Palette.current().dangerText);
		if (!primary.enabled() && primary.reason() != null)
			y = paragraph(primary.reason(), y, Palette.current().dangerText);
		switch (viewed) {
			case RANGE -> {
				AABB bounds = WorkshopToolState.bounds(tool);
				if (bounds != null) y = paragraph(text("canvas.size", (int) bounds.m_82362_(),
						(int) bounds.m_82376_(), (int) bounds.m_82385_()), y, Palette.current().text);
				if (WorkshopToolState.pos1(tool) != null) {
					full(text("clear_selection"), y, this::confirmClearSelection, !state.busy(),
							text("workflow.task_busy"));
					y += 21;
				}
			}
			case ANCHOR -> {
				BlockPos anchor = WorkshopToolState.anchor(tool);
				if (anchor != null) y = paragraph(text("workflow.anchor_position",
						anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_()), y, Palette.current().text);
			}
			case CONNECTORS -> {
				y = paragraph(text("workflow.connectors_optional"), y, Palette.current().textSub);
				full(text("connector_facing"), y,
						() -> setMode(WorkshopToolState.Mode.CONNECTOR_FACING), state.canCompile(),
						inputReason());
				y += 21;
			}
			case LOOT -> {
				y = paragraph(text("workflow.loot_optional"), y, Palette.current().textSub);
				// Splits the row into three loot buttons with 4-pixel gaps, the third taking any
				// remainder; at width 202, slot is 64, buttons start at 0, 68 and 136, and the
				// third is 66 wide.
				int slot = (viewport.width() - 8) / 3;
				for (int i = 0; i < 3; i++) {
					int tier = i;
					ModernButton select = ModernButton.create(text("mode.loot_" + (i + 1)),
							press -> {
								lootTier = tier;
								m_232761_();
							}).bounds(0, 0, i == 2 ? viewport.width() - 2 * (slot + 4) : slot, 18)
							.centered().variant(lootTier == i ? ModernButton.Variant.NAV_SELECTED
									: ModernButton.Variant.NAV).build();
					// Loot tier buttons only change lootTier locally, which the LOOT primary
					// command reads, but they are disabled while a job runs.
					select.f_93623_ = !state.busy();
					addContentWidget(select, i * (slot + 4), y);
					select.m_257544_(Tooltip.m_257550_(text("mode.loot_" + (i + 1))));
				}
				y += 21;
				full(text("mode.clear_marker"), y,
						() -> setMode(WorkshopToolState.Mode.CLEAR_MARKER), state.canCompile(), inputReason());
				y += 21;
			}
			case COMPILE -> {
				if (state.compiled()) y = paragraph(text("workflow.recompile_effect"), y, Palette.current().textSub);
				full(Component.m_237113_("Cell " + WorkshopToolState.cellSize(tool)), y, this::cycleCell,
						state.canCompile(), inputReason());
				y += 21;
				full(text("precheck"), y, () -> action(PacketWorkshopAction.Action.CHECK), state.selection(),
						text("workflow.range_required"));
				y += 21;
				full(text("mode.slice_view"), y, () -> setMode(WorkshopToolState.Mode.SLICE_VIEW),
						state.selection(), text("workflow.range_required"));
				y += 21;
				full(text("report_short"), y, () -> action(PacketWorkshopAction.Action.REPORT),
						state.saved() && state.compiled(), text("workflow.compile_required"));
				y += 21;
			}
			case VALIDATE -> {
				full(text("validation_rotation", rotation * 90), y, () -> {
					// Cycles rotation through 0 to 3 by masking the low two bits, so after 3
					// (shown as 270) it returns to 0; the value is sent with START_VALIDATION and
					// START_COMPOSITION_PREVIEW.
					rotation = (rotation + 1) & 3;
					m_232761_();
				}, !state.busy(), text("workflow.task_busy"));
				y += 21;
				full(text("to_master"), y,
						() -> action(PacketWorkshopAction.Action.TELEPORT_MASTER),
						state.saved() && state.compiled() && !state.busy(), inputReason());
				y += 21;
				full(text(state.cleaned() ? "validation_cleaned" : "clean"), y,
						() -> send(PacketWorkshopAction.Action.CLEAN_VALIDATION), state.canClean(),
						text(state.cleaned() ? "validation_cleaned" : "workflow.validation_missing"));
				y += 21;
				// The shortcut to approval appears only after a validation exists and has passed.
				if (state.validation() && state.passed()) {
					full(text("workflow.goto_approval"), y,
							() -> switchStep(WorkshopModuleWorkflow.Step.APPROVE), true, null);
					y += 21;
				}
			}
			case APPROVE -> {
				if (state.cleaned()) y = paragraph(text("workflow.cleaned_keeps_approval"), y, Palette.current().textSub);
				full(text("to_validation"), y,
						() -> action(PacketWorkshopAction.Action.TELEPORT_VALIDATION),
						state.canVisit(),
						text(state.cleaned() ? "validation_cleaned" : "workflow.validation_missing"));
				y += 21;
				full(text(state.cleaned() ? "validation_cleaned" : "clean"), y,
						() -> send(PacketWorkshopAction.Action.CLEAN_VALIDATION), state.canClean(),
						text(state.cleaned() ? "validation_cleaned" : "workflow.validation_missing"));
				y += 21;
				if (state.approved()) y = approvedActions(tool, y);
			}
		}
		finishContent(y);
	}

	private int approvedActions(ItemStack tool, int y) {
		// Room slots present means a composition preview is part of publishing; with none,
		// publishing needs only approval.
		boolean rooms = !WorkshopToolState.roomSummary(tool).m_128437_("Slots", 10).isEmpty();
		CompoundTag preview = WorkshopToolState.compositionPreview(tool);
		String phase = preview.m_128461_("Phase");
		if (rooms) {
			// READY, ACCEPTED and FAILED previews can be visited and cleaned, and only READY can
			// be approved; BUILDING and CLEANING_ phases show a processing note; any other phase
			// offers generation.
			if (phase.equals("READY") || phase.equals("ACCEPTED") || phase.equals("FAILED")) {
				full(text("composition_visit"), y,
						() -> action(PacketWorkshopAction.Action.TELEPORT_COMPOSITION_PREVIEW),
						true, null);
				y += 21;
				if (phase.equals("READY")) {
					full(text("composition_approve"), y,
							() -> action(PacketWorkshopAction.Action.APPROVE_COMPOSITION_PREVIEW), true,
							null);
					y += 21;
				}
				full(text("composition_clean"), y, () -> action(PacketWorkshopAction.Action.CLEAN_COMPOSITION_PREVIEW), true, null);
				y += 21;
			} else if (phase.equals("BUILDING") || phase.startsWith("CLEANING_")) {
				y = paragraph(text("composition_processing"), y, Palette.current().textSub);
			} else {
				full(text("composition_generate"), y, () -> {
					ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(
							PacketWorkshopAction.Action.START_COMPOSITION_PREVIEW, rotation, BlockPos.f_121853_, ""));
					m_7379_();
				}, true, null);
				y += 21;
			}
		}
		// Publish is enabled with no room slots, or when the preview is ACCEPTED or CLEANED, still
		// matches the current fingerprint, and reports zero conflicts.
		boolean publish = !rooms || ((phase.equals("ACCEPTED") || phase.equals("CLEANED"))
				&& preview.m_128471_("CurrentFingerprint") && preview.m_128451_("Conflicts") == 0);
		full(text("publish_short"), y,
				() -> f_96541_.m_91152_(new WorkshopPublishScreen()), publish,
				text("workflow.composition_required"));
		return y + 21;
	}

	/**
	 * Chooses the label, action, enabled flag and blocked reason for the central footer button
	 * from the busy flag and the viewed step.
	 */
	private Command primaryFor(ItemStack tool) {
		// While busy, the label is resume for a PAUSED_ phase and pause otherwise, but both send
		// the same PAUSE action.
		if (state.busy()) return new Command(text(state.phase().startsWith("PAUSED_") ? "resume" : "pause"),
				() -> send(PacketWorkshopAction.Action.PAUSE), state.canPause(),
				text("workflow.compiling_cannot_pause"));
		return switch (viewed) {
			case RANGE -> new Command(text("step.select_action"),
					() -> setMode(WorkshopToolState.Mode.SELECT), true, null);
			case ANCHOR -> new Command(text("step.anchor_action"),
					() -> setMode(WorkshopToolState.Mode.ANCHOR), state.selection(),
					text("workflow.range_required"));
			case CONNECTORS -> new Command(text("connectors"),
					() -> f_96541_.m_91152_(new WorkshopConnectorScreen(this, null)),
					state.saved() && state.anchor(), text("workflow.saved_required"));
			case LOOT -> new Command(text("step.mark_action"), () ->
					setMode(WorkshopToolState.Mode.values()[WorkshopToolState.Mode.LOOT_1.ordinal() + lootTier]),
					state.canCompile(), inputReason());
			case COMPILE -> new Command(text(state.compiled() ? "recompile" : "compile"),
					() -> send(PacketWorkshopAction.Action.START_COMPILE), state.canCompile(),
					inputReason());
			// VALIDATE offers one of three commands. It offers going to approval once validation
			// passed and was cleaned. It offers teleporting to an existing validation. With no
			// validation yet, it offers starting one at the current rotation.
			case VALIDATE -> state.validation() && state.passed() && state.cleaned()
					? new Command(text("workflow.goto_approval"),
					() -> switchStep(WorkshopModuleWorkflow.Step.APPROVE), true, null)
					: state.validation() ? new Command(text("to_validation"),
					() -> action(PacketWorkshopAction.Action.TELEPORT_VALIDATION), state.canVisit(),
					text("workflow.validation_missing"))
					: new Command(text("validate"), () -> ModNetwork.INSTANCE.sendToServer(
					new PacketWorkshopAction(PacketWorkshopAction.Action.START_VALIDATION, rotation, BlockPos.f_121853_, "")),
					state.canValidate(), text("workflow.compile_required"));
			case APPROVE -> state.approved()
					? new Command(text("catalog.short"),
					() -> f_96541_.m_91152_(new WorkshopProjectCatalogScreen()), true, null)
					: new Command(text("approve"), () -> send(PacketWorkshopAction.Action.APPROVE),
					state.canApprove(), text("workflow.validation_required"));
		};
	}

	/**
	 * Reports the first unmet input condition in order busy, selection, anchor; it falls through
	 * to the anchor reason even when the anchor is set.
	 */
	private Component inputReason() {
		return text(state.busy() ? "workflow.task_busy"
				: !state.selection() ? "workflow.range_required" : "workflow.anchor_required");
	}

	private void initFooter() {
		// Splits the footer into two side buttons of a quarter width, at least 64 pixels, around a
		// wider middle button, with 4-pixel gaps; at w 300, side is 75 and middle is 142, and the
		// buttons end exactly at x plus 300.
		int x = layout.panel().x() + 12, w = layout.panel().width() - 24, side = Math.max(64, w / 4);
		int middle = w - side * 2 - 8;
		footer(text("catalog.short"), x, side, ModernButton.Variant.NAV,
				() -> f_96541_.m_91152_(new WorkshopProjectCatalogScreen()));
		Button main = footer(primary.label(), x + side + 4, middle, ModernButton.Variant.PRIMARY,
				primary.action());
		// When the primary command is disabled, its tooltip shows why; otherwise it keeps the
		// label tooltip set in footer.
		main.f_93623_ = primary.enabled();
		if (!main.f_93623_ && primary.reason() != null)
			main.m_257544_(Tooltip.m_257550_(primary.reason()));
		footer(text("recovery"), x + side + middle + 8, side, ModernButton.Variant.NAV,
				() -> f_96541_.m_91152_(new WorkshopRecoveryScreen()));
	}

	private Button footer(Component label, int x, int width, ModernButton.Variant variant, Runnable action) {
		ModernButton button = ModernButton.create(label, press -> action.run()).bounds(x, layout.footerY(), width, 20)
				.centered().variant(variant).build();
		button.m_257544_(Tooltip.m_257550_(label));
		return m_142416_(button);
	}

	private Button full(Component label, int y, Runnable action, boolean enabled, Component reason) {
		return button(label, 0, y, viewport.width(), action, enabled, reason);
	}

	private Button button(Component label, int x, int y, int width, Runnable action, boolean enabled,
			Component reason) {
		// Built at the origin and then placed by addContentWidget at the content coordinates x and
		// y, so it scrolls with the viewport.
		ModernButton button = ModernButton.create(label, press -> action.run()).bounds(0, 0, width, 18)
				.centered().build();
		button.f_93623_ = enabled;
		// A disabled button with a reason shows that reason as its tooltip; otherwise the tooltip
		// repeats the label.
		button.m_257544_(Tooltip.m_257550_(!enabled && reason != null ? reason : label));
		return addContentWidget(button, x, y);
	}

	/**
	 * Records text to be drawn by renderContent and returns the next free y: wrapped line count,
	 * at least one, times the font line height, plus 3.
	 */
	private int paragraph(Component text, int y, int color) {
		textBlocks.add(new TextBlock(text, y, color));
		return y + Math.max(1, f_96547_.m_92923_(text, viewport.width()).size()) * f_96547_.f_92713_ + 3;
	}

	private void finishContent(int height) { viewport.setContentHeight(height); viewport.applyTranslation(); }

	/**
	 * Clearing showCanvas and scrolling to the top make a step change in compact layout always
	 * land on the actions list for that step.
	 */
	private void switchStep(WorkshopModuleWorkflow.Step step) {
		viewed = step;
		showCanvas = false;
		viewport.scrollTo(0);
		m_232761_();
	}

	/**
	 * Blank names are ignored; the stripped name is remembered so m_86600_ can tell when the tool
	 * reports it back.
	 */
	private void saveName() {
		String requestedName = name.m_94155_().strip();
		if (requestedName.isBlank()) return;
		submittedName = requestedName;
		nameWaitTicks = 0;
		nameUnconfirmed = false;
		ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.rename(submittedName));
	}

	/**
	 * A pending rename shows saving, or unconfirmed after the timeout; otherwise the field text is
	 * compared, stripped, against the tool's name to show synced or unsaved.
	 */
	private Component nameFeedback() {
		if (submittedName != null) return text(nameUnconfirmed
				? "workflow.name_unconfirmed" : "workflow.name_saving");
		return text(name == null || name.m_94155_().strip()
				.equals(WorkshopToolState.projectName(WorkshopRadialScreen.findTool()))
				? "workflow.name_synced" : "workflow.name_unsaved");
	}

	private void cycleCell() {
		ItemStack tool = WorkshopRadialScreen.findTool();
		int old = WorkshopToolState.cellSize(tool);
		// Cell size cycles 16, 32, 64 and back to 16; any other stored value also resets to 16.
		int next = old == 16 ? 32 : old == 32 ? 64 : 16;
		WorkshopToolState.setCellSize(tool, next);
		// The tool is updated and marked dirty locally before the packet is sent, so the rebuilt
		// screen already shows the new size.
		WorkshopToolState.markInputsDirty(tool);
		ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(
				PacketWorkshopAction.Action.SET_CELL_SIZE, next, BlockPos.f_121853_, ""));
		m_232761_();
	}

	private void confirmClearSelection() {
		f_96541_.m_91152_(new WorkshopConfirmScreen(confirmed -> {
			// Only a confirmed dialog clears the selection and room-slot anchor and returns the
			// tool to SELECT mode; both outcomes reopen this screen.
			if (confirmed) {
				ItemStack tool = WorkshopRadialScreen.findTool();
				WorkshopToolState.clearSelection(tool);
				WorkshopToolState.clearRoomSlotAnchor(tool);
				WorkshopToolState.setMode(tool, WorkshopToolState.Mode.SELECT);
				ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(
						PacketWorkshopAction.Action.CLEAR_SELECTION));
			}
			f_96541_.m_91152_(this);
		}, text("clear_selection_confirm"), text("clear_selection_detail")));
	}

	/**
	 * Sets the mode on the local tool and on the server, then calls m_7379_, so the mode takes
	 * effect once the screen is left.
	 */
	private void setMode(WorkshopToolState.Mode mode) {
		WorkshopToolState.setMode(WorkshopRadialScreen.findTool(), mode);
		ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.mode(mode));
		m_7379_();
	}

	/**
	 * action sends and then calls m_7379_; send only sends, leaving the screen open for actions
	 * such as pause, cancel and clean.
	 */
	private void action(PacketWorkshopAction.Action action) { send(action); m_7379_(); }
	private void send(PacketWorkshopAction.Action action) {
		ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(action));
	}

	/**
	 * Reloads canvas detail when the project or the catalog cache generation changes. It asks the
	 * server again for a new project or a new invalidation generation, and resets the signature so
	 * the canvas data is rebuilt.
	 */
	private void refreshCanvas(ItemStack tool) {
		UUID project = WorkshopToolState.projectId(tool);
		long generation = WorkshopCatalogClientCache.generation();
		long invalidation = WorkshopCatalogClientCache.invalidationGeneration();
		boolean newProject = !Objects.equals(project, canvasProject);
		if (newProject || generation != canvasGeneration) {
			// Layers are reset only on a project switch, so a plain cache update keeps the
			// canvas's layer state.
			if (newProject && canvas != null) canvas.resetLayers();
			canvasDetail = project == null ? null : WorkshopCatalogClientCache.detail(project);
			canvasGeneration = generation;
			if (project != null && (newProject || requestedInvalidation != invalidation)) {
				WorkshopCatalogClientCache.request(PacketWorkshopCatalogRequest.Kind.MODULE,
						0, 18, project);
				requestedInvalidation = invalidation;
			}
			canvasProject = project;
			canvasSignature = null;
		}
		// The canvas data is rebuilt only when one of these tool fields differs from the last
		// build, which limits work when this runs every tick.
		String current = project + "|" + WorkshopToolState.pos1(tool) + "|"
				+ WorkshopToolState.pos2(tool) + "|" + WorkshopToolState.anchor(tool) + "|"
				+ WorkshopToolState.connectorTarget(tool) + "|"
				+ WorkshopToolState.connectorFacing(tool) + "|"
				+ WorkshopToolState.connectorSummary(tool) + "|"
				+ WorkshopToolState.cellSize(tool) + "|"
				+ WorkshopToolState.runtimeStatus(tool).m_128461_("Phase");
		if (!current.equals(canvasSignature)) {
			canvas.setData(WorkshopModuleCanvasData.from(tool, canvasDetail));
			canvasSignature = current;
		}
	}

	private void editCanvasPort(WorkshopModuleCanvasData.Port port) {
		// Port edits are ignored while a job runs or before both selection corners exist.
		if (WorkshopModuleWorkflow.from(WorkshopRadialScreen.findTool()).busy()) return;
		ItemStack tool = WorkshopRadialScreen.findTool();
		BlockPos first = WorkshopToolState.pos1(tool), second = WorkshopToolState.pos2(tool);
		if (first == null || second == null) return;
		// The port position is relative to the selection's minimum corner; with corners (10,64,5)
		// and (4,70,9), the minimum is (4,64,5), and port (2,0,1) gives (6,64,6).
		BlockPos world = new BlockPos(Math.min(first.m_123341_(), second.m_123341_()),
				Math.min(first.m_123342_(), second.m_123342_()), Math.min(first.m_123343_(),
				second.m_123343_())).m_121955_(port.position());
		WorkshopToolState.setConnectorTarget(tool, world, port.facing());
		ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(
				PacketWorkshopAction.Action.SET_CONNECTOR_TARGET, port.facing().ordinal(), world, ""));
		// Opens the connector screen focused on this port, with this screen passed as the one to
		// return to.
		f_96541_.m_91152_(new WorkshopConnectorScreen(this, port.id()));
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		m_280273_(graphics);
		WorkshopWorkbenchSurface.drawBackground(graphics, layout.panel());
		// The module name is clipped to the panel width less 24 pixels of padding before drawing.
		graphics.m_280056_(f_96547_, f_96547_.m_92834_(text("workflow.module_name",
				WorkshopToolState.projectName(WorkshopRadialScreen.findTool())).getString(),
				layout.panel().width() - 24), layout.panel().x() + 12, layout.panel().y() + 10,
				Palette.current().text, false);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		// Drawn after super.m_88315_ so each tab's one-pixel status bar sits over its button's
		// bottom edge; the color is chosen from that step's progress state.
		for (WorkshopModuleWorkflow.Step step : WorkshopModuleWorkflow.Step.values()) {
			WorkshopWorkbenchLayout.Area bounds = layout.step(step.ordinal());
			WorkshopModuleWorkflow.State progress = state.state(step);
			int color = progress == WorkshopModuleWorkflow.State.COMPLETE ? 0xFF5DD6A8
					: progress == WorkshopModuleWorkflow.State.RUNNING ? 0xFFFFC857
					: progress == WorkshopModuleWorkflow.State.FAILED ? Palette.current().dangerText
					: Palette.current().borderDim;
			graphics.m_280509_(bounds.x() + 6, bounds.y() + bounds.height() - 1,
					bounds.x() + bounds.width() - 6, bounds.y() + bounds.height(), color);
		}
	}

	@Override
	protected void renderContent(GuiGraphics graphics) {
		// Nothing is drawn here while the compact canvas replaces the actions list.
		if (layout.compact() && showCanvas) return;
		// Converts content y values to screen y by subtracting the scroll offset, matching where
		// scrolled widgets are placed.
		int origin = viewport.y() - viewport.offset();
		graphics.m_280554_(f_96547_, nameFeedback(), viewport.x(), origin + nameFeedbackY, viewport.width(),
				nameUnconfirmed ? Palette.current().dangerText : Palette.current().textSub);
		for (TextBlock block : textBlocks)
			graphics.m_280554_(f_96547_, block.text(), viewport.x(), origin + block.y(), viewport.width(),
					block.color());
		// Counts are read from the tool each frame, so progress updates without rebuilding the
		// screen.
		if (progressY >= 0) {
			CompoundTag runtime = WorkshopToolState.runtimeStatus(WorkshopRadialScreen.findTool());
			graphics.m_280554_(f_96547_, text("job_progress", runtime.m_128451_("Current"),
					runtime.m_128451_("Total")), viewport.x(), origin + progressY, viewport.width(),
					Palette.current().primaryBottom);
		}
	}

	@Override
	public void m_86600_() {
		super.m_86600_();
		ItemStack tool = WorkshopRadialScreen.findTool();
		if (submittedName != null) {
			// A pending rename ends once the tool reports that name; after 200 ticks without it,
			// about ten seconds at 20 ticks per second, the feedback turns to unconfirmed.
			if (submittedName.equals(WorkshopToolState.projectName(tool))) {
				submittedName = null;
				nameUnconfirmed = false;
			} else if (++nameWaitTicks >= 200) nameUnconfirmed = true;
		}
		String signature = signature(tool);
		// A rebuild happens only when the tool changed after the last build; any other tool change
		// is caught by refreshCanvas below.
		if (renderedSignature != null && !renderedSignature.equals(signature)) m_232761_();
		if (canvas != null) refreshCanvas(tool);
	}

	/**
	 * Joins every tool value the layout depends on, including the workflow's string form, the
	 * error, the job total, the room summary and the composition preview, so a change to any of
	 * them changes the string.
	 */
	private static String signature(ItemStack tool) {
		CompoundTag runtime = WorkshopToolState.runtimeStatus(tool);
		return WorkshopModuleWorkflow.from(tool) + "|" + WorkshopToolState.projectId(tool)
				+ "|" + WorkshopToolState.pos1(tool) + "|" + WorkshopToolState.pos2(tool)
				+ "|" + WorkshopToolState.anchor(tool) + "|" + WorkshopToolState.cellSize(tool)
				+ "|" + runtime.m_128461_("Error") + "|" + runtime.m_128451_("Total") + "|"
				+ WorkshopToolState.roomSummary(tool) + "|" + WorkshopToolState.compositionPreview(tool);
	}

	private static Component stepLabel(WorkshopModuleWorkflow.Step step) {
		return text("workflow.step." + step.name().toLowerCase(Locale.ROOT));
	}
	private static Component stateLabel(WorkshopModuleWorkflow.State state) {
		return text("workflow.state." + state.name().toLowerCase(Locale.ROOT));
	}
	/**
	 * Prefixes every key with the mod's structure-workshop translation namespace.
	 */
	private static Component text(String key, Object... args) {
		return Component.m_237110_("gui.goeticlegacy.structure_workshop." + key, args);
	}

	@Override
	public boolean m_7043_() { return false; }

	/**
	 * A paragraph recorded during layout: text, content y, and ARGB color.
	 */
	private record TextBlock(Component text, int y, int color) {}
	/**
	 * Primary footer command; reason is the tooltip shown only when enabled is false.
	 */
	private record Command(Component label, Runnable action, boolean enabled, Component reason) {}
}
