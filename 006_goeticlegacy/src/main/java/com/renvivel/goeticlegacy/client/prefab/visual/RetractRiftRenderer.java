/*
 * Draws each active retract session as a camera-facing black-hole quad after the level is
 * rendered, or as a flat rift quad through a legacy shader when the black-hole shader is absent.
 * render replaces the projection with the event's matrix and the model-view with a rotation-only
 * camera matrix, and restores both matrices and the blend, depth and cull state when it is done.
 * Sessions are drawn nearest first, so the closest ones receive the limited lensing slots backed
 * by the frame snapshot from PrefabJobBlackHoleFrameCapture. Each hole is sized by its open and
 * collapse progress, faded by block-occlusion rays, and oriented through disc-axis uniforms.
 * onRenderTick forwards frame starts to the same capture helper.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class RetractRiftRenderer {
    /**
     * Half-width of the quad in multiples of the geometry radius; corner also uses it as the UV
     * extent, so one UV unit equals one geometry radius in world space.
     */
    private static final float QUAD_SPAN = 4.7F;

    /**
     * Lowest allowed magnitude for the determinant of the disc axes projected onto the screen, so
     * a nearly edge-on disc still has a bounded inverse.
     */
    private static final double MIN_DETERMINANT = 0.08D;


    /**
     * Side length of the occlusion sample grid; 3 gives 9 rays per hole.
     */
    private static final int VISIBILITY_RAYS = 3;

    /**
     * Spacing between occlusion samples, as a fraction of the geometry radius.
     */
    private static final double VISIBILITY_SPREAD = 0.7D;

    /**
     * Only this many of the nearest holes set Lensing to 1; the rest draw with it at 0.
     */
    private static final int MAX_LENSED_HOLES = 4;

    private RetractRiftRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || RetractDirector.sessions().isEmpty()) {
            return;
        }
        // visibleFraction raycasts in the client level and passes the player to ClipContext, so
        // both must exist before any drawing starts.
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        // When the shader is missing, the whole frame falls back to the legacy flat quads.
        final ShaderInstance blackHole = ModShaders.getPrefabJobBlackHoleShader();
        if (blackHole == null) {
            renderLegacy(event);
            return;
        }

        final Camera camera = event.getCamera();
        final Vec3 cam = camera.m_90583_();
        // The copies keep the previous matrices, which are overwritten in place below and restored
        // after the loop.
        final Matrix4f savedModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        final Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
        // Only rotation goes into the model-view; renderBlackHole adds each hole's camera-relative
        // translation through its own PoseStack.
        RenderSystem.getModelViewMatrix().set(new Matrix4f()
                .rotateX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0F)));

        final int detail = 3;

        // A null snapshot leaves texture unit 0 unchanged and turns lensing off for every hole
        // this frame.
        final RenderTarget snapshot = PrefabJobBlackHoleFrameCapture.capture();
        final int previousTexture = RenderSystem.getShaderTexture(0);
        if (snapshot != null) {
            RenderSystem.setShaderTexture(0, snapshot.m_83975_());
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth testing is off, so the quads draw over terrain; occlusion is approximated by
        // visibleFraction instead.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> blackHole);

        int lensingBudget = 0;
        final List<RetractDirector.Session> ordered = new ArrayList<>(RetractDirector.sessions());
        // Sorting by squared distance to the camera puts the nearest sessions first, so they take
        // the lensing budget.
        ordered.sort(Comparator.comparingDouble((RetractDirector.Session session) -> session.anchor.m_82557_(cam)));
        for (final RetractDirector.Session session : ordered) {
            // Skips sessions from another level and sessions whose failure fade has dropped to
            // 0.002 or below.
            if (session.level != mc.f_91073_ || session.failureFade(event.getPartialTick()) <= 0.002F) {
                continue;
            }
            // Short-circuit evaluation means the counter only advances when a snapshot exists; the
            // sessions seen at counts 0 to 3 get lensing and the fifth (4 < 4) does not.
            final boolean lensing = snapshot != null && lensingBudget++ < MAX_LENSED_HOLES;
            renderBlackHole(session, event.getPartialTick(), camera, cam, blackHole, lensing, detail);
        }

        blackHole.m_173362_();
        // Restores the previous texture, matrices and render state so later renderers see what
        // they had before.
        RenderSystem.setShaderTexture(0, previousTexture);
        RenderSystem.getModelViewMatrix().set(savedModelView);
        RenderSystem.getProjectionMatrix().set(savedProjection);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static void renderBlackHole(
            final RetractDirector.Session session,
            final float partialTick,
            final Camera camera,
            final Vec3 cameraPosition,
            final ShaderInstance shader,
            final boolean lensing,
            final int quality
    ) {
        // Smoothstep over the first 16 units of stage time; for example, stage time 8 gives t =
        // 0.5 and open = 0.5.
        final float open = smooth(0.0F, 16.0F, session.stageTime(partialTick));
        final float collapse = session.completed() ? session.collapseProgress(partialTick) : 0.0F;
        // Session radius times 0.09, clamped to 1.8 to 5, then scaled by open and by a collapse
        // shrink floored at 0.018. For example, radius 40 gives 3.6, and a full collapse leaves
        // 3.6 × 0.018 ≈ 0.065.
        final float geometryRadius = Mth.m_14036_(session.radius * 0.09F, 1.8F, 5.0F)
                * open
                * Math.max(0.018F, 1.0F - smooth(0.02F, 1.0F, collapse));
        // With the floors above, this mostly skips holes that have only just started opening.
        if (geometryRadius <= 0.01F) {
            return;
        }

        final Vector3f leftVector = camera.m_252775_();
        final Vector3f upVector = camera.m_253028_();
        final Vector3f lookVector = camera.m_253058_();
        // The camera's left vector is negated to get screen right.
        final Vec3 right = new Vec3(-leftVector.x(), -leftVector.y(), -leftVector.z());
        final Vec3 up = new Vec3(upVector.x(), upVector.y(), upVector.z());
        final Vec3 look = new Vec3(lookVector.x(), lookVector.y(), lookVector.z());

        final Vec3[] axes = discAxes(session.seed);
        final Vec3 diskXAxis = axes[0];
        final Vec3 diskYAxis = axes[1];
        final Vec3 diskNormal = diskXAxis.m_82537_(diskYAxis).m_82541_();

        // 2×2 matrix whose columns are the disc X and Y axes projected onto screen right and up.
        double a00 = diskXAxis.m_82526_(right);
        double a01 = diskYAxis.m_82526_(right);
        double a10 = diskXAxis.m_82526_(up);
        double a11 = diskYAxis.m_82526_(up);
        double det = a00 * a11 - a01 * a10;
        // Squared screen length of the projected disc X axis, which the shear below divides by.
        final double row = a00 * a00 + a10 * a10;
        // Adds scale × (−a10, a00) to the second column, which raises det by exactly scale × row,
        // so det becomes ±MIN_DETERMINANT with its sign kept (zero counts as positive).
        if (row > 1.0e-12D && Math.abs(det) < MIN_DETERMINANT) {
            final double target = det < 0.0D ? -MIN_DETERMINANT : MIN_DETERMINANT;
            final double scale = (target - det) / row;
            a01 -= a10 * scale;
            a11 += a00 * scale;
            det = target;
        }
        // Covers the case where the disc X axis is nearly parallel to the view, so the shear was
        // skipped, and keeps the inverse finite.
        if (Math.abs(det) < 1.0e-6D) {
            det = 1.0e-6D;
        }

        // Inverse of the projected axes, mapping screen offsets back into disc coordinates for the
        // shader.
        double i00 = a11 / det;
        double i01 = -a01 / det;
        double i10 = -a10 / det;
        double i11 = a00 / det;

        // facing < 0 means the disc Y axis points back toward the camera; the second row is then
        // negated so the disc Y coordinate is mirrored.
        final double facing = diskYAxis.m_82526_(look);
        if (facing < 0.0D) {
            i10 = -i10;
            i11 = -i11;
        }

        // Projected disc Y direction, flipped the same way and normalised; the 0.0001 floor avoids
        // dividing by zero.
        final double farSign = facing < 0.0D ? -1.0D : 1.0D;
        final double farX = farSign * a01;
        final double farY = farSign * a11;
        final double farLength = Math.max(Math.sqrt(farX * farX + farY * farY), 0.0001D);

        // Zero means all nine sample rays were blocked, so nothing is drawn.
        final float visibility = visibleFraction(session.anchor, cameraPosition, right, up, geometryRadius);
        if (visibility <= 0.0F) {
            return;
        }

        set4(shader, "DiscAxes", (float) i00, (float) i01, (float) i10, (float) i11);
        set2(shader, "FarDir", (float) (farX / farLength), (float) (farY / farLength));
        // 1 when the disc faces the camera and 0 when it is seen edge-on.
        set1(shader, "Squash", (float) Math.abs(diskNormal.m_82526_(look)));
        set1(shader, "Phase", session.stageTime(partialTick) / 20.0F);
        // The lowest seed bit picks the spin direction: even gives +1, odd gives −1.
        set1(shader, "Spin", (session.seed & 1L) == 0L ? 1.0F : -1.0F);
        set1(shader, "Lensing", lensing ? 1.0F : 0.0F);
        set1(shader, "Inside", 0.0F);
        set1(shader, "JobPulse", Math.max(session.swallowPulse(partialTick), session.activityPulse(partialTick)));
        set1(shader, "DarknessAssist", 1.0F);
        set1(shader, "DetailLevel", quality);

        final PoseStack pose = new PoseStack();
        pose.m_85837_(
                session.anchor.f_82479_ - cameraPosition.f_82479_,
                session.anchor.f_82480_ - cameraPosition.f_82480_,
                session.anchor.f_82481_ - cameraPosition.f_82481_
        );

        // Alpha multiplies the occlusion fraction by the failure fade; for example, 6 of 9 clear
        // rays and a fade of 0.5 give 0.333.
        final float span = geometryRadius * QUAD_SPAN;
        final float alpha = visibility * session.failureFade(partialTick);
        final BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        // The corners go around the screen-space square from (−1,−1); cull is disabled, so winding
        // direction does not matter.
        corner(builder, pose.m_85850_().m_252922_(), right, up, span, -1.0F, -1.0F, alpha);
        corner(builder, pose.m_85850_().m_252922_(), right, up, span, 1.0F, -1.0F, alpha);
        corner(builder, pose.m_85850_().m_252922_(), right, up, span, 1.0F, 1.0F, alpha);
        corner(builder, pose.m_85850_().m_252922_(), right, up, span, -1.0F, 1.0F, alpha);
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * Seed bits 8–17 pick a heading over the full circle (0 and 1023 both map to the same
     * direction), and bits 24–31 pick a tilt of 12 to 22 degrees. x lies in the horizontal plane
     * and y is perpendicular to it, raised by the tilt; for example, both fields at zero give x =
     * (1,0,0) and y = (0, sin 12°, cos 12°).
     */
    private static Vec3[] discAxes(final long seed) {
        final double heading = ((seed >>> 8) & 1023L) / 1023.0D * 6.2831854820251465D;
        final double tilt = Math.toRadians(12.0D + (((seed >>> 24) & 255L) / 255.0D) * 10.0D);
        final Vec3 x = new Vec3(Math.cos(heading), 0.0D, Math.sin(heading)).m_82541_();
        final Vec3 y = new Vec3(
                -Math.sin(heading) * Math.cos(tilt),
                Math.sin(tilt),
                Math.cos(heading) * Math.cos(tilt)
        ).m_82541_();
        return new Vec3[]{x, y};
    }

    /**
     * Casts a 3×3 grid of rays from the eye to points in the camera plane around the centre,
     * spaced 0.7 × radius, against block colliders with fluids ignored. It returns the clear
     * fraction in ninths; for example, radius 2 places the samples at offsets −1.4, 0 and 1.4.
     */
    private static float visibleFraction(
            final Vec3 centre,
            final Vec3 eye,
            final Vec3 right,
            final Vec3 up,
            final float radius
    ) {
        final Minecraft mc = Minecraft.m_91087_();
        final double step = VISIBILITY_SPREAD * radius;
        // With 3 rays this is 1, which centres the grid offsets on −1, 0 and 1.
        final double langeBase = (VISIBILITY_RAYS - 1) / 2.0D;
        final double horizon = radius * radius;
        int clearRays = 0;
        for (int row = 0; row < VISIBILITY_RAYS; row++) {
            for (int column = 0; column < VISIBILITY_RAYS; column++) {
                final Vec3 sample = centre
                        .m_82549_(right.m_82490_((column - langeBase) * step))
                        .m_82549_(up.m_82490_((row - langeBase) * step));
                final HitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                        eye,
                        sample,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        mc.f_91074_
                ));
                // A hit within the radius of the centre still counts as clear, so blocks at the
                // hole itself do not hide it; horizon is squared to match the squared distance.
                if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(centre) <= horizon) {
                    clearRays++;
                }
            }
        }
        return clearRays / (float) (VISIBILITY_RAYS * VISIBILITY_RAYS);
    }

    /**
     * Writes one corner at ±span along right and up, in white with the given alpha and UV set to
     * ±QUAD_SPAN.
     */
    private static void corner(
            final BufferBuilder builder,
            final Matrix4f matrix,
            final Vec3 right,
            final Vec3 up,
            final float span,
            final float x,
            final float y,
            final float alpha
    ) {
        final Vec3 offset = right.m_82490_(x * span).m_82549_(up.m_82490_(y * span));
        builder.m_252986_(matrix, (float) offset.f_82479_, (float) offset.f_82480_, (float) offset.f_82481_)
                .m_85950_(1.0F, 1.0F, 1.0F, alpha)
                .m_7421_(x * QUAD_SPAN, y * QUAD_SPAN)
                .m_5752_();
    }

    /**
     * Fallback path: draws a horizontal rectangle per session in the XZ plane, 2 × radius wide
     * along X and 0.5 × radius deep along Z, with UVs from 0 to 1. Unlike the main path, depth
     * testing stays on and sessions are not sorted.
     */
    private static void renderLegacy(final RenderLevelStageEvent event) {
        final ShaderInstance shader = ModShaders.getPrefabRetractRiftShader();
        final Minecraft mc = Minecraft.m_91087_();
        if (shader == null || mc.f_91073_ == null) {
            return;
        }

        final Matrix4f savedModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        final Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
        final Camera camera = event.getCamera();
        final Vec3 cam = camera.m_90583_();
        final Matrix4f viewMatrix = new Matrix4f()
                .rotateX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0F));

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(() -> shader);

        final BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        for (final RetractDirector.Session session : RetractDirector.sessions()) {
            if (session.level != mc.f_91073_ || session.failureFade(event.getPartialTick()) <= 0.002F) {
                continue;
            }

            final float open = smooth(0.0F, 10.0F, session.stageTime(event.getPartialTick()));
            final float collapse = session.completed() ? session.collapseProgress(event.getPartialTick()) : 0.0F;
            // Session radius times 0.38, clamped to 4.5 to 20, then scaled by open (a 10-unit
            // ramp) and by a linear collapse floored at 0.03; for example, radius 20 gives 7.6.
            final float radius = Math.min(20.0F, Math.max(4.5F, session.radius * 0.38F))
                    * open
                    * Math.max(0.03F, 1.0F - collapse);
            final float centralDepth = radius * 0.25F;
            // The rotation-only view matrix is copied per session before that session's
            // camera-relative translation is applied.
            RenderSystem.getModelViewMatrix().set(new Matrix4f(viewMatrix).translate(
                    (float) (session.anchor.f_82479_ - cam.f_82479_),
                    (float) (session.anchor.f_82480_ - cam.f_82480_),
                    (float) (session.anchor.f_82481_ - cam.f_82481_)
            ));
            set1(shader, "EffectTime", session.stageTime(event.getPartialTick()));
            set1(shader, "OpenProgress", open);
            set1(shader, "CollapseProgress", collapse);
            set1(shader, "SwallowPulse", session.swallowPulse(event.getPartialTick()));
            set1(shader, "Alpha", session.failureFade(event.getPartialTick()));

            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            buffer.m_5483_(-radius, 0.0D, -centralDepth).m_7421_(0.0F, 0.0F).m_5752_();
            buffer.m_5483_(-radius, 0.0D, centralDepth).m_7421_(0.0F, 1.0F).m_5752_();
            buffer.m_5483_(radius, 0.0D, centralDepth).m_7421_(1.0F, 1.0F).m_5752_();
            buffer.m_5483_(radius, 0.0D, -centralDepth).m_7421_(1.0F, 0.0F).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
        }

        shader.m_173362_();
        RenderSystem.getModelViewMatrix().set(savedModelView);
        RenderSystem.getProjectionMatrix().set(savedProjection);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    @SubscribeEvent
    public static void onRenderTick(final TickEvent.RenderTickEvent event) {
        // Lets the capture helper mark the start of each frame so capture() can provide this
        // frame's snapshot.
        PrefabJobBlackHoleFrameCapture.onFrameStart(event);
    }

    /**
     * Clamped smoothstep: 0 at edge0, 1 at edge1, with smooth easing between the two.
     */
    private static float smooth(final float edge0, final float edge1, final float value) {
        final float t = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Per the null check, the lookup returns null for a uniform the shader does not declare, and
     * the value is then dropped without error; set2 and set4 follow the same pattern.
     */
    private static void set1(final ShaderInstance shader, final String name, final float value) {
        if (shader.m_173356_(name) != null) {
            shader.m_173356_(name).m_5985_(value);
        }
    }

    private static void set2(final ShaderInstance shader, final String name, final float x, final float y) {
        if (shader.m_173356_(name) != null) {
            shader.m_173356_(name).m_7971_(x, y);
        }
    }

    private static void set4(final ShaderInstance shader, final String name, final float x, final float y, final float z, final float w) {
        if (shader.m_173356_(name) != null) {
            shader.m_173356_(name).m_5805_(x, y, z, w);
        }
    }
}
