/*
 * Turns the sword's rendered blade edge into a swept trail and submits it to
 * NihilSwordCombatRenderer as quads. A caller opens an OwnerScope around an entity's item render,
 * so that record knows the entity, the side and the display context. record keeps one Track per
 * entity, side and view kind in a bounded insertion-ordered map. Each frame, beginFrame advances a
 * counter, and a track takes at most one sample per counter value. A track not sampled on the
 * previous frame restarts its stroke, prune drops tracks unseen for 250 ms, and clear empties
 * everything.
 */
package com.renvivel.goeticlegacy.client.visual.nihilswordcombat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.common.item.NihilSwordItem;
import com.renvivel.goeticlegacy.config.ClientConfig;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NihilSwordBladeTrail {
    /**
     * Cap on live tracks; when full, the earliest inserted key is evicted before a new one is
     * added.
     */
    private static final int MAX_TRACKS = 128;
    private static final LinkedHashMap<Key, Track> TRACKS = new LinkedHashMap<>();
    /**
     * Innermost open scope, or null outside any scope; record does nothing while it is null.
     */
    private static OwnerScope owner;
    private static long frame;

    private NihilSwordBladeTrail() {}

    /**
     * A single entity can own up to four tracks: left or right side, each in first or third
     * person.
     */
    private record Key(UUID owner, boolean left, boolean first) {}
    private static final class Track {
        final NihilSwordSlash stroke = new NihilSwordSlash();
        /**
         * Starts at -1 so that the first sample after frame 1 restarts the stroke.
         */
        long seenFrame = -1;
        long seenMillis;
    }

    public static final class OwnerScope implements AutoCloseable {
        /**
         * Field initializers run before the constructor body sets owner to this, so this captures
         * the enclosing scope, which close restores.
         */
        final OwnerScope previous = owner;
        final LivingEntity entity;
        final boolean left;
        final ItemDisplayContext context;

        private OwnerScope(LivingEntity entity, boolean left, ItemDisplayContext context) {
            this.entity = entity;
            this.left = left;
            this.context = context;
            owner = this;
        }

        @Override
        public void close() {
            // Scopes must close in reverse order of opening, as try-with-resources does; otherwise
            // an outer scope is lost.
            owner = previous;
        }
    }

    public static OwnerScope begin(LivingEntity entity, boolean left, ItemDisplayContext context) {
        return new OwnerScope(entity, left, context);
    }

    public static void beginFrame() {
        frame++;
        // While the trail is disabled, tracks are dropped each frame, so no stale stroke resumes
        // when it is turned back on.
        if (!ClientConfig.NIHIL_SWORD_BLADE_TRAIL.get()) TRACKS.clear();
    }

    /**
     * bladeEdge must hold exactly nine floats, three x,y,z points, in the space that actualView
     * maps to view space.
     */
    public static void record(ItemStack stack, ItemDisplayContext context, Matrix4f actualView, float[] bladeEdge) {
        Minecraft mc = Minecraft.m_91087_();
        // The context must equal the scope's own context, so item renders nested under other
        // contexts are ignored.
        if (!ClientConfig.NIHIL_SWORD_BLADE_TRAIL.get() || owner == null || owner.entity == null
                || owner.context != context || mc.f_91073_ == null || owner.entity.m_9236_() != mc.f_91073_
                || !(stack.m_41720_() instanceof NihilSwordItem) || bladeEdge.length != 9
                || !owner.entity.m_6084_() || owner.entity.m_20145_()
                || MirrorReflectionRenderer.isCapturing()) return;
        boolean first = context.m_269069_();
        // When first is false, only the two third-person hand contexts are accepted.
        if (!first && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) return;

        LivingEntity entity = owner.entity;
        // A scope side matching the entity's LEFT arm test maps to MAIN_HAND. Example: left scope
        // with arm LEFT gives MAIN_HAND, but left scope with arm RIGHT gives OFF_HAND.
        InteractionHand hand = owner.left == (entity.m_5737_() == HumanoidArm.LEFT)
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        boolean swinging = entity.f_20911_ && entity.f_20912_ == hand;
        Key key = new Key(entity.m_20148_(), owner.left, first);
        Track track = TRACKS.get(key);
        if (track == null) {
            // Tracks are only created while this hand is swinging, so idle holding allocates
            // nothing.
            if (!swinging) return;
            if (TRACKS.size() >= MAX_TRACKS) TRACKS.remove(TRACKS.keySet().iterator().next());
            TRACKS.put(key, track = new Track());
        }
        // Later renders of the same key within one frame are ignored.
        if (track.seenFrame == frame) return;
        // Example: seenFrame 10 and frame 11 keeps the stroke; frame 12 clears it.
        if (frame - track.seenFrame > 1) track.stroke.clear();
        track.seenFrame = frame;
        // Wall-clock time, read by prune.
        track.seenMillis = Util.m_137550_();

        float swing = entity.m_21324_(mc.m_91296_());
        // Seconds from ticks: 40 ticks plus 0.5 partial gives 40.5 / 20 = 2.025.
        double time = (entity.f_19797_ + mc.m_91296_()) / 20.0D;
        double[] edge = new double[9];
        Vector3f p = new Vector3f();
        Camera camera = mc.f_91063_.m_109153_();
        // Third-person edges are moved into world space; first-person stays in view space
        for (int i = 0; i < 9; i += 3) {
            actualView.transformPosition(p.set(bladeEdge[i], bladeEdge[i + 1], bladeEdge[i + 2]));
            // Rotate by the camera quaternion, then add the camera position; the loop below undoes
            // this exactly.
            if (!first) camera.m_253121_().transform(p);
            edge[i] = p.x + (first ? 0 : camera.m_90583_().f_82479_);
            edge[i + 1] = p.y + (first ? 0 : camera.m_90583_().f_82480_);
            edge[i + 2] = p.z + (first ? 0 : camera.m_90583_().f_82481_);
        }
        // The result is read in groups of five doubles: position, then two texture coordinates.
        double[] shape = track.stroke.update(time, swing, swinging, edge, first);
        if (shape.length == 0) return;
        // Each group becomes a 9-float vertex. Example: 20 doubles give 4 vertices, or 36 floats,
        // and submit accepts only multiples of 36.
        float[] vertices = new float[(shape.length / 5) * 9];
        int word = 0;
        // The conjugate of the camera's unit rotation is its inverse.
        Quaternionf inverse = new Quaternionf(camera.m_253121_()).conjugate();
        for (int i = 0; i < shape.length; i += 5) {
            p.set((float) (shape[i] - (first ? 0 : camera.m_90583_().f_82479_)),
                    (float) (shape[i + 1] - (first ? 0 : camera.m_90583_().f_82480_)),
                    (float) (shape[i + 2] - (first ? 0 : camera.m_90583_().f_82481_)));
            if (!first) inverse.transform(p);
            vertices[word++] = p.x;
            vertices[word++] = p.y;
            vertices[word++] = p.z;
            vertices[word++] = 1;
            vertices[word++] = 1;
            vertices[word++] = 1;
            vertices[word++] = 1;
            vertices[word++] = (float) shape[i + 3];
            vertices[word++] = (float) shape[i + 4];
        }
        // Kind 2 marks a trail, and first-person strokes go to the hand queue.
        NihilSwordCombatRenderer.submit(vertices, new Matrix4f(RenderSystem.getProjectionMatrix()),
                (float) time, 2, first);
    }

    public static void prune() {
        long now = Util.m_137550_();
        // Tracks not sampled for more than 250 ms are dropped, whatever their frame.
        TRACKS.entrySet().removeIf(e -> now - e.getValue().seenMillis > 250);
    }

    public static void clear() {
        TRACKS.clear();
        // Also drops the current scope, so record stays inactive until a new begin.
        owner = null;
    }
}
