/*
 * Keeps one pose snapshot per player UUID, plus a set of "current" static fields that the
 * accessors read. set and setIdle clamp and store the values, update both the current fields and
 * the map, and push the stage and progress to GalesWakeAuthoredPose. active(uuid) copies a stored
 * snapshot back into the current fields and pushes it again. Callers must therefore call active
 * for a player before reading that player's angles. Arm angles scale a per-stage amplitude by
 * sin(progress·π), and the body and limb angles are authored bone rotations converted to radians.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;

/**
 * Active pose values, kept per rendered player.
 */
public final class GalesWakePoseState {
    private record Snapshot(HumanoidArm arm, float progress, int stage) {}
    private static final java.util.Map<java.util.UUID, Snapshot> PLAYERS = new java.util.HashMap<>();
    private static boolean active;
    private static HumanoidArm arm = HumanoidArm.RIGHT;
    private static float progress;
    private static int stage;
    private static UUID owner;

    private GalesWakePoseState() {}
    public static void set(UUID player, HumanoidArm activeArm, float value, int index) {
        active = true;
        owner = player;
        arm = activeArm;
        // Progress is clamped to [0, 1] and stage to [0, 6]; for example, 1.3 becomes 1.0 and
        // stage 9 becomes 6.
        progress = Math.max(0.0F, Math.min(1.0F, value));
        stage = Math.max(0, Math.min(6, index));
        GalesWakeAuthoredPose.set(stage, progress);
        // Replaces any earlier snapshot for the same player.
        PLAYERS.put(player, new Snapshot(arm, progress, stage));
    }
    // Publishes the stage-0 idle pose for the player.
    public static void setIdle(UUID player, HumanoidArm activeArm) {
        active = true; owner = player; arm = activeArm; progress = 0.0F; stage = 0;
        GalesWakeAuthoredPose.set(0, 0.0F);
        PLAYERS.put(player, new Snapshot(arm, progress, stage));
    }
    /**
     * After this, active returns false for every player until set or setIdle runs again.
     */
    public static void clear() { active = false; owner = null; PLAYERS.clear(); }
    public static boolean active(UUID rendered) {
        Snapshot pose = PLAYERS.get(rendered);
        // With no snapshot, the current fields and the authored pose keep their previous values.
        if (pose == null) { return false; }
        owner = rendered; active = true; arm = pose.arm; progress = pose.progress;
        stage = pose.stage; GalesWakeAuthoredPose.set(stage, progress);
        return true;
    }
    public static HumanoidArm arm() { return arm; }
    public static float progress() { return progress; }
    public static int stage() { return stage; }
    /**
     * The sine is zero at progress 0 and 1 and peaks at 0.5, and stages 3 to 6 share the last
     * amplitude; for example, stage 1 at progress 0.5 gives a roll of 0.28.
     */
    public static float armRoll() { return (stage == 0 ? -0.15F : stage == 1 ? 0.28F : stage == 2 ? -0.28F : 0.42F) * (float)Math.sin(progress * Math.PI); }
    public static float armYaw() { return (stage == 0 ? -0.55F : stage == 1 ? 0.95F : stage == 2 ? -0.95F : 0.68F) * (float)Math.sin(progress * Math.PI); }
    public static float armPitch() { return (stage == 0 ? -0.90F : stage == 1 ? -0.25F : stage == 2 ? -0.30F : -0.65F) * (float)Math.sin(progress * Math.PI); }

    public static float bodyPitch() { return authored(0); }
    public static float bodyYaw() { return authored(1); }
    public static float bodyRoll() { return authored(2); }
    public static float leftPitch() { return authored(3); }
    public static float leftYaw() { return authored(4); }
    public static float leftRoll() { return authored(5); }
    public static float rightPitch() { return authored(6); }
    public static float rightYaw() { return authored(7); }
    public static float rightRoll() { return authored(8); }

    // Rotation of the bone's composed authored matrix.
    public static org.joml.Quaternionf composed(String bone) {
        return GalesWakeAuthoredPose.matrix(bone).getUnnormalizedRotation(new org.joml.Quaternionf());
    }

    /**
     * Axes 0–2 map to waist, 3–5 to left_arm and 6–8 to right_arm, and axis % 3 selects the array
     * element; for example, axis 7 reads right_arm element 1, converted from degrees.
     */
    private static float authored(int axis) {
        String bone = axis < 3 ? "waist" : axis < 6 ? "left_arm" : "right_arm";
        return (float)Math.toRadians(GalesWakeAuthoredPose.rotation(bone)[axis % 3]);
    }
}
