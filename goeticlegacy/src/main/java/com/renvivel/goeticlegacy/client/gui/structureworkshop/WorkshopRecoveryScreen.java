/*
 * Builds a recovery panel of buttons for the workshop tool's latest module operation, with each
 * button enabled according to the "Phase" string and other fields read from the tool's runtime
 * status tag. Most buttons send a PacketWorkshopAction to the server, and a few also change the
 * tool's local state first. Content buttons sit in a scrollable viewport on a 240-wide grid, while
 * footer buttons are pinned to the bottom of the layout. renderedPhase records the phase the
 * widgets were built for, and a mismatch on tick calls m_232761_ so that enablement follows phase
 * changes. The error text is drawn below the buttons, and the content height grows to fit it.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.settings.MenuLayout;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;

/**
 * Centralized controls for the latest module operation.
 */
public final class WorkshopRecoveryScreen extends WorkshopScrollableScreen {
	/**
	 * Validation rotation in quarter turns, from 0 to 3. It is kept on this instance across
	 * m_232761_ calls, but a newly created screen starts again at 0.
	 */
	private int rotation;
	private String renderedPhase = "";
	private MenuLayout layout;
	/**
	 * Set while the footer buttons are created, so button() pins them to the layout bottom instead
	 * of adding them to the viewport.
	 */
	private boolean buildingFooter;

	public WorkshopRecoveryScreen() {
		super(Component.m_237115_("gui.goeticlegacy.structure_workshop.recovery_title"));
	}

	@Override
	protected void m_7856_() {
		ItemStack tool = WorkshopRadialScreen.findTool();
		CompoundTag state = WorkshopToolState.runtimeStatus(tool);
		String phase = state.m_128461_("Phase");
		renderedPhase = phase;
		// The viewport starts below the status text: its y is the top plus 34, plus 11 pixels per
		// wrapped status line, plus an 8-pixel gap, and it stops 36 pixels above the layout
		// bottom.
		layout = WorkshopWorkbenchLayout.fit(f_96543_, f_96544_);
		int contentWidth = Math.min(384, layout.width() - 32);
		int statusHeight = f_96547_.m_92923_(statusText(), contentWidth).size() * 11;
		int contentY = layout.y() + 34 + statusHeight + 8;
		resetViewport(layout.x() + (layout.width() - contentWidth - 8) / 2, contentY, contentWidth,
				layout.y() + layout.height() - contentY - 36);
		// Cleared before any button is made, because this method runs again on every rebuild after
		// footer mode was switched on.
		buildingFooter = false;
		int x = 0, y = 0;
		boolean active = isActive(phase);
		// The PAUSED_ prefix is used only to swap the label between resume and pause; the button
		// still sends PAUSE in both cases.
		boolean paused = phase.startsWith("PAUSED_");
		button(x + 18, y + 42, 114, "gui.goeticlegacy.structure_workshop.precheck", () -> send(PacketWorkshopAction.Action.CHECK), true);
		button(x + 144, y + 42, 114, "gui.goeticlegacy.structure_workshop.report_short", () -> send(PacketWorkshopAction.Action.REPORT),
				WorkshopToolState.projectId(tool) != null);
		button(x + 18, y + 66, 114, "gui.goeticlegacy.structure_workshop.recompile", () -> send(PacketWorkshopAction.Action.START_COMPILE),
				!active && WorkshopToolState.bounds(tool) != null && WorkshopToolState.anchor(tool) != null);
		button(x + 144, y + 66, 114, Component.m_237113_("Cell " + WorkshopToolState.cellSize(tool)), this::cycleCell, !active);
		button(x + 18, y + 90, 114, paused
						? "gui.goeticlegacy.structure_workshop.resume" : "gui.goeticlegacy.structure_workshop.pause",
				() -> send(PacketWorkshopAction.Action.PAUSE), canPause(phase));
		button(x + 144, y + 90, 114, "gui.goeticlegacy.structure_workshop.cancel_job", () -> send(PacketWorkshopAction.Action.CANCEL), active);
		// Masking with 3 wraps the value, so 3 becomes 0 and the label cycles through 0, 90, 180
		// and 270.
		button(x + 18, y + 114, 114, rotationLabel(), () -> { rotation = (rotation + 1) & 3; m_232761_(); }, !active);
		button(x + 144, y + 114, 114, "gui.goeticlegacy.structure_workshop.validate", () -> ModNetwork.INSTANCE.sendToServer(
				new PacketWorkshopAction(PacketWorkshopAction.Action.START_VALIDATION, rotation, BlockPos.f_121853_, "")), phase.equals("READY"));
		button(x + 18, y + 138, 114, "gui.goeticlegacy.structure_workshop.clean",
				() -> send(PacketWorkshopAction.Action.CLEAN_VALIDATION), phase.equals("VALIDATED") || phase.equals("VALIDATION_FAILED"));
		button(x + 144, y + 138, 114, "gui.goeticlegacy.structure_workshop.approve",
				() -> send(PacketWorkshopAction.Action.APPROVE), phase.equals("VALIDATED") && state.m_128451_("Conflicts") == 0);
		button(x + 18, y + 162, 114, "gui.goeticlegacy.structure_workshop.to_master",
				() -> send(PacketWorkshopAction.Action.TELEPORT_MASTER), WorkshopToolState.projectId(tool) != null);
		button(x + 144, y + 162, 114, "gui.goeticlegacy.structure_workshop.to_validation",
				() -> send(PacketWorkshopAction.Action.TELEPORT_VALIDATION), state.m_128441_("ValidationTarget"));
		button(x + 18, y + 186, 114, "gui.goeticlegacy.structure_workshop.legacy_rooms",
				() -> f_96541_.m_91152_(new WorkshopRoomScreen()), WorkshopToolState.projectId(tool) != null);
		button(x + 144, y + 186, 114, "gui.goeticlegacy.structure_workshop.room_clear_socket",
				this::clearSocket, WorkshopToolState.roomSlotAnchor(tool) != null);
		// Every button after this line goes in the footer.
		buildingFooter = true;
		button(x + 18, y + 210, 130, "gui.goeticlegacy.structure_workshop.restart_selection", this::confirmReset, true);
		button(x + 154, y + 210, 104, "gui.goeticlegacy.structure_workshop.back",
				() -> f_96541_.m_91152_(new WorkshopMainScreen()), true);
		viewport.setContentHeight(contentHeight());
		viewport.applyTranslation();
	}

	private void button(int x, int y, int width, String key, Runnable action, boolean active) {
		button(x, y, width, Component.m_237115_(key), action, active);
	}

	/**
	 * The destructive style is chosen by translation key, so a literal label such as "Cell 16"
	 * always gets the default or nav variant.
	 */
	private void button(int x, int y, int width, Component label, Runnable action, boolean active) {
		// Positions are authored on a 240-wide grid starting at x = 18 and scaled to the viewport width.
		int localX = Math.round((x - 18) * viewport.width() / 240.0F);
		int buttonWidth = Math.round((x - 18 + width) * viewport.width() / 240.0F) - localX;
		boolean destructive = label.m_214077_() instanceof TranslatableContents text
				&& (text.m_237508_().endsWith(".restart_selection") || text.m_237508_().endsWith(".cancel_job"));
		Button value = ModernButton.create(label, b -> action.run())
				.bounds(viewport.x() + localX, buildingFooter ? layout.y() + layout.height() - 28 : 0,
						buttonWidth, 20)
				.variant(destructive ? ModernButton.Variant.DANGER
						: buildingFooter ? ModernButton.Variant.NAV : ModernButton.Variant.DEFAULT)
				.build();
		value.f_93623_ = active;
		// Content buttons are offset by y - 42, so the first row (y=42) lands at 0 and the last
		// row (y=186) at 144, which is where the 164 in contentHeight comes from.
		if (buildingFooter) m_142416_(value);
		else addContentWidget(value, localX, y - 42);
	}

	private void send(PacketWorkshopAction.Action action) {
		ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(action));
	}

	private void cycleCell() {
		var tool = WorkshopRadialScreen.findTool();
		int old = WorkshopToolState.cellSize(tool);
		// Cycles 16 → 32 → 64 → 16; any other stored size also goes to 16.
		int next = old == 16 ? 32 : old == 32 ? 64 : 16;
		WorkshopToolState.setCellSize(tool, next);
		// The tool is changed locally before the packet is sent, so the rebuilt label shows the
		// new size straight away.
		WorkshopToolState.markInputsDirty(tool);
		ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(
				PacketWorkshopAction.Action.SET_CELL_SIZE, next, BlockPos.f_121853_, ""));
		m_232761_();
	}

	private void clearSocket() {
		WorkshopToolState.clearRoomSlotAnchor(WorkshopRadialScreen.findTool());
		send(PacketWorkshopAction.Action.CLEAR_ROOM_SLOT);
		m_232761_();
	}

	private void confirmReset() {
		// The callback always reopens a fresh recovery screen, whether or not the user confirmed.
		// Only a confirmation clears the local selection and room anchor, sets SELECT mode and
		// tells the server.
		f_96541_.m_91152_(new WorkshopConfirmScreen(ok -> {
			if (ok) {
				var tool = WorkshopRadialScreen.findTool();
				WorkshopToolState.clearSelection(tool);
				WorkshopToolState.clearRoomSlotAnchor(tool);
				WorkshopToolState.setMode(tool, WorkshopToolState.Mode.SELECT);
				send(PacketWorkshopAction.Action.CLEAR_SELECTION);
			}
			f_96541_.m_91152_(new WorkshopRecoveryScreen());
		}, Component.m_237115_("gui.goeticlegacy.structure_workshop.clear_selection_confirm"),
				Component.m_237115_("gui.goeticlegacy.structure_workshop.clear_selection_detail")));
	}

	private Component rotationLabel() {
		return Component.m_237110_("gui.goeticlegacy.structure_workshop.validation_rotation",
				rotation * 90);
	}

	private static boolean isActive(String phase) {
		return phase.startsWith("PAUSED_") || phase.equals("CAPTURING")
				|| phase.equals("COMPILING") || phase.equals("DEPLOYING_VALIDATION")
				|| phase.equals("CLEANING_VALIDATION");
	}

	/**
	 * Covers only the capture, validation deployment and cleanup phases together with their paused
	 * forms; COMPILING counts as active but cannot be paused.
	 */
	private static boolean canPause(String phase) {
		return phase.equals("CAPTURING") || phase.equals("PAUSED_CAPTURE")
				|| phase.equals("DEPLOYING_VALIDATION") || phase.equals("PAUSED_VALIDATION")
				|| phase.equals("CLEANING_VALIDATION") || phase.equals("PAUSED_CLEANUP");
	}

	@Override
	public void m_86600_() {
		super.m_86600_();
		var phase = WorkshopToolState.runtimeStatus(WorkshopRadialScreen.findTool()).m_128461_("Phase");
		// Rebuilds only when the phase changes; progress counters and errors update without a
		// rebuild, because render reads them each frame.
		if (!phase.equals(renderedPhase)) m_232761_();
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		m_280273_(graphics);
		WorkshopWorkbenchSurface.drawBackground(graphics, layout);
		Palette p = Palette.current();
		graphics.m_280056_(f_96547_, f_96547_.m_92834_(f_96539_.getString(), layout.width() - 24),
				layout.x() + 12, layout.y() + 10, p.text, false);
		var state = WorkshopToolState.runtimeStatus(WorkshopRadialScreen.findTool());
		int color = state.m_128461_("Error").isBlank() ? p.primaryBottom : p.dangerText;
		graphics.m_280554_(f_96547_, statusText(), viewport.x(), layout.y() + 34, viewport.width(), color);
		int contentHeight = contentHeight();
		// Checked every frame because an error can appear or change while the phase stays the
		// same, which alters the scrollable height.
		if (viewport.contentHeight() != contentHeight) viewport.setContentHeight(contentHeight);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	private Component statusText() {
		var state = WorkshopToolState.runtimeStatus(WorkshopRadialScreen.findTool());
		return Component.m_237110_("gui.goeticlegacy.structure_workshop.recovery_status",
				WorkshopUiText.modulePhase(state.m_128461_("Phase")), state.m_128451_("Current"), state.m_128451_("Total"));
	}

	private int contentHeight() {
		String error = WorkshopToolState.runtimeStatus(WorkshopRadialScreen.findTool()).m_128461_("Error");
		// 164 is the bottom of the last content button row (144 + 20). A non-blank error adds an
		// 8-pixel gap and 11 pixels per wrapped line.
		return 164
				+ (error.isBlank() ? 0 : 8
						+ f_96547_.m_92923_(WorkshopUiText.taskError(error), viewport.width()).size()
						* 11);
	}

	@Override
	protected void renderContent(GuiGraphics graphics) {
		String error = WorkshopToolState.runtimeStatus(WorkshopRadialScreen.findTool()).m_128461_("Error");
		if (!error.isBlank()) {
			// Y 172 = 164 + 8 places the error just under the buttons, and subtracting the
			// viewport offset makes it scroll with them.
			graphics.m_280554_(f_96547_, WorkshopUiText.taskError(error), viewport.x(),
					viewport.y() - viewport.offset() + 172,
					viewport.width(), Palette.current().dangerText);
		}
	}

	@Override
	public void m_7379_() { f_96541_.m_91152_(new WorkshopMainScreen()); }
	@Override
	public boolean m_7043_() { return false; }
}
