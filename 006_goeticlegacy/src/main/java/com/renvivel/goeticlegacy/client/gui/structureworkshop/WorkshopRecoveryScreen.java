/*
 * Builds a centered recovery panel of paired buttons for the workshop tool, enabling each one from
 * the tool's runtime "Phase" string and stored selection state, and turns clicks into
 * PacketWorkshopAction messages to the server. The widget setup reads the tool once per rebuild,
 * and the per-tick hook rebuilds whenever the phase differs from the one the buttons were built
 * for. Cell size, socket clearing and selection reset also edit the local tool stack before
 * notifying the server. Rendering re-reads status each frame for the header line and any error
 * text.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class WorkshopRecoveryScreen extends Screen {
  /**
   * Panel size in pixels; the setup and render code both center a W by H box on the screen with
   * these values.
   */
  private static final int W = 276;
  private static final int H = 264;
  /**
   * Validation rotation in quarter turns, always 0 to 3; it lives only in this screen instance, so
   * a new screen starts at 0.
   */
  private int rotation;
  /**
   * Phase the current buttons were built for, compared each tick to detect changes.
   */
  private String renderedPhase = "";

  public WorkshopRecoveryScreen() {
    super(Component.m_237115_("gui.goeticlegacy.structure_workshop.recovery_title"));
  }

  @Override
  protected void m_7856_() {
    // Reads the tool once, so every enabled flag below reflects the same snapshot of its state.
    ItemStack tool = WorkshopRadialScreen.findTool();
    CompoundTag state = WorkshopToolState.runtimeStatus(tool);
    String phase = state.m_128461_("Phase");
    renderedPhase = phase;
    int x = (this.f_96543_ - W) / 2;
    int y = (this.f_96544_ - H) / 2;
    // Active phases lock out recompiling, cell changes and rotation, and enable cancel.
    boolean active = isActive(phase);
    boolean paused = phase.startsWith("PAUSED_");
    button(x + 18, y + 42, 114, "gui.goeticlegacy.structure_workshop.precheck", () -> send(PacketWorkshopAction.Action.CHECK), true);
    button(x + 144, y + 42, 114, "gui.goeticlegacy.structure_workshop.report_short", () -> send(PacketWorkshopAction.Action.REPORT), WorkshopToolState.projectId(tool) != null);
    button(x + 18, y + 66, 114, "gui.goeticlegacy.structure_workshop.recompile", () -> send(PacketWorkshopAction.Action.START_COMPILE), !active && WorkshopToolState.bounds(tool) != null && WorkshopToolState.anchor(tool) != null);
    button(x + 144, y + 66, 114, Component.m_237113_("Cell " + WorkshopToolState.cellSize(tool)), this::cycleCell, !active);
    // One button serves both directions: the label switches on a PAUSED_ prefix, while the action
    // always sends PAUSE.
    button(x + 18, y + 90, 114, paused ? "gui.goeticlegacy.structure_workshop.resume" : "gui.goeticlegacy.structure_workshop.pause", () -> send(PacketWorkshopAction.Action.PAUSE), canPause(phase));
    button(x + 144, y + 90, 114, "gui.goeticlegacy.structure_workshop.cancel_job", () -> send(PacketWorkshopAction.Action.CANCEL), active);
    // Masking with 3 wraps the count, e.g. 3 + 1 = 4 becomes 0, then the rebuild refreshes the
    // degree label.
    button(x + 18, y + 114, 114, rotationLabel(), () -> { rotation = (rotation + 1) & 3; m_232761_(); }, !active);
    // Unlike the other actions, this carries the chosen rotation as the numeric argument, with a
    // zero position and empty text.
    button(x + 144, y + 114, 114, "gui.goeticlegacy.structure_workshop.validate", () -> ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(PacketWorkshopAction.Action.START_VALIDATION, rotation, BlockPos.f_121853_, "")), phase.equals("READY"));
    button(x + 18, y + 138, 114, "gui.goeticlegacy.structure_workshop.clean", () -> send(PacketWorkshopAction.Action.CLEAN_VALIDATION), phase.equals("VALIDATED") || phase.equals("VALIDATION_FAILED"));
    // A missing "Conflicts" tag reads as 0, so approval then depends on the phase alone.
    button(x + 144, y + 138, 114, "gui.goeticlegacy.structure_workshop.approve", () -> send(PacketWorkshopAction.Action.APPROVE), phase.equals("VALIDATED") && state.m_128451_("Conflicts") == 0);
    button(x + 18, y + 162, 114, "gui.goeticlegacy.structure_workshop.to_master", () -> send(PacketWorkshopAction.Action.TELEPORT_MASTER), WorkshopToolState.projectId(tool) != null);
    button(x + 144, y + 162, 114, "gui.goeticlegacy.structure_workshop.to_validation", () -> send(PacketWorkshopAction.Action.TELEPORT_VALIDATION), state.m_128441_("ValidationTarget"));
    button(x + 18, y + 186, 114, "gui.goeticlegacy.structure_workshop.legacy_rooms", () -> this.f_96541_.m_91152_(new WorkshopRoomScreen()), WorkshopToolState.projectId(tool) != null);
    button(x + 144, y + 186, 114, "gui.goeticlegacy.structure_workshop.room_clear_socket", this::clearSocket, WorkshopToolState.roomSlotAnchor(tool) != null);
    button(x + 18, y + 210, 130, "gui.goeticlegacy.structure_workshop.restart_selection", this::confirmReset, true);
    button(x + 154, y + 210, 104, "gui.goeticlegacy.structure_workshop.back", () -> this.f_96541_.m_91152_(new WorkshopMainScreen()), true);
  }

  /**
   * Translates the key and delegates to the Component overload.
   */
  private void button(int x, int y, int width, String key, Runnable action, boolean active) {
    button(x, y, width, Component.m_237115_(key), action, active);
  }

  private void button(int x, int y, int width, Component label, Runnable action, boolean active) {
    Button widget = Button.m_253074_(label, b -> action.run()).m_252987_(x, y, width, 18).m_253136_();
    // Disabled buttons are still added, so the layout keeps a fixed grid.
    widget.f_93623_ = active;
    m_142416_(widget);
  }

  private void send(PacketWorkshopAction.Action action) {
    ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(action));
  }

  /**
   * Cycles 16 to 32 to 64 and back to 16; any other stored size, e.g. 8, also resets to 16.
   */
  private void cycleCell() {
    ItemStack tool = WorkshopRadialScreen.findTool();
    int old = WorkshopToolState.cellSize(tool);
    int next = old == 16 ? 32 : old == 32 ? 64 : 16;
    WorkshopToolState.setCellSize(tool, next);
    // The local stack is changed and marked dirty before the server is told the new size, then the
    // rebuild shows the new label.
    WorkshopToolState.markInputsDirty(tool);
    ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(PacketWorkshopAction.Action.SET_CELL_SIZE, next, BlockPos.f_121853_, ""));
    m_232761_();
  }

  /**
   * Clears the socket anchor locally so the rebuilt button turns disabled at once, then asks the
   * server to do the same.
   */
  private void clearSocket() {
    WorkshopToolState.clearRoomSlotAnchor(WorkshopRadialScreen.findTool());
    send(PacketWorkshopAction.Action.CLEAR_ROOM_SLOT);
    m_232761_();
  }

  /**
   * Opens a confirmation; only a yes clears selection and socket anchor, returns the tool to
   * SELECT mode and sends CLEAR_SELECTION.
   */
  private void confirmReset() {
    this.f_96541_.m_91152_(new ConfirmScreen(ok -> {
      if (ok) {
        ItemStack tool = WorkshopRadialScreen.findTool();
        WorkshopToolState.clearSelection(tool);
        WorkshopToolState.clearRoomSlotAnchor(tool);
        WorkshopToolState.setMode(tool, WorkshopToolState.Mode.SELECT);
        send(PacketWorkshopAction.Action.CLEAR_SELECTION);
      }
      // Either answer reopens a fresh recovery screen, whose setup re-reads the tool state.
      this.f_96541_.m_91152_(new WorkshopRecoveryScreen());
    }, Component.m_237115_("gui.goeticlegacy.structure_workshop.clear_selection_confirm"), Component.m_237115_("gui.goeticlegacy.structure_workshop.clear_selection_detail")));
  }

  /**
   * Shows rotation as degrees, e.g. 2 gives 180.
   */
  private Component rotationLabel() {
    return Component.m_237110_("gui.goeticlegacy.structure_workshop.validation_rotation", new Object[] {rotation * 90});
  }

  /**
   * Any PAUSED_ phase counts as active, so a paused job still blocks edits and can be cancelled.
   */
  private static boolean isActive(String phase) {
    return phase.startsWith("PAUSED_") || phase.equals("CAPTURING") || phase.equals("COMPILING")
       || phase.equals("DEPLOYING_VALIDATION") || phase.equals("CLEANING_VALIDATION");
  }

  /**
   * Only capture, validation deployment and cleanup, running or paused, can toggle pause;
   * compiling cannot.
   */
  private static boolean canPause(String phase) {
    return phase.equals("CAPTURING") || phase.equals("PAUSED_CAPTURE")
        || phase.equals("DEPLOYING_VALIDATION") || phase.equals("PAUSED_VALIDATION")
        || phase.equals("CLEANING_VALIDATION") || phase.equals("PAUSED_CLEANUP");
  }

  @Override
  public void m_86600_() {
    super.m_86600_();
    String phase = WorkshopToolState.runtimeStatus(WorkshopRadialScreen.findTool()).m_128461_("Phase");
    // Rebuilds the buttons when the server-driven phase changes while the screen is open.
    if (!phase.equals(renderedPhase)) m_232761_();
  }

  @Override
  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    m_280273_(graphics);
    int x = (this.f_96543_ - W) / 2;
    int y = (this.f_96544_ - H) / 2;
    // Panel background with the box size used for button placement.
    graphics.m_280509_(x, y, x + W, y + H, 0xEE171B20);
    graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 9, 0xE8EDF2);
    CompoundTag state = WorkshopToolState.runtimeStatus(WorkshopRadialScreen.findTool());
    String phase = state.m_128461_("Phase");
    // Blank phase is shown as DRAFT; the line turns red when the "Error" text is non-blank.
    graphics.m_280653_(this.f_96547_, Component.m_237110_("gui.goeticlegacy.structure_workshop.recovery_status", new Object[] {
      phase.isBlank() ? "DRAFT" : phase, state.m_128451_("Current"), state.m_128451_("Total")
    }), this.f_96543_ / 2, y + 25, state.m_128461_("Error").isBlank() ? 0x7FEFFF : 0xFF6B6B);
    super.m_88315_(graphics, mouseX, mouseY, partialTick);
    if (!state.m_128461_("Error").isBlank()) {
      // Wraps the error to 240 pixels and draws at most two lines, 10 pixels apart, starting at y
      // + 212.
      List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(state.m_128461_("Error")), 240);
      for (int i = 0; i < Math.min(2, lines.size()); i++) {
        graphics.m_280364_(this.f_96547_, lines.get(i), this.f_96543_ / 2, y + 212 + i * 10, 0xFF6B6B);
      }
    }
  }

  /**
   * Closing goes back to the main workshop screen rather than out of the menus.
   */
  @Override public void m_7379_() { this.f_96541_.m_91152_(new WorkshopMainScreen()); }
  /**
   * Returning false keeps the game running while this screen is open.
   */
  @Override public boolean m_7043_() { return false; }
}
