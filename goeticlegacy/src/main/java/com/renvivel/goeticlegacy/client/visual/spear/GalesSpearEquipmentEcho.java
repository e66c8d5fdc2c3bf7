/*
 * Captures the equipment geometry drawn on eligible players and replays it later as tinted, offset
 * echoes. begin pushes a Capture as current, nesting through parent. enterLayer and leaveLayer
 * mark when an equipment layer is drawing, and wrap or accessory copy its quad vertices into one
 * GalesSpearEchoVertices per texture. checkpoint and rollback undo a section's vertices, and
 * closing a completed capture freezes the meshes into a Frame on the player's Track. sampleTime
 * picks a stored frame time, render redraws that frame, and tick drops tracks whose player is gone
 * or no longer in an afterimage state.
 */
package com.renvivel.goeticlegacy.client.visual.spear;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;
import com.renvivel.goeticlegacy.client.render.layer.HolyArmorGlowLayer;
import com.renvivel.goeticlegacy.mixin.render.GalesSpearCompositeStateAccess;
import com.renvivel.goeticlegacy.mixin.render.GalesSpearCompositeTypeAccess;
import com.renvivel.goeticlegacy.mixin.render.GalesSpearTextureStateAccess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import top.theillusivec4.curios.client.render.CuriosLayer;

public final class GalesSpearEquipmentEcho {

    /**
     * Vertices are packed at GalesSpearEchoVertices.STRIDE floats each, positions relative to the
     * frame's player position.
     */
    private record Mesh(ResourceLocation texture, float[] vertices) {
    }

    /**
     * time is the level game time plus the partial tick at capture, so frames fall between whole
     * ticks.
     */
    private record Frame(double time, Vec3 position, List<Mesh> meshes) {
    }

    private static final class Track {
        /**
         * Kept so that a different entity showing up under the same UUID invalidates the track.
         */
        int entityId;
        final ArrayDeque<Frame> rows = new ArrayDeque<>();
    }

    /**
     * Insertion-ordered, so the first key is the oldest-inserted track and is the one evicted when
     * MAX_TRACKS is reached.
     */
    private static final Map<UUID, Track> TRACKS = new LinkedHashMap<>();
    private static ClientLevel world;
    private static Capture current;
    /**
     * Returned when there is neither an eligible player nor an open capture; its null player makes
     * close do nothing beyond resetting current to null.
     */
    private static final Capture EMPTY = new Capture(null, null, 0, Vec3.f_82478_, new Matrix4f());

    public static final class Capture implements AutoCloseable {
        private final Capture parent;
        private final AbstractClientPlayer player;
        private final double time;
        private final Vec3 position;
        private final Matrix4f normalize;
        private final LinkedHashMap<ResourceLocation, GalesSpearEchoVertices> meshes = new LinkedHashMap<>();
        private boolean equipment;
        private boolean complete;

        private Capture(Capture parent, AbstractClientPlayer player, double time, Vec3 position, Matrix4f normalize) {
            this.parent = parent;
            this.player = player;
            this.time = time;
            this.position = position;
            this.normalize = normalize;
        }

        public void complete() {
            complete = true;
        }

        public void close() {
            // current is restored before the early return, so nesting unwinds even for captures
            // that never completed.
            current = parent;
            if (!complete || player == null) {
                return;
            }
            List<Mesh> frozen = new ArrayList<>();
            // One vertex allowance is shared by all meshes in insertion order: with 30000 and 5000
            // vertices and a 32768 cap, the second keeps 2768.
            int remaining = GalesSpearEquipmentEcho.MAX_VERTICES;
            for (var e : meshes.entrySet()) {
                int n = Math.min(remaining, e.getValue().size());
                n = n / 4 * 4;
                if (n <= 0) {
                    continue;
                }
                frozen.add(new Mesh(e.getKey(), Arrays.copyOf(e.getValue().freeze(), n * GalesSpearEchoVertices.STRIDE)));
                remaining -= n;
            }
            Track track = TRACKS.get(player.m_20148_());
            if (track == null) {
                if (TRACKS.size() >= GalesSpearEquipmentEcho.MAX_TRACKS) {
                    TRACKS.remove(TRACKS.keySet().iterator().next());
                }
                track = new Track();
                track.entityId = player.m_19879_();
                TRACKS.put(player.m_20148_(), track);
            }
            track.rows.addLast(new Frame(time, position, List.copyOf(frozen)));
            // Keeps at most MAX_ROWS frames and drops frames more than 3.2 ticks older than the
            // new one; with a new frame at 100.0, one at 96.5 goes. The new frame itself always
            // survives.
            while (track.rows.size() > GalesSpearEquipmentEcho.MAX_ROWS || time - track.rows.peekFirst().time > 3.2) {
                track.rows.removeFirst();
            }
        }

        /**
         * Returns null once MAX_MATERIALS textures or MAX_VERTICES vertices are reached, and
         * callers then draw without copying. The budget lambda counts every accepted vertex
         * against capturedVertices, which all collectors of this capture share.
         */
        private VertexConsumer collector(ResourceLocation texture) {
            GalesSpearEchoVertices found = meshes.get(texture);
            if (found != null) {
                return found;
            }
            if (meshes.size() >= GalesSpearEquipmentEcho.MAX_MATERIALS) {
                return null;
            }
            if (capturedVertices >= GalesSpearEquipmentEcho.MAX_VERTICES) {
                return null;
            }
            GalesSpearEchoVertices result = new GalesSpearEchoVertices(
                GalesSpearEquipmentEcho.MAX_VERTICES, normalize, () -> {
                    if (capturedVertices >= GalesSpearEquipmentEcho.MAX_VERTICES) {
                        return false;
                    }
                    capturedVertices++;
                    return true;
                });
            meshes.put(texture, result);
            return result;
        }

        /**
         * Total vertices accepted across all collectors of this capture; rollback restores it.
         */
        private int capturedVertices;
    }

    /**
     * A non-eligible entity drawn inside a player's capture still gets its own Capture with a null
     * player, so its layers don't feed the outer player's meshes.
     */
    public static Capture begin(LivingEntity entity, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) {
            reset();
            world = mc.f_91073_;
        }
        AbstractClientPlayer player = entity instanceof AbstractClientPlayer target
            && GalesSpearAfterimages.eligible(target) ? target : null;
        if (player == null && current == null) {
            return EMPTY;
        }

        double time = world == null ? 0.0 : world.m_46467_() + (double) partial;
        Vec3 pos = player == null ? Vec3.f_82478_ : player.m_20318_(partial);
        if (player != null) {
            Track track = TRACKS.get(player.m_20148_());
            if (track != null && !track.rows.isEmpty()) {
                Frame last = track.rows.peekLast();
                // Continuing a track needs the same entity id, no backward time step, a gap of at
                // most 2 ticks and a move of at most 4 blocks (squared distance 16); otherwise the
                // track is dropped.
                if (track.entityId == player.m_19879_() && !(time < last.time)
                    && !(time - last.time > 2.0) && !(pos.m_82557_(last.position) > 16.0)) {
                    // Throttles capture: if the last frame was at 100.0, a pass at 100.3 records
                    // nothing but one at 100.5 records a new frame.
                    if (time - last.time < 0.4) {
                        player = null;
                    }
                } else {
                    TRACKS.remove(player.m_20148_());
                }
            }
        }
        Matrix4f matrix = new Matrix4f();
        if (player != null) {
            // Rotates the captured geometry by the inverse view rotation, then shifts it by camera
            // minus player position, so stored vertices are player-relative in world axes.
            Vec3 d = mc.f_91063_.m_109153_().m_90583_().m_82546_(pos);
            matrix.translation((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_)
                .mul(new Matrix4f(RenderSystem.getInverseViewRotationMatrix()));
        }
        Capture result = new Capture(current, player, time, pos, matrix);
        current = result;
        return result;
    }

    public static boolean equipmentLayer(Object layer) {
        return layer instanceof HumanoidArmorLayer || layer instanceof CuriosLayer
            || layer instanceof HolyArmorGlowLayer;
    }

    /**
     * Returns true only when capture was switched on for this layer.
     */
    public static boolean enterLayer(Object layer) {
        if (current == null || current.player == null || !equipmentLayer(layer)) {
            return false;
        }
        current.equipment = true;
        return true;
    }

    public static void leaveLayer() {
        if (current != null) {
            current.equipment = false;
        }
    }

    public static MultiBufferSource wrap(MultiBufferSource original) {
        // The owner is fixed when the wrapper is made, not when a buffer is later requested from
        // it.
        Capture owner = current;
        return type -> {
            VertexConsumer delegate = original.m_6299_(type);
            // Only quad geometry in the two accepted vertex formats is copied; everything else
            // passes straight through.
            if (owner == null || !owner.equipment || type.m_173186_() != VertexFormat.Mode.QUADS
                || type.m_110508_() != DefaultVertexFormat.f_85812_ && type.m_110508_() != DefaultVertexFormat.f_85811_) {
                return delegate;
            }
            ResourceLocation texture = texture(type);
            if (texture == null) {
                return delegate;
            }
            VertexConsumer copy = owner.collector(texture);
            // VertexMultiConsumer sends each vertex to both the real buffer and the collector.
            return copy == null ? delegate : VertexMultiConsumer.m_86168_(delegate, copy);
        };
    }

    /**
     * For callers that already hold a consumer and know its texture, bypassing the RenderType
     * lookup.
     */
    public static VertexConsumer accessory(VertexConsumer original, ResourceLocation texture) {
        if (current == null || !current.equipment || current.player == null) {
            return original;
        }
        VertexConsumer copy = current.collector(texture);
        return copy == null ? original : VertexMultiConsumer.m_86168_(original, copy);
    }

    /**
     * Snapshot of the capture's vertex counter and of each texture's stored size at one moment.
     */
    public static final class Checkpoint {
        private final Capture owner;
        private final int vertices;
        private final Map<ResourceLocation, Integer> sizes = new HashMap<>();

        private Checkpoint(Capture owner) {
            this.owner = owner;
            this.vertices = owner.capturedVertices;
            owner.meshes.forEach((k, v) -> sizes.put(k, v.size()));
        }
    }

    public static Checkpoint checkpoint() {
        return current == null || !current.equipment || current.player == null
            ? null : new Checkpoint(current);
    }

    public static void rollback(Checkpoint mark) {
        if (mark == null) {
            return;
        }
        // Collectors created after the checkpoint are removed, the rest are cut back to their
        // recorded sizes, and truncate also discards half-built quads.
        mark.owner.meshes.keySet().removeIf(k -> !mark.sizes.containsKey(k));
        mark.owner.meshes.forEach((k, v) -> v.truncate(mark.sizes.get(k)));
        mark.owner.capturedVertices = mark.vertices;
    }

    /**
     * Reads the texture through the mixin accessors and yields null for render types that are not
     * the composite kind, which wrap then leaves uncopied.
     */
    private static ResourceLocation texture(RenderType t) {
        if (!(t instanceof GalesSpearCompositeTypeAccess accessor)) {
            return null;
        }
        var state = (GalesSpearCompositeStateAccess) (Object) accessor.goeticlegacy$echoState();
        RenderStateShard.EmptyTextureStateShard texture = state.goeticlegacy$echoTexture();
        return ((GalesSpearTextureStateAccess) texture).goeticlegacy$echoLocation().orElse(null);
    }

    /**
     * NaN when the player has no track, and render then finds no frame.
     */
    static double sampleTime(AbstractClientPlayer player, double target, double oldestBody) {
        Track track = TRACKS.get(player.m_20148_());
        return track == null ? Double.NaN : nearestTime(target, oldestBody,
            track.rows.stream().mapToDouble(Frame::time).toArray());
    }

    /**
     * Chooses the time closest to target among those not older than oldest, keeping the first on
     * ties. For target 10.0, oldest 9.0 and times 8.5, 9.6, 10.5: 8.5 is skipped and 9.6 (0.4
     * away) beats 10.5. No candidate gives NaN.
     */
    static double nearestTime(double target, double oldest, double... times) {
        double found = Double.NaN;
        double distance = Double.POSITIVE_INFINITY;
        for (double time : times) {
            if (time >= oldest && Math.abs(time - target) < distance) {
                found = time;
                distance = Math.abs(time - target);
            }
        }
        return found;
    }

    /**
     * Matches by exact equality, so target should be a value taken from the track; NaN matches
     * nothing.
     */
    private static Frame sample(Track track, double target) {
        if (track == null) {
            return null;
        }
        for (Frame f : track.rows) {
            if (f.time == target) {
                return f;
            }
        }
        return null;
    }

    static void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       Matrix4f root, Vec3 position, double now, double delay, double sampleTime) {
        render(pose, buffers, light, player, root, position, now, delay, sampleTime, 1.0F);
    }

    static void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       Matrix4f root, Vec3 position, double now, double delay, double sampleTime, float contraction) {
        Track track = TRACKS.get(player.m_20148_());
        if (track == null) {
            return;
        }
        Matrix4f toModel = new Matrix4f(root).invert();
        Matrix3f normals = toModel.normal(new Matrix3f());
        Frame sample = sample(track, sampleTime);
        // Skips frames older than 3.2 ticks and frames whose position is within 0.025 blocks of
        // the current one, where the echo would overlap the player.
        if (sample == null || now - sample.time > 3.2
            || position.m_82557_(sample.position) < 0.025 * 0.025) {
            return;
        }
        // contraction scales the offset, so 0.5 draws the echo halfway toward its recorded
        // position.
        Vec3 delta = sample.position.m_82546_(position).m_82490_(contraction);
        int rgb = GalesSpearVisuals.color(delay / 3.2);
        // Echoes with delay over 1.0 are fainter, 0.28 versus 0.46, and contraction dims them
        // further.
        float alpha = (delay > 1.0 ? 0.28F : 0.46F) * contraction;
        for (Mesh mesh : sample.meshes) {
            VertexConsumer out = buffers.m_6299_(GalesSpearAfterimages.equipmentType(mesh.texture));
            float[] v = mesh.vertices;
            for (int k = 0; k < v.length; k += GalesSpearEchoVertices.STRIDE) {
                Vector3f p = toModel.transformPosition(new Vector3f(
                    v[k] + (float) delta.f_82479_,
                    v[k + 1] + (float) delta.f_82480_,
                    v[k + 2] + (float) delta.f_82481_));
                Vector3f n = normals.transform(new Vector3f(v[k + 9], v[k + 10], v[k + 11]));
                if (n.lengthSquared() > 1.0E-12F) {
                    n.normalize();
                } else {
                    // Degenerate normals fall back to straight up so lighting stays defined.
                    n.set(0.0F, 1.0F, 0.0F);
                }
                out.m_252986_(pose.m_85850_().m_252922_(), p.x, p.y, p.z)
                    .m_85950_((v[k + 3] * ((rgb >> 16) & 255)) / 255.0F, (v[k + 4] * ((rgb >> 8) & 255)) / 255.0F,
                        (v[k + 5] * (rgb & 255)) / 255.0F, v[k + 6] * alpha)
                    .m_7421_(v[k + 7], v[k + 8])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light)
                    .m_252939_(pose.m_85850_().m_252943_(), n.x, n.y, n.z)
                    .m_5752_();
            }
        }
    }

    static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) {
            reset();
            world = mc.f_91073_;
        }
        if (world == null) {
            return;
        }
        // A track is dropped if its entity is gone, is not a player, has another UUID, is in none
        // of the three afterimage states, has no frames, or its newest frame is more than 3 ticks
        // old.
        TRACKS.entrySet().removeIf(e -> {
            Entity entity = world.m_6815_(e.getValue().entityId);
            return !(entity instanceof AbstractClientPlayer p)
                || !p.m_20148_().equals(e.getKey())
                || (!GalesSpearAfterimages.tracked(p) && !GalesSpearAfterimages.releasing(p)
                && !GalesSpearAfterimages.releasePending(p))
                || e.getValue().rows.isEmpty()
                || world.m_46467_() - e.getValue().rows.peekLast().time > 3.0;
        });
    }

    static void discard(UUID id) {
        TRACKS.remove(id);
    }

    static void reset() {
        TRACKS.clear();
        world = null;
    }

    private GalesSpearEquipmentEcho() {
    }

    private static final int MAX_TRACKS = 8;
    private static final int MAX_ROWS = 8;
    private static final int MAX_MATERIALS = 24;
    static final int MAX_VERTICES = 32768;
}
