/*
 * Keeps the client's copy of the current prefab interaction session in static fields: session id,
 * phase, observation flag, origin, rotation, mirror and a construction flag. receive applies a
 * server sync by moving the preview, storing the fields through update, then setting the
 * construction flag and observation bounds. update falls back to clear once the session has ended.
 * The getters read this shared state, while clear resets it and also exits observation, drops the
 * preview and closes the two prefab message slots.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionPhase;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabInteractionSync;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public final class PrefabInteractionClient {
    private static UUID sessionId;
    private static PrefabInteractionPhase phase = PrefabInteractionPhase.INACTIVE;
    private static boolean observing;
    private static BlockPos origin;
    private static Rotation rotation = Rotation.NONE;
    private static Mirror mirror = Mirror.NONE;
    /** Whether the current session chooses a construction station's target. */
    private static boolean construction;

    private PrefabInteractionClient() {
    }

    /**
     * Both a session id and a non-INACTIVE phase are required.
     */
    public static boolean active() {
        return sessionId != null && phase != PrefabInteractionPhase.INACTIVE;
    }

    @Nullable
    public static UUID sessionId() {
        return sessionId;
    }

    public static PrefabInteractionPhase phase() {
        return phase;
    }

    public static boolean observing() {
        return observing;
    }

    @Nullable
    public static BlockPos origin() {
        return origin;
    }

    public static Rotation rotation() {
        return rotation;
    }

    public static Mirror mirror() {
        return mirror;
    }

    /**
     * All values are stored first. A null id, INACTIVE or SUBMITTED then resets them through
     * clear, so a SUBMITTED phase is never kept and phase() reads INACTIVE afterwards.
     */
    public static void update(@Nullable UUID id, PrefabInteractionPhase next, boolean nextObserving,
            @Nullable BlockPos pos, Rotation nextRotation, Mirror nextMirror) {
        sessionId = id;
        phase = next;
        observing = nextObserving;
        origin = pos;
        rotation = nextRotation;
        mirror = nextMirror;
        if (id == null || next == PrefabInteractionPhase.INACTIVE
                || next == PrefabInteractionPhase.SUBMITTED) {
            clear();
        }
    }

    /**
     * Applies a session sync from the server: moves the preview to the new origin, stores the
     * session fields and the construction flag, and sets the observation bounds.
     */
    public static void receive(PacketPrefabInteractionSync message) {
        // The preview moves only when both id and origin are present, before the fields are
        // stored.
        if (message.sessionId() != null && message.origin() != null) {
            PrefabPreviewRenderer.movePreview(message.origin());
        }
        update(message.sessionId(), message.phase(), message.observing(), message.origin(),
                message.rotation(), message.mirror());
        // Runs after update, so the flag is false whenever the message has no session id.
        setConstruction(message.sessionId() != null && message.construction());
        // Bounds are applied after any clear triggered by update, so they survive that reset.
        PrefabObservationController.setBounds(message.observationMin(), message.observationMax());
    }

    public static boolean construction() {
        return construction;
    }

    public static void setConstruction(boolean value) {
        construction = value;
    }

    /**
     * The construction flag is not reset here.
     */
    public static void clear() {
        PrefabObservationController.exitAndRestore();
        sessionId = null;
        phase = PrefabInteractionPhase.INACTIVE;
        origin = null;
        observing = false;
        rotation = Rotation.NONE;
        mirror = Mirror.NONE;
        PrefabPreviewRenderer.clearPreview();
        ClientMessageManager.MessageSlot.PREFAB_CONTROLS.close();
        ClientMessageManager.MessageSlot.PREFAB_STATUS.close();
    }
}
