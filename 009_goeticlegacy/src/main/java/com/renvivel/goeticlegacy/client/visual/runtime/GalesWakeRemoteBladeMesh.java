/*
 * Builds ribbon quads for a blade slash drawn away from the first-person view and sends them to
 * vertex buffers. A Track holds inner and outer edge points, a plane normal, a strand width
 * direction and cumulative outer-edge distances. It is either one fixed flat shape or is sampled
 * once per rig and variant and then cached. render picks the track and can record the caster's
 * position into a Trail first. It then emits the wake, one layer per authored style, and the edge
 * strip. Vertex lists are flat runs of four corners per quad, which GalesWakeRibbonMaterial writes
 * as triangles or as quads depending on whether a shader pack is reported active.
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

/** Renders the Authored-Slash strands, edge and wake trail as ribbons along a track sampled from the first-person rig. */
public final class GalesWakeRemoteBladeMesh {
    /**
     * Number of quads along a track; every per-point array holds SEGMENTS + 1 entries, indexed 0
     * to SEGMENTS.
     */
    private static final int SEGMENTS = 48;
    /**
     * Bit 0 of a corner code selects the outer edge and corner / 2 adds one to the sample index,
     * so 0,1,3,2 walks inner-i, outer-i, outer-(i+1), inner-(i+1) around the quad.
     */
    private static final int[] CORNERS = {0, 1, 3, 2};
    /**
     * The 49 rig samples are spaced evenly from FROM to TO.
     */
    private static final float FROM = 0.233336F;
    private static final float TO = 0.266664F;
    /**
     * Sampled tracks per rig, with one slot each for variants 0 and 1; weak keys let an entry go
     * once its rig is no longer strongly reachable.
     */
    private static final WeakHashMap<GalesWakeFirstPersonPose, Track[]> CACHE = new WeakHashMap<>();
    /**
     * Variant 2 shares this single track, which needs no rig, so it is built once when the class
     * initialises.
     */
    private static final Track FLAT_TRACK = flatTrack();

    /**
     * distances[i] is the path length along outer from sample 0 to i, so distances[SEGMENTS] is
     * the total used to normalise u; planeNormal pushes the wake aside with age and strandWidth
     * widens trail strands.
     */
    record Track(Vector3f[] inner, Vector3f[] outer, Vector3f planeNormal, Vector3f strandWidth, float[] distances) {
    }

    private GalesWakeRemoteBladeMesh() {
    }

    /**
     * Same as the full overload with enchanted false, so the unchanged palette is used.
     */
    public static void render(MultiBufferSource buffers, Matrix4f pose, int variant, float bladeFade, float wakeFade,
            boolean recordTrail, Trail trail, Vec3 position, float yaw, float pitch, double time, Object world) {
        render(buffers, pose, variant, bladeFade, wakeFade, recordTrail, trail, position, yaw, pitch, time, world, false);
    }

    public static void render(MultiBufferSource buffers, Matrix4f pose, int variant, float bladeFade, float wakeFade,
            boolean recordTrail, Trail trail, Vec3 position, float yaw, float pitch, double time, Object world, boolean enchanted) {
        GalesWakeFirstPersonPose rig = GalesWakeFirstPersonPose.current();
        // Nothing is drawn for variants outside 0 to 2, for variants 0 and 1 when no rig is
        // current (they need one for sampling), or when both fades are zero or below.
        if (variant < 0 || variant > 2 || rig == null && variant != 2 || bladeFade <= 0F && wakeFade <= 0F) return;
        Track track = track(rig, variant);
        boolean shaderPack = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
        // Recording comes before the wake is built, so the current position is part of the samples
        // the wake reads.
        if (recordTrail) trail.record(position, time, world);
        if (wakeFade > 0F) {
            var wake = wakeVertices(track, trail, position, yaw, pitch, time, wakeFade);
            // The wake list is empty when the trail holds fewer than two samples or no pair
            // qualifies.
            if (!wake.isEmpty()) emit(buffers, pose, wake, WAKE_MATERIAL, shaderPack, enchanted);
        }
        // A wake can still be drawn on its own after the blade has faded out.
        if (bladeFade <= 0F) return;
        // One ribbon per style, each with the band remoteBand gives it and its own material,
        // emitted in the order of STYLES.
        for (GalesWakeAuthoredSlash.Style style : GalesWakeAuthoredSlash.STYLES) {
            var layer = remoteMaterial(style.name());
            emit(buffers, pose, vertices(track, style, bladeFade), layer, shaderPack, enchanted);
        }
        // The bright edge strip is emitted after all style layers.
        emit(buffers, pose, edgeVertices(track, bladeFade), EDGE_MATERIAL, shaderPack, enchanted);
    }

    private static void emit(MultiBufferSource buffers, Matrix4f pose, List<GalesWakeFirstPersonRibbon.Vertex> vertices,
            GalesWakeRibbonMaterial.Layer layer, boolean shaderPack, boolean enchanted) {
        // The enchanted flag only remixes the colour; texture, opacity and the additive flag stay.
        layer = GalesWakeRibbonMaterial.palette(layer, enchanted);
        // With a shader pack active, quads go through a built-in render type with normals, overlay
        // and light set; otherwise the mod's ribbon type, which also takes the additive flag,
        // receives each quad as two triangles.
        if (shaderPack) GalesWakeRibbonMaterial.emitWorld(buffers.m_6299_(RenderType.m_234338_(layer.texture())),
                pose, vertices, layer);
        else GalesWakeRibbonMaterial.emit(buffers.m_6299_(ModRenderTypes.galesWakeRibbon(layer.texture(), layer.additive())),
                pose, vertices, layer);
    }

    static final GalesWakeRibbonMaterial.Layer TRAIL_MATERIAL =
            GalesWakeRibbonMaterial.layer("wind_streak", 0.47F, 0.93F, 0.79F, 0.8F, true);
    static final GalesWakeRibbonMaterial.Layer WAKE_MATERIAL =
            GalesWakeRibbonMaterial.layer("gales_wake_remote_spine", 1F, 1F, 1F, 1F);
    static final GalesWakeRibbonMaterial.Layer EDGE_MATERIAL =
            GalesWakeRibbonMaterial.layer("slash_wind_core", 0.88F, 1F, 0.98F, 1F, true);
    /**
     * Keys match the style names that remoteBand switches on.
     */
    private static final Map<String, GalesWakeRibbonMaterial.Layer> REMOTE_MATERIALS = Map.of(
            "tail", GalesWakeRibbonMaterial.layer("slash_wind_soft", 0.13F, 0.46F, 0.35F, 0.42F),
            "shell", GalesWakeRibbonMaterial.layer("slash_wind_soft", 0.22F, 0.62F, 0.48F, 0.58F),
            "dark", GalesWakeRibbonMaterial.layer("slash_wind_core", 0.015F, 0.09F, 0.06F, 0.9F),
            "core", GalesWakeRibbonMaterial.layer("slash_wind_core", 0.69F, 0.98F, 0.86F, 0.8F, true),
            "streak", GalesWakeRibbonMaterial.layer("wind_streak", 0.28F, 0.7F, 0.54F, 0.65F, true));

    static GalesWakeRibbonMaterial.Layer remoteMaterial(String name) {
        return REMOTE_MATERIALS.get(name);
    }

    /**
     * Variant 2 ignores the rig; otherwise the track for this rig and variant is sampled on first
     * use and stored in the rig's two-slot array, so later frames reuse it, which requires variant
     * 0 or 1 here.
     */
    static Track track(GalesWakeFirstPersonPose rig, int variant) {
        if (variant == 2) return FLAT_TRACK;
        Track[] tracks = CACHE.computeIfAbsent(rig, ignored -> new Track[2]);
        if (tracks[variant] == null) tracks[variant] = sample(rig, variant);
        return tracks[variant];
    }

    /**
     * Lays the blade shape flat in the plane y = 0, with lateral on x and the two depths on z, so
     * the plane normal is +y and strands widen along +x.
     */
    private static Track flatTrack() {
        Vector3f[] inner = new Vector3f[SEGMENTS + 1];
        Vector3f[] outer = new Vector3f[SEGMENTS + 1];
        float[] distances = new float[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            float lateral = (float) GalesWakeWindBladeShape.lateral(i);
            inner[i] = new Vector3f(lateral, 0F, (float) GalesWakeWindBladeShape.innerDepth(i));
            outer[i] = new Vector3f(lateral, 0F, (float) GalesWakeWindBladeShape.outerDepth(i));
            // Cumulative length along the outer edge; distances[0] stays 0 from array
            // initialisation.
            if (i > 0) distances[i] = distances[i - 1] + outer[i].distance(outer[i - 1]);
        }
        return new Track(inner, outer, new Vector3f(0F, 1F, 0F), new Vector3f(1F, 0F, 0F), distances);
    }

    private static Track sample(GalesWakeFirstPersonPose rig, int variant) {
        // Samples the rig's blade model between FROM and TO to recover the authored stroke shape.
        Vector3f[] authored = new Vector3f[SEGMENTS + 1];
        float[] distances = new float[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            // bladeModelMatrix receives variant + 3, so 3 or 4, and a fraction running from FROM
            // at i = 0 to TO at i = 48.
            Matrix4f matrix = rig.bladeModelMatrix(variant + 3, FROM + (TO - FROM) * i / SEGMENTS, false);
            Vector3f root = matrix.transformPosition(GalesWakeBladeGeometry.root());
            Vector3f tip = matrix.transformPosition(GalesWakeBladeGeometry.tip());
            // The point 60% of the way from root to tip in the xy plane, with its x negated and z
            // set to 0.
            authored[i] = new Vector3f(-root.x, root.y, 0F)
                    .fma(0.6F, new Vector3f(root.x - tip.x, tip.y - root.y, 0F));
        }

        Vector3f sourceStart = authored[0];
        Vector3f sourceEnd = authored[SEGMENTS];
        Vector3f sourceStroke = new Vector3f(sourceEnd).sub(sourceStart);
        // Clamped at 0.25 so a very short or zero-length stroke cannot blow up the normal; such a
        // normal then has length below 1.
        float sourceLength = Math.max(0.25F, sourceStroke.length());
        // Perpendicular to the straight stroke, rotated 90 degrees counterclockwise in the xy
        // plane.
        Vector3f sourceNormal = new Vector3f(-sourceStroke.y, sourceStroke.x, 0F).div(sourceLength);
        float[] bends = new float[SEGMENTS + 1];
        float maxBend = 0F;
        for (int i = 0; i <= SEGMENTS; i++) {
            Vector3f line = new Vector3f(sourceStart).fma((float) i / SEGMENTS, sourceStroke);
            // Signed distance of each authored point from the straight chord; both end samples
            // give 0 because the chord runs through them.
            bends[i] = new Vector3f(authored[i]).sub(line).dot(sourceNormal);
            maxBend = Math.max(maxBend, Math.abs(bends[i]));
        }

        // Variant 0 takes the up-left diagonal and variant 1 the up-right; after normalising each
        // component is about 0.707.
        Vector3f diagonal = variant == 0 ? new Vector3f(-1F, 1F, 0F) : new Vector3f(1F, 1F, 0F);
        diagonal.normalize();
        // In-plane normal: for variant 1, (0.707, 0.707) gives (-0.707, 0.707).
        Vector3f planeNormal = new Vector3f(-diagonal.y, diagonal.x, 0F);
        Vector3f[] inner = new Vector3f[SEGMENTS + 1];
        Vector3f[] outer = new Vector3f[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            // Preserve the authored rise/fall while keeping every point on the diagonal plane.
            float authoredBend = 0.16F * bends[i] / Math.max(0.25F, maxBend);
            outer[i] = new Vector3f(diagonal).mul((float) GalesWakeWindBladeShape.lateral(i))
                    .add(0F, 0F, (float) GalesWakeWindBladeShape.outerDepth(i) + authoredBend);
            // Inner shares the outer point's lateral position and bend and is offset in z by
            // innerDepth minus outerDepth.
            inner[i] = new Vector3f(outer[i]).add(0F, 0F,
                    (float) (GalesWakeWindBladeShape.innerDepth(i) - GalesWakeWindBladeShape.outerDepth(i)));
            if (i > 0) distances[i] = distances[i - 1] + outer[i].distance(outer[i - 1]);
        }
        // The diagonal serves as strandWidth, so trail strands widen along the stroke's lateral
        // direction.
        return new Track(inner, outer, planeNormal, diagonal, distances);
    }

    /**
     * Builds 48 quads of four vertices spanning the style's band between inner (0) and outer (1);
     * u is the distance fraction along the outer edge, v is 0 on the band's inner side and 1 on
     * its outer side.
     */
    static List<GalesWakeFirstPersonRibbon.Vertex> vertices(Track track, GalesWakeAuthoredSlash.Style style, float fade) {
        var result = new ArrayList<GalesWakeFirstPersonRibbon.Vertex>(SEGMENTS * 4);
        // Floor keeps the divide finite if all outer points coincide.
        float length = Math.max(0.00001F, track.distances[SEGMENTS]);
        float[] band = remoteBand(style.name());
        for (int i = 0; i < SEGMENTS; i++) {
            for (int corner : CORNERS) {
                int sample = i + (corner / 2);
                boolean outer = (corner & 1) == 1;
                float stroke = sample / (float) SEGMENTS;
                // Both ends taper over 3.5% of the stroke; at sample 1, stroke 0.0208 gives t =
                // 0.595 and smooth about 0.641, so alpha is 0.641 times fade.
                float alpha = fade * smooth(0F, 0.035F, stroke) * (1F - smooth(0.965F, 1F, stroke));
                float radius = outer ? band[1] : band[0];
                Vector3f point = new Vector3f(track.inner[sample]).lerp(track.outer[sample], radius);
                result.add(new GalesWakeFirstPersonRibbon.Vertex(point, track.distances[sample] / length,
                        outer ? 1F : 0F, alpha));
            }
        }
        return result;
    }

    /**
     * Smoothstep: clamps (value - a) / (b - a) to [0, 1] and maps t to 3t² - 2t³, so 0 at a, 1 at
     * b and 0.5 midway; a and b must differ.
     */
    private static float smooth(float a, float b, float value) {
        float t = Math.max(0F, Math.min(1F, (value - a) / (b - a)));
        return t * t * (3F - 2F * t);
    }

    /**
     * Lerp factors from inner to outer edge for the band's inner and outer sides; any other name
     * falls back to 0.12 to 0.7.
     */
    private static float[] remoteBand(String name) {
        return switch (name) {
            case "tail" -> new float[]{0.02F, 0.68F};
            case "shell" -> new float[]{0.12F, 0.92F};
            case "dark" -> new float[]{0.04F, 0.48F};
            case "core" -> new float[]{0.73F, 1F};
            case "streak" -> new float[]{0.66F, 0.96F};
            default -> new float[]{0.12F, 0.7F};
        };
    }

    /**
     * Thin strip from 91% of the way to the outer edge out to the edge itself, with v fixed at
     * 0.68 and 0.76 so the texture is read from a narrow band; ends taper over 4.5%.
     */
    static List<GalesWakeFirstPersonRibbon.Vertex> edgeVertices(Track track, float fade) {
        var result = new ArrayList<GalesWakeFirstPersonRibbon.Vertex>(SEGMENTS * 4);
        float length = Math.max(0.00001F, track.distances[SEGMENTS]);
        for (int i = 0; i < SEGMENTS; i++) {
            for (int corner : CORNERS) {
                int sample = i + (corner / 2);
                boolean outer = (corner & 1) == 1;
                float stroke = sample / (float) SEGMENTS;
                float alpha = fade * smooth(0F, 0.045F, stroke) * (1F - smooth(0.955F, 1F, stroke));
                Vector3f point = new Vector3f(track.inner[sample]).lerp(track.outer[sample], outer ? 1F : 0.91F);
                result.add(new GalesWakeFirstPersonRibbon.Vertex(point, track.distances[sample] / length,
                        outer ? 0.76F : 0.68F, alpha));
            }
        }
        return result;
    }

    /**
     * Sweeps the track's inner edge back through the trail, newest pair first, adding 12 quads per
     * pair that join the edge as placed at the newer and older sample; ages cap at 8, so a pair
     * whose newer age is 8 or more is skipped.
     */
    static List<GalesWakeFirstPersonRibbon.Vertex> wakeVertices(Track track, Trail trail, Vec3 position,
            float yaw, float pitch, double time, float fade) {
        if (trail.samples.size() < 2) return List.of();
        // Inverse of the yaw-then-pitch rotation, turning world offsets into the frame the track
        // is drawn in.
        Matrix4f inverse = new Matrix4f().rotateY((float) Math.toRadians(-yaw)).rotateX((float) Math.toRadians(pitch)).invert();
        var result = new ArrayList<GalesWakeFirstPersonRibbon.Vertex>();
        // Age of the oldest sample, capped at 8, so the wake fades in near its tail.
        float tailAge = Math.min(8F, (float) (time - trail.samples.get(0).time));
        for (int i = trail.samples.size() - 1; i > 0; i--) {
            Sample newer = trail.samples.get(i);
            Sample older = trail.samples.get(i - 1);
            float nearAge = Math.max(0F, (float) (time - newer.time));
            float farAge = Math.min(8F, (float) (time - older.time));
            // Also skips pairs whose two samples have the same time.
            if (farAge <= nearAge) continue;
            // Steps of 4 from 0 to 44, so sample + 4 reaches exactly SEGMENTS.
            for (int sample = 0; sample < SEGMENTS; sample += 4) {
                result.add(wakeVertex(track, sample, newer, position, inverse, nearAge, tailAge, time, fade));
                result.add(wakeVertex(track, sample + 4, newer, position, inverse, nearAge, tailAge, time, fade));
                result.add(wakeVertex(track, sample + 4, older, position, inverse, farAge, tailAge, time, fade));
                result.add(wakeVertex(track, sample, older, position, inverse, farAge, tailAge, time, fade));
            }
        }
        return result;
    }

    private static GalesWakeFirstPersonRibbon.Vertex wakeVertex(Track track, int sample, Sample history,
            Vec3 current, Matrix4f inverse, float age, float tailAge, double time, float fade) {
        // progress runs 0 to 1 over 8 of age; for tailAge 8 and age 7.5 the end fade gives about
        // 0.072 and the tail fade smooth(0.4) = 0.352, so alpha is about 0.025 times fade.
        float progress = age / 8F;
        float alpha = fade * (1F - smooth(0.62F, 1F, progress))
                * smooth(0F, 1F, (tailAge - age) / 1.25F);
        // Older points drift up to 0.8 along planeNormal at progress 1.
        Vector3f point = localTrailPoint(track.inner[sample], history.position, current, inverse)
                .fma(0.8F * progress, track.planeNormal());
        // u scrolls with time at 0.22 per unit on top of twice the progress; v follows position
        // along the track.
        return new GalesWakeFirstPersonRibbon.Vertex(point, progress * 2F - (float) time * 0.22F,
                sample / (float) SEGMENTS, alpha);
    }

    /**
     * Three strands hang from outer samples 9, 24 and 39 and follow the trail history; each quad
     * joins two neighbouring samples and is 0.08 times the square root of its alpha wide on each
     * side along strandWidth.
     */
    static List<GalesWakeFirstPersonRibbon.Vertex> trailVertices(Track track, Trail trail, Vec3 position,
            float yaw, float pitch, double time, float fade) {
        if (trail.samples.size() < 2) return List.of();
        Matrix4f inverse = new Matrix4f().rotateY((float) Math.toRadians(-yaw)).rotateX((float) Math.toRadians(pitch)).invert();
        var result = new ArrayList<GalesWakeFirstPersonRibbon.Vertex>();
        int[] anchors = {9, 24, 39};
        float[] strengths = {0.65F, 0.85F, 0.56F};
        for (int strand = 0; strand < anchors.length; strand++) {
            Vector3f anchor = track.outer[anchors[strand]];
            for (int i = 0; i < trail.samples.size() - 1; i++) {
                // Drops every ninth segment, shifted by 3 per strand, to leave gaps, but never one
                // of the last two segments.
                if ((i + strand * 3) % 9 == 0 && i < trail.samples.size() - 3) continue;
                Sample first = trail.samples.get(i);
                Sample second = trail.samples.get(i + 1);
                float a = trailAlpha(time - first.time, strengths[strand], fade);
                float b = trailAlpha(time - second.time, strengths[strand], fade);
                if (a <= 0F && b <= 0F) continue;
                Vector3f p = localTrailPoint(anchor, first.position, position, inverse);
                Vector3f q = localTrailPoint(anchor, second.position, position, inverse);
                // u goes from 0.85 at age 0 down to 0.15 at age 3 and keeps falling for older
                // samples.
                float u = 0.15F + 0.7F * (1F - (float) (time - first.time) / 3F);
                float v = 0.15F + 0.7F * (1F - (float) (time - second.time) / 3F);
                float widthA = 0.08F * (float) Math.sqrt(a);
                float widthB = 0.08F * (float) Math.sqrt(b);
                result.add(new GalesWakeFirstPersonRibbon.Vertex(new Vector3f(p).fma(-widthA, track.strandWidth), u, 0.28F, a));
                result.add(new GalesWakeFirstPersonRibbon.Vertex(new Vector3f(p).fma(widthA, track.strandWidth), u, 0.58F, a));
                result.add(new GalesWakeFirstPersonRibbon.Vertex(new Vector3f(q).fma(widthB, track.strandWidth), v, 0.58F, b));
                result.add(new GalesWakeFirstPersonRibbon.Vertex(new Vector3f(q).fma(-widthB, track.strandWidth), v, 0.28F, b));
            }
        }
        return result;
    }

    /**
     * Adds the sample's offset from the current position, rotated by inverse as a direction only,
     * to the anchor.
     */
    private static Vector3f localTrailPoint(Vector3f anchor, Vec3 sample, Vec3 current, Matrix4f inverse) {
        return new Vector3f(anchor).add(inverse.transformDirection(new Vector3f(
                (float) (sample.f_82479_ - current.f_82479_), (float) (sample.f_82480_ - current.f_82480_),
                (float) (sample.f_82481_ - current.f_82481_))));
    }

    /**
     * Quadratic fade: 1 at age 0, 0.25 at age 1.5 and 0 from age 3; negative ages clamp to 1.
     */
    private static float trailAlpha(double age, float strength, float fade) {
        float lifetime = (float) Math.max(0D, Math.min(1D, 1D - age / 3D));
        return fade * strength * lifetime * lifetime;
    }

    /**
     * Position history for one caster, oldest first, read directly through samples by the mesh
     * methods.
     */
    public static final class Trail {
        private static final int MAX_SAMPLES = 28;
        private final List<Sample> samples = new ArrayList<>();
        /**
         * Held weakly; a different or collected world clears the history.
         */
        private WeakReference<Object> world;

        public void record(Vec3 position, double time, Object world) {
            if (this.world == null || this.world.get() != world) {
                samples.clear();
                this.world = new WeakReference<>(world);
            }
            if (!samples.isEmpty()) {
                Sample last = samples.get(samples.size() - 1);
                // Time running backwards, a gap over 2.5 or an m_82554_ result over 2.5 from the
                // last sample starts the trail over.
                if (time < last.time || time - last.time > 2.5 || position.m_82554_(last.position) > 2.5) {
                    samples.clear();
                }
            }
            Sample current = new Sample(position, time);
            // A second sample is added as soon as m_82554_ is non-zero; after that the newest
            // sample keeps being replaced until its m_82554_ from the one before reaches 0.45, and
            // then a new one is appended.
            if (samples.isEmpty()) samples.add(current);
            else if (samples.size() == 1) {
                if (position.m_82554_(samples.get(0).position) > 0.0001) samples.add(current);
                else samples.set(0, current);
            } else if (position.m_82554_(samples.get(samples.size() - 2).position) >= 0.45) samples.add(current);
            else samples.set(samples.size() - 1, current);
            // Drops oldest samples until at most 28 remain, none older than 8 and none beyond 10
            // by m_82554_, yet always keeps at least one.
            while (samples.size() > 1 && (samples.size() > MAX_SAMPLES || time - samples.get(0).time > 8
                    || position.m_82554_(samples.get(0).position) > 10)) samples.remove(0);
        }

        int size() {
            return samples.size();
        }

        /**
         * True as soon as the frustum test passes for the box built around any sample; an empty
         * trail returns false.
         */
        public boolean visibleIn(Frustum frustum) {
            for (Sample sample : samples) {
                if (frustum.m_113029_(new AABB(sample.position, sample.position).m_82400_(4.0))) return true;
            }
            return false;
        }
    }

    private record Sample(Vec3 position, double time) {
    }
}
