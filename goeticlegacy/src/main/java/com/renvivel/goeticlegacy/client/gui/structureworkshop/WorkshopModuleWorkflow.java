/*
 * Reduces the tool item's tag to flags that describe where module authoring stands. fromTag reads
 * the selection corners, the anchor and the runtime Phase, then sorts the phase into busy,
 * compiled, passed and approved. recommended picks the first unfinished step in workflow order.
 * state maps each Step to a State from those flags and from recommended, and the can* methods gate
 * actions on the same flags.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;

/** Derives the module authoring workflow state from the tool's tag. */
record WorkshopModuleWorkflow(String phase, boolean selection, boolean anchor, boolean saved,
                               boolean busy, boolean compiled, boolean validation,
                               boolean cleaned, boolean passed, boolean approved) {
    enum Step { RANGE, ANCHOR, CONNECTORS, LOOT, COMPILE, VALIDATE, APPROVE }
    enum State { MISSING, OPTIONAL, READY, RUNNING, COMPLETE, FAILED }

    static WorkshopModuleWorkflow from(ItemStack stack) {
        return fromTag(stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_());
    }

    static WorkshopModuleWorkflow fromTag(CompoundTag tag) {
        BlockPos a = position(tag, "WorkshopPos1");
        BlockPos b = position(tag, "WorkshopPos2");
        BlockPos anchor = position(tag, "WorkshopAnchor");
        // A selection counts once both corners exist and either it has been confirmed or an anchor
        // has been placed.
        boolean range = a != null && b != null
                && (tag.m_128471_("WorkshopSelectionConfirmed") || anchor != null);
        // The anchor must sit inside the inclusive box spanned by the corners on all three axes;
        // an anchor outside the box leaves anchor false.
        boolean anchored = range && anchor != null
                && anchor.m_123341_() >= Math.min(a.m_123341_(), b.m_123341_())
                && anchor.m_123341_() <= Math.max(a.m_123341_(), b.m_123341_())
                && anchor.m_123342_() >= Math.min(a.m_123342_(), b.m_123342_())
                && anchor.m_123342_() <= Math.max(a.m_123342_(), b.m_123342_())
                && anchor.m_123343_() >= Math.min(a.m_123343_(), b.m_123343_())
                && anchor.m_123343_() <= Math.max(a.m_123343_(), b.m_123343_());
        CompoundTag status = tag.m_128469_("WorkshopRuntimeStatus");
        String phase = status.m_128461_("Phase");
        // Paused phases count as busy, so compiling, validating and approving stay blocked while
        // paused.
        boolean busy = switch (phase) {
            case "CAPTURING", "COMPILING", "DEPLOYING_VALIDATION", "CLEANING_VALIDATION",
                    "PAUSED_CAPTURE", "PAUSED_VALIDATION", "PAUSED_CLEANUP" -> true;
            default -> false;
        };
        boolean compiled = switch (phase) {
            case "READY", "DEPLOYING_VALIDATION", "PAUSED_VALIDATION", "VALIDATED",
                    "VALIDATION_FAILED", "APPROVED", "CLEANING_VALIDATION", "PAUSED_CLEANUP" -> true;
            default -> false;
        };
        boolean validationTarget = status.m_128425_("ValidationTarget", 10);
        // A missing Conflicts value reads as 0, so a VALIDATED or APPROVED phase with no count
        // counts as passed.
        boolean passed = (phase.equals("VALIDATED") || phase.equals("APPROVED")) && status.m_128451_("Conflicts") == 0;
        // saved only records that a project id is present in the tag.
        return new WorkshopModuleWorkflow(phase, range, anchored, tag.m_128403_("WorkshopProjectId"),
                busy, compiled, validationTarget, status.m_128471_("ValidationCleaned"), passed, phase.equals("APPROVED"));
    }

    /**
     * Checks run in workflow order, and a busy phase points at the step it belongs to. Example:
     * PAUSED_VALIDATION is busy but is not a capture or compile phase, so VALIDATE is recommended.
     */
    Step recommended() {
        if (!selection) return Step.RANGE;
        if (!anchor) return Step.ANCHOR;
        if (busy) return phase.equals("CAPTURING") || phase.equals("COMPILING")
                || phase.equals("PAUSED_CAPTURE") ? Step.COMPILE : Step.VALIDATE;
        if (approved || passed) return Step.APPROVE;
        return compiled ? Step.VALIDATE : Step.COMPILE;
    }

    State state(Step step) {
        return switch (step) {
            case RANGE -> selection ? State.COMPLETE : State.MISSING;
            case ANCHOR -> anchor ? State.COMPLETE : State.MISSING;
            case CONNECTORS, LOOT -> State.OPTIONAL;
            // Example: with phase PAUSED_VALIDATION, COMPILE shows COMPLETE because the phase is
            // compiled and the recommended step is VALIDATE, while VALIDATE shows RUNNING.
            case COMPILE -> busy && recommended() == Step.COMPILE ? State.RUNNING
                    : compiled ? State.COMPLETE
                    : phase.equals("FAILED") ? State.FAILED : canCompile() ? State.READY : State.MISSING;
            case VALIDATE -> busy && recommended() == Step.VALIDATE ? State.RUNNING
                    : passed ? State.COMPLETE
                    : phase.equals("VALIDATION_FAILED") ? State.FAILED : compiled ? State.READY : State.MISSING;
            case APPROVE -> approved ? State.COMPLETE : canApprove() ? State.READY : State.MISSING;
        };
    }

    boolean canCompile() { return selection && anchor && !busy; }
    boolean canValidate() { return compiled && saved && selection && anchor && !busy && !validation; }
    boolean canVisit() { return compiled && validation && !cleaned && !busy; }
    boolean canClean() { return validation && !cleaned && !busy; }
    boolean canApprove() { return compiled && saved && selection && anchor && passed && !approved && !busy; }
    /**
     * Every busy phase except COMPILING can be paused, and the paused phases themselves are among
     * the busy ones.
     */
    boolean canPause() { return busy && !phase.equals("COMPILING"); }

    private static BlockPos position(CompoundTag tag, String key) {
        return tag.m_128425_(key, 10) ? NbtUtils.m_129239_(tag.m_128469_(key)) : null;
    }
}
