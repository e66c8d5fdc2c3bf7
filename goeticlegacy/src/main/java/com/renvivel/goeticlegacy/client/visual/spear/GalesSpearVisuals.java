/*
 * Draws gale spears as a fixed shaft plus a head that spins about a pivot while the spear is in
 * use, and trails ribbons from eight socket points on the head. render runs on each draw of the
 * spear: it rebuilds the split head and shaft models when the model instance changes and, while
 * live, calls trails. trails samples the sockets into world space, keeps a short history per owner
 * and display context in TRACKS, and emits ribbons plus a timed impact sweep and wisps after a
 * hit. The client tick handler shares TRACKS and world with render: it prunes stale tracks and
 * pushes the local charging player with wind motion. Level change, logout, level unload and
 * resource reload all reset the shared state through clear; callers must set actor before render.
 */
package com.renvivel.goeticlegacy.client.visual.spear;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.item.spear.EnhancedSpearItem;
import com.renvivel.goeticlegacy.common.item.spear.SpearEnhancementMath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Client-side rendering and charge motion for gale spears. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesSpearVisuals {
    /**
     * Entity render treats as the spear's user; when null, live is false, so the head stays still
     * and no trails are drawn.
     */
    public static LivingEntity actor;
    /**
     * Tracks are keyed by owner UUID and display context, so each view of the same entity keeps
     * its own history.
     */
    private record Key(java.util.UUID owner, ItemDisplayContext context) {}

    /**
     * One sample: time in ticks including the partial tick, the eight sockets in world space, and
     * the camera position at that moment.
     */
    private record Row(double time, Vec3[] points, Vec3 camera) {}

    /**
     * rows run oldest first; time is when the last row was appended; hitStamp of -1 means no hit
     * yet; impact is the row current when the hit was first seen; origin is socket 0 of the last
     * appended row, used to spot a jump.
     */
    private static final class Track {
        final ArrayDeque<Row> rows = new ArrayDeque<>();
        int entityId;
        double time;
        double hitStamp = -1;
        Row impact;
        Vec3 origin;
    }

    /**
     * Insertion order lets the 64-track cap evict the oldest inserted track; re-putting an
     * existing key keeps its original slot.
     */
    private static final Map<Key, Track> TRACKS = new LinkedHashMap<>();
    /**
     * Model-space sockets in pairs: even entries at y about 1.44 and odd ones at y about 1.84.
     * Edge e uses sockets 2e and 2e+1, spread around the pivot x 0.5125, z 0.515625.
     */
    private static final org.joml.Vector3f[] SOCKETS = {
        new org.joml.Vector3f(0.632194F, 1.4403945F, 0.515625F),
        new org.joml.Vector3f(0.55120075F, 1.8384889F, 0.515625F),
        new org.joml.Vector3f(0.5125F, 1.4403946F, 0.39593112F),
        new org.joml.Vector3f(0.5125F, 1.838489F, 0.47692436F),
        new org.joml.Vector3f(0.39280602F, 1.4403945F, 0.515625F),
        new org.joml.Vector3f(0.47379926F, 1.8384889F, 0.515625F),
        new org.joml.Vector3f(0.5125F, 1.4403946F, 0.6353189F),
        new org.joml.Vector3f(0.5125F, 1.838489F, 0.55432564F),
    };

    /**
     * Model last split into parts; head and shaft are rebuilt only when render receives a
     * different instance.
     */
    private static BakedModel source, head, shaft;

    /**
     * True only for an EnhancedSpearItem of kind WIND; any other item gives false.
     */
    public static boolean wind(ItemStack stack) {
        return stack.m_41720_() instanceof EnhancedSpearItem spear
                && spear.kind() == EnhancedSpearItem.Kind.WIND;
    }

    /**
     * Needs a wind stack plus a context where m_269069_ is true, or either third-person hand.
     */
    public static boolean active(ItemStack stack, ItemDisplayContext context) {
        return wind(stack)
                && (context.m_269069_()
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
    }

    /**
     * Null gives false; otherwise m_6084_ and m_6117_ must be true, m_20145_ false, and the stack
     * from m_21211_ must be wind.
     */
    public static boolean charging(LivingEntity entity) {
        return entity != null && entity.m_6084_() && !entity.m_20145_()
                && entity.m_6117_() && wind(entity.m_21211_());
    }

    /**
     * Maps age over 0.75 to a in [0, 1]. The first 45% blends near-white into mint, the rest
     * blends mint into dark green. Example: age 0.3375 gives a 0.45 and f 0, which is mint, packed
     * as 0x2EC780. Only RGB is returned; callers OR alpha into bits 24 to 31.
     */
    public static int color(double age) {
        double a = Math.max(0, Math.min(1, age / 0.75));
        double[] mint = {0.18, 0.78, 0.5}, dark = {0.025, 0.26, 0.18}, start = {0.95, 1, 0.98}, end = mint;
        if (a >= 0.45) {
            start = mint;
            end = dark;
        }
        // f restarts at 0 at the split, so both segments meet exactly at mint.
        double f = a < 0.45 ? a / 0.45 : (a - 0.45) / 0.55;
        int rgb = 0;
        for (int i = 0; i < 3; i++) {
            // Each rounded channel is shifted in after the previous one, so red ends up in bits 16
            // to 23.
            rgb = rgb << 8 | (int) Math.round(255 * (start[i] + (end[i] - start[i]) * f));
        }
        return rgb;
    }

    /**
     * Reads each of the four vertices' y as float bits at offset 1 within a stride of length/4.
     * Any vertex below 1.17 makes the quad shaft. A quad lying flat at y 1.275 is a shaft cap and
     * also stays out of the head.
     */
    private static boolean headQuad(BakedQuad quad) {
        int[] v = quad.m_111303_();
        int stride = v.length / 4;
        boolean shaftCap = true;
        for (int i = 0; i < 4; i++) {
            float y = Float.intBitsToFloat(v[i * stride + 1]);
            if (y < 1.17F) {
                return false;
            }
            shaftCap &= Math.abs(y - 1.275F) < 1e-5;
        }
        return !shaftCap;
    }

    /**
     * Queries the quads once per side, using a fixed seed 42, and keeps those where headQuad
     * equals rotor. The wrapper then serves these lists whatever state or random it is given, so
     * the split costs nothing per frame.
     */
    private static BakedModel part(BakedModel original, boolean rotor) {
        List<List<BakedQuad>> faces = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Slot 6 holds the null side, matching the lookup in the wrapper.
            Direction face = i == 6 ? null : Direction.values()[i];
            faces.add(original.m_213637_(null, face, RandomSource.m_216335_(42L)).stream()
                    .filter(q -> headQuad(q) == rotor).toList());
        }
        return new BakedModelWrapper<>(original) {
            @Override
            public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
                // Ordinals 0 to 5 line up with the Direction.values() order used when filling the
                // lists.
                return faces.get(side == null ? 6 : side.ordinal());
            }
        };
    }

    /**
     * Draws the shaft through draw unrotated, then draws the head rotated about the pivot, which
     * is the same centre constrainFlowPoint uses.
     */
    public static void render(BakedModel model, ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                              java.util.function.Consumer<BakedModel> draw) {
        Minecraft mc = Minecraft.m_91087_();
        // The level check also runs here because a frame can render before tick notices the new
        // level.
        if (world != mc.f_91073_) {
            clear();
            world = mc.f_91073_;
        }
        if (source != model) {
            source = model;
            head = part(model, true);
            shaft = part(model, false);
        }
        LivingEntity user = actor;
        float partial = mc.m_91296_();
        // && binds tighter than ||. The spear is live when the user is charging with this exact
        // stack instance, or when the user has f_20911_ set and the stack is wind.
        boolean live = charging(user) && user.m_21211_() == stack
                || user != null && user.f_20911_ && GalesSpearVisuals.wind(stack);
        // Time in ticks with the fractional partial tick; it is 0 when there is no level.
        double now = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_() + (double) partial;
        // Spin in radians: 20 ticks gives 9 rad. When not live the head is drawn at rest.
        float angle = live ? (float) (now * 0.45) : 0;
        draw.accept(shaft);
        // Pushing before the try and popping in finally keeps the pose stack balanced even if draw
        // or trails throws.
        pose.m_85836_();
        try {
            pose.m_85837_(0.5125, 0, 0.515625);
            pose.m_252781_(Axis.f_252436_.m_252961_(angle));
            pose.m_85837_(-0.5125, 0, -0.515625);
            draw.accept(head);
            // trails runs inside the rotated pose so the socket samples follow the spin.
            if (live && user != null && !user.m_20145_() && mc.f_91073_ != null) {
                trails(user, context, now, pose, buffers, partial);
            }
        } finally {
            pose.m_85849_();
        }
    }

    private static void trails(LivingEntity user, ItemDisplayContext context, double now, PoseStack pose,
                               MultiBufferSource buffers, float partial) {
        // A perspective projection has m33 of 0 and an orthographic one has 1; trails are drawn
        // only under perspective.
        if (Math.abs(RenderSystem.getProjectionMatrix().m33()) > 0.5F) {
            return;
        }
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Matrix3f inverseView = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        Vec3 cameraPos = camera.m_90583_();
        Vec3[] points = new Vec3[8];
        // The pose matrix gives each socket's camera-relative view position. The inverse view
        // rotation turns it into a world offset, and adding the camera position makes it absolute.
        for (int i = 0; i < 8; i++) {
            org.joml.Vector3f p = pose.m_85850_().m_252922_().transformPosition(new org.joml.Vector3f(SOCKETS[i]));
            inverseView.transform(p);
            points[i] = cameraPos.m_82520_(p.x, p.y, p.z);
        }
        Key key = new Key(user.m_20148_(), context);
        Track track = TRACKS.get(key);
        // A fresh track starts when there is none, when time ran backwards, when more than 2 ticks
        // passed since the last row, or when socket 0 is beyond the m_82557_ limit of 16 from
        // origin.
        if (track == null || now < track.time || now - track.time > 2
                || points[0].m_82557_(track.origin) > 16) {
            track = new Track();
            track.entityId = user.m_19879_();
            track.origin = points[0];
            // The cap is 64 tracks; the first inserted key is removed before adding.
            if (TRACKS.size() >= 64) {
                TRACKS.remove(TRACKS.keySet().iterator().next());
            }
            TRACKS.put(key, track);
        }
        Row current = new Row(now, points, cameraPos);
        // Rows are stored at most every 0.1 tick; between stores, current is only appended at draw
        // time.
        if (track.rows.isEmpty() || now - track.time >= 0.1) {
            track.rows.addLast(current);
            track.time = now;
            track.origin = points[0];
        }
        // Rows older than 2 ticks, or beyond 32, are dropped from the front.
        while (!track.rows.isEmpty() && (now - track.rows.peekFirst().time > 2
                || track.rows.size() > 32)) {
            track.rows.removeFirst();
        }
        float since = SpearHitFeedback.ticksSince(user.m_19879_(), partial);
        // A positive since is taken back from now, giving the hit's stamp in the same time base;
        // otherwise the stamp is -1.
        double stamp = since > 0 ? now - since : -1;
        // Reports within 0.5 ticks of the stored stamp count as the same hit, so the impact row is
        // not reset every frame.
        if (stamp >= 0 && Math.abs(stamp - track.hitStamp) > 0.5) {
            track.hitStamp = stamp;
            track.impact = current;
        }

        // Undoes the view rotation, then the pose, mapping camera-relative world offsets back into
        // the pose-local space of SOCKETS.
        Matrix4f worldToItem = new Matrix4f(pose.m_85850_().m_252922_()).invert()
                .mul(new Matrix4f(new Matrix3f(inverseView).invert()));
        VertexConsumer out = buffers.m_6299_(FlowType.TYPE);
        org.joml.Vector3f viewForward = inverseView.transform(new org.joml.Vector3f(0, 0, -1));
        // Only contexts where m_269069_ is true get a near plane; the others are drawn unclipped.
        Vec3 nearNormal = context.m_269069_()
                ? new Vec3(viewForward.x, viewForward.y, viewForward.z).m_82541_() : null;
        List<Row> rows = new ArrayList<>(track.rows);
        // Appending current makes the ribbon reach the sockets' present position.
        if (rows.isEmpty() || rows.get(rows.size() - 1).time < now) {
            rows.add(current);
        }
        // Hit age in seconds (ticks divided by 20), or -1 with no hit.
        double hitAge = track.hitStamp < 0 ? -1 : (now - track.hitStamp) / 20;
        // Rises to 0.86 within 0.025 s after a hit and falls back between 0.055 and 0.11 s,
        // pulling ribbon points toward their sockets. Example: hitAge 0.08 gives 0.86 × (1 −
        // 0.432) ≈ 0.49. A hitAge of -1 gives 0.
        double compression = 0.86 * smooth(0, 0.025, hitAge) * (1 - smooth(0.055, 0.11, hitAge));
        // For each of the four edges, every pair of consecutive rows becomes one quad: a lower, a
        // upper, b upper, b lower.
        for (int e = 0; e < 4; e++) {
            for (int i = 1; i < rows.size(); i++) {
                Row a = rows.get(i - 1), b = rows.get(i);
                int p = e * 2;
                org.joml.Vector3f[] local = new org.joml.Vector3f[4];
                Vec3[] history = {a.points[p], a.points[p + 1], b.points[p + 1], b.points[p]};
                for (int j = 0; j < 4; j++) {
                    Vec3 delta = history[j].m_82546_(cameraPos);
                    org.joml.Vector3f old = worldToItem.transformPosition(new org.joml.Vector3f(
                            (float) delta.f_82479_, (float) delta.f_82480_, (float) delta.f_82481_));
                    // Corners 1 and 2 come from upper sockets, so they lerp toward and are clamped
                    // against the odd socket.
                    int socket = p + (j == 1 || j == 2 ? 1 : 0);
                    old.lerp(SOCKETS[socket], (float) compression);
                    local[j] = constrainFlowPoint(e, socket % 2 == 1, old);
                }
                // Age spans 2 ticks. Alpha is 230 × (1 − age)^1.25, so a row at age 0 is
                // near-white (242, 255, 250) at alpha 230.
                double ageA = Math.max(0, Math.min(1, (now - a.time) / 2));
                double ageB = Math.max(0, Math.min(1, (now - b.time) / 2));
                int ca = color(ageA * 0.62) | (int) (230 * Math.pow(1 - ageA, 1.25)) << 24;
                int cb = color(ageB * 0.62) | (int) (230 * Math.pow(1 - ageB, 1.25)) << 24;
                flowQuad(out, pose.m_85850_().m_252922_(), worldToItem, inverseView, cameraPos, nearNormal,
                        local[0], local[1], local[2], local[3], ca, cb);
            }
        }
        out = buffers.m_6299_(SweepType.TYPE);
        // The impact sweep shows from 0.055 to 0.36 s after the hit and the wisps from 0.15 to
        // 0.42 s; both use the row saved at the hit.
        if (track.impact != null && hitAge > 0.055 && hitAge < 0.36) {
            impact(out, pose.m_85850_().m_252922_(), worldToItem, cameraPos, track.impact, hitAge);
        }
        if (track.impact != null && hitAge > 0.15 && hitAge < 0.42) {
            wisps(pose, buffers, worldToItem, cameraPos, track.impact, hitAge);
        }
    }

    /**
     * Centres on the mean of the four upper sockets, with the axis along the summed lower-to-upper
     * directions. Each of four arcs has its own delay, span and reach, and is built from 28
     * segments that grow outward, twist and then fade.
     */
    private static void impact(VertexConsumer out, Matrix4f matrix, Matrix4f inverse, Vec3 camera, Row row, double age) {
        Vec3 center = Vec3.f_82478_;
        for (int i = 0; i < 4; i++) {
            center = center.m_82549_(row.points[i * 2 + 1]);
        }
        center = center.m_82490_(0.25);
        Vec3 axis = Vec3.f_82478_;
        for (int i = 0; i < 4; i++) {
            axis = axis.m_82549_(row.points[i * 2 + 1].m_82546_(row.points[i * 2]));
        }
        axis = axis.m_82541_();
        double[] delay = {0, 0.009, 0.018, 0.004};
        double[] span = {0.26, 0.245, 0.28, 0.255};
        double[] extent = {0.80, 0.67, 0.87, 0.73};
        for (int i = 0; i < 4; i++) {
            // Per-arc progress; outside (0, 1) that arc is skipped.
            double p = (age - 0.055 - delay[i]) / span[i];
            if (p <= 0 || p >= 1) {
                continue;
            }
            // Ease-out: p 0.5 gives travel 0.75.
            double travel = 1 - (1 - p) * (1 - p);
            // From p 0.36 onward, cut shrinks both sweep and width toward zero by p 1.
            double cut = smooth(0.36, 1, p);
            Vec3 radial = row.points[i * 2 + 1].m_82546_(center);
            double r0 = radial.m_82553_();
            radial = radial.m_82541_();
            Vec3 tangent = axis.m_82537_(radial).m_82541_();
            double sweep = (1.30 + i * 0.038) * smooth(0, 0.14, p) * (1 - cut);
            double width = (0.078 + i * 0.005) * Math.pow(Math.sin(Math.PI * p), 0.65) * (1 - cut);
            for (int j = 0; j < 28; j++) {
                double u = j / 28.0, v = (j + 1) / 28.0;
                Vec3[] q = new Vec3[4];
                int n = 0;
                for (double[] uv : new double[][]{{u, 0}, {u, 1}, {v, 1}, {v, 0}}) {
                    double a = travel * 1.28 + (uv[0] - 1) * sweep;
                    // taper is 0 at both ends of the arc and 1 at its middle, so the ribbon closes
                    // to a point at each end.
                    double taper = 4 * uv[0] * (1 - uv[0]);
                    double radius = r0 + extent[i] * travel - (1 - uv[0]) * 0.10 * (1 - p)
                            + (uv[1] - 0.5) * width * taper;
                    q[n++] = center.m_82549_(radial.m_82490_(Math.cos(a) * radius))
                            .m_82549_(tangent.m_82490_(Math.sin(a) * radius))
                            .m_82549_(axis.m_82490_(travel * 0.42 + (uv[0] - 1) * 0.21 * (1 - p)
                                    + (uv[1] - 0.5) * width * 0.80 * taper));
                }
                // u near 1 is the leading end: color(0.12) is pale and color(0.90) at u 0 is dark.
                quad(out, matrix, inverse, camera, q[0], q[1], q[2], q[3],
                        color((1 - u) * 0.78 + 0.12), color((1 - v) * 0.78));
            }
        }
    }

    /**
     * p runs from 0 to 1 over 0.15 to 0.42 s. Four textured arcs of 16 segments each drift outward
     * and along the axis around the same centre impact uses.
     */
    private static void wisps(PoseStack pose, MultiBufferSource buffers, Matrix4f inverse, Vec3 camera, Row row, double age) {
        double p = (age - 0.15) / 0.27;
        Vec3 center = Vec3.f_82478_, axis = Vec3.f_82478_;
        for (int i = 0; i < 4; i++) {
            center = center.m_82549_(row.points[i * 2 + 1]);
            axis = axis.m_82549_(row.points[i * 2 + 1].m_82546_(row.points[i * 2]));
        }
        center = center.m_82490_(0.25);
        axis = axis.m_82541_();
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "textures/particle/trail.png")));
        for (int i = 0; i < 4; i++) {
            Vec3 radial = row.points[i * 2 + 1].m_82546_(center).m_82541_();
            Vec3 tangent = axis.m_82537_(radial).m_82541_();
            for (int j = 0; j < 16; j++) {
                for (double[] uv : new double[][]{{j / 16.0, 0}, {j / 16.0, 1}, {(j + 1) / 16.0, 1}, {(j + 1) / 16.0, 0}}) {
                    double u = uv[0], v = uv[1];
                    // Angle starts at 1 rad and advances 0.7 rad over the lifetime.
                    double a = 1 + p * 0.7 - u * 0.5 * (1 - p);
                    double r = 0.52 + p * 0.40 + (v - 0.5) * 0.035 * (1 - p);
                    Vec3 world = center.m_82549_(radial.m_82490_(Math.cos(a) * r))
                            .m_82549_(tangent.m_82490_(Math.sin(a) * r))
                            .m_82549_(axis.m_82490_(0.32 + p * 0.28 - u * 0.08));
                    Vec3 relative = world.m_82546_(camera);
                    org.joml.Vector3f point = inverse.transformPosition(new org.joml.Vector3f(
                            (float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_));
                    // Alpha is sin(πu)·sin(πp)·0.4, fading at both ends of the strip and both ends
                    // of the lifetime; packed light is the constant 0xF000F0.
                    out.m_252986_(pose.m_85850_().m_252922_(), point.x, point.y, point.z)
                            .m_85950_(0.30F, 0.70F, 0.54F, (float) (Math.sin(Math.PI * u)
                                    * Math.sin(Math.PI * p) * 0.4))
                            .m_7421_((float) u, (float) v)
                            .m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_)
                            .m_85969_(0xF000F0)
                            .m_252939_(pose.m_85850_().m_252943_(), 0, 1, 0)
                            .m_5752_();
                }
            }
        }
    }

    /**
     * Clamped smoothstep: smooth(0, 0.14, 0.07) is 0.5. a and b must differ.
     */
    private static double smooth(double a, double b, double v) {
        double x = Math.max(0, Math.min(1, (v - a) / (b - a)));
        return x * x * (3 - 2 * x);
    }

    /**
     * Two opaque triangles, a-b-c and a-c-d; a and b take ca, c and d take cb.
     */
    private static void quad(VertexConsumer out, Matrix4f m, Matrix4f inverse, Vec3 camera, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int ca, int cb) {
        vertex(out, m, inverse, camera, a, ca); vertex(out, m, inverse, camera, b, ca);
        vertex(out, m, inverse, camera, c, cb); vertex(out, m, inverse, camera, a, ca);
        vertex(out, m, inverse, camera, c, cb); vertex(out, m, inverse, camera, d, cb);
    }

    /**
     * Clamps y to [socket.y − 1.05, socket.y]. It then pulls x and z inside a radius interpolated
     * between the edge's lower and upper socket distances from the pivot. For edge 0 those are
     * about 0.120 and 0.039, so at u 0.5 the radius is about 0.079.
     */
    private static org.joml.Vector3f constrainFlowPoint(int edge, boolean tip, org.joml.Vector3f history) {
        org.joml.Vector3f base = SOCKETS[edge * 2];
        org.joml.Vector3f top = SOCKETS[edge * 2 + 1];
        org.joml.Vector3f socket = tip ? top : base;
        float y = Math.max(socket.y - 1.05F, Math.min(socket.y, history.y));
        // A y below the lower socket clamps u to 0, giving the lower socket's radius.
        float u = Math.max(0, Math.min(1, (y - base.y) / (top.y - base.y)));
        float bx = base.x - 0.5125F, bz = base.z - 0.515625F;
        float tx = top.x - 0.5125F, tz = top.z - 0.515625F;
        float radius = (float) Math.hypot(bx + (tx - bx) * u, bz + (tz - bz) * u);
        float x = history.x - 0.5125F, z = history.z - 0.515625F;
        float length = (float) Math.hypot(x, z);
        if (length > radius) {
            float scale = radius / length;
            x *= scale;
            z *= scale;
        }
        return new org.joml.Vector3f(0.5125F + x, y, 0.515625F + z);
    }

    /**
     * Model space goes to view through model, then to a world offset through inverseView, then is
     * made absolute with the camera position.
     */
    private static Vec3 flowWorld(org.joml.Vector3f point, Matrix4f model, Matrix3f inverseView, Vec3 camera) {
        org.joml.Vector3f p = inverseView.transform(model.transformPosition(new org.joml.Vector3f(point)));
        return camera.m_82520_(p.x, p.y, p.z);
    }

    private static void flowQuad(VertexConsumer out, Matrix4f model, Matrix4f inverse, Matrix3f inverseView,
                                 Vec3 camera, Vec3 near, org.joml.Vector3f a, org.joml.Vector3f b,
                                 org.joml.Vector3f c, org.joml.Vector3f d, int ca, int cb) {
        // Points are turned back into world positions so clippedQuad can test them against the
        // camera plane.
        clippedQuad(out, model, inverse, camera, flowWorld(a, model, inverseView, camera),
                flowWorld(b, model, inverseView, camera), flowWorld(c, model, inverseView, camera),
                flowWorld(d, model, inverseView, camera), ca, cb, near);
    }

    private record ClipVertex(Vec3 position, int color) {}

    /**
     * Clips the quad against a plane 0.75 blocks ahead of the camera along normal, keeping points
     * with depth ≥ 0, then draws the remaining polygon as a fan. Alpha comes from each color's top
     * byte.
     */
    private static void clippedQuad(VertexConsumer out, Matrix4f m, Matrix4f inverse, Vec3 camera, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                    int ca, int cb, Vec3 normal) {
        if (normal == null) {
            // Without a near plane the quad is drawn unclipped as two triangles.
            for (ClipVertex v : List.of(new ClipVertex(a, ca), new ClipVertex(b, ca),
                    new ClipVertex(c, cb), new ClipVertex(a, ca), new ClipVertex(c, cb), new ClipVertex(d, cb))) {
                vertex(out, m, inverse, camera, v.position, v.color, v.color >>> 24);
            }
            return;
        }
        List<ClipVertex> polygon = List.of(new ClipVertex(a, ca), new ClipVertex(b, ca),
                new ClipVertex(c, cb), new ClipVertex(d, cb));
        List<ClipVertex> clipped = new ArrayList<>();
        // Starting from the last vertex tests the closing edge d→a first.
        ClipVertex previous = polygon.get(3);
        double previousDepth = previous.position.m_82546_(camera).m_82526_(normal) - 0.75;
        for (ClipVertex current : polygon) {
            double depth = current.position.m_82546_(camera).m_82526_(normal) - 0.75;
            if ((depth >= 0) != (previousDepth >= 0)) {
                // Fraction along previous→current where depth crosses 0. Example: depths 0.3 then
                // −0.1 give f 0.75, and all four channels, alpha included, blend by it.
                double f = previousDepth / (previousDepth - depth);
                int color = 0;
                for (int shift : new int[]{24, 16, 8, 0}) {
                    color |= (int) Math.round((previous.color >>> shift & 0xff) * (1 - f)
                            + (current.color >>> shift & 0xff) * f) << shift;
                }
                clipped.add(new ClipVertex(previous.position.m_165921_(current.position, f), color));
            }
            if (depth >= 0) {
                clipped.add(current);
            }
            previous = current;
            previousDepth = depth;
        }
        // Fewer than three kept vertices means the quad is fully behind the plane and draws
        // nothing.
        for (int i = 1; i + 1 < clipped.size(); i++) {
            for (ClipVertex v : List.of(clipped.get(0), clipped.get(i), clipped.get(i + 1))) {
                vertex(out, m, inverse, camera, v.position, v.color, v.color >>> 24);
            }
        }
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Matrix4f inverse, Vec3 camera, Vec3 p, int color) {
        // Opaque variant, used by quad.
        vertex(out, m, inverse, camera, p, color, 255);
    }

    /**
     * Converts back to the pose-local space, then lets the vertex consumer apply m. Only position
     * and color are written, matching DefaultVertexFormat.f_85815_ used by both types.
     */
    private static void vertex(VertexConsumer out, Matrix4f m, Matrix4f inverse, Vec3 camera, Vec3 p, int color, int alpha) {
        Vec3 relative = p.m_82546_(camera);
        org.joml.Vector3f v = inverse.transformPosition(new org.joml.Vector3f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_));
        out.m_252986_(m, v.x, v.y, v.z).m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha).m_5752_();
    }

    /**
     * Extending RenderType gives access to its protected state constants for building TYPE:
     * triangles, 8192-byte buffer, sorted.
     */
    private static final class FlowType extends RenderType {
        private FlowType() {
            super("gales_spear_flow_unused", DefaultVertexFormat.f_85815_, VertexFormat.Mode.TRIANGLES,
                    256, false, true, () -> {}, () -> {});
        }

        static final RenderType TYPE = RenderType.m_173215_("goeticlegacy_spear_inward_flow",
                DefaultVertexFormat.f_85815_, VertexFormat.Mode.TRIANGLES, 8192, false, true,
                RenderType.CompositeState.m_110628_().m_173292_(FlowType.f_173104_)
                        .m_110685_(FlowType.f_110139_).m_110661_(FlowType.f_110110_)
                        .m_110663_(FlowType.f_110113_).m_110687_(FlowType.f_110115_)
                        .m_110691_(false));
    }

    /**
     * Same layout as FlowType but with other state constants and no sorting.
     */
    private static final class SweepType extends RenderType {
        private SweepType() {
            super("gales_spear_unused", DefaultVertexFormat.f_85815_, VertexFormat.Mode.TRIANGLES,
                    256, false, false, () -> {}, () -> {});
        }

        static final RenderType TYPE = RenderType.m_173215_("goeticlegacy_spear_cut",
                DefaultVertexFormat.f_85815_, VertexFormat.Mode.TRIANGLES, 8192, false, false,
                RenderType.CompositeState.m_110628_().m_173292_(SweepType.f_173104_)
                        .m_110685_(SweepType.f_110134_).m_110661_(SweepType.f_110110_)
                        .m_110663_(SweepType.f_110113_).m_110687_(SweepType.f_110114_)
                        .m_110691_(false));
    }

    /**
     * Drops all tracks, the tracked level and the split models; the next render rebuilds the
     * splits.
     */
    public static void clear() {
        TRACKS.clear();
        world = null;
        source = head = shaft = null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only the level being tracked triggers a reset.
        if (event.getLevel() == world) {
            clear();
        }
    }


    private static ClientLevel world;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != world) {
            clear();
            world = mc.f_91073_;
        }
        // While m_91104_ is true, tracks are neither pruned nor is motion applied.
        if (world == null || mc.m_91104_()) {
            return;
        }
        TRACKS.entrySet().removeIf(e -> {
            // Compares against integer m_46467_; tracks idle for more than 3 ticks go.
            if (world.m_46467_() - e.getValue().time > 3) {
                return true;
            }
            Entity entity = world.m_6815_(e.getValue().entityId);
            // A track also goes when its id no longer resolves to a LivingEntity with the same
            // UUID, or the entity fails m_6084_ or has m_20145_ set.
            return !(entity instanceof LivingEntity living)
                    || !living.m_20148_().equals(e.getKey().owner)
                    || !living.m_6084_() || living.m_20145_();
        });
        LocalPlayer player = mc.f_91074_;
        // Wind motion replaces velocity only for a charging local player clear of each listed
        // state, once m_21252_ reaches 8.
        if (charging(player) && !player.m_20159_() && !player.m_21255_() && !player.m_20069_()
                && !player.m_150110_().f_35935_ && player.m_21252_() >= 8) {
            player.m_20256_(SpearEnhancementMath.windMotion(player.m_20184_(), player.m_20154_(), player.m_20096_()));
        }
    }

    /** Clears cached spear models and trails on resource reload. */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void reload(net.minecraftforge.client.event.RegisterClientReloadListenersEvent event) {
            // The listener queues clear through Minecraft.execute, so the reset runs on the client
            // thread and not the reload thread.
            event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                    manager -> Minecraft.m_91087_().execute(GalesSpearVisuals::clear));
        }
    }

    /**
     * Holds only static members; never instantiated.
     */
    private GalesSpearVisuals() {}
}
