/*
 * Main control panel for the structure workshop tool, driven by the tool stack that
 * WorkshopRadialScreen.findTool returns. Each build works out a Step from the tool's selection,
 * anchor and runtime Phase. It then lays out the name box, that step's own buttons and a shared
 * footer, and render draws the step title, hint lines, job progress and any error over them.
 * Button handlers update the tool stack locally where needed and send PacketWorkshopAction
 * messages to the server; some then close the screen. Each tick recomputes a signature of the
 * displayed state and rebuilds the widgets when it differs from the one stored at build time.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class WorkshopMainScreen extends Screen {
    /**
     * Panel size in pixels. The panel is centered, so the x and y computed in build and render are
     * its top-left corner.
     */
    private static final int W = 220;
    private static final int H = 238;
    private EditBox name;
    /**
     * Quarter turns from 0 to 3, shown as degrees and sent as the int argument of validation and
     * composition preview packets. Build does not reset it, so it survives widget rebuilds; only a
     * new screen starts again at 0.
     */
    private int rotation;
    /**
     * Recomputed on every build, and render reads it, so render depends on build having run first.
     */
    private Step step;
    /**
     * Captured at the end of each build. It is null until the first build, so tick never rebuilds
     * before then.
     */
    private String renderedSignature;

    public WorkshopMainScreen() {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.title"));
    }

    /**
     * Builds every widget for the current step: the name box and save button first, then the
     * step's buttons, then the footer. The signature is stored last so tick compares against the
     * state this layout came from. Example: on a 427x240 window the corner is x = (427-220)/2 =
     * 103 and y = (240-238)/2 = 1.
     */
    @Override
    protected void m_7856_() {
        ItemStack tool = WorkshopRadialScreen.findTool();
        step = step(tool);
        int x = (f_96543_ - W) / 2;
        int y = (f_96544_ - H) / 2;
        name = new EditBox(f_96547_, x + 16, y + 37, 145, 18,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.project_name"));
        // Names longer than 64 characters cannot be typed.
        name.m_94199_(64);
        name.m_94144_(WorkshopToolState.projectName(tool));
        m_142416_(name);
        // The save button sits to the right of the name box on the same row: 16 + 145 + 4 = 165.
        addButton(x + 165, y + 37, 39,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.save_name"), this::saveName);
        // Only one branch runs. The step buttons use rows from y+102 to y+190, which leaves y+210
        // free for the footer.
        switch (step) {
            case SELECT -> selectionButtons(x, y, tool);
            case ANCHOR -> anchorButtons(x, y);
            case PREPARE -> prepareButtons(x, y);
            case ACTIVE -> activeButtons(x, y, tool);
            case COMPILED -> compiledButtons(x, y);
            case VALIDATED -> validationButtons(x, y, tool);
            case APPROVED -> approvedButtons(x, y);
        }
        footer(x, y, tool);
        renderedSignature = signature(tool);
    }

    /**
     * Selection mode is always offered. The clear option appears only once a first corner exists.
     */
    private void selectionButtons(int x, int y, ItemStack tool) {
        addWide(x, y + 118, "gui.goeticlegacy.structure_workshop.step.select_action",
                () -> setMode(WorkshopToolState.Mode.SELECT));
        if (WorkshopToolState.pos1(tool) != null)
            addWide(x, y + 142, "gui.goeticlegacy.structure_workshop.clear_selection",
                    this::confirmClearSelection);
    }

    private void anchorButtons(int x, int y) {
        addWide(x, y + 118, "gui.goeticlegacy.structure_workshop.step.anchor_action",
                () -> setMode(WorkshopToolState.Mode.ANCHOR));
    }

    /**
     * A two-column grid of 91-wide buttons at x+16 and x+113 with a 6 pixel gap, the layout used
     * throughout this screen. Compile uses send, so the screen stays open and tick rebuilds it
     * when the phase changes.
     */
    private void prepareButtons(int x, int y) {
        addButton(x + 16, y + 118, 91,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.step.mark_action"),
                () -> setMode(WorkshopToolState.Mode.LOOT_1));
        addButton(x + 113, y + 118, 91,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.precheck"),
                () -> action(PacketWorkshopAction.Action.CHECK));
        addButton(x + 16, y + 142, 91,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.compile"),
                () -> send(PacketWorkshopAction.Action.START_COMPILE));
        // The label shows the current cell size as a literal string, read from a fresh findTool
        // call.
        addButton(x + 113, y + 142, 91,
                Component.m_237113_("Cell " + WorkshopToolState.cellSize(WorkshopRadialScreen.findTool())), this::cycleCell);
        addWide(x, y + 166, "gui.goeticlegacy.structure_workshop.connector_facing",
                () -> setMode(WorkshopToolState.Mode.CONNECTOR_FACING));
    }

    /**
     * Shown while a job runs. Pause is disabled during COMPILING. When the phase starts with
     * PAUSED_, the same PAUSE action is sent under a resume label.
     */
    private void activeButtons(int x, int y, ItemStack tool) {
        boolean paused = WorkshopToolState.runtimeStatus(tool).m_128461_("Phase").startsWith("PAUSED_");
        Button pause = addButton(x + 16, y + 130, 91,
                Component.m_237115_(paused
                        ? "gui.goeticlegacy.structure_workshop.resume"
                        : "gui.goeticlegacy.structure_workshop.pause"),
                () -> send(PacketWorkshopAction.Action.PAUSE));
        pause.f_93623_ = !WorkshopToolState.runtimeStatus(tool).m_128461_("Phase").equals("COMPILING");
        addButton(x + 113, y + 130, 91,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.cancel_job"),
                () -> send(PacketWorkshopAction.Action.CANCEL));
    }

    private void compiledButtons(int x, int y) {
        // rotation + 1 & 3 parses as (rotation + 1) & 3, so it wraps: 3 + 1 = 4, and 4 & 3 = 0.
        // The rebuild is needed because the label is only read at build time.
        addButton(x + 16, y + 118, 91, rotationLabel(),
                () -> { rotation = rotation + 1 & 3; m_232761_(); });
        // Validation carries the chosen rotation in the packet's int slot, with the origin
        // position and an empty string. The screen stays open.
        addButton(x + 113, y + 118, 91,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.validate"),
                () -> ModNetwork.INSTANCE.sendToServer(
                        new PacketWorkshopAction(PacketWorkshopAction.Action.START_VALIDATION, rotation,
                                BlockPos.f_121853_, "")));
        addWide(x, y + 142, "gui.goeticlegacy.structure_workshop.report_short",
                () -> action(PacketWorkshopAction.Action.REPORT));
        addWide(x, y + 166, "gui.goeticlegacy.structure_workshop.connectors",
                () -> f_96541_.m_91152_(new WorkshopConnectorScreen()));
        addWide(x, y + 190, "gui.goeticlegacy.structure_workshop.connector_facing",
                () -> setMode(WorkshopToolState.Mode.CONNECTOR_FACING));
    }

    /**
     * Approve is enabled only for the VALIDATED phase. For VALIDATION_FAILED it is disabled and
     * its tooltip shows the Conflicts count from the runtime status.
     */
    private void validationButtons(int x, int y, ItemStack tool) {
        String phase = WorkshopToolState.runtimeStatus(tool).m_128461_("Phase");
        Button approve = addWide(x, y + 106, "gui.goeticlegacy.structure_workshop.approve",
                () -> action(PacketWorkshopAction.Action.APPROVE));
        approve.f_93623_ = "VALIDATED".equals(phase);
        if (!approve.f_93623_) {
            approve.m_257544_(Tooltip.m_257550_(Component.m_237110_(
                    "gui.goeticlegacy.structure_workshop.approve_blocked",
                    WorkshopToolState.runtimeStatus(tool).m_128451_("Conflicts"))));
        }
        addButton(x + 16, y + 130, 91,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.to_validation"),
                () -> action(PacketWorkshopAction.Action.TELEPORT_VALIDATION));
        addButton(x + 113, y + 130, 91,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.to_master"),
                () -> action(PacketWorkshopAction.Action.TELEPORT_MASTER));
        addWide(x, y + 154, "gui.goeticlegacy.structure_workshop.clean",
                () -> action(PacketWorkshopAction.Action.CLEAN_VALIDATION));
        addWide(x, y + 178, "gui.goeticlegacy.structure_workshop.connector_facing",
                () -> setMode(WorkshopToolState.Mode.CONNECTOR_FACING));
    }

    /**
     * The top row splits 188 pixels into four 44-wide buttons with 4 pixel gaps. Once
     * ValidationCleaned is set, the clean button becomes a disabled, cleaned label.
     */
    private void approvedButtons(int x, int y) {
        addButton(x + 16, y + 102, 44,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.connectors_short"),
                () -> f_96541_.m_91152_(new WorkshopConnectorScreen()));
        addButton(x + 64, y + 102, 44,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.connector_facing_short"),
                () -> setMode(WorkshopToolState.Mode.CONNECTOR_FACING));
        addButton(x + 112, y + 102, 44,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.short"),
                () -> f_96541_.m_91152_(new WorkshopProjectCatalogScreen()));
        ItemStack tool = WorkshopRadialScreen.findTool();
        boolean validationCleaned = WorkshopToolState.runtimeStatus(tool).m_128471_("ValidationCleaned");
        Button cleanValidation = addButton(x + 160, y + 102, 44,
                Component.m_237115_(validationCleaned
                        ? "gui.goeticlegacy.structure_workshop.validation_cleaned"
                        : "gui.goeticlegacy.structure_workshop.clean"),
                () -> action(PacketWorkshopAction.Action.CLEAN_VALIDATION));
        cleanValidation.f_93623_ = !validationCleaned;

        // Rooms exist when the Slots list in the room summary is non-empty. A missing list reads
        // as empty, which hides every composition control.
        boolean hasRooms = WorkshopToolState.roomSummary(tool).m_128437_("Slots", 10).size() > 0;
        CompoundTag previewState = WorkshopToolState.compositionPreview(tool);
        String previewPhase = previewState.m_128461_("Phase");
        // Branches on the preview Phase. READY offers visit, approve and clean; ACCEPTED or FAILED
        // offers visit and clean; BUILDING or any CLEANING_ phase shows a disabled placeholder.
        // Any other phase, including an empty one, offers rotation and generate.
        if (hasRooms && previewPhase.equals("READY")) {
            addButton(x + 16, y + 126, 91,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.composition_visit"),
                    () -> action(PacketWorkshopAction.Action.TELEPORT_COMPOSITION_PREVIEW));
            addButton(x + 113, y + 126, 91,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.composition_approve"),
                    () -> action(PacketWorkshopAction.Action.APPROVE_COMPOSITION_PREVIEW));
            addWide(x, y + 150, "gui.goeticlegacy.structure_workshop.composition_clean",
                    () -> action(PacketWorkshopAction.Action.CLEAN_COMPOSITION_PREVIEW));
        } else if (hasRooms && (previewPhase.equals("ACCEPTED") || previewPhase.equals("FAILED"))) {
            addButton(x + 16, y + 126, 91,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.composition_visit"),
                    () -> action(PacketWorkshopAction.Action.TELEPORT_COMPOSITION_PREVIEW));
            addButton(x + 113, y + 126, 91,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.composition_clean"),
                    () -> action(PacketWorkshopAction.Action.CLEAN_COMPOSITION_PREVIEW));
        } else if (hasRooms && (previewPhase.equals("BUILDING") || previewPhase.startsWith("CLEANING_"))) {
            Button processing = addWide(x, y + 126,
                    "gui.goeticlegacy.structure_workshop.composition_processing", () -> {});
            processing.f_93623_ = false;
        } else if (hasRooms) {
            addButton(x + 16, y + 126, 74, rotationLabel(), () -> {
                rotation = rotation + 1 & 3;
                m_232761_();
            });
            // For CLEANED or DISCARDED, the same START_COMPOSITION_PREVIEW action is labelled as a
            // reroll.
            addButton(x + 94, y + 126, 110,
                    Component.m_237115_(previewPhase.equals("CLEANED") || previewPhase.equals("DISCARDED")
                            ? "gui.goeticlegacy.structure_workshop.composition_reroll"
                            : "gui.goeticlegacy.structure_workshop.composition_generate"),
                    () -> {
                        ModNetwork.INSTANCE.sendToServer(
                                new PacketWorkshopAction(
                                        PacketWorkshopAction.Action.START_COMPOSITION_PREVIEW,
                                        rotation, BlockPos.f_121853_, ""));
                        m_7379_();
                    });
        }
        // Only READY uses three rows (126, 126 and 150), so publish drops to 174. Every other case
        // puts it at 150.
        int publishY = hasRooms ? previewPhase.equals("READY") ? 174 : 150 : 150;
        Button publish = addWide(x, y + publishY,
                "gui.goeticlegacy.structure_workshop.publish_short",
                () -> f_96541_.m_91152_(new WorkshopPublishScreen()));
        // Without rooms, publish is always enabled. With rooms it needs an ACCEPTED or CLEANED
        // preview, CurrentFingerprint true and zero preview conflicts.
        publish.f_93623_ = !hasRooms
                || ((previewPhase.equals("ACCEPTED") || previewPhase.equals("CLEANED"))
                && previewState.m_128471_("CurrentFingerprint")
                && previewState.m_128451_("Conflicts") == 0);
        // The report button takes row 174 only when publish did not.
        if (publishY < 174) {
            addWide(x, y + 174,
                    "gui.goeticlegacy.structure_workshop.report_short",
                    () -> action(PacketWorkshopAction.Action.REPORT));
        }
    }

    /**
     * canCompile needs bounds and an anchor, and no running job. APPROVED gets recompile and
     * recovery, since its catalog button is in the top row. Other compilable steps except PREPARE,
     * which has its own compile button, get three buttons: 58 + 6 + 58 + 6 + 60 = 188. Any
     * remaining step gets catalog and recovery.
     */
    private void footer(int x, int y, ItemStack tool) {
        boolean canCompile = step != Step.ACTIVE
                && WorkshopToolState.bounds(tool) != null
                && WorkshopToolState.anchor(tool) != null;
        if (step == Step.APPROVED) {
            addButton(x + 16, y + 210, 91,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.recompile"),
                    () -> send(PacketWorkshopAction.Action.START_COMPILE));
            addButton(x + 113, y + 210, 91,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.recovery"),
                    () -> f_96541_.m_91152_(new WorkshopRecoveryScreen()));
        } else if (canCompile && step != Step.PREPARE) {
            addButton(x + 16, y + 210, 58,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.recompile"),
                    () -> send(PacketWorkshopAction.Action.START_COMPILE));
            addButton(x + 80, y + 210, 58,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.short"),
                    () -> f_96541_.m_91152_(new WorkshopProjectCatalogScreen()));
            addButton(x + 144, y + 210, 60,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.recovery"),
                    () -> f_96541_.m_91152_(new WorkshopRecoveryScreen()));
        } else {
            addButton(x + 16, y + 210, 91,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.short"),
                    () -> f_96541_.m_91152_(new WorkshopProjectCatalogScreen()));
            addButton(x + 113, y + 210, 91,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.recovery"),
                    () -> f_96541_.m_91152_(new WorkshopRecoveryScreen()));
        }
    }

    /**
     * Wide buttons span the inner 188 pixels from x+16, leaving 16 pixel margins on both sides of
     * the 220 panel.
     */
    private Button addWide(int x, int y, String key, Runnable action) {
        return addButton(x + 16, y, 188, Component.m_237115_(key), action);
    }

    /**
     * Every button is 18 high and registered as a widget. The returned button lets callers disable
     * it or attach a tooltip afterward.
     */
    private Button addButton(int x, int y, int width, Component label, Runnable action) {
        Button button = Button.m_253074_(label, b -> action.run())
                .m_252987_(x, y, width, 18)
                .m_253136_();
        m_142416_(button);
        return button;
    }

    /**
     * Writes the name to the local stack, then sends the same text to the server. The screen stays
     * open.
     */
    private void saveName() {
        WorkshopToolState.setProjectName(WorkshopRadialScreen.findTool(), name.m_94155_());
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.rename(name.m_94155_()));
    }

    /**
     * Cycles 16 to 32 to 64 and back to 16; any other stored value falls back to 16. It marks the
     * inputs dirty, sends the new size, and rebuilds so the label updates.
     */
    private void cycleCell() {
        ItemStack tool = WorkshopRadialScreen.findTool();
        int old = WorkshopToolState.cellSize(tool);
        int next = old == 16 ? 32 : old == 32 ? 64 : 16;
        WorkshopToolState.setCellSize(tool, next);
        WorkshopToolState.markInputsDirty(tool);
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(
                PacketWorkshopAction.Action.SET_CELL_SIZE, next, BlockPos.f_121853_, ""));
        m_232761_();
    }

    /**
     * Replaces this screen with a confirmation. Either answer opens a fresh main screen, so
     * rotation resets to 0. On confirm, the local selection, room slot anchor and mode are reset
     * before the server is told.
     */
    private void confirmClearSelection() {
        f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                ItemStack tool = WorkshopRadialScreen.findTool();
                WorkshopToolState.clearSelection(tool);
                WorkshopToolState.clearRoomSlotAnchor(tool);
                WorkshopToolState.setMode(tool, WorkshopToolState.Mode.SELECT);
                ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(
                        PacketWorkshopAction.Action.CLEAR_SELECTION));
            }
            f_96541_.m_91152_(new WorkshopMainScreen());
        }, Component.m_237115_("gui.goeticlegacy.structure_workshop.clear_selection_confirm"),
                Component.m_237115_("gui.goeticlegacy.structure_workshop.clear_selection_detail")));
    }

    /**
     * Sets the mode on the local stack and on the server, then closes the screen.
     */
    private void setMode(WorkshopToolState.Mode mode) {
        WorkshopToolState.setMode(WorkshopRadialScreen.findTool(), mode);
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.mode(mode));
        m_7379_();
    }

    /**
     * Closes the screen after sending. send below leaves it open, and its result reaches the
     * layout through the tick signature check.
     */
    private void action(PacketWorkshopAction.Action action) {
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(action));
        m_7379_();
    }

    private void send(PacketWorkshopAction.Action action) {
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(action));
    }

    /**
     * Degrees are rotation * 90, so rotation 3 shows 270.
     */
    private Component rotationLabel() {
        return Component.m_237110_("gui.goeticlegacy.structure_workshop.validation_rotation",
                rotation * 90);
    }

    /**
     * Draws the panel, title, step line and up to three hint lines, then the widgets through
     * super, then job progress and error text on top. The step number is ordinal + 1 out of seven
     * steps, so COMPILED shows 5 of 7.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = (f_96543_ - W) / 2;
        int y = (f_96544_ - H) / 2;
        graphics.m_280509_(x, y, x + W, y + H, 0xEE171B20);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y + 9, 0xE8EDF2);
        graphics.m_280614_(f_96547_,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.project_name"),
                x + 16, y + 26, 0xB7C2CC, false);
        graphics.m_280653_(f_96547_, Component.m_237110_(
                "gui.goeticlegacy.structure_workshop.step_progress",
                step.ordinal() + 1, Step.values().length, Component.m_237115_(step.key)),
                f_96543_ / 2, y + 65, 0x7FEFFF);
        // The hint key is the step key plus .hint, wrapped to 188 pixels. Lines past the third are
        // dropped.
        List<FormattedCharSequence> hint = f_96547_.m_92923_(
                Component.m_237115_(step.key + ".hint"), 188);
        for (int i = 0; i < Math.min(3, hint.size()); i++) {
            graphics.m_280364_(f_96547_, hint.get(i),
                    f_96543_ / 2, y + 80 + i * 11, 0xCDD5DC);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        ItemStack tool = WorkshopRadialScreen.findTool();
        CompoundTag runtime = WorkshopToolState.runtimeStatus(tool);
        // Progress appears only for a positive Total. The colour switches to red when Conflicts is
        // nonzero. Current and Total are read fresh each frame, so they need no rebuild.
        int total = runtime.m_128451_("Total");
        if (total > 0) {
            graphics.m_280653_(f_96547_, Component.m_237110_(
                    "gui.goeticlegacy.structure_workshop.job_progress",
                    runtime.m_128451_("Current"), total), f_96543_ / 2, y + 196,
                    runtime.m_128451_("Conflicts") == 0 ? 0x7FEFFF : 0xFF6B6B);
        }
        // The error text goes through WorkshopUiText.taskError and shows at most two wrapped lines
        // from y+184.
        if (!runtime.m_128461_("Error").isBlank()) {
            List<FormattedCharSequence> error = f_96547_.m_92923_(
                    WorkshopUiText.taskError(runtime.m_128461_("Error")), 188);
            for (int i = 0; i < Math.min(2, error.size()); i++) {
                graphics.m_280364_(f_96547_, error.get(i), f_96543_ / 2,
                        y + 184 + i * 10, 0xFFFF6B6B);
            }
        }
    }

    /**
     * Returns false, so opening this screen does not pause the game.
     */
    @Override
    public boolean m_7043_() { return false; }

    /**
     * The order matters. A missing corner or an unconfirmed selection wins over everything, then a
     * missing anchor, then the runtime Phase. Any phase not listed, including an empty one, falls
     * to PREPARE; a confirmed selection with an anchor and no Phase gives PREPARE.
     */
    private static Step step(ItemStack tool) {
        if (WorkshopToolState.pos1(tool) == null || WorkshopToolState.pos2(tool) == null
                || !WorkshopToolState.selectionConfirmed(tool)) return Step.SELECT;
        if (WorkshopToolState.anchor(tool) == null) return Step.ANCHOR;
        String phase = WorkshopToolState.runtimeStatus(tool).m_128461_("Phase");
        if (phase.startsWith("PAUSED_") || phase.equals("CAPTURING") || phase.equals("COMPILING")
                || phase.equals("DEPLOYING_VALIDATION")
                || phase.equals("CLEANING_VALIDATION")) {
            return Step.ACTIVE;
        }
        if (phase.equals("READY")) return Step.COMPILED;
        if (phase.equals("VALIDATED") || phase.equals("VALIDATION_FAILED")) return Step.VALIDATED;
        if (phase.equals("APPROVED")) return Step.APPROVED;
        return Step.PREPARE;
    }

    /**
     * Runs every tick, so changes to the tool stack reshape the buttons without reopening the
     * screen.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        ItemStack tool = WorkshopRadialScreen.findTool();
        String current = signature(tool);
        // Rebuild the widgets when the displayed tool state has changed
        if (renderedSignature != null && !renderedSignature.equals(current)) m_232761_();
    }

    /**
     * Joins, with '|', the step, the runtime phase and conflicts, the room slot count, and the
     * preview phase, fingerprint flag and conflicts. A change in any of these makes tick rebuild
     * the widgets.
     */
    private static String signature(ItemStack tool) {
        CompoundTag runtime = WorkshopToolState.runtimeStatus(tool);
        CompoundTag preview = WorkshopToolState.compositionPreview(tool);
        return step(tool).name()
                + "|" + runtime.m_128461_("Phase")
                + "|" + runtime.m_128451_("Conflicts")
                + "|" + WorkshopToolState.roomSummary(tool).m_128437_("Slots", 10).size()
                + "|" + preview.m_128461_("Phase")
                + "|" + preview.m_128471_("CurrentFingerprint")
                + "|" + preview.m_128451_("Conflicts");
    }

    /**
     * Workflow stages in display order. The ordinal gives the shown step number. The key serves as
     * the title key and, with .hint appended, as the hint key.
     */
    private enum Step {
        SELECT("gui.goeticlegacy.structure_workshop.step.select"), ANCHOR("gui.goeticlegacy.structure_workshop.step.anchor"),
        PREPARE("gui.goeticlegacy.structure_workshop.step.prepare"), ACTIVE("gui.goeticlegacy.structure_workshop.step.active"),
        COMPILED("gui.goeticlegacy.structure_workshop.step.compiled"), VALIDATED("gui.goeticlegacy.structure_workshop.step.validated"),
        APPROVED("gui.goeticlegacy.structure_workshop.step.approved");
        private final String key;
        Step(String key) { this.key = key; }
    }
}
