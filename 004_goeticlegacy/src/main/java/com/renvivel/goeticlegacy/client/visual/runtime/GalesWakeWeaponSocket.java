/*
 * Records the blade's root and tip positions while a player's held weapon is drawn in third
 * person, and keeps them as short-lived world trails for each player and hand. beginFrame must run
 * first in each frame. It stores the inverse view matrix, camera position, partial tick and a
 * frame counter in static fields. Item rendering brackets each held item with pushOwner and
 * popOwner, and captureCurrent reads that shared state to turn the current pose into camera-offset
 * world points. trail only hands out trails that were stamped during the current frame, and
 * beginFrame evicts the rest.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeClient;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateCharge;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateClient;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackState;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Captures blade root and tip positions from third-person item rendering and records them
 * into per-player world trails.
 */
public final class GalesWakeWeaponSocket {
    /**
     * Trails are keyed by player id and hand, so each hand of one player keeps its own trail.
     */
    private record Key(UUID id, boolean left) {}

    private static final Map<Key, GalesWakeWorldTrail> TRAILS = new HashMap<>();
    /**
     * All frame and owner state is static and shared by every call, so captureCurrent only gives
     * sensible results between beginFrame and the pushOwner/popOwner pair that surrounds it.
     */
    private static Matrix4f inverseView; private static Vec3 camera = Vec3.f_82478_; private static float partial;
    private static Player owner; private static boolean left; private static long frame; private static Object level;
    private GalesWakeWeaponSocket() {}
    public record Sample(Vec3 root, Vec3 tip) {}

    static void beginFrame(Object world, Matrix4f view, Vec3 cameraPosition, float partialTick) {
        // The world is compared by identity, so every trail is dropped whenever a different level
        // object arrives. The view matrix is copied before it is inverted, so the caller's matrix
        // is left unchanged.
        if (level != world) { TRAILS.clear(); level = world; } inverseView = new Matrix4f(view).invert(); camera = cameraPosition; partial = partialTick; frame++;
        // A trail survives only if it was stamped within the last two frames. At frame 10, a trail
        // last stamped at frame 8 is kept and one stamped at frame 7 is removed.
        TRAILS.values().removeIf(t -> frame - t.frame > 2);
    }
    public static void pushOwner(LivingEntity entity, boolean isLeft, ItemDisplayContext context) {
        // Only the third-person hand contexts with a Player entity set an owner. Any other context
        // or entity clears it, which turns captureCurrent into a no-op.
        owner = context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                ? entity instanceof Player p ? p : null : null;
        left = isLeft;
    }
    public static void popOwner() { owner = null; }
    public static void captureCurrent(PoseStack stack) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is recorded when the owner's level or the client level differs from the frame's
        // level, during a mirror reflection capture, or when the owner is not eligible for combat.
        // It also skips the hand whose side does not match the owner's main arm.
        if (owner == null || inverseView == null || owner.m_9236_() != level || minecraft.f_91073_ != level
                || MirrorReflectionRenderer.isCapturing() || left != (owner.m_5737_() == HumanoidArm.LEFT)
                || !GalesWakeCombat.eligible(owner)) return;
        // The combined matrix maps item-local points to offsets from the camera, which are then
        // added to the camera position to get world coordinates.
        Matrix4f matrix = relativeMatrix(inverseView, RenderSystem.getModelViewMatrix(), stack.m_85850_().m_252922_());
        if (GalesWakeUltimateClient.activeState(owner.m_20148_()) != null) {
            // The grip point is captured whenever an ultimate is active, even if no attack is
            // running, because the attack check comes later.
            Vector3f grip = matrix.transformPosition(new Vector3f(0.5F, -0.296875F, 0.50625F));
            if (grip.isFinite()) GalesWakeUltimateCharge.captureGrip(owner.m_20148_(), camera.m_82520_(grip.x, grip.y, grip.z));
        }
        GalesWakeAttackState.Attack attack = GalesWakeClient.attack(owner.m_20148_()); if (attack == null) return;
        Vector3f r = matrix.transformPosition(GalesWakeBladeGeometry.root()), t = matrix.transformPosition(GalesWakeBladeGeometry.tip());
        Vec3 root = camera.m_82520_(r.x, r.y, r.z), tip = camera.m_82520_(t.x, t.y, t.z);
        // Both the distance test and the cutoff use world positions: a root whose squared distance
        // from the owner exceeds 64 (more than 8 units away) is discarded.
        if (!r.isFinite() || !t.isFinite() || root.m_82557_(owner.m_20182_()) > 64.0) return; // skip non-finite or far-off samples
        // At most 64 trails exist at once. When the map is full, new keys are ignored, but
        // existing trails keep updating.
        Key key = new Key(owner.m_20148_(), left); if (!TRAILS.containsKey(key) && TRAILS.size() >= 64) return;
        // Progress is evaluated at the partial-tick time. The frame stamp lets beginFrame and
        // trail tell fresh trails from stale ones.
        TRAILS.computeIfAbsent(key, k -> new GalesWakeWorldTrail()).add(attack.serial(), attack.stage(), attack.start(), frame,
                new GalesWakeWorldTrail.Sample(root, tip, (float) attack.progress(GalesWakeClient.now(partial))));
    }
    /** Converts the view-relative item pose into camera-relative coordinates. */
    static Matrix4f relativeMatrix(Matrix4f inverseView, Matrix4f modelView, Matrix4f itemPose) {
        // Multiplication runs right to left: the item pose is applied first, then the model view,
        // then the inverse view, which undoes the camera rotation.
        return new Matrix4f(inverseView).mul(modelView).mul(itemPose);
    }
    /**
     * A trail that was not stamped this frame counts as absent and returns null.
     */
    static GalesWakeWorldTrail trail(UUID id, boolean left) { GalesWakeWorldTrail trail = TRAILS.get(new Key(id, left)); return trail != null && trail.frame == frame ? trail : null; }
    public static void clear(UUID id) { TRAILS.keySet().removeIf(k -> k.id.equals(id)); }
    public static void retainPlayers(Set<UUID> players) { TRAILS.keySet().removeIf(k -> !players.contains(k.id)); }
    /**
     * Setting level to null makes the next beginFrame see a world change and clear again.
     */
    static void clearAll() { TRAILS.clear(); inverseView = null; owner = null; level = null; }
}
