/*
 * Immutable state of one actor's prefab placement: the blueprint and its revision, the dimension,
 * the current and initial anchor, the rotations, the mirror and the placement policy. Every change
 * returns a new copy with lastTouchedTick set to the given tick. adjust moves, turns or mirrors
 * the placement only while targeting or adjusting. withPhase walks a fixed transition graph.
 * withObserving and withSource change their fields without checking the phase. No method here
 * moves initialOrigin.
 */
package com.renvivel.goeticlegacy.common.prefab.interaction;

import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabInteractionSource;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public record PrefabInteractionSession(
        UUID sessionId,
        UUID actorId,
        UUID blueprintId,
        boolean mainHand,
        boolean directBlueprint,
        long blueprintRevision,
        ResourceLocation dimension,
        BlockPos initialOrigin,
        BlockPos origin,
        Vec3i sourceSize,
        Rotation placementRotation,
        Rotation selfRotation,
        Mirror mirror,
        BlockPlacementPolicy placementPolicy,
        PrefabInteractionSource source,
        PrefabInteractionPhase phase,
        boolean observing,
        long lastTouchedTick
) {
    /**
     * Every reference component must be non-null and the revision non-negative. The boolean flags
     * and lastTouchedTick accept any value, so a negative tick is not rejected.
     */
    public PrefabInteractionSession {
        Objects.requireNonNull(sessionId);
        Objects.requireNonNull(actorId);
        Objects.requireNonNull(blueprintId);
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(initialOrigin);
        Objects.requireNonNull(origin);
        Objects.requireNonNull(sourceSize);
        Objects.requireNonNull(placementRotation);
        Objects.requireNonNull(selfRotation);
        Objects.requireNonNull(mirror);
        Objects.requireNonNull(placementPolicy);
        Objects.requireNonNull(source);
        Objects.requireNonNull(phase);
        if (blueprintRevision < 0) throw new IllegalArgumentException("negative blueprint revision");
    }

    /**
     * Any phase other than TARGETING or ADJUSTING throws. The result is always in ADJUSTING, so
     * the first adjustment moves a TARGETING session forward without calling withPhase.
     */
    public PrefabInteractionSession adjust(PrefabInteractionAdjustment adjustment, long tick) {
        if (phase != PrefabInteractionPhase.TARGETING && phase != PrefabInteractionPhase.ADJUSTING) {
            throw new IllegalStateException("session cannot be adjusted in " + phase);
        }
        // Each switch case overrides one of these copies, and the other fields carry over
        // unchanged into the new record.
        BlockPos nextOrigin = origin;
        Rotation nextRotation = placementRotation;
        Mirror nextMirror = mirror;
        BlockPlacementPolicy nextPolicy = placementPolicy;
        switch (adjustment) {
            // Each direction case shifts only the current origin by one block; initialOrigin stays
            // where it was.
            case NORTH -> nextOrigin = origin.m_122012_();
            case SOUTH -> nextOrigin = origin.m_122019_();
            case WEST -> nextOrigin = origin.m_122024_();
            case EAST -> nextOrigin = origin.m_122029_();
            case UP -> nextOrigin = origin.m_7494_();
            case DOWN -> nextOrigin = origin.m_7495_();
            // The quarter-turn composes with the current placement rotation, so four presses
            // return to the start. selfRotation is never changed here.
            case ROTATE_CLOCKWISE -> nextRotation = nextRotation.m_55952_(Rotation.CLOCKWISE_90);
            // Mirror axes are requested in world terms and converted to the blueprint's local
            // axis, which depends on the current rotations.
            case MIRROR_WORLD_X -> nextMirror = toggleMirrorForWorldAxis(true);
            case MIRROR_WORLD_Z -> nextMirror = toggleMirrorForWorldAxis(false);
        }
        return new PrefabInteractionSession(
                sessionId, actorId, blueprintId, mainHand, directBlueprint, blueprintRevision,
                dimension, initialOrigin, nextOrigin, sourceSize, nextRotation, selfRotation, nextMirror,
                nextPolicy, source, PrefabInteractionPhase.ADJUSTING, observing, tick
        );
    }

    private Mirror toggleMirrorForWorldAxis(boolean worldX) {
        // An odd total of quarter turns swaps the local axes against the world axes. For example,
        // CLOCKWISE_90 (1) plus NONE (0) gives 1, which is odd, so a world-X request targets
        // LEFT_RIGHT instead of FRONT_BACK.
        boolean swapsAxes = ((quarterTurns(placementRotation) + quarterTurns(selfRotation)) & 1) != 0;
        Mirror target = worldX
                ? (swapsAxes ? Mirror.LEFT_RIGHT : Mirror.FRONT_BACK)
                : (swapsAxes ? Mirror.FRONT_BACK : Mirror.LEFT_RIGHT);
        // Pressing the same axis twice clears the mirror back to NONE. A mirror on the other axis
        // is replaced by the target, not combined with it.
        return mirror == target ? Mirror.NONE : target;
    }

    /**
     * Counts clockwise quarter turns from 0 to 3; COUNTERCLOCKWISE_90 counts as 3. Callers use
     * only the parity of this count.
     */
    private static int quarterTurns(Rotation rotation) {
        return switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
    }

    /**
     * ADJUSTING may re-enter itself but TARGETING may not. OBSERVING can only go back to
     * ADJUSTING, and SUBMITTED only to INACTIVE. For example, CONFIRMING to OBSERVING throws. The
     * observing flag is not tied to the phase and is left as it was.
     */
    public PrefabInteractionSession withPhase(PrefabInteractionPhase next, long tick) {
        boolean allowed = switch (phase) {
            case INACTIVE -> next == PrefabInteractionPhase.TARGETING;
            case TARGETING -> next == PrefabInteractionPhase.ADJUSTING
                    || next == PrefabInteractionPhase.CONFIRMING
                    || next == PrefabInteractionPhase.OBSERVING;
            case ADJUSTING -> next == PrefabInteractionPhase.ADJUSTING
                    || next == PrefabInteractionPhase.CONFIRMING
                    || next == PrefabInteractionPhase.OBSERVING;
            case CONFIRMING -> next == PrefabInteractionPhase.ADJUSTING
                    || next == PrefabInteractionPhase.SUBMITTED;
            case OBSERVING -> next == PrefabInteractionPhase.ADJUSTING;
            case SUBMITTED -> next == PrefabInteractionPhase.INACTIVE;
        };
        if (!allowed) {
            throw new IllegalStateException("illegal prefab interaction transition: " + phase + " -> " + next);
        }
        return new PrefabInteractionSession(
                sessionId, actorId, blueprintId, mainHand, directBlueprint, blueprintRevision,
                dimension, initialOrigin, origin, sourceSize, placementRotation, selfRotation, mirror,
                placementPolicy, source, next, observing, tick
        );
    }

    /**
     * No phase check is made, so the flag can be set in any phase, including SUBMITTED.
     */
    public PrefabInteractionSession withObserving(boolean next, long tick) {
        return new PrefabInteractionSession(
                sessionId, actorId, blueprintId, mainHand, directBlueprint, blueprintRevision,
                dimension, initialOrigin, origin, sourceSize, placementRotation, selfRotation, mirror,
                placementPolicy, source, phase, next, tick
        );
    }

    /**
     * The placement policy is taken from the new source, so the policy and the source always
     * change together here.
     */
    public PrefabInteractionSession withSource(PrefabInteractionSource nextSource, long tick) {
        Objects.requireNonNull(nextSource, "nextSource");
        return new PrefabInteractionSession(
                sessionId, actorId, blueprintId, mainHand, directBlueprint, blueprintRevision,
                dimension, initialOrigin, origin, sourceSize, placementRotation, selfRotation, mirror,
                nextSource.placementPolicy(), nextSource, phase, observing, tick
        );
    }
}
