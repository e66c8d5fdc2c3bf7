/*
 * Draws a meteor effect as camera-facing quads in one QUADS buffer with a custom shader: a
 * three-layer head, aging smoke and glow puffs, small star sprites that drift backward, and two
 * wavy ribbon strands along the path. The register handler stores the loaded shader, and enabled()
 * is true only when the effect is requested and that shader has arrived. Each frame must call
 * begin, then any of head, softLayers and trail, then end with the same buffer. Trail points are
 * ordered newest first, so ticks fall and arc grows with the index. Each element writes u in its
 * own whole-number band: head 0–5, smoke 4–5 with v 2–3, strands 6–9, star atlas 14–15.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.TrailPath;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MeteorR2Renderer {
    /**
     * Used both as the halo's half-size multiplier and as the arc length near the head inside
     * which smoke is skipped, unless the meteor is slow.
     */
    private static final double HEAD_CLEARANCE = 0.82;
    /**
     * Indices into a 4×2 atlas grid, read as column cell % 4 and row cell / 4. Cells 0–2 lie in
     * the top row and 7 is the last cell of the bottom row.
     */
    private static final int[] SMALL_STAR_CELLS = {0, 1, 2, 7};

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/meteor_r2/" + name + ".png");
    }

    /**
     * Read once when the class loads. A missing property parses as false.
     */
    private static final boolean DEFAULT_REQUESTED =
            Boolean.parseBoolean(System.getProperty("goeticlegacy.meteorR2", "false"));
    /**
     * A null value means fall back to the property. Once set, it is never cleared back to null,
     * because setDebugEnabled takes a primitive. It is volatile so a toggle made on another thread
     * reaches the render thread.
     */
    private static volatile Boolean debugOverride;
    /**
     * Stays null until the register callback delivers the compiled shader. Both begin and end use
     * it.
     */
    private static ShaderInstance shader;

    public static boolean requested() {
        return debugOverride != null ? debugOverride : DEFAULT_REQUESTED;
    }

    /**
     * Callers should check this before begin, because end calls a method on the shader and needs
     * it to be non-null.
     */
    public static boolean enabled() {
        return requested() && shader != null;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugOverride = enabled;
    }

    public static String debugStatus() {
        if (!requested()) return "off";
        return shader == null ? "on (shader pending)" : "on";
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Building the ShaderInstance can throw IOException, which propagates to the event. The
        // vertex format must match the one begin starts the buffer with, and the position, color
        // and uv order that vertex writes.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "meteor_r2"),
                DefaultVertexFormat.f_85818_), loaded -> shader = loaded);
    }

    public static BufferBuilder begin() {
        // LEQUAL with depth writes off lets world geometry hide the effect, while its own
        // overlapping quads never hide each other.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        // Culling is off so quads show regardless of winding or which side faces the camera.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Screen blending: ONE, ONE_MINUS_SRC_COLOR.
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_COLOR);
        // The supplier reads the field when it is called, not when begin runs.
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, texture("glint"));
        RenderSystem.setShaderTexture(1, texture("trail73"));
        RenderSystem.setShaderTexture(2, texture("windy"));
        RenderSystem.setShaderTexture(3, texture("haze"));
        RenderSystem.setShaderTexture(5, texture("stars"));
        // In QUADS mode each group of four vertices forms one quad, so every helper emits vertices
        // in fours.
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        return buffer;
    }

    public static void end(BufferBuilder buffer) {
        // Uploading the finished buffer issues the draw with the state set in begin. The shader
        // call that follows needs the shader to be loaded.
        BufferUploader.m_231202_(buffer.m_231175_());
        shader.m_173362_();
    }

    /**
     * Three concentric squares share the same center, with size passed as a half-extent: a halo at
     * 0.82·scale with 42% alpha from u band 4, a body at 0.60·scale from band 0, and a core at
     * 0.13·scale from band 2.
     */
    public static void head(BufferBuilder buffer, Matrix4f pose, Vec3 camera, Vec3 center,
                            Vec3 right, Vec3 up, double scale, float alpha) {
        double angle = 0.18;
        // Rotates the basis by 0.18 rad, about 10.3°, within the right/up plane. If right and up
        // are orthonormal, the rotated pair stays orthonormal.
        Vec3 rotatedRight = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
        Vec3 rotatedUp = up.m_82490_(Math.cos(angle)).m_82546_(right.m_82490_(Math.sin(angle)));
        // Faint haze halo around the head.
        quad(buffer, pose, camera, center, right, up,
                HEAD_CLEARANCE * scale, 4f, 0.42f * alpha);
        // Main body, slightly rotated.
        quad(buffer, pose, camera, center, rotatedRight, rotatedUp, 0.60 * scale, 0f, alpha);
        // Small inner core.
        quad(buffer, pose, camera, center, right, up,
                0.13 * scale, 2f, alpha);
    }

    /**
     * Requires points newest first. Draws up to 16 smoke slots and 12 glow slots, then 12 cyclic
     * star sprites, all seeded so each frame reproduces the same layout.
     */
    public static void softLayers(BufferBuilder buffer, Matrix4f pose, Vec3 camera,
                                  Vec3 right, Vec3 up,
                                  List<MeteorR2Trail.Point> points, double serverTime,
                                  double launchStartTick, double scale, float alpha,
                                  double powerStartTick, long seed) {
        if (points.size() < 2) return;
        // Slow meteors keep their smoke closer to the head.
        double recentSpeed = points.get(0).position().m_82554_(points.get(1).position())
                / Math.max(1.0e-6, points.get(0).tick() - points.get(1).tick());
        double clearance = recentSpeed < 0.2 ? 0.24 : HEAD_CLEARANCE;
        double interval = 1.8;
        // Emission stops 47 ticks after launch. For example, born = 10 gives newest = floor(10 /
        // 1.8) = 5.
        double born = Math.max(0.0, Math.min(serverTime - launchStartTick, 47.0));
        int newest = (int) Math.floor(born / interval);
        // Smoke puffs are emitted every interval ticks; each slot tracks one past emission.
        for (int layer = 0; layer < 2; layer++) for (int slot = 0; slot < (layer == 0 ? 16 : 12); slot++) {
            boolean glow = layer == 1;
            // Slot 0 is the most recent emission. age is the absolute emission index, so a given
            // puff keeps its jitter as new puffs appear.
            int age = newest - slot;
            // The birth offset within the interval is 0.35 ± 0.22, which is 0.13–0.57. With age 5
            // and zero jitter, birth = launch + 5.35 × 1.8 = launch + 9.63.
            double birth = launchStartTick + (age + 0.35
                    + jitter(seed, age + (glow ? 311 : 307)) * 0.22) * interval;
            // Dividing by 20 makes a lifetime of 1.6 equal 32 ticks.
            double localAge = (serverTime - birth) / 20.0;
            // Skips slots past the first emission, births after the 47-tick window, puffs whose
            // jittered birth is still in the future, and expired puffs.
            if (age < 0 || birth > launchStartTick + 47.0 || localAge < 0.0 || localAge >= 1.6) continue;
            int sourceIndex = -1;
            // Finds the first point, newest first, that is not newer than the birth. Index 0 means
            // the birth is newer than every point, and −1 means it is older than all retained
            // points. Both cases are skipped.
            for (int i = 0; i < points.size(); i++) if (points.get(i).tick() <= birth) {
                sourceIndex = i;
                break;
            }
            if (sourceIndex < 1) continue;
            // Interpolate the particle birth through the retained segment.
            MeteorR2Trail.Point source = points.get(sourceIndex - 1);
            MeteorR2Trail.Point older = points.get(sourceIndex);
            double span = source.tick() - older.tick();
            // f runs from 0 at the newer point to 1 at the older point. For example, ticks 20 and
            // 18 with birth 19.5 give f = 0.25.
            double f = span > 1.0e-6 ? Math.max(0.0, Math.min(1.0, (source.tick() - birth) / span)) : 0.0;
            Vec3 position = source.position().m_165921_(older.position(), f);
            double sourceArc = source.arc() + (older.arc() - source.arc()) * f;
            double arc = sourceArc;
            // Skip smoke that would sit inside the head.
            if (arc < clearance) continue;
            // Central difference from the newer neighbour minus the older one, which points in the
            // direction of travel. The indices are clamped at the ends of the list.
            Vec3 tangent = points.get(Math.max(0, sourceIndex - 1)).position()
                    .m_82546_(points.get(Math.min(points.size() - 1, sourceIndex + 1)).position()).m_82541_();
            // Near the head this boost is strong: 1 + 3.4·sourceFade is 4.4 at arc 0 and about
            // 2.25 at arc 2.8.
            double sourceFade = Math.exp(-arc / 2.8);
            // The smooth argument is 0 at arc 5.31 and 1 at arc 9, so the far end of the smoke is
            // shaped here.
            double downstream = 1.0f - MeteorTiming.smooth((float) ((arc / 9.0 - 0.59) / 0.41f));
            // The argument is 0 at the clearance and 1 at 0.36 past it, softening the cutoff near
            // the head.
            double wallFade = MeteorTiming.smooth((float) ((arc - clearance) / 0.36));
            float fade = (float) ((glow ? 0.95 : 0.62) * (1.0 + 3.4 * sourceFade)
                    * wallFade * Math.pow(Math.max(0.0, 1.0 - localAge / 1.6), 1.25)
                    * downstream) * alpha;
            // A negative powerStartTick means no power phase. Once it starts, the factor begins at
            // 1, and after 2.4 ticks only arc/0.25 remains. For example, a puff at arc 0.1 keeps
            // 40%.
            if (powerStartTick >= 0.0) fade = (float) (fade * Math.min(1.0, arc / 0.25 + Math.max(0.0, 1.0 - (serverTime - powerStartTick) / 2.4)));
            if (fade <= 0.002f) continue;
            // Puffs scatter sideways, vertically and along the path as they age.
            double spread = (glow ? 0.06 : 0.12) + localAge * (glow ? 0.18 : 0.38);
            // Each axis and layer uses its own jitter index offset, so the sideways, vertical and
            // along-path offsets vary independently.
            Vec3 smokeCenter = position.m_82549_(right.m_82490_(jitter(seed, age + (glow ? 211 : 197)) * spread * scale))
                    .m_82549_(up.m_82490_(jitter(seed, age + (glow ? 223 : 227)) * spread * scale))
                    .m_82549_(tangent.m_82490_(jitter(seed, age + (glow ? 241 : 243)) * (0.12 + localAge * 0.35) * scale));
            // Full extents, halved before smokeQuad because it spans center ± each half.
            double width = (glow ? 0.9 : 1.2) + localAge * (glow ? 0.5 : 0.8);
            double height = (glow ? 0.45 : 0.65) + localAge * (glow ? 0.2 : 0.35);
            smokeQuad(buffer, pose, camera, smokeCenter, right, up,
                    width * 0.5 * scale, height * 0.5 * scale, fade, glow, slot);
        }
        // Small star sprites emitted cyclically behind the head, drifting backward.
        int spriteCount = 12;
        double spriteInterval = 1.55;
        // Each sprite index recurs every 12 × 1.55 = 18.6 ticks. Lifetimes top out at 13.1 ticks,
        // so only the latest birth of each sprite can be alive.
        double wrap = spriteInterval * spriteCount;
        // Freezing generation time at power start stops new cycles, while serverTime keeps aging
        // the existing sprites until they expire.
        double generationNow = powerStartTick >= 0.0 ? Math.min(serverTime, powerStartTick) : serverTime;
        for (int sprite = 0; sprite < spriteCount; sprite++) {
            double latestBirth = sprite * spriteInterval + jitter(seed, 811 + sprite) * 0.12;
            // Counts the whole cycles elapsed for this sprite. For example, 40 ticks elapsed with
            // latestBirth 3.1 gives floor(36.9 / 18.6) = 1, so birth = launch + 21.7.
            long integerGeneration = (long) Math.floor((generationNow - launchStartTick - latestBirth) / wrap);
            double birth = launchStartTick + latestBirth + integerGeneration * wrap;
            // Before a sprite's first cycle the floor goes negative. Shifting the birth forward
            // makes localAge negative, so the sprite is skipped. generation keeps the unshifted
            // count.
            if (birth < launchStartTick) birth += wrap;
            // Unique per sprite and cycle, so each reappearance gets fresh jitter.
            long generation = integerGeneration * spriteCount + sprite;
            int particleIndex = (int) Math.min(Integer.MAX_VALUE, generation + 811L);
            double localAge = serverTime - birth;
            double lifetime = 10.5 + (sprite % 5) * 0.65;
            if (localAge <= 0.0 || localAge >= lifetime) continue;
            // Null when the birth tick lies outside the retained points.
            MeteorR2Trail.Point source = pointAt(points, birth);
            if (source == null) continue;
            // Direction over the half tick before birth. It falls back to the newest segment when
            // that span is missing or degenerate.
            MeteorR2Trail.Point before = pointAt(points, birth - 0.5);
            Vec3 travel;
            if (before != null
                    && source.position().m_82557_(before.position()) > 1.0e-8) {
                travel = source.position().m_82546_(before.position()).m_82541_();
            } else if (points.size() > 1) {
                travel = points.get(0).position().m_82546_(points.get(1).position()).m_82541_();
            } else {
                // No usable direction of travel.
                continue;
            }
            Vec3 retro = travel.m_82490_(-1.0);
            // Turns the sideways offset around the right/up plane over time. The seed term adds a
            // fixed 0–9.96 rad per sprite.
            double phase = generation * 0.83 + serverTime * 0.12
                    + Math.floorMod(seed + sprite * 7L, 997) * 0.01;
            // Drift speed is 0.055–0.073 per tick, depending on sprite % 4.
            double outward = localAge * (0.055 + (sprite % 4) * 0.006) * scale;
            double cross = jitter(seed, particleIndex + 12)
                    * (0.025 + localAge * 0.012) * scale;
            double lift = jitter(seed, particleIndex + 28)
                    * (0.018 + localAge * 0.008) * scale;
            Vec3 plane = right.m_82490_(Math.cos(phase)).m_82549_(up.m_82490_(Math.sin(phase)));
            Vec3 center = source.position().m_82549_(retro.m_82490_(outward))
                    .m_82549_(plane.m_82490_(cross))
                    .m_82549_(up.m_82490_(lift));
            // A seed-based tilt within ±0.4 rad plus a slow spin that follows phase.
            double rollAngle = (Math.floorMod(seed + sprite * 17L, 1000) / 1000.0 - 0.5) * 0.8
                    + phase * 0.18;
            Vec3 rolledRight = right.m_82490_(Math.cos(rollAngle)).m_82549_(up.m_82490_(Math.sin(rollAngle)));
            Vec3 rolledUp = up.m_82490_(Math.cos(rollAngle)).m_82546_(right.m_82490_(Math.sin(rollAngle)));
            double life = localAge / lifetime;
            // sin(π·life) fades the sprite in and back out, peaking at mid-life. Brightness is
            // 0.86 at the head and approaches 0.52 far down the trail.
            float spriteAlpha = (float) (Math.sin(Math.PI * life)
                    * (0.52 + 0.34 * Math.exp(-source.arc() / 3.5))) * alpha;
            int cell = SMALL_STAR_CELLS[Math.floorMod(seed + sprite * 13L, SMALL_STAR_CELLS.length)];
            atlasQuad(buffer, pose, camera, center, rolledRight, rolledUp,
                    (0.045 + 0.018 * (sprite % 4)) * scale, cell, spriteAlpha);
        }
    }

    // Deterministic pseudo-random value in [-1, 1) derived from seed and index.
    private static double jitter(long seed, int index) {
        // index + 1L widens to long before multiplying, so index 0 still moves the value. Long
        // overflow wraps. The same seed and index always give the same result.
        long x = seed + 0x9E3779B97F4A7C15L * (index + 1L);
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x ^= x >>> 31;
        // The low 53 bits divided by 2^53 give [0, 1) in exact double steps, which is then mapped
        // to [−1, 1).
        return (x & 0x1fffffffffffffL) / (double) (1L << 53) * 2.0 - 1.0;
    }

    /**
     * Walks adjacent pairs, newest first, for one where head.tick ≥ tick ≥ tail.tick, then
     * interpolates position and arc linearly. It returns null for fewer than two points or a tick
     * outside the list. A zero-length span returns the head.
     */
    private static MeteorR2Trail.Point pointAt(List<MeteorR2Trail.Point> points, double tick) {
        for (int i = 0; i + 1 < points.size(); i++) {
            MeteorR2Trail.Point head = points.get(i);
            MeteorR2Trail.Point tail = points.get(i + 1);
            if (head.tick() < tick || tail.tick() > tick) continue;
            double span = head.tick() - tail.tick();
            double f = span > 1.0e-6 ? (head.tick() - tick) / span : 0.0;
            return new MeteorR2Trail.Point(head.position().m_165921_(tail.position(), f),
                    tick, head.arc() + (tail.arc() - head.arc()) * f);
        }
        return null;
    }

    private static void quad(BufferBuilder buffer, Matrix4f pose, Vec3 camera,
                             Vec3 center, Vec3 right, Vec3 up,
                             double size, float slice, float alpha) {
        // Corners go (−,−), (+,−), (+,+), (−,+) with u from slice to slice + 1 and v from 0 to 1,
        // giving one consistent winding.
        vertex(buffer, pose, camera, center.m_82546_(right.m_82490_(size)).m_82546_(up.m_82490_(size)), slice, 0f, alpha);
        vertex(buffer, pose, camera, center.m_82549_(right.m_82490_(size)).m_82546_(up.m_82490_(size)), slice + 1f, 0f, alpha);
        vertex(buffer, pose, camera, center.m_82549_(right.m_82490_(size)).m_82549_(up.m_82490_(size)), slice + 1f, 1f, alpha);
        vertex(buffer, pose, camera, center.m_82546_(right.m_82490_(size)).m_82549_(up.m_82490_(size)), slice, 1f, alpha);
    }

    private static void smokeQuad(BufferBuilder buffer, Matrix4f pose, Vec3 camera,
                                  Vec3 center, Vec3 right, Vec3 up,
                                  double width, double height, float alpha,
                                  boolean glow, int slot) {
        // Every fourth glow slot and every seventh smoke slot gets a different tint from the rest.
        float red = glow ? (slot % 4 == 0 ? 0.84f : 0.64f)
                : (slot % 7 == 0 ? 0.52f : 0.36f);
        float green = glow ? (slot % 4 == 0 ? 0.90f : 0.82f)
                : (slot % 7 == 0 ? 0.70f : 0.62f);
        float blue = glow ? (slot % 4 == 0 ? 0.922f : 1.00f)
                : (slot % 7 == 0 ? 0.708f : 1.00f);
        vertex(buffer, pose, camera, center.m_82546_(right.m_82490_(width)).m_82546_(up.m_82490_(height)), 4f, 2f, alpha, red, green, blue);
        vertex(buffer, pose, camera, center.m_82549_(right.m_82490_(width)).m_82546_(up.m_82490_(height)), 5f, 2f, alpha, red, green, blue);
        vertex(buffer, pose, camera, center.m_82549_(right.m_82490_(width)).m_82549_(up.m_82490_(height)), 5f, 3f, alpha, red, green, blue);
        vertex(buffer, pose, camera, center.m_82546_(right.m_82490_(width)).m_82549_(up.m_82490_(height)), 4f, 3f, alpha, red, green, blue);
    }

    private static void atlasQuad(BufferBuilder buffer, Matrix4f pose, Vec3 camera,
                                  Vec3 center, Vec3 right, Vec3 up, double size,
                                  int cell, float alpha) {
        // For example, cell 7 gives column 3 and row 1, so u = 14.75–15 and v = 0.5–1.
        int column = cell % 4;
        int row = cell / 4;
        float u0 = 14f + column / 4f;
        float v0 = row / 2f;
        float u1 = 0.25f;
        float v1 = 0.5f;
        vertex(buffer, pose, camera, center.m_82546_(right.m_82490_(size)).m_82546_(up.m_82490_(size)), u0, v0, alpha);
        vertex(buffer, pose, camera, center.m_82549_(right.m_82490_(size)).m_82546_(up.m_82490_(size)), u0 + u1, v0, alpha);
        vertex(buffer, pose, camera, center.m_82549_(right.m_82490_(size)).m_82549_(up.m_82490_(size)), u0 + u1, v0 + v1, alpha);
        vertex(buffer, pose, camera, center.m_82546_(right.m_82490_(size)).m_82549_(up.m_82490_(size)), u0, v0 + v1, alpha);
    }

    // Two camera-facing ribbon strands along the trail, shrinking and fading with age.
    public static void trail(BufferBuilder buffer, Matrix4f pose, Vec3 camera, Vec3 up,
                             List<MeteorR2Trail.Point> points, double serverTime, double launchStartTick,
                             double scale, float alpha, double powerStartTick) {
        // At least two points are needed to form a segment.
        if (points.size() < 2) return;
        for (int strand = 0; strand < 2; strand++) {
            // Reset for each strand. The previous side goes to TrailPath.side with each new point.
            Vec3 previousSide = null;
            Vec3 previousLeft = null;
            Vec3 previousRight = null;
            float previousSlice = 0f;
            float previousAlpha = 0f;
            for (int index = 0; index < points.size(); index++) {
                MeteorR2Trail.Point point = points.get(index);
                // 1 for a point just recorded, falling linearly to 0 at 32 ticks old. For example,
                // 8 ticks old gives 0.75.
                double present = Math.max(0.0, 1.0 - (serverTime - point.tick()) / 32.0);
                double u = point.arc() / 9.0;
                Vec3 tangent = points.get(Math.max(0, index - 1)).position()
                        .m_82546_(points.get(Math.min(points.size() - 1, index + 1)).position());
                Vec3 view = camera.m_82546_(point.position()).m_82541_();
                Vec3 side = TrailPath.side(tangent, view, up, previousSide);
                previousSide = side;
                // Uses the point's own tick, so its wobble stays fixed as the point ages, and the
                // strands differ by half a wave.
                double time = (point.tick() - launchStartTick) / 20.0;
                double wave = time * 10.0 + Math.sin(time * 4.3) * 0.8 + strand * Math.PI;
                // The wobble is 0 at the head and reaches full amplitude at arc 0.8, scaled by
                // age. It offsets world y and z by up to 0.09·scale.
                double breath = Math.sin(Math.min(1.0, point.arc() / 0.8) * Math.PI / 2.0) * present;
                Vec3 center = point.position().m_82520_(0.0,
                        Math.sin(wave) * 0.09 * breath * scale,
                        Math.cos(wave) * 0.09 * breath * scale);
                // Width shrinks with age: present 0.5 gives about 0.62 of full width.
                double halfWidth = (strand == 0 ? 0.150 : 0.072)
                        * Math.pow(present, 0.68) * scale;
                Vec3 leftEdge = center.m_82546_(side.m_82490_(halfWidth));
                Vec3 rightEdge = center.m_82549_(side.m_82490_(halfWidth));
                // Factors are age, a far fade (arc 6.93 to 9), a ramp from 0.5 at the head to 1 by
                // arc 0.06, and a 2-tick fade-in after launch.
                float quadAlpha = (float) (Math.pow(present, 0.65)
                        * (1f - MeteorTiming.smooth((float) ((u - 0.77) / 0.23)))
                        * Math.min(1.0, point.arc() / 0.12 + 0.5)
                        * Math.min(1.0, Math.max(0.0, time + 0.01) / 0.10)) * alpha;
                // The cross-product length is the sine of the angle between the path and the view
                // direction. It is 0 when looking straight along the trail.
                double edgeOn = tangent.m_82541_().m_82537_(view).m_82553_();
                // Fade segments seen end-on.
                quadAlpha *= MeteorTiming.smooth((float) (edgeOn / 0.20));
                if (powerStartTick >= 0.0) quadAlpha = (float) (quadAlpha * Math.min(1.0,
                        point.arc() / 0.25 + Math.max(0.0, 1.0 - (serverTime - powerStartTick) / 2.4)));
                // slice is 7 − u for strand 0 and 9 − u for strand 1, so the head end samples the
                // top of each strand's band.
                float slice = (float) (6 + strand * 2 + 1 - u);
                // The first point only records its edges. Each later point closes a quad with the
                // previous one, giving n − 1 quads per strand, with alpha blended across each
                // segment.
                if (index > 0) {
                    vertex(buffer, pose, camera, previousLeft, previousSlice, 0f, previousAlpha);
                    vertex(buffer, pose, camera, previousRight, previousSlice, 1f, previousAlpha);
                    vertex(buffer, pose, camera, rightEdge, slice, 1f, quadAlpha);
                    vertex(buffer, pose, camera, leftEdge, slice, 0f, quadAlpha);
                }
                previousLeft = leftEdge;
                previousRight = rightEdge;
                previousSlice = slice;
                previousAlpha = quadAlpha;
            }
        }
    }

    private static void vertex(BufferBuilder buffer, Matrix4f pose, Vec3 camera,
                               Vec3 position, float u, float v, float alpha) {
        // White tint, so color comes only from the texture and alpha.
        vertex(buffer, pose, camera, position, u, v, alpha, 1f, 1f, 1f);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f pose, Vec3 camera,
                               Vec3 position, float u, float v, float alpha,
                               float red, float green, float blue) {
        // Camera-relative coordinates keep the float values small at distant world positions
        // before pose is applied.
        Vec3 relative = position.m_82546_(camera);
        // Fades can exceed 1; a glow puff near the head reaches 0.95 × 4.4 = 4.18 before alpha.
        // Clamping keeps the color in range, and the calls match the format's position, color, uv
        // order.
        buffer.m_252986_(pose, (float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_)
                .m_85950_(red, green, blue, Math.max(0f, Math.min(1f, alpha))).m_7421_(u, v).m_5752_();
    }
}
