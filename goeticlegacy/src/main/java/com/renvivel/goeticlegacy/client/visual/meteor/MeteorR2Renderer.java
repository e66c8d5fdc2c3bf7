/*
 * Draws a meteor effect with a custom shader into one quad batch: a glowing head, a two-layer
 * ribbon trail, drifting smoke puffs and small spark sprites. Callers open the batch with begin,
 * add geometry with head, trail and softLayers, then close it with end, which uploads the batch
 * and updates the quad counters. Effects that recur over time, such as smoke puffs and sparks, are
 * scheduled from the born and now clocks plus a seeded jitter, so the same seed and times give the
 * same layout each frame. It is only active when requested and after the shader has loaded.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.TrailPath;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MeteorR2Renderer {
    /**
     * Distance along the trail arc, scaled into the halo size in head, inside which smoke puffs
     * are suppressed so they don't cover the head.
     */
    private static final double HEAD_CLEARANCE = 0.82;
    /**
     * Atlas cells a spark may use; atlasQuad maps cell 0 to the top-left quarter-width tile and
     * cell 7 to the bottom-right one.
     */
    private static final int[] SMALL_STAR_CELLS = {0, 7};
    /**
     * Read once when the class loads, from the goeticlegacy.meteorR2 system property; it is false
     * when the property is absent.
     */
    private static final boolean DEFAULT_REQUESTED = Boolean.parseBoolean(System.getProperty("goeticlegacy.meteorR2", "false"));
    /**
     * Null until setDebugEnabled is called; after that it overrides the system property. It is
     * volatile so a change made on another thread is seen by the render thread.
     */
    private static volatile Boolean debugOverride;
    private static ShaderInstance shader;
    /**
     * frameQuads counts the quads in the current batch and is reset by begin; peakQuads and frames
     * are kept across batches.
     */
    private static long frameQuads;
    private static long peakQuads;
    private static long frames;

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/meteor_r2/" + name + ".png");
    }

    public static boolean requested() {
        return debugOverride != null ? debugOverride : DEFAULT_REQUESTED;
    }

    /**
     * Both conditions are needed because end calls into the shader; callers should check this
     * before begin.
     */
    public static boolean enabled() {
        return requested() && shader != null;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugOverride = enabled;
    }

    public static String debugStatus() {
        // Reports three states, so a requested effect whose shader has not loaded yet can be told
        // apart from one that is off.
        return requested() ? (shader == null ? "on (shader pending)" : "on") : "off";
    }

    /**
     * Uses Locale.ROOT so the digits don't depend on the user's locale.
     */
    public static synchronized String metrics() {
        return String.format(Locale.ROOT, "frameQuads=%d peakQuads=%d frames=%d", frameQuads, peakQuads, frames);
    }

    /**
     * Runs on the client mod bus. The shader field is set only from the callback once loading
     * finishes, which is why enabled() is false until then.
     */
    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(
            new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "meteor_r2"), DefaultVertexFormat.f_85818_),
            s -> shader = s
        );
    }

    /**
     * Starts a quad batch and must be paired with end.
     */
    public static BufferBuilder begin() {
        frameQuads = 0;
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Depth is tested but not written, so overlapping translucent layers don't hide one
        // another while still being hidden by solid geometry in front.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Additive-style blending: source colour is added and the destination is darkened by the
        // source colour, so black texels leave the scene unchanged.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR);
        // Units 0 to 3 and 5 are bound for the shader; unit 4 is not set here.
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, texture("glint"));
        RenderSystem.setShaderTexture(1, texture("trail73"));
        RenderSystem.setShaderTexture(2, texture("windy"));
        RenderSystem.setShaderTexture(3, texture("haze"));
        RenderSystem.setShaderTexture(5, texture("stars"));
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        return b;
    }

    /**
     * The batch is uploaded first, then this batch's quad count feeds the peak before the frame
     * counter advances.
     */
    public static void end(BufferBuilder b) {
        BufferUploader.m_231202_(b.m_231175_());
        peakQuads = Math.max(peakQuads, frameQuads);
        frames++;
        shader.m_173362_();
    }

    /**
     * Stacks three quads on the same centre: a wide faint halo (band 4, size 0.82×scale, alpha
     * ×0.42), a body tilted by 0.18 radians (band 0), and a small bright core (band 2,
     * 0.13×scale).
     */
    public static void head(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 position, Vec3 right, Vec3 up, double scale, float alpha) {
        double angle = 0.18;
        Vec3 r = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
        Vec3 u = up.m_82490_(Math.cos(angle)).m_82546_(right.m_82490_(Math.sin(angle)));
        quad(b, view, camera, position, right, up, HEAD_CLEARANCE * scale, 4, 0.42F * alpha);
        quad(b, view, camera, position, r, u, 0.60 * scale, 0, alpha);
        quad(b, view, camera, position, right, up, 0.13 * scale, 2, alpha);
    }

    /**
     * Needs at least two path points. The path runs from newest (index 0) to older points, with
     * arc measured back from the head. Smoke puffs come first in two layers, then twelve spark
     * sprites that each fire once per cycle.
     */
    public static void softLayers(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, List<MeteorR2Trail.Point> path, MeteorR2Trail history, double now, double born, double scale, float alpha, double terminal, long seed, Vec3 terminalOffset) {
        if (path.size() < 2) {
            return;
        }
        // Speed in distance per tick between the two newest points; the 1e-6 floor avoids dividing
        // by zero when both share a tick.
        double observedSpeed = path.get(0).position().m_82554_(path.get(1).position()) / Math.max(1e-6, path.get(0).tick() - path.get(1).tick());
        // A slow meteor uses the smaller 0.42 clearance, so smoke can appear closer to the head.
        double smokeClearance = observedSpeed < 0.20 ? 0.42 : HEAD_CLEARANCE;
        double emissionStep = 1.8;
        // This value is not read in the smoke loop; the star section sets the same clamp again
        // before using it.
        double emissionClock = terminal >= 0.0 ? Math.min(now, terminal) : now;
        int latestEmission = latestSmokeEmission(now, born, terminal);
        for (int layer = 0; layer < 2; layer++) {
            // The outer layer (layer 0) keeps 16 recent emissions and the inner layer keeps 12.
            // Each slot steps one emission further back from the latest.
            for (int slot = 0; slot < (layer == 0 ? 16 : 12); slot++) {
                boolean inner = layer == 1;
                int emission = latestEmission - slot;
                // Each puff is emitted 0.35 of a step into its 1.8-tick interval, moved by up to
                // ±0.22 step of seeded jitter. For example, emission 5 with zero jitter and born=0
                // gives stamp 5.35×1.8 = 9.63.
                double stamp = born + (emission + 0.35 + jitter(seed, emission + (inner ? 311 : 307)) * 0.22) * emissionStep;
                double ageSeconds = (now - stamp) / 20.0;
                // Skips emissions before the first one, puffs emitted after the meteor ended,
                // puffs not yet emitted, and puffs older than 1.6 (32 ticks at 20 per second).
                if (emission < 0 || terminal >= 0 && stamp > terminal || ageSeconds < 0 || ageSeconds >= 1.6) {
                    continue;
                }
                // Finds the newest path point no newer than the stamp. If there is none, or it is
                // index 0, there is no newer neighbour to interpolate against, so the puff is
                // skipped.
                int pointIndex = -1;
                for (int k = 0; k < path.size(); k++) {
                    if (path.get(k).tick() <= stamp) {
                        pointIndex = k;
                        break;
                    }
                }
                if (pointIndex < 1) {
                    continue;
                }
                MeteorR2Trail.Point newer = path.get(pointIndex - 1);
                MeteorR2Trail.Point older = path.get(pointIndex);
                double denominator = newer.tick() - older.tick();
                // fraction 0 is the newer point and 1 is the older one, clamped. For ticks 10 and
                // 8 with stamp 9.5, fraction is 0.25.
                double fraction = denominator > 1e-6 ? Math.max(0.0, Math.min(1.0, (newer.tick() - stamp) / denominator)) : 0.0;
                Vec3 bornPoint = newer.position().m_165921_(older.position(), fraction);
                double arc = newer.arc() + (older.arc() - newer.arc()) * fraction;
                if (arc < smokeClearance) {
                    continue;
                }
                Vec3 tangent = path.get(Math.max(0, pointIndex - 1)).position().m_82546_(path.get(Math.min(path.size() - 1, pointIndex + 1)).position()).m_82541_();
                // core boosts puffs near the head. tailFade goes to zero as arc moves from 0.59×9
                // = 5.31 to 9, and clearance ramps puffs in over 0.36 of arc past the smoke
                // clearance.
                double core = Math.exp(-arc / 2.8);
                double tailFade = 1.0F - MeteorTiming.smooth((float)((arc / 9.0 - 0.59) / 0.41F));
                double clearance = MeteorTiming.smooth((float)((arc - smokeClearance) / 0.36));
                // Inner puffs start denser (0.72 against 0.28) and thin out as (1 − age/1.6)^1.25.
                // At arc 0 the core factor is 4.4, so values above 1 are clamped in vertex.
                float fade = (float)((inner ? 0.72 : 0.28) * (1.0 + 3.4 * core) * clearance * Math.pow(Math.max(0.0, 1.0 - ageSeconds / 1.6), 1.25) * tailFade) * alpha;
                if (terminal >= 0) {
                    // After the meteor ends, the part near the head fades out over 2.4 ticks. For
                    // example, 1.2 ticks after the end, a point at arc 0.05 gets 0.2 + 0.5 = 0.7.
                    fade *= Math.min(1.0, arc / 0.25 + Math.max(0.0, 1.0 - (now - terminal) / 2.4));
                }
                if (fade <= 0.002F) {
                    continue;
                }
                // Puffs spread sideways and grow with age, and the outer layer spreads faster. The
                // offsets use different jitter salts per layer so the two layers don't line up.
                double spread = (inner ? 0.06 : 0.12) + ageSeconds * (inner ? 0.18 : 0.38);
                double lateral = jitter(seed, emission + (inner ? 211 : 197)) * spread;
                double vertical = jitter(seed, emission + (inner ? 223 : 227)) * spread;
                double tangentOffset = jitter(seed, emission + (inner ? 241 : 243)) * (0.12 + ageSeconds * 0.35);
                double width = (inner ? 0.90 : 1.20) + ageSeconds * (inner ? 0.50 : 0.80);
                double height = (inner ? 0.45 : 0.65) + ageSeconds * (inner ? 0.20 : 0.35);
                Vec3 localSide = stableSide(tangent);
                Vec3 localUp = stableUp(tangent, localSide);
                // The centre is moved along the tangent by about half the puff width, plus a small
                // drift that grows with age.
                Vec3 smokeCenter = bornPoint.m_82549_(localSide.m_82490_(lateral * scale)).m_82549_(localUp.m_82490_(vertical * scale)).m_82549_(tangent.m_82490_((tangentOffset - width * 0.56 - 0.04 * ageSeconds) * scale));
                smokeQuad(b, view, camera, smokeCenter, right, up, width * 0.5 * scale, height * 0.5 * scale, fade, inner, emission);
            }
        }
        // Sparks repeat every 1.55×12 = 18.6 ticks, and star i fires at offset i×1.55 within each
        // cycle, plus up to ±0.12 ticks of jitter.
        int count = 12;
        double emissionInterval = 1.55;
        double cycle = emissionInterval * count;
        emissionClock = terminal >= 0 ? Math.min(now, terminal) : now;
        MeteorR2Trail.Point renderHead = path.get(0);
        // After the meteor ends, the head used for lookups is moved by terminalOffset; a near-zero
        // offset is ignored.
        if (terminal >= 0 && now > terminal && terminalOffset.m_82556_() > 1e-12) {
            renderHead = new MeteorR2Trail.Point(renderHead.position().m_82546_(terminalOffset), renderHead.tick(), renderHead.arc());
        }
        for (int star = 0; star < count; star++) {
            double phaseOffset = star * emissionInterval + jitter(seed, 811 + star) * 0.12;
            double elapsedStar = emissionClock - born - phaseOffset;
            // For example, star 3 with zero jitter and 20 ticks elapsed gives offset 4.65,
            // cycleIndex floor(15.35/18.6) = 0, so stamp = born + 4.65.
            long cycleIndex = (long)Math.floor(elapsedStar / cycle);
            double stamp = born + phaseOffset + cycleIndex * cycle;
            // A negative elapsed time gives cycleIndex −1 and a stamp before born; shifting by one
            // cycle keeps the spark from firing before the meteor exists.
            if (stamp < born) {
                stamp += cycle;
            }
            // This id is unique for each star and cycle. The salt is capped at Integer.MAX_VALUE
            // before it is passed to jitter.
            long emission = cycleIndex * count + star;
            int emissionSalt = (int)Math.min(Integer.MAX_VALUE, emission + 811L);
            double ageTicks = now - stamp;
            // Lifetime runs from 10.5 to 13.1 ticks depending on star % 5.
            double lifeTicks = 10.5 + star % 5 * 0.65;
            if (ageTicks <= 0.0 || ageTicks >= lifeTicks) {
                continue;
            }
            // Sparks whose stamp has no history position or tangent are skipped.
            MeteorR2Trail.Point source = history.pointAt(stamp, renderHead);
            if (source == null) {
                continue;
            }
            Vec3 forward = history.tangentAt(stamp, renderHead);
            if (forward == null) {
                continue;
            }
            Vec3 sourcePosition = source.position();
            Vec3 backward = forward.m_82490_(-1.0);
            // The spark drifts backward from its source point over time and orbits around the path
            // by phase, using an offset perpendicular to forward.
            double phase = emission * 0.83 + now * 0.12 + Math.floorMod(seed + star * 7L, 997) * 0.01;
            double distance = ageTicks * (0.055 + star % 4 * 0.006) * scale;
            double lateral = jitter(seed, emissionSalt + 12) * (0.025 + ageTicks * 0.012) * scale;
            double vertical = jitter(seed, emissionSalt + 28) * (0.018 + ageTicks * 0.008) * scale;
            Vec3 localSide = stableSide(forward);
            Vec3 localUp = stableUp(forward, localSide);
            Vec3 radial = localSide.m_82490_(Math.cos(phase)).m_82549_(localUp.m_82490_(Math.sin(phase)));
            Vec3 center = sourcePosition.m_82549_(backward.m_82490_(distance)).m_82549_(radial.m_82490_(lateral)).m_82549_(localUp.m_82490_(vertical));
            double angle = (Math.floorMod(seed + star * 17L, 1000) / 1000.0 - 0.5) * 0.80 + phase * 0.18;
            Vec3 r = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 u = up.m_82490_(Math.cos(angle)).m_82546_(right.m_82490_(Math.sin(angle)));
            double progress = ageTicks / lifeTicks;
            // sin(π·progress) fades the spark in and back out, peaking at half its life. Sparks
            // that start closer to the head are brighter, up to 0.86 at arc 0.
            float fade = (float)(Math.sin(Math.PI * progress) * (0.52 + 0.34 * Math.exp(-source.arc() / 3.5))) * alpha;
            int cell = SMALL_STAR_CELLS[Math.floorMod(seed + star * 13L, SMALL_STAR_CELLS.length)];
            atlasQuad(b, view, camera, center, r, u, (0.032 + 0.010 * (star % 3)) * scale, cell, fade);
        }
    }

    /**
     * Maps (seed, index) to a deterministic value in [−1, 1): the low 53 bits over 2^53 give [0,
     * 1), which is then scaled and shifted.
     */
    private static double jitter(long seed, int index) {
        long x = seed + 0x9E3779B97F4A7C15L * (index + 1L);
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x ^= x >>> 31;
        return ((x & ((1L << 53) - 1)) / 9_007_199_254_740_992.0) * 2.0 - 1.0;
    }

    /**
     * Counts whole 1.8-tick steps from born to now, frozen at terminal when that is set. For
     * example, now=10, born=0.5 and no terminal gives floor(9.5/1.8) = 5, and a time before born
     * gives 0.
     */
    static int latestSmokeEmission(double now, double born, double terminal) {
        double emissionClock = terminal >= 0.0 ? Math.min(now, terminal) : now;
        return (int)Math.floor(Math.max(0.0, emissionClock - born) / 1.8);
    }

    /**
     * Builds a unit vector perpendicular to the tangent without branching on the axis. A zero
     * tangent falls back to +z. The sign follows z, so sign + z never gets near zero and the
     * division stays finite. For example, (0,0,1) and (0,0,−1) both give (1,0,0).
     */
    static Vec3 stableSide(Vec3 tangent) {
        Vec3 direction = tangent.m_82556_() > 1e-10 ? tangent.m_82541_() : new Vec3(0, 0, 1);
        double sign = direction.f_82481_ >= 0.0 ? 1.0 : -1.0;
        double factor = -1.0 / (sign + direction.f_82481_);
        double cross = direction.f_82479_ * direction.f_82480_ * factor;
        return new Vec3(
            1.0 + sign * direction.f_82479_ * direction.f_82479_ * factor,
            sign * cross,
            -sign * direction.f_82479_
        ).m_82541_();
    }

    /**
     * Combines side with the same normalized direction to give the third axis of a frame that
     * follows the tangent.
     */
    static Vec3 stableUp(Vec3 tangent, Vec3 side) {
        Vec3 direction = tangent.m_82556_() > 1e-10 ? tangent.m_82541_() : new Vec3(0, 0, 1);
        return side.m_82537_(direction).m_82541_();
    }

    /**
     * The u coordinate runs from kind to kind + 1, so the integer part of u picks a band and the
     * fraction spans it; v runs from 0 to 1.
     */
    private static void quad(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 p, Vec3 r, Vec3 u, double size, float kind, float a) {
        frameQuads++;
        vertex(b, view, camera, p.m_82546_(r.m_82490_(size)).m_82546_(u.m_82490_(size)), kind, 0, a);
        vertex(b, view, camera, p.m_82549_(r.m_82490_(size)).m_82546_(u.m_82490_(size)), kind + 1, 0, a);
        vertex(b, view, camera, p.m_82549_(r.m_82490_(size)).m_82549_(u.m_82490_(size)), kind + 1, 1, a);
        vertex(b, view, camera, p.m_82546_(r.m_82490_(size)).m_82549_(u.m_82490_(size)), kind, 1, a);
    }

    /**
     * Smoke uses u in 4 to 5 and v in 2 to 3, tinted per vertex instead of white.
     */
    private static void smokeQuad(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 p, Vec3 r, Vec3 u, double width, double height, float a, boolean inner, int slot) {
        frameQuads++;
        // Tint varies per puff by layer and emission slot.
        float red = inner ? (slot % 4 == 0 ? 0.84F : 0.64F) : (slot % 7 == 0 ? 0.52F : 0.36F);
        float green = inner ? (slot % 4 == 0 ? 0.90F : 0.82F) : (slot % 7 == 0 ? 0.70F : 0.62F);
        float blue = inner ? (slot % 4 == 0 ? 0.922F : 1.0F) : (slot % 7 == 0 ? 0.708F : 1.0F);
        vertex(b, view, camera, p.m_82546_(r.m_82490_(width)).m_82546_(u.m_82490_(height)), 4, 2, a, red, green, blue);
        vertex(b, view, camera, p.m_82549_(r.m_82490_(width)).m_82546_(u.m_82490_(height)), 5, 2, a, red, green, blue);
        vertex(b, view, camera, p.m_82549_(r.m_82490_(width)).m_82549_(u.m_82490_(height)), 5, 3, a, red, green, blue);
        vertex(b, view, camera, p.m_82546_(r.m_82490_(width)).m_82549_(u.m_82490_(height)), 4, 3, a, red, green, blue);
    }

    /**
     * Sparks use u from 14 + col/4 and v from row/2, with quarter-width and half-height tiles. For
     * example, cell 7 gives u 14.75 to 15 and v 0.5 to 1.
     */
    private static void atlasQuad(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 p, Vec3 r, Vec3 u, double size, int cell, float a) {
        frameQuads++;
        int col = cell % 4;
        int row = cell / 4;
        float x = 14.0F + col / 4.0F;
        float y = row / 2.0F;
        float w = 0.25F;
        float h = 0.5F;
        vertex(b, view, camera, p.m_82546_(r.m_82490_(size)).m_82546_(u.m_82490_(size)), x, y, a);
        vertex(b, view, camera, p.m_82549_(r.m_82490_(size)).m_82546_(u.m_82490_(size)), x + w, y, a);
        vertex(b, view, camera, p.m_82549_(r.m_82490_(size)).m_82549_(u.m_82490_(size)), x + w, y + h, a);
        vertex(b, view, camera, p.m_82546_(r.m_82490_(size)).m_82549_(u.m_82490_(size)), x, y + h, a);
    }

    /**
     * Builds a camera-facing ribbon for each of two layers, a wide one (0.150) and a narrow one
     * (0.072). Each point after the first closes a quad with the previous point's edges, so n
     * points give n−1 quads per layer.
     */
    public static void trail(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 up, List<MeteorR2Trail.Point> path, double now, double born, double scale, float alpha, double terminal) {
        if (path.size() < 2) {
            return;
        }
        for (int layer = 0; layer < 2; layer++) {
            Vec3 previousSide = null;
            Vec3 previousLeft = null;
            Vec3 previousRight = null;
            float previousU = 0;
            float previousFade = 0;
            for (int i = 0; i < path.size(); i++) {
                MeteorR2Trail.Point p = path.get(i);
                // Each point shrinks and fades to nothing over 32 ticks of age.
                double remaining = Math.max(0, 1.0 - (now - p.tick()) / 32.0);
                double u = p.arc() / 9.0;
                Vec3 tangent = path.get(Math.max(0, i - 1)).position().m_82546_(path.get(Math.min(path.size() - 1, i + 1)).position());
                // Passing the previous side keeps the ribbon from flipping between neighbouring
                // points.
                Vec3 side = TrailPath.side(tangent, camera.m_82546_(p.position()).m_82541_(), up, previousSide);
                previousSide = side;
                double stamp = (p.tick() - born) / 20.0;
                // Each layer wobbles half a turn out of phase with the other. spread holds the
                // wobble at zero at the head and grows it over the first 0.8 of arc.
                double phase = stamp * 10.0 + Math.sin(stamp * 4.3) * 0.8 + layer * Math.PI;
                double spread = Math.sin(Math.min(1.0, p.arc() / 0.8) * Math.PI / 2.0) * remaining;
                Vec3 center = p.position().m_82520_(0, Math.sin(phase) * 0.09 * spread * scale, Math.cos(phase) * 0.09 * spread * scale);
                double width = (layer == 0 ? 0.150 : 0.072) * Math.pow(remaining, 0.68) * scale;
                Vec3 left = center.m_82546_(side.m_82490_(width));
                Vec3 right = center.m_82549_(side.m_82490_(width));
                // The fade combines age, a tail cut from u 0.77 to 1 (arc 6.93 to 9), a ramp near
                // the head, and a ramp over the first 0.10 after born.
                float fade = (float)(Math.pow(remaining, 0.65) * (1.0F - MeteorTiming.smooth((float)((u - 0.77) / 0.23))) * Math.min(1, p.arc() / 0.12 + 0.5) * Math.min(1, Math.max(0, stamp + 0.01) / 0.10)) * alpha;
                // This measure, from the normalized tangent and the view direction, shrinks where
                // the trail runs along the line of sight; it is smoothed over 0.20 to hide edge-on
                // segments.
                double projectedLength = tangent.m_82541_().m_82537_(camera.m_82546_(p.position()).m_82541_()).m_82553_();
                fade *= MeteorTiming.smooth((float)(projectedLength / 0.20));
                if (terminal >= 0) {
                    fade *= Math.min(1.0, p.arc() / 0.25 + Math.max(0.0, 1.0 - (now - terminal) / 2.4));
                }
                // Layer 0 uses the band from 6 to 7 and layer 1 the band from 8 to 9, with u
                // reversed so the head sits at the top of each band.
                float texU = (float)(6 + layer * 2 + 1 - u);
                if (i > 0) {
                    frameQuads++;
                    vertex(b, view, camera, previousLeft, previousU, 0, previousFade);
                    vertex(b, view, camera, previousRight, previousU, 1, previousFade);
                    vertex(b, view, camera, right, texU, 1, fade);
                    vertex(b, view, camera, left, texU, 0, fade);
                }
                previousLeft = left;
                previousRight = right;
                previousU = texU;
                previousFade = fade;
            }
        }
    }

    private static void vertex(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 p, float u, float v, float alpha) {
        vertex(b, view, camera, p, u, v, alpha, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Positions are made relative to the camera before the float conversion to keep precision far
     * from the world origin, and alpha is clamped to [0, 1].
     */
    private static void vertex(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 p, float u, float v, float alpha, float r, float g, float blue) {
        Vec3 relative = p.m_82546_(camera);
        b.m_252986_(view, (float)relative.f_82479_, (float)relative.f_82480_, (float)relative.f_82481_)
            .m_85950_(r, g, blue, Math.max(0F, Math.min(1F, alpha)))
            .m_7421_(u, v)
            .m_5752_();
    }
}
