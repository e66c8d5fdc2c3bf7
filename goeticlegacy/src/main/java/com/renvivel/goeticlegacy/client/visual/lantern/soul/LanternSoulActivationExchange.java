/*
 * Renders the client-side visuals of a lantern soul burst with two custom shaders registered
 * through RegisterShadersEvent. draw ribbons two twisting strands from the owner's mouth anchor
 * toward the burst creature's chest and trails smoke along the same path, with a head and a tail
 * that sweep across it during the first 0.94 seconds. burstSmoke spirals rising smoke around the
 * creature and emits only the front or the back half per call, so the two halves can be layered
 * around it. Both share one BufferBuilder and drawPuffs, and any RuntimeException goes to fail,
 * which disables every draw until clear is called.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/** Draws the link strands and smoke between the owner's anchor and the burst creature. */
public final class LanternSoulActivationExchange {
    /**
     * Assigned by the shader event callbacks; draw needs both shaders and burstSmoke needs fog,
     * and each returns early while those are still null.
     */
    private static ShaderInstance link;
    private static ShaderInstance fog;
    /**
     * Shared by every draw; not final because fail may swap in a fresh one when releasing a
     * half-built buffer fails.
     */
    private static BufferBuilder builder = new BufferBuilder(0x10000);
    /**
     * Latched by fail to stop all drawing after the first error.
     */
    private static boolean failed;

    private LanternSoulActivationExchange() { }

    /** Registers the link and fog shaders. */
    public static final class Shaders {
        private Shaders() { }

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            // Both shaders use the same vertex format that the builder is begun with, matching
            // what vertex writes.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("goeticlegacy", "lantern_soul_activation_link"),
                    DefaultVertexFormat.f_85818_), shader -> link = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("goeticlegacy", "lantern_soul_activation_fog"),
                    DefaultVertexFormat.f_85818_), shader -> fog = shader);
        }
    }

    public static void draw(LanternSoulVisualState.View view, Player owner,
                            LanternSoulAnchors.Sample sample, double time) {
        // Draws only while the view is a burst and releasedAt is negative.
        if (failed || link == null || fog == null || !view.burst() || view.releasedAt() >= 0L) {
            return;
        }
        // Age in seconds since the packet start, taking time in ticks.
        double age = (time - view.packet().startedAt()) / 20.0D;
        if (age < 0.0D || age >= 0.94D) {
            return;
        }

        LanternSoulGhostMeshes.Mesh mesh = LanternSoulGhostMeshes.get(view.packet());
        if (mesh == null) {
            return;
        }
        LanternSoulGhostRenderer.Burst creature = LanternSoulGhostRenderer.burst(view, owner, mesh);
        Vec3 start = sample.resolved.body().mouth;
        // The chest sits at 0.49 of the creature's drawn height (mesh height × scale × 2.6) above
        // its position.
        Vec3 chest = creature.position().m_82520_(0.0D, mesh.size.f_82480_ * creature.scale() * 2.6D * 0.49D, 0.0D);
        // active fades in over the first 0.08 s and out between 0.48 and 0.88 s. The visible span
        // runs from creatureHead (the tail) to projectileHead (the head); at age 0.11,
        // projectileHead = 0.11/0.22 = 0.5, so the head is halfway from mouth to chest.
        double active = smoothstep(0.0D, 0.08D, age) * (1.0D - smoothstep(0.48D, 0.88D, age));
        double projectileHead = Math.max(0.0D, Math.min(1.0D, age / 0.22D));
        double creatureHead = smoothstep(0.48D, 0.92D, age);
        // Nothing is drawn once the tail has caught up with the head or the fade has all but
        // finished.
        if (active <= 0.002D || projectileHead <= creatureHead) {
            return;
        }

        // A width multiplier taken from the owner as a ratio to 1.8.
        double flicker = owner.m_20206_() / 1.8D;
        // The shader clock is offset by one second, the same shift burstSmoke uses.
        double tickClock = age + 1.0D;
        try {
            RenderSystem.setShader(() -> link);
            link.m_173356_("Clock").m_5985_((float) tickClock);
            link.m_173356_("Strength").m_5985_((float) active);
            LanternSoulBloom.draw(link, builder, () -> {
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                // Two strands of 40 segments give 80 quads, each segment covering a slice of the
                // fraction between tail and head.
                for (int strand = 0; strand < 2; strand++) for (int segment = 0; segment < 40; segment++) {
                    double a = mix(creatureHead, projectileHead, segment / 40.0D);
                    double b = mix(creatureHead, projectileHead, (segment + 1) / 40.0D);
                    Vec3 av = point(start, chest, a, strand);
                    Vec3 bv = point(start, chest, b, strand);
                    // The side axis is perpendicular to both the view ray and the segment, so each
                    // ribbon quad faces the camera.
                    Vec3 side = LanternSoulRenderFrame.camera().m_82546_(av).m_82537_(bv.m_82546_(av)).m_82541_();
                    // Width peaks mid-path at 0.145 and thins to 0.035 at the ends; the second
                    // strand is 70% as wide.
                    double aw = (0.035D + 0.11D * Math.sin(Math.PI * a))
                            * (strand == 1 ? 0.7D : 1.0D) * flicker;
                    double bw = (0.035D + 0.11D * Math.sin(Math.PI * b))
                            * (strand == 1 ? 0.7D : 1.0D) * flicker;
                    // Strand vertices put the path fraction in u and 0 or 1 across the ribbon in
                    // v; the side and alpha channels are both 1, and no pose is applied.
                    vertex(av.m_82549_(side.m_82490_(aw)), a, 0.0D, 1.0D, 1.0D, null);
                    vertex(av.m_82549_(side.m_82490_(-aw)), a, 1.0D, 1.0D, 1.0D, null);
                    vertex(bv.m_82549_(side.m_82490_(-bw)), b, 1.0D, 1.0D, 1.0D, null);
                    vertex(bv.m_82549_(side.m_82490_(bw)), b, 0.0D, 1.0D, 1.0D, null);
                }
                BufferUploader.m_231202_(builder.m_231175_());
            });

            // 24 puffs are evenly spaced between smokeTail and smokeHead along strand 1's path;
            // their size grows from 0.24 to 0.89 times the creature scale toward the chest, and
            // each bobs on a sine wobble.
            ArrayList<Puff> smoke = new ArrayList<>(24);
            double smokeHead = Math.max(0.0D, Math.min(1.0D, age / 0.24D));
            double smokeTail = smoothstep(0.48D, 0.94D, age);
            for (int i = 0; i < 24; i++) {
                double u = mix(smokeTail, smokeHead, (i + 0.5D) / 24.0D);
                double size = (0.24D + 0.65D * u) * creature.scale();
                Vec3 center = point(start, chest, u, 1).m_82520_(
                        Math.sin(tickClock * 7.0D + i * 1.8D) * 0.07D * creature.scale(),
                        Math.sin(tickClock * 5.0D + i) * 0.08D * creature.scale(), 0.0D);
                // fract(i·0.618) spreads the per-puff seeds over 0..1 with little repetition.
                smoke.add(new Puff(center, size, size * 1.25D,
                        tickClock * 0.7D + i * 0.8D, fract(i * 0.618D), active));
            }
            drawPuffs(smoke, 7.0D, tickClock, null);
        } catch (RuntimeException exception) {
            // A failure in either the strand pass or the smoke pass disables this layer through
            // fail.
            fail(exception);
        }
    }

    /** Smoke puffs spiralling around the burst creature, drawn as either the front or the back layer. */
    public static void burstSmoke(RenderLevelStageEvent event, LanternSoulVisualState.View view,
                                  LanternSoulGhostMeshes.Mesh mesh, Vec3 center, float scale,
                                  double strength, boolean front) {
        // Also skipped when LanternSoulRenderFrame.current() is false or the strength is too small
        // to show.
        if (failed || fog == null || strength <= 0.003D || !LanternSoulRenderFrame.current()) {
            return;
        }
        // Age here comes from a value read off the client level plus the event's partial tick, not
        // from a time passed in by the caller.
        double age = (Minecraft.m_91087_().f_91073_.m_46467_()
                + event.getPartialTick() - view.packet().startedAt()) / 20.0F;
        double clock = age + 1.0D;
        double height = mesh.size.f_82480_ * scale * 2.6D;
        double radius = Math.max(mesh.size.f_82479_, mesh.size.f_82481_) * scale * 2.6D;
        // View-space +Z carried into world space; puffs with a positive component along it form
        // the front band.
        Vec3 facing = direction(0.0F, 0.0F, 1.0F);
        double yawRadians = Math.toRadians(-view.packet().yaw());
        ArrayList<Puff> puffs = new ArrayList<>(28);
        // 28 puffs form 7 layers of 4, set 90 degrees apart around the body.
        for (int i = 0; i < 28; i++) {
            int fold = i % 4;
            int layer = i / 4;
            double phase = fract(i * 0.61803398875D + 1.7D);
            // along climbs 0.42 per second and wraps to 0, so each puff rises from 6% to 94% of
            // the height and then restarts at the bottom.
            double along = fract((layer + 0.25D + phase * 0.5D) / 7.0D
                    + Math.max(0.0D, age) * 0.42D);
            // The angle turns with both height and clock, which spirals the puffs.
            double angle = fold * Math.PI * 0.5D + along * 3.1D
                    + clock * 2.7D + 1.7D;
            // The orbit radius breathes between 0.325 and 0.455 of the creature radius; depth is
            // squashed to 80% below.
            double body = radius * (0.39D + 0.065D * Math.sin(clock * 0.8D + i * 2.1D));
            // Offsets are rotated by the negated packet yaw, so the spiral turns with the
            // creature.
            Vec3 offset = rotate(new Vec3(
                    Math.cos(angle) * body,
                    height * (0.06D + 0.88D * along),
                    Math.sin(angle) * body * 0.8D), yawRadians);
            boolean frontBand = offset.m_82526_(facing) > 0.0D;
            // Each call keeps only one band, so back and front can be drawn as separate layers
            // around the creature.
            if (frontBand != front) {
                continue;
            }
            double size = radius * (0.65D + phase * 0.43D);
            // Alpha is strength × 0.444; for example, strength 0.72 gives 0.32 for the back band
            // and 0.2368 for the front after its 0.74 factor.
            puffs.add(new Puff(center.m_82549_(offset), size, size * (0.85D + 0.25D * phase),
                    angle * 0.3D + phase * 2.0D, phase,
                    strength / 0.72D * 0.64D * 0.5D * (front ? 0.74D : 1.0D)));
        }
        try {
            // Here the vertices also go through the event's pose matrix, unlike draw, which passes
            // a null pose.
            drawPuffs(puffs, 1.7D, clock, event.getPoseStack().m_85850_().m_252922_());
        } catch (RuntimeException exception) {
            fail(exception);
        }
    }

    private record Puff(Vec3 center, double width, double height,
                        double angle, double seed, double alpha) { }

    /**
     * Draws one quad per puff with the fog shader.
     */
    private static void drawPuffs(ArrayList<Puff> puffs, double seedOffset,
                                  double clock, Matrix4f pose) {
        if (puffs.isEmpty()) {
            return;
        }
        Vec3 camera = LanternSoulRenderFrame.camera();
        // Sorted farthest first, so blended puffs overlap from back to front.
        puffs.sort(Comparator.comparingDouble((Puff puff) -> puff.center.m_82557_(camera)).reversed());
        // The camera's right and up axes in world space make each quad a billboard, and each quad
        // is spun in its own plane by the puff angle.
        Vec3 right = direction(1.0F, 0.0F, 0.0F);
        Vec3 up = direction(0.0F, 1.0F, 0.0F);
        RenderSystem.setShader(() -> fog);
        fog.m_173356_("FogClock").m_5985_((float) clock);
        fog.m_173356_("SeedBase").m_5985_((float) seedOffset);
        LanternSoulBloom.draw(fog, builder, () -> {
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            for (Puff puff : puffs) {
                double cosine = Math.cos(puff.angle);
                double sine = Math.sin(puff.angle);
                Vec3 localRight = right.m_82490_(cosine).m_82549_(up.m_82490_(sine));
                Vec3 localUp = up.m_82490_(cosine).m_82549_(right.m_82490_(-sine));
                // Corners run counter-clockwise with uv from 0 to 1; the side and alpha channels
                // carry the puff seed and alpha.
                for (int[] corner : new int[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                    vertex(puff.center
                            .m_82549_(localRight.m_82490_(corner[0] * puff.width * 0.5D))
                            .m_82549_(localUp.m_82490_(corner[1] * puff.height * 0.5D)),
                            (corner[0] + 1) * 0.5D, (corner[1] + 1) * 0.5D,
                            puff.seed, puff.alpha, pose);
                }
            }
            BufferUploader.m_231202_(builder.m_231175_());
        });
    }

    /**
     * Path point at fraction u: a straight line from mouth to chest plus a helical offset scaled
     * by sin(πu). That offset is zero at both ends, so each strand starts at the mouth and ends at
     * the chest; strand 1 is phase-shifted by 2.4 rad and arches higher (peak lift 0.58 against
     * 0.36).
     */
    private static Vec3 point(Vec3 mouth, Vec3 chest, double u, int strand) {
        double envelope = Math.sin(Math.PI * u);
        double turn = u * 6.1D + strand * 2.4D;
        return mouth.m_165921_(chest, u).m_82520_(Math.sin(turn) * envelope * 0.34D,
                envelope * (0.36D + strand * 0.22D), Math.cos(turn) * envelope * 0.42D);
    }

    /**
     * Positions are written relative to the camera, then transformed by pose when one is given.
     * Colour red and green carry side and alpha, blue is 0 and the last channel is 1.
     */
    private static void vertex(Vec3 point, double u, double v,
                               double side, double alpha, Matrix4f pose) {
        Vec3 local = point.m_82546_(LanternSoulRenderFrame.camera());
        Vector3f p = new Vector3f((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_);
        if (pose != null) {
            pose.transformPosition(p);
        }
        builder.m_5483_(p.x, p.y, p.z)
                .m_85950_((float) side, (float) alpha, 0.0F, 1.0F)
                .m_7421_((float) u, (float) v).m_5752_();
    }

    private static Vec3 direction(float x, float y, float z) {
        // Inverting the view matrix carries a view-space axis into world space.
        Vector3f value = LanternSoulRenderFrame.view().invert()
                .transformDirection(new Vector3f(x, y, z)).normalize();
        return new Vec3(value.x, value.y, value.z);
    }

    /**
     * Rotation about the vertical axis; a quarter turn takes +X to -Z.
     */
    private static Vec3 rotate(Vec3 value, double angle) {
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        return new Vec3(cosine * value.f_82479_ + sine * value.f_82481_, value.f_82480_,
                -sine * value.f_82479_ + cosine * value.f_82481_);
    }

    private static double mix(double from, double to, double amount) {
        return from + (to - from) * amount;
    }

    /**
     * The fractional part, which lies in [0, 1) for finite input.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }

    private static double smoothstep(double edge0, double edge1, double value) {
        return LanternSoulScreenMist.smooth(edge0, edge1, value);
    }

    /**
     * If the failure left the builder mid-build, the partial buffer is ended and released so the
     * next draw can begin cleanly. If that throws too, a fresh builder replaces it and the release
     * error is attached to the original exception.
     */
    private static void fail(RuntimeException exception) {
        if (builder.m_85732_()) {
            try {
                builder.m_231175_().m_231200_();
                builder.m_85730_();
            } catch (RuntimeException releaseFailure) {
                builder = new BufferBuilder(0x10000);
                exception.addSuppressed(releaseFailure);
            }
        }
        // Only the first failure is logged; later ones just keep the layer off.
        if (!failed) {
            failed = true;
            LoggerFactory.getLogger(LanternSoulActivationExchange.class)
                    .warn("Skipped activation exchange layer", exception);
        }
    }

    /**
     * Re-enables drawing after a failure.
     */
    public static void clear() {
        failed = false;
    }
}
