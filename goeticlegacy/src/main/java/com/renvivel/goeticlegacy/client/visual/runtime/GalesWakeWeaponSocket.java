/*
 * Records where a player's held blade is during third-person item rendering and stores its root
 * and tip as world-space samples in per-player, per-hand trails. Each frame, beginFrame must run
 * first with the view matrix, camera and partial tick. Item rendering then brackets each item with
 * pushOwner and popOwner, and captureCurrent is called inside that bracket. The pose is mapped to
 * world space through the inverse view and offset by the camera. trail() only returns trails
 * sampled in the current frame. All state is static and shared by these calls.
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

/** Owner-tagged blade sockets captured during third-person item rendering and kept as world-space trails. */
public final class GalesWakeWeaponSocket {
    private record Key(UUID id, boolean left) { }
    /**
     * At most 64 keys are kept; see captureCurrent.
     */
    private static final Map<Key, GalesWakeWorldTrail> TRAILS = new HashMap<>();
    private static Player owner;
    private static boolean left;
    private static long frame;
    private static Object level;
    private static Matrix4f inverseView;
    private static Vec3 camera = Vec3.f_82478_;
    private static float partial;

    private GalesWakeWeaponSocket() { }

    static void beginFrame(Object world, Matrix4f view, Vec3 cameraPosition, float partialTick) {
        // A level change discards every trail, so samples never span two worlds.
        if (level != world) { TRAILS.clear(); level = world; }
        inverseView = new Matrix4f(view).invert();
        camera = cameraPosition;
        partial = partialTick;
        frame++;
        // Drops trails not sampled in the last two frames; at frame 10 a trail last fed at frame 7
        // is removed, one fed at frame 8 stays.
        TRAILS.values().removeIf(t -> frame - t.frame > 2);
    }

    public static void pushOwner(LivingEntity entity, boolean isLeft, ItemDisplayContext context) {
        // Owner is set only for third-person hand contexts on players; anything else leaves it
        // null, and captureCurrent then does nothing.
        owner = context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || !(entity instanceof Player p) ? null : p;
        left = isLeft;
    }

    public static void popOwner() { owner = null; }

    public static void captureCurrent(PoseStack pose) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = owner;
        // Besides the level and frame checks, this skips mirror-capture passes and captures only
        // the hand that is the player's main arm.
        if (player == null || inverseView == null || player.m_9236_() != level || mc.f_91073_ != level
                || MirrorReflectionRenderer.isCapturing() || left != (player.m_5737_() == HumanoidArm.LEFT)
                || !GalesWakeCombat.eligible(player)) return;
        // Item pose relative to the camera position, in world axes.
        Matrix4f matrix = relativeMatrix(inverseView, RenderSystem.getModelViewMatrix(), pose.m_85850_().m_252922_());
        if (GalesWakeUltimateClient.activeState(player.m_20148_()) != null) {
            // Grip point in item-local coordinates, sampled only while the player has an active
            // ultimate state.
            Vector3f grip = matrix.transformPosition(new Vector3f(0.5F, -0.296875F, 0.50625F));
            if (grip.isFinite()) GalesWakeUltimateCharge.captureGrip(player.m_20148_(),
                    camera.m_82520_(grip.x, grip.y, grip.z));
        }
        GalesWakeAttackState.Attack attack = GalesWakeClient.attack(player.m_20148_());
        if (attack == null) return;
        Vector3f r = matrix.transformPosition(GalesWakeBladeGeometry.root());
        Vector3f t = matrix.transformPosition(GalesWakeBladeGeometry.tip());
        Vec3 root = camera.m_82520_(r.x, r.y, r.z), tip = camera.m_82520_(t.x, t.y, t.z);
        // Rejects non-finite points and roots more than 8 blocks from the player, because 64 is a
        // squared distance.
        if (!r.isFinite() || !t.isFinite() || root.m_82557_(player.m_20182_()) > 64.0) return;
        Key key = new Key(player.m_20148_(), left);
        // Once 64 trails exist, new keys are refused, but existing ones keep updating.
        if (!TRAILS.containsKey(key) && TRAILS.size() >= 64) return;
        // The sample is tagged with the attack's serial, stage and start plus the current frame,
        // and progress is taken at this frame's partial tick.
        TRAILS.computeIfAbsent(key, k -> new GalesWakeWorldTrail()).add(attack.serial(), attack.stage(),
                attack.start(), frame, new GalesWakeWorldTrail.Sample(root, tip,
                        (float) attack.progress(GalesWakeClient.now(partial))));
    }

    static Matrix4f relativeMatrix(Matrix4f inverseView, Matrix4f modelView, Matrix4f itemPose) {
        // Applied right to left: the item pose first, then the model-view, then the inverse view,
        // giving camera-relative offsets in world axes.
        return new Matrix4f(inverseView).mul(modelView).mul(itemPose);
    }

    static GalesWakeWorldTrail trail(UUID id, boolean left) {
        GalesWakeWorldTrail trail = TRAILS.get(new Key(id, left));
        // A trail not updated this frame is hidden from readers but is kept until beginFrame
        // prunes it.
        return trail != null && trail.frame == frame ? trail : null;
    }

    public static void clear(UUID id) { TRAILS.keySet().removeIf(k -> k.id.equals(id)); }
    /** Drops trails of players that are not in the given set. */
    public static void retainPlayers(Set<UUID> players) {
        TRAILS.keySet().removeIf(k -> !players.contains(k.id));
    }
    /**
     * With inverseView null, captureCurrent returns early until the next beginFrame.
     */
    static void clearAll() { TRAILS.clear(); inverseView = null; owner = null; level = null; }
}
