/*
 * Draws the retract-session black holes after the level has rendered, nearest first. Each hole
 * gets one camera-facing quad whose shader uniforms describe a disc oriented from the session
 * seed, and it fades by how many sight rays reach it. When the black-hole shader is missing, it
 * draws the older rift instead: a flat depth-tested quad per session.
 * PrefabJobBlackHoleFrameCapture supplies the captured frame for lensing. This class drives that
 * capture's per-frame invalidation and releases it through resetResources.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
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
   * Half-width of each quad in horizon radii. Texture coordinates run to ±QUAD_SPAN, so the shader
   * sees positions measured in horizon units.
   */
  private static final float QUAD_SPAN = 4.7f;
  /**
   * Smallest allowed magnitude for the determinant of the projected disc axes; smaller ones are
   * lifted to this.
   */
  private static final double MIN_DETERMINANT = 0.08;
  /**
   * Rays per side of the square grid used by visibleFraction: 3 gives 9 rays.
   */
  private static final int VISIBILITY_RAYS = 3;
  /**
   * Gap between neighbouring rays as a fraction of the horizon radius.
   */
  private static final double VISIBILITY_SPREAD = 0.7;
  /**
   * Only this many of the nearest drawn holes get lensing.
   */
  private static final int MAX_LENSED_HOLES = 4;

  private RetractRiftRenderer() {}

  /**
   * LOWEST priority runs this after other AFTER_LEVEL subscribers, so the captured frame includes
   * what they drew.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void render(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
    // Nothing is drawn while a mirror reflection is being captured.
    if (RetractDirector.sessions().isEmpty() || MirrorReflectionRenderer.isCapturing()) return;
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null || mc.f_91074_ == null) return;
    ShaderInstance shader = ModShaders.getPrefabJobBlackHoleShader();
    if (shader == null) {
      renderLegacy(event);
      return;
    }

    Camera camera = event.getCamera();
    Vec3 eye = camera.m_90583_();
    try (EffectRenderState state = new EffectRenderState()) {
      // The model-view matrix holds camera rotation only; each quad is positioned relative to the
      // eye through its pose instead.
      RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
      RenderSystem.getModelViewMatrix()
          .set(new Matrix4f().rotateX((float) Math.toRadians(camera.m_90589_())).rotateY((float) Math.toRadians(camera.m_90590_() + 180.0f)));
      int detail = 3;
      // Captured once before the loop. A null result turns lensing off for every hole this frame.
      RenderTarget lens = PrefabJobBlackHoleFrameCapture.capture();
      if (lens != null) RenderSystem.setShaderTexture(0, lens.m_83975_());
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      // Depth testing is off, so blocks hide the hole through the visibleFraction fade, not the
      // depth buffer.
      RenderSystem.disableDepthTest();
      RenderSystem.depthMask(false);
      RenderSystem.disableCull();
      RenderSystem.setShader(() -> shader);
      int lensed = 0;

      List<RetractDirector.Session> ordered = new ArrayList<>(RetractDirector.sessions());
      // Sorted by squared distance to the eye, so the nearest holes take the limited lensing
      // slots.
      ordered.sort(Comparator.comparingDouble(s -> s.anchor.m_82557_(eye)));
      for (RetractDirector.Session session : ordered) {
        // Sessions skipped here never reach lensed++, so they use no lensing slot.
        if (session.level != mc.f_91073_ || session.failureFade(event.getPartialTick()) <= 0.002f) continue;
        // With six drawn holes and a captured frame, the four nearest pass true and the fifth and
        // sixth see lensed at 4 and 5, so they pass false.
        renderBlackHole(session, event.getPartialTick(), camera, eye, shader, lens != null && lensed++ < MAX_LENSED_HOLES, detail);
      }
      shader.m_173362_();
    }
  }

  private static void renderBlackHole(
      RetractDirector.Session session,
      float partialTick,
      Camera camera,
      Vec3 eye,
      ShaderInstance shader,
      boolean lensing,
      int detail) {
    // Smoothstep from 0 to 1 over the first 16 units of stage time.
    float open = smooth(0.0f, 16.0f, session.stageTime(partialTick));
    float collapse = session.completed() ? session.collapseProgress(partialTick) : 0.0f;
    // Example: radius 30 gives 2.7, already within [1.8, 5]. Fully open with no collapse that
    // stays 2.7; fully collapsed it shrinks to 2.7 × 0.018 ≈ 0.049.
    float horizon = Mth.m_14036_(session.radius * 0.09f, 1.8f, 5.0f) * open * Math.max(0.018f, 1.0f - smooth(0.02f, 1.0f, collapse));
    if (horizon <= 0.01f) return;

    Vector3f leftVector = camera.m_252775_();
    Vector3f upVector = camera.m_253028_();
    Vector3f lookVector = camera.m_253058_();
    Vec3 right = new Vec3(-leftVector.x(), -leftVector.y(), -leftVector.z());
    Vec3 up = new Vec3(upVector.x(), upVector.y(), upVector.z());
    Vec3 look = new Vec3(lookVector.x(), lookVector.y(), lookVector.z());

    // The seed fixes the disc's orientation, so a session keeps the same tilt and yaw every frame.
    Vec3[] axes = discAxes(session.seed);
    Vec3 axisA = axes[0];
    Vec3 axisB = axes[1];
    Vec3 normal = axisA.m_82537_(axisB).m_82541_();

    // Project the disc axes onto the screen axes and invert that 2x2 matrix;
    // near edge-on views the determinant is pushed out to MIN_DETERMINANT.
    double a00 = axisA.m_82526_(right);
    double a01 = axisB.m_82526_(right);
    double a10 = axisA.m_82526_(up);
    double a11 = axisB.m_82526_(up);
    double determinant = a00 * a11 - a01 * a10;
    double spanA = a00 * a00 + a10 * a10;
    // Adding lift times (-a10, a00) to column B changes the determinant by lift × spanA, which
    // lands it exactly on ±MIN_DETERMINANT. Example: det 0.02 becomes 0.08 with lift 0.06/spanA. A
    // near-zero column A cannot be lifted, hence the spanA check.
    if (spanA > 1.0e-12 && Math.abs(determinant) < MIN_DETERMINANT) {
      double signed = determinant < 0.0 ? -MIN_DETERMINANT : MIN_DETERMINANT;
      double lift = (signed - determinant) / spanA;
      a01 -= a10 * lift;
      a11 += a00 * lift;
      determinant = signed;
    }
    // Last guard against dividing by zero when column A was too short to lift.
    if (Math.abs(determinant) < 1.0e-6) determinant = 1.0e-6;
    // Inverse of the 2x2 matrix, which maps offsets in the screen plane back to disc coordinates.
    double m00 = a11 / determinant;
    double m01 = -a01 / determinant;
    double m10 = -a10 / determinant;
    double m11 = a00 / determinant;

    // The far side of the disc follows the sign of the second disc axis
    // against the view direction.
    double depth = axisB.m_82526_(look);
    // When axis B points toward the camera, the second disc coordinate and the far direction are
    // flipped. FarDir is then the screen direction of the half of the disc facing away.
    if (depth < 0.0) {
      m10 = -m10;
      m11 = -m11;
    }
    double farSign = depth < 0.0 ? -1.0 : 1.0;
    double farX = farSign * a01;
    double farY = farSign * a11;
    // Floored so the normalisation below cannot divide by zero when axis B projects to a point.
    double farLength = Math.max(Math.sqrt(farX * farX + farY * farY), 0.0001);

    // Fade by the share of sight rays that reach the hole without being
    // blocked by solid blocks.
    float visibility = visibleFraction(session.anchor, eye, right, up, horizon);
    // If all nine rays are blocked the hole is not drawn at all.
    if (visibility <= 0.0f) return;

    set4(shader, "DiscAxes", (float) m00, (float) m01, (float) m10, (float) m11);
    set2(shader, "FarDir", (float) (farX / farLength), (float) (farY / farLength));
    // 1 when the disc faces the camera, falling toward 0 as it turns edge-on.
    set1(shader, "Squash", (float) Math.abs(normal.m_82526_(look)));
    set1(shader, "Phase", session.stageTime(partialTick) / 20.0f);
    // Spin direction follows the lowest bit of the seed.
    set1(shader, "Spin", (session.seed & 1L) == 0L ? 1.0f : -1.0f);
    set1(shader, "Lensing", lensing ? 1.0f : 0.0f);
    set1(shader, "Inside", 0.0f);
    // The shader gets whichever pulse is currently stronger.
    set1(shader, "JobPulse", Math.max(session.swallowPulse(partialTick), session.activityPulse(partialTick)));
    set1(shader, "DarknessAssist", 1.0f);
    set1(shader, "DetailLevel", detail);

    PoseStack poseStack = new PoseStack();
    // Translation by anchor minus eye, since the model-view matrix carries no translation.
    poseStack.m_85837_(session.anchor.f_82479_ - eye.f_82479_, session.anchor.f_82480_ - eye.f_82480_, session.anchor.f_82481_ - eye.f_82481_);
    float half = horizon * QUAD_SPAN;
    // Example: 6 of 9 rays arriving with failure fade 0.9 gives alpha 0.6.
    float alpha = visibility * session.failureFade(partialTick);
    BufferBuilder builder = Tesselator.m_85913_().m_85915_();
    builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
    // The corners go round the quad in order; each writes position, colour and texture coordinate.
    corner(builder, poseStack.m_85850_().m_252922_(), right, up, half, -1.0f, -1.0f, alpha);
    corner(builder, poseStack.m_85850_().m_252922_(), right, up, half, 1.0f, -1.0f, alpha);
    corner(builder, poseStack.m_85850_().m_252922_(), right, up, half, 1.0f, 1.0f, alpha);
    corner(builder, poseStack.m_85850_().m_252922_(), right, up, half, -1.0f, 1.0f, alpha);
    BufferUploader.m_231202_(builder.m_231175_());
  }

  private static Vec3[] discAxes(long seed) {
    // Yaw comes from seed bits 8–17 spread over a full turn. Tilt comes from bits 24–31, spread
    // over 12° to 22°.
    double yaw = ((seed >>> 8) & 0x3ffL) / 1023.0 * 6.2831854820251465;
    double tilt = Math.toRadians(12.0 + (((seed >>> 24) & 0xffL) / 255.0) * 10.0);
    Vec3 a = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw)).m_82541_();
    // b is perpendicular to a (their dot product cancels to zero) and leans up by the tilt, so the
    // disc plane is tilted 12–22° from horizontal.
    Vec3 b = new Vec3(-Math.sin(yaw) * Math.cos(tilt), Math.sin(tilt), Math.cos(yaw) * Math.cos(tilt)).m_82541_();
    return new Vec3[] {a, b};
  }

  private static float visibleFraction(Vec3 centre, Vec3 eye, Vec3 right, Vec3 up, float radius) {
    Minecraft mc = Minecraft.m_91087_();
    double step = VISIBILITY_SPREAD * radius;
    // With 3 rays the offset is 1, so indices map to -1, 0, 1. Targets then sit at -0.7, 0 and
    // +0.7 horizon radii from the centre along right and up.
    double offset = (VISIBILITY_RAYS - 1) * 0.5;
    double horizonSqr = radius * radius;
    int arrived = 0;
    for (int i = 0; i < VISIBILITY_RAYS; i++)
      for (int j = 0; j < VISIBILITY_RAYS; j++) {
        Vec3 target = centre.m_82549_(right.m_82490_((i - offset) * step)).m_82549_(up.m_82490_((j - offset) * step));
        HitResult hit =
            mc.f_91073_.m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        // A ray counts as arriving if it misses or if its first block hit lies within the horizon
        // radius of the centre.
        if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(centre) <= horizonSqr) arrived++;
      }
    // Example: 6 arriving rays out of 9 give 0.667.
    return arrived / (float) (VISIBILITY_RAYS * VISIBILITY_RAYS);
  }

  private static void corner(
      BufferBuilder b, org.joml.Matrix4f pose, Vec3 right, Vec3 up, float half, float x, float y, float alpha) {
    // The corner is offset along the camera's right and up vectors, so the quad always faces the
    // viewer.
    Vec3 o = right.m_82490_(x * half).m_82549_(up.m_82490_(y * half));
    b.m_252986_(pose, (float) o.f_82479_, (float) o.f_82480_, (float) o.f_82481_)
        .m_85950_(1.0f, 1.0f, 1.0f, alpha)
        .m_7421_(x * QUAD_SPAN, y * QUAD_SPAN)
        .m_5752_();
  }

  /**
   * Older rift path: a flat horizontal quad four times longer than wide, drawn depth-tested.
   * Sessions are unsorted, and the captured frame is neither requested nor bound.
   */
  private static void renderLegacy(RenderLevelStageEvent event) {
    ShaderInstance shader = ModShaders.getPrefabRetractRiftShader();
    Minecraft mc = Minecraft.m_91087_();
    if (shader == null || mc.f_91073_ == null) return;
    try (EffectRenderState state = new EffectRenderState()) {
      RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
      Camera camera = event.getCamera();
      Vec3 cam = camera.m_90583_();
      org.joml.Matrix4f view = new org.joml.Matrix4f()
          .rotateX((float) Math.toRadians(camera.m_90589_()))
          .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0f));
      RenderSystem.enableBlend();
      RenderSystem.blendFunc(
          com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
          com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
      RenderSystem.disableCull();
      RenderSystem.depthMask(false);
      RenderSystem.enableDepthTest();
      RenderSystem.setShader(() -> shader);
      BufferBuilder b = Tesselator.m_85913_().m_85915_();
      for (RetractDirector.Session s : RetractDirector.sessions()) {
        if (s.level != mc.f_91073_ || s.failureFade(event.getPartialTick()) <= 0.002f) continue;
        // Opens over 10 units of stage time instead of 16, and collapse below shrinks the size
        // linearly rather than by smoothstep.
        float open = smooth(0.0f, 10.0f, s.stageTime(event.getPartialTick()));
        float collapse = s.completed() ? s.collapseProgress(event.getPartialTick()) : 0.0f;
        // Example: radius 30 gives 11.4; small radii are held at 4.5 and large ones capped at 20.
        float rx = Math.min(20.0f, Math.max(4.5f, s.radius * 0.38f)) * open * Math.max(0.03f, 1.0f - collapse);
        float rz = rx * 0.25f;
        // The translation goes into the model-view matrix here, so each session needs its own draw
        // call.
        RenderSystem.getModelViewMatrix()
            .set(new org.joml.Matrix4f(view).translate((float) (s.anchor.f_82479_ - cam.f_82479_), (float) (s.anchor.f_82480_ - cam.f_82480_), (float) (s.anchor.f_82481_ - cam.f_82481_)));
        set1(shader, "EffectTime", s.stageTime(event.getPartialTick()));
        set1(shader, "OpenProgress", open);
        set1(shader, "CollapseProgress", collapse);
        set1(shader, "SwallowPulse", s.swallowPulse(event.getPartialTick()));
        set1(shader, "Alpha", s.failureFade(event.getPartialTick()));
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        b.m_5483_(-rx, 0.0, -rz).m_7421_(0.0f, 0.0f).m_5752_();
        b.m_5483_(-rx, 0.0, rz).m_7421_(0.0f, 1.0f).m_5752_();
        b.m_5483_(rx, 0.0, rz).m_7421_(1.0f, 1.0f).m_5752_();
        b.m_5483_(rx, 0.0, -rz).m_7421_(1.0f, 0.0f).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
      }
      shader.m_173362_();
    }
  }

  @SubscribeEvent
  public static void onRenderTick(TickEvent.RenderTickEvent event) {
    // Called every render tick so the frame capture can drop its per-frame copy and count idle
    // frames.
    PrefabJobBlackHoleFrameCapture.onFrameStart(event);
  }

  public static void resetResources() {
    // Off the render thread, the release is queued to run there, since reset asserts it is on that
    // thread.
    if (RenderSystem.isOnRenderThread()) PrefabJobBlackHoleFrameCapture.reset();
    else RenderSystem.recordRenderCall(PrefabJobBlackHoleFrameCapture::reset);
  }

  /**
   * Smoothstep: x is clamped into [a, b] as t, and t²(3 - 2t) is returned. Example: smooth(0, 16,
   * 8) gives t 0.5 and returns 0.5.
   */
  private static float smooth(float a, float b, float x) {
    float t = Mth.m_14036_((x - a) / (b - a), 0.0f, 1.0f);
    return t * t * (3.0f - 2.0f * t);
  }

  /**
   * A name the shader does not declare is skipped, so either shader can take the full set of
   * calls.
   */
  private static void set1(ShaderInstance s, String n, float v) {
    if (s.m_173356_(n) != null) s.m_173356_(n).m_5985_(v);
  }

  private static void set2(ShaderInstance s, String n, float x, float y) {
    if (s.m_173356_(n) != null) s.m_173356_(n).m_7971_(x, y);
  }

  private static void set4(ShaderInstance s, String n, float x, float y, float z, float w) {
    if (s.m_173356_(n) != null) s.m_173356_(n).m_5805_(x, y, z, w);
  }
}
