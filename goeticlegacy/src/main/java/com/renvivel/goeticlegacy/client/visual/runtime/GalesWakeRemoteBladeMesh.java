/*
 * Builds and draws wind-blade ribbons for a remote blade. A curved track is sampled once from the
 * current first-person pose for each variant and cached in a map with weak keys. Each frame,
 * render turns that track into quads for every authored slash style and a thin edge highlight.
 * When wake exposure is positive, it also builds a wake that sweeps the track backwards through
 * recorded world positions. Trail keeps that position history, and render records into it before
 * building the wake. emit chooses between the world render type with emitWorld when a shader pack
 * is active, and the mod's ribbon render type with emit otherwise.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeWindBladeShape;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class GalesWakeRemoteBladeMesh {
    /**
     * Tracks hold SEGMENTS + 1 = 49 points, and ribbons have 48 quads.
     */
    private static final int SEGMENTS = 48;
    /**
     * corner / 2 picks sample s or s+1, and corner & 1 picks bottom or top, giving (s,bottom),
     * (s,top), (s+1,top), (s+1,bottom). This is a loop around the quad, which the triangle split
     * in GalesWakeRibbonMaterial.emit relies on.
     */
    private static final int[] CORNERS = {0, 1, 3, 2};
    /**
     * Frame window sampled across the 49 track points, in steps of (TO - FROM) / 48.
     */
    private static final float FROM = 0.233336F;
    private static final float TO = 0.266664F;
    /**
     * Keys are held weakly, so cached tracks go away once a pose object is no longer referenced
     * elsewhere.
     */
    private static final WeakHashMap<GalesWakeFirstPersonPose, Track[]> CACHE = new WeakHashMap<>();
    static final GalesWakeRibbonMaterial.Layer TRAIL_MATERIAL = GalesWakeRibbonMaterial.layer("wind_streak", 0.47F, 0.93F, 0.79F, 0.80F, true);
    static final GalesWakeRibbonMaterial.Layer WAKE_MATERIAL = GalesWakeRibbonMaterial.layer("gales_wake_remote_spine", 1.0F, 1.0F, 1.0F, 1.0F);
    static final GalesWakeRibbonMaterial.Layer EDGE_MATERIAL = GalesWakeRibbonMaterial.layer("slash_wind_core", 0.88F, 1.0F, 0.98F, 1.0F, true);

    /**
     * Keyed by style name; remoteMaterial returns null for any name not listed here.
     */
    private static final Map<String, GalesWakeRibbonMaterial.Layer> REMOTE_MATERIALS =
            Map.of(
                    "tail", GalesWakeRibbonMaterial.layer("slash_wind_soft", 0.13F, 0.46F, 0.35F, 0.42F),
                    "shell", GalesWakeRibbonMaterial.layer("slash_wind_soft", 0.22F, 0.62F, 0.48F, 0.58F),
                    "dark", GalesWakeRibbonMaterial.layer("slash_wind_core", 0.015F, 0.09F, 0.06F, 0.90F),
                    "core", GalesWakeRibbonMaterial.layer("slash_wind_core", 0.69F, 0.98F, 0.86F, 0.80F, true),
                    "streak", GalesWakeRibbonMaterial.layer("wind_streak", 0.28F, 0.70F, 0.54F, 0.65F, true));

    private GalesWakeRemoteBladeMesh() {
    }

    public static void render(
            MultiBufferSource buffers,
            Matrix4f pose,
            int variant,
            float bladeExposure,
            float wakeExposure,
            boolean updateTrail,
            Trail trail,
            Vec3 newTrailPosition,
            float yaw,
            float pitch,
            double partialTick,
            Object level) {
        GalesWakeFirstPersonPose rest = GalesWakeFirstPersonPose.current();
        // Only variants 0 and 1 have cache slots. Nothing is drawn, and the trail is not recorded,
        // when neither exposure is positive or no pose exists.
        if (rest == null || variant < 0 || variant > 1 || bladeExposure <= 0.0F && wakeExposure <= 0.0F) return;
        Track track = track(rest, variant);
        // Boolean.TRUE.equals treats a null result from the detector as no shader pack.
        boolean shaderPack = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
        // Recording happens before the wake is built, so the newest position is already part of
        // the wake.
        if (updateTrail) trail.record(newTrailPosition, partialTick, level);
        if (wakeExposure > 0.0F) {
            List<GalesWakeFirstPersonRibbon.Vertex> wake =
                    wakeVertices(track, trail, newTrailPosition, yaw, pitch, partialTick, wakeExposure);
            if (!wake.isEmpty())
                emit(buffers, pose, wake, WAKE_MATERIAL, shaderPack);
        }
        if (bladeExposure <= 0.0F) return;
        for (GalesWakeAuthoredSlash.Style style : GalesWakeAuthoredSlash.STYLES) {
            GalesWakeRibbonMaterial.Layer material = remoteMaterial(style.name());
            emit(buffers, pose, vertices(track, style, bladeExposure), material, shaderPack);
        }
        emit(buffers, pose, edgeVertices(track, bladeExposure), EDGE_MATERIAL, shaderPack);
    }

    private static void emit(
            MultiBufferSource buffers,
            Matrix4f pose,
            List<GalesWakeFirstPersonRibbon.Vertex> vertices,
            GalesWakeRibbonMaterial.Layer material,
            boolean shaderPack) {
        if (shaderPack)
            GalesWakeRibbonMaterial.emitWorld(
                    buffers.m_6299_(RenderType.m_234338_(material.texture())),
                    pose,
                    vertices,
                    material);
        else
            GalesWakeRibbonMaterial.emit(
                    buffers.m_6299_(ModRenderTypes.galesWakeRibbon(material.texture(), material.additive())),
                    pose,
                    vertices,
                    material);
    }

    static GalesWakeRibbonMaterial.Layer remoteMaterial(String style) {
        return REMOTE_MATERIALS.get(style);
    }

    /**
     * The track is sampled lazily on first use for each pose and variant, then reused on later
     * calls.
     */
    static Track track(GalesWakeFirstPersonPose rest, int variant) {
        Track[] tracks = CACHE.computeIfAbsent(rest, key -> new Track[2]);
        if (tracks[variant] == null) tracks[variant] = sample(rest, variant);
        return tracks[variant];
    }

    /**
     * For each of 49 frames, the blade root and tip are transformed by model 3 + variant. The x
     * axis is mirrored, and a point 60% of the way along the tail-to-tip offset is taken. The bend
     * of that path away from its straight chord shapes the z depth of a diagonal stroke. The
     * stroke's length comes from GalesWakeWindBladeShape.lateral.
     */
    private static Track sample(GalesWakeFirstPersonPose rest, int variant) {
        Vector3f[] line = new Vector3f[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            float frame = FROM + (TO - FROM) * i / SEGMENTS;
            Matrix4f matrix = rest.bladeModelMatrix(3 + variant, frame, false);
            Vector3f worldTail = matrix.transformPosition(GalesWakeBladeGeometry.root());
            Vector3f worldTip = matrix.transformPosition(GalesWakeBladeGeometry.tip());
            Vector3f entityTail = new Vector3f(-worldTail.x, worldTail.y, 0.0F);
            Vector3f entityTip = new Vector3f(worldTail.x - worldTip.x, worldTip.y - worldTail.y, 0.0F);
            line[i] = entityTail.fma(0.60F, entityTip);
        }
        Vector3f start = line[0];
        Vector3f end = line[SEGMENTS];
        Vector3f travel = new Vector3f(end).sub(start);
        // The chord length is floored at 0.25. For a chord of length 0.1, dividing by 0.25 gives a
        // normal of length 0.4 rather than a huge one.
        float length = Math.max(0.25F, travel.length());
        Vector3f normal = new Vector3f(-travel.y, travel.x, 0.0F).div(length);
        float[] bend = new float[SEGMENTS + 1];
        float maximum = 0.0F;
        for (int i = 0; i <= SEGMENTS; i++) {
            Vector3f positioned = new Vector3f(start).fma((float) i / SEGMENTS, travel);
            // bend is the signed offset of each sampled point from the matching point on the
            // chord, measured along the chord normal.
            bend[i] = new Vector3f(line[i]).sub(positioned).dot(normal);
            maximum = Math.max(maximum, Math.abs(bend[i]));
        }
        // Variant 0 strokes along (-1,1) and variant 1 along (1,1); width is the stroke rotated a
        // quarter turn in the xy plane.
        Vector3f stroke = variant == 0 ? new Vector3f(-1.0F, 1.0F, 0.0F) : new Vector3f(1.0F, 1.0F, 0.0F);
        stroke.normalize();
        Vector3f width = new Vector3f(-stroke.y, stroke.x, 0.0F);
        Vector3f[] inner = new Vector3f[SEGMENTS + 1];
        Vector3f[] outer = new Vector3f[SEGMENTS + 1];
        float[] distances = new float[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            // Bend is scaled so that the largest bend maps to 0.16 once it reaches 0.25. For bend
            // 0.05 and maximum 0.1, the divisor is max(0.25, 0.1) = 0.25, giving 0.032. For bend
            // 0.5 and maximum 0.5, the result is 0.16.
            float curvature = 0.16F * bend[i] / Math.max(0.25F, maximum);
            outer[i] = new Vector3f(stroke)
                    .mul((float) GalesWakeWindBladeShape.lateral(i))
                    .add(0.0F, 0.0F, (float) GalesWakeWindBladeShape.outerDepth(i) + curvature);
            // Inner points sit at the same xy as outer points and differ only in z, by innerDepth
            // - outerDepth.
            inner[i] = new Vector3f(outer[i])
                    .add(0.0F, 0.0F, (float) (GalesWakeWindBladeShape.innerDepth(i) - GalesWakeWindBladeShape.outerDepth(i)));
            // distances holds the cumulative length along the outer edge, used later to normalise
            // u.
            if (i > 0) distances[i] = distances[i - 1] + outer[i].distance(outer[i - 1]);
        }
        // planeNormal receives the width vector and strandWidth receives the stroke direction.
        return new Track(inner, outer, width, stroke, distances);
    }

    /**
     * Builds one quad per segment between two fractions of the inner-to-outer span given by
     * remoteBand. u is the arc-length fraction and v is 0 or 1. Alpha fades in over the first 3.5%
     * and out over the last 3.5%; for example, u = 0.02 gives smooth ≈ 0.61 times exposure.
     */
    static List<GalesWakeFirstPersonRibbon.Vertex> vertices(
            Track track,
            GalesWakeAuthoredSlash.Style style,
            float exposure) {
        ArrayList<GalesWakeFirstPersonRibbon.Vertex> vertices = new ArrayList<>(SEGMENTS * 4);
        // The floor keeps u finite if the track has zero length.
        float length = Math.max(0.00001F, track.distances[SEGMENTS]);
        float[] band = remoteBand(style.name());
        for (int segment = 0; segment < SEGMENTS; segment++) {
            for (int corner : CORNERS) {
                int sample = segment + (corner / 2);
                boolean top = (corner & 1) == 1;
                float u = (float) sample / SEGMENTS;
                float envelope = exposure * smooth(0.0F, 0.035F, u) * (1.0F - smooth(0.965F, 1.0F, u));
                Vector3f position = new Vector3f(track.inner[sample])
                        .lerp(track.outer[sample], top ? band[1] : band[0]);
                vertices.add(new GalesWakeFirstPersonRibbon.Vertex(
                        position,
                        track.distances[sample] / length,
                        top ? 1.0F : 0.0F,
                        envelope));
            }
        }
        return vertices;
    }

    /**
     * Clamped smoothstep: 0 at or below a, 1 at or above b. It needs a < b.
     */
    private static float smooth(float a, float b, float x) {
        float unclamped = Math.max(0.0F, Math.min(1.0F, (x - a) / (b - a)));
        return unclamped * unclamped * (3.0F - 2.0F * unclamped);
    }

    /**
     * Pairs are the inner-to-outer fractions for the bottom and top edge of each style; an unknown
     * name gets 0.12–0.70.
     */
    private static float[] remoteBand(String style) {
        return switch (style) {
            case "tail" -> new float[] {0.02F, 0.68F};
            case "shell" -> new float[] {0.12F, 0.92F};
            case "dark" -> new float[] {0.04F, 0.48F};
            case "core" -> new float[] {0.73F, 1.0F};
            case "streak" -> new float[] {0.66F, 0.96F};
            default -> new float[] {0.12F, 0.70F};
        };
    }

    /**
     * A narrow strip from 0.91 to 1.0 of the inner-to-outer span, with v fixed between 0.68 and
     * 0.76. It fades over 4.5% at each end.
     */
    static List<GalesWakeFirstPersonRibbon.Vertex> edgeVertices(Track track, float exposure) {
        ArrayList<GalesWakeFirstPersonRibbon.Vertex> vertices = new ArrayList<>(SEGMENTS * 4);
        float length = Math.max(0.00001F, track.distances[SEGMENTS]);
        for (int segment = 0; segment < SEGMENTS; segment++)
            for (int corner : CORNERS) {
                int sample = segment + (corner / 2);
                boolean top = (corner & 1) == 1;
                float u = (float) sample / SEGMENTS;
                float envelope = exposure * smooth(0.0F, 0.045F, u) * (1.0F - smooth(0.955F, 1.0F, u));
                Vector3f position = new Vector3f(track.inner[sample]).lerp(track.outer[sample], top ? 1.0F : 0.91F);
                vertices.add(new GalesWakeFirstPersonRibbon.Vertex(position, track.distances[sample] / length, top ? 0.76F : 0.68F, envelope));
            }
        return vertices;
    }

    /**
     * Needs at least two samples. Each adjacent pair of samples, from newest back to oldest,
     * yields 12 quads over track points 0, 4, … 48. The newer sample's row and the older sample's
     * row are joined in loop order.
     */
    static List<GalesWakeFirstPersonRibbon.Vertex> wakeVertices(
            Track track,
            Trail trail,
            Vec3 viewer,
            float yaw,
            float pitch,
            double partialTick,
            float exposure) {
        if (trail.samples.size() < 2) return List.of();
        // This is the inverse of the yaw/pitch rotation, so world offsets are turned into the
        // ribbon's local frame.
        Matrix4f localFromWorld = new Matrix4f()
                .rotateY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(pitch))
                .invert();
        ArrayList<GalesWakeFirstPersonRibbon.Vertex> vertices = new ArrayList<>();
        // The age of the oldest sample is capped at 8, matching the wake's full age range.
        float tailAge = Math.min(8.0F, (float) (partialTick - trail.samples.get(0).time));
        for (int recent = trail.samples.size() - 1; recent > 0; recent--) {
            Sample newer = trail.samples.get(recent);
            Sample older = trail.samples.get(recent - 1);
            float newerAge = Math.max(0.0F, (float) (partialTick - newer.time));
            float olderAge = Math.min(8.0F, (float) (partialTick - older.time));
            // Once both ages are clamped, for example both at 8, a pair would be flat and is
            // skipped.
            if (olderAge <= newerAge) continue;
            // Stepping by 4 stops at 44, so sample + 4 reaches 48, the last track point.
            for (int sample = 0; sample < SEGMENTS; sample += 4) {
                vertices.add(wakeVertex(track, sample, newer, viewer, localFromWorld, newerAge, tailAge, partialTick, exposure));
                vertices.add(wakeVertex(track, sample + 4, newer, viewer, localFromWorld, newerAge, tailAge, partialTick, exposure));
                vertices.add(wakeVertex(track, sample + 4, older, viewer, localFromWorld, olderAge, tailAge, partialTick, exposure));
                vertices.add(wakeVertex(track, sample, older, viewer, localFromWorld, olderAge, tailAge, partialTick, exposure));
            }
        }
        return vertices;
    }

    private static GalesWakeFirstPersonRibbon.Vertex wakeVertex(
            Track track,
            int sample,
            Sample origin,
            Vec3 viewer,
            Matrix4f localFromWorld,
            float age,
            float tailAge,
            double partialTick,
            float exposure) {
        // progress runs 0 to 1 over 8 age units, and fade drops from 0.62 onward. arrival is 0 at
        // the oldest sample and reaches 1 once 1.25 units younger, so the wake's tail fades in. At
        // age 4, progress is 0.5, fade is 1, and the point is pushed 0.4 along planeNormal.
        float progress = age / 8.0F;
        float fade = 1.0F - smooth(0.62F, 1.0F, progress);
        float arrival = smooth(0.0F, 1.0F, (tailAge - age) / 1.25F);
        Vector3f point = localTrailPoint(track.inner[sample], origin.position, viewer, localFromWorld)
                .fma(0.80F * progress, track.planeNormal);
        return new GalesWakeFirstPersonRibbon.Vertex(
                point,
                progress * 2.0F - (float) partialTick * 0.22F,
                (float) sample / SEGMENTS,
                exposure * fade * arrival);
    }

    /**
     * Draws three strands from outer points 9, 24 and 39, each with its own strength, joining
     * consecutive trail samples. Each quad's half-width is 0.08 times the square root of that
     * end's opacity, and v spans 0.28–0.58.
     */
    static List<GalesWakeFirstPersonRibbon.Vertex> trailVertices(
            Track track,
            Trail trail,
            Vec3 viewer,
            float yaw,
            float pitch,
            double partialTick,
            float exposure) {
        if (trail.samples.size() < 2) return List.of();
        Matrix4f localFromWorld = new Matrix4f()
                .rotateY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(pitch))
                .invert();
        ArrayList<GalesWakeFirstPersonRibbon.Vertex> vertices = new ArrayList<>();
        int[] anchors = {9, 24, 39};
        float[] strengths = {0.65F, 0.85F, 0.56F};
        for (int strand = 0; strand < anchors.length; strand++) {
            Vector3f anchor = track.outer[anchors[strand]];
            for (int index = 0; index < trail.samples.size() - 1; index++) {
                // Leave periodic gaps in each strand, except near the newest samples
                if ((index + strand * 3) % 9 == 0 && index < trail.samples.size() - 3) continue;
                Sample origin = trail.samples.get(index);
                Sample destination = trail.samples.get(index + 1);
                float firstOpacity = trailAlpha(partialTick - origin.time, strengths[strand], exposure);
                float secondOpacity = trailAlpha(partialTick - destination.time, strengths[strand], exposure);
                if (firstOpacity <= 0.0F && secondOpacity <= 0.0F) continue;
                Vector3f first = localTrailPoint(anchor, origin.position, viewer, localFromWorld);
                Vector3f second = localTrailPoint(anchor, destination.position, viewer, localFromWorld);
                // u goes from 0.85 at age 0 down to 0.15 at age 3.
                float firstDistance = 0.15F + 0.70F * (1.0F - (float) (partialTick - origin.time) / 3.0F);
                float secondDistance = 0.15F + 0.70F * (1.0F - (float) (partialTick - destination.time) / 3.0F);
                float firstWidth = 0.08F * (float) Math.sqrt(firstOpacity);
                float secondWidth = 0.08F * (float) Math.sqrt(secondOpacity);
                vertices.add(new GalesWakeFirstPersonRibbon.Vertex(new Vector3f(first).fma(-firstWidth, track.strandWidth), firstDistance, 0.28F, firstOpacity));
                vertices.add(new GalesWakeFirstPersonRibbon.Vertex(new Vector3f(first).fma(firstWidth, track.strandWidth), firstDistance, 0.58F, firstOpacity));
                vertices.add(new GalesWakeFirstPersonRibbon.Vertex(new Vector3f(second).fma(secondWidth, track.strandWidth), secondDistance, 0.58F, secondOpacity));
                vertices.add(new GalesWakeFirstPersonRibbon.Vertex(new Vector3f(second).fma(-secondWidth, track.strandWidth), secondDistance, 0.28F, secondOpacity));
            }
        }
        return vertices;
    }

    /**
     * The recorded position's offset from the camera is rotated into the local frame and added to
     * the track anchor.
     */
    private static Vector3f localTrailPoint(
            Vector3f remoteAnchor,
            Vec3 previous,
            Vec3 camera,
            Matrix4f localFromWorld) {
        Vector3f displacement =
                new Vector3f(
                        (float) (previous.f_82479_ - camera.f_82479_),
                        (float) (previous.f_82480_ - camera.f_82480_),
                        (float) (previous.f_82481_ - camera.f_82481_));
        displacement = localFromWorld.transformDirection(displacement);
        return new Vector3f(remoteAnchor).add(displacement);
    }

    /**
     * Quadratic fade over 3 age units: age 1.5 gives time 0.5 and alpha 0.25 × strength ×
     * exposure.
     */
    private static float trailAlpha(double age, float trailStrength, float exposure) {
        float time = (float) Math.max(0.0, Math.min(1.0, 1.0 - age / 3.0));
        return exposure * trailStrength * time * time;
    }

    record Track(
            Vector3f[] inner,
            Vector3f[] outer,
            Vector3f planeNormal,
            Vector3f strandWidth,
            float[] distances) {
    }

    private record Sample(Vec3 position, double time) {
    }

    /**
     * Short history of positions and times, reset when the level object changes.
     */
    public static final class Trail {
        private static final int MAX_SAMPLES = 28;
        private final List<Sample> samples = new ArrayList<>();
        private WeakReference<Object> world;

        /**
         * The history is cleared when a different level object is passed (compared by identity),
         * when time goes backwards, when time jumps by more than 2.5, or when m_82554_ from the
         * newest sample exceeds 2.5.
         */
        public void record(Vec3 newPosition, double time, Object level) {
            if (world == null || world.get() != level) {
                samples.clear();
                world = new WeakReference<>(level);
            }
            if (!samples.isEmpty()) {
                Sample newest = samples.get(samples.size() - 1);
                if (time < newest.time || time - newest.time > 2.5 || newPosition.m_82554_(newest.position) > 2.5)
                    samples.clear();
            }
            Sample candidate = new Sample(newPosition, time);
            if (samples.isEmpty()) {
                samples.add(candidate);
            } else if (samples.size() == 1) {
                if (newPosition.m_82554_(samples.get(0).position) > 1.0E-4) samples.add(candidate);
                else samples.set(0, candidate);
            } else {
                // The last sample follows the current position until it is at least 0.45 from the
                // one before it. Only then is it kept and a new one added, so earlier samples stay
                // spaced apart.
                Vec3 previous = samples.get(samples.size() - 2).position;
                if (newPosition.m_82554_(previous) >= 0.45) samples.add(candidate);
                else samples.set(samples.size() - 1, candidate);
            }
            // The oldest samples are dropped while there are more than 28, while the oldest is
            // over 8 time units old, or while it is over 10 away; at least one sample always
            // remains.
            while (samples.size() > 1
                    && (samples.size() > MAX_SAMPLES
                    || time - samples.get(0).time > 8.0
                    || newPosition.m_82554_(samples.get(0).position) > 10.0)) samples.remove(0);
        }

        int size() {
            return samples.size();
        }

        /**
         * True as soon as the box around any sample, grown with m_82400_(4.0), passes the frustum
         * test; false for an empty history.
         */
        public boolean visibleIn(Frustum frustum) {
            for (Sample sample : samples)
                if (frustum.m_113029_(new AABB(sample.position, sample.position).m_82400_(4.0)))
                    return true;
            return false;
        }
    }
}
