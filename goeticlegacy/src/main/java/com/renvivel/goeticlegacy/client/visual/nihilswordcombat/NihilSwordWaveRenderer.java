/*
 * Draws a Nihil sword wave entity as four blade ribbons (the main blade and three fading copies
 * behind it) plus small drifting squares shed along the blade. The blade outline comes from
 * GalesWakeWindBladeShape; the vertices are moved into view space on the CPU and handed to
 * NihilSwordCombatRenderer.submit with the projection matrix and a clock. Before impact everything
 * fades over the four ticks before tick 30; after impact the main blade fades over 2 ticks and the
 * copies over 8. Nothing is drawn during mirror capture, or when a shader pack is active and
 * NihilShaderReplay does not support it.
 */
package com.renvivel.goeticlegacy.client.visual.nihilswordcombat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.nihilarmor.NihilShaderReplay;
import com.renvivel.goeticlegacy.common.entity.nihilsword.NihilSwordWaveEntity;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeWindBladeShape;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class NihilSwordWaveRenderer extends EntityRenderer<NihilSwordWaveEntity> {
  private static final ResourceLocation FIELD = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/armor/nihil_armor_volume.png");

  public NihilSwordWaveRenderer(EntityRendererProvider.Context context) { super(context); }

  /**
   * Culls against the entity box grown by 12 blocks, since the blade and squares reach well
   * outside the entity box.
   */
  @Override public boolean m_5523_(NihilSwordWaveEntity entity, Frustum frustum, double x, double y, double z) { return frustum.m_113029_(entity.m_20191_().m_82400_(12.0D)); }

  @Override public ResourceLocation m_5478_(NihilSwordWaveEntity entity) { return FIELD; }

  @Override public void m_7392_(NihilSwordWaveEntity entity, float yaw, float partial, PoseStack poses, MultiBufferSource source, int light) {
    if (MirrorReflectionRenderer.isCapturing()) return; if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive()) && !NihilShaderReplay.supported()) return;
    // impact is ticks since impact, or −1 before it. life stays 1 up to tick 26 and falls to 0 at
    // tick 30; at tick 28 it is 0.5. Once the wave has hit, life is held at 1 and the impact fades
    // take over.
    float age = entity.f_19797_ + partial, impact = entity.impactTick() < 0 ? -1 : Math.max(0, age - entity.impactTick()), life = Math.max(0.0F, Math.min(1.0F, (30.0F - age) / 4.0F)); if (impact >= 0) life = 1;
    poses.m_85836_();
    try {
      // Rotates the blade by the entity's yaw (negated) and then its pitch.
      poses.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_())); poses.m_252781_(Axis.f_252529_.m_252977_(entity.m_146909_()));
      // The model-view matrix times the pose gives view space, so only the projection matrix is
      // passed to submit.
      Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poses.m_85850_().m_252922_());
      // Echo 0 is the main blade; higher echoes trail behind and fade.
      for (int echo = 3; echo >= 0; --echo) {
        // The copies 1, 2 and 3 start at 0.18, 0.14 and 0.10 alpha.
        float alpha = life * (echo == 0 ? (impact < 0 ? 1 : Math.max(0.0F, 1.0F - impact / 2.0F)) : (0.18F - (echo - 1) * 0.04F) * (impact < 0 ? 1 : Math.max(0.0F, 1.0F - impact / 8.0F)));
        if (alpha <= 0) continue;
        // 48 segments × 4 corners × 9 floats is 1,728 floats, the same as 216 × 8.
        float[] vertices = new float[216 * 8]; int at = 0;
        for (int i = 0; i < 48; ++i) for (int corner = 0; corner < 4; ++corner) {
          int sample = i + (corner >= 2 ? 1 : 0); boolean outer = corner == 1 || corner == 2;
          // Each copy is pushed 0.55 further back along z.
          float x = (float) GalesWakeWindBladeShape.lateral(sample), z = (float) (outer ? GalesWakeWindBladeShape.outerDepth(sample) : GalesWakeWindBladeShape.innerDepth(sample)) - echo * 0.55F;
          Vector3f p = view.transformPosition(new Vector3f(x, 0, z));
          // Per vertex: view position, white, alpha, u from the sample index over 48, and v = 1 on
          // the outer edge.
          vertices[at++] = p.x; vertices[at++] = p.y; vertices[at++] = p.z; vertices[at++] = 1; vertices[at++] = 1; vertices[at++] = 1; vertices[at++] = alpha; vertices[at++] = sample / 48.0F; vertices[at++] = outer ? 1 : 0;
        }
        // The clock is in seconds, lags 0.025 s per copy, and is offset by up to 31 × 0.313 from
        // the entity UUID hash so waves do not pulse together.
        float clock = age / 20.0F - echo * 0.025F + (entity.m_20148_().hashCode() & 31) * 0.313F; NihilSwordCombatRenderer.submit(vertices, new Matrix4f(RenderSystem.getProjectionMatrix()), clock, 1, false);
      }
      squares(entity, age, view);
    } finally {
      poses.m_85849_();
    }
  }

  // Small drifting squares shed along the blade while it flies.
  private static void squares(NihilSwordWaveEntity entity, float age, Matrix4f view) {
    // New squares are stamped every 2 ticks of flight, and flight stops growing at impact: flight
    // 7.3 gives latest 6. 576 floats hold 16 squares × 4 corners × 9 floats.
    float flight = entity.impactTick() < 0 ? age : Math.min(age, entity.impactTick()); int latest = (int) Math.floor(flight / 2) * 2, word = 0; float[] vertices = new float[576]; int seed = entity.m_20148_().hashCode(); Vector3f point = new Vector3f();
    for (int group = 0; group < 4; ++group) for (int lane = 0; lane < 4; ++lane) {
      // The four groups use stamps latest, latest−2, latest−4 and latest−6; negative stamps do not
      // exist yet.
      int stamp = latest - group * 2; if (stamp < 0) continue;
      // Each lane and stamp has its own hash key; its birth is spread over 0.75 tick after the
      // stamp, and it lives for 7 ticks.
      int key = seed ^ stamp * 73244475 ^ lane * 668265261; float born = stamp + NihilSwordWaveRenderer.random(key) * 0.75F, elapsed = age - born; if (born > flight || elapsed < 0 || elapsed >= 7) continue;
      // Size rises over the first 10% of the lifetime and shrinks away from 55% on.
      float progress = elapsed / 7, size = (0.075F + 0.065F * NihilSwordWaveRenderer.random(key + 1)) * NihilSwordCombatVisuals.smooth(0, 0.10F, progress) * (1 - NihilSwordCombatVisuals.smooth(0.55F, 1, progress));
      // Before impact the squares follow the same fade to tick 30 as the blade.
      if (entity.impactTick() < 0) size *= Math.max(0.0F, Math.min(1.0F, (30.0F - age) / 4.0F)); if (size < 0.001F) continue;
      // Each lane covers its quarter of the blade, giving samples from 3 to 44. z starts at a
      // random depth between the inner and outer edge and falls back 1.6 per tick of flight since
      // birth, so older squares trail behind. Gray picks from three fixed levels.
      int sample = 2 + (int) ((lane + 0.15F + 0.7F * NihilSwordWaveRenderer.random(key + 2)) / 4 * 44); float x = (float) GalesWakeWindBladeShape.lateral(sample) + (NihilSwordWaveRenderer.random(key + 3) - 0.5F) * elapsed * 0.035F, inner = (float) GalesWakeWindBladeShape.innerDepth(sample), outer = (float) GalesWakeWindBladeShape.outerDepth(sample), z = inner + (outer - inner) * NihilSwordWaveRenderer.random(key + 4) - 1.6F * (flight - born), y = (NihilSwordWaveRenderer.random(key + 5) - 0.5F) * (0.22F + elapsed * 0.04F); view.transformPosition(point.set(x, y, z)); float tone = NihilSwordWaveRenderer.random(key + 6), gray = tone < 0.3F ? 0.015F : tone < 0.6F ? 0.40F : 0.96F;
      // The square is built in view-space x and y at one depth, so it faces the camera.
      for (int corner = 0; corner < 4; ++corner) { vertices[word++] = point.x + (corner == 1 || corner == 2 ? size : -size); vertices[word++] = point.y + (corner >= 2 ? size : -size); vertices[word++] = point.z; vertices[word++] = gray; vertices[word++] = gray; vertices[word++] = gray; vertices[word++] = 0.92F; vertices[word++] = corner == 1 || corner == 2 ? 1 : 0; vertices[word++] = corner >= 2 ? 1 : 0; }
    }
    // Only the filled part of the array is sent; nothing is sent if no square is alive.
    if (word > 0) NihilSwordCombatRenderer.submit(Arrays.copyOf(vertices, word), new Matrix4f(RenderSystem.getProjectionMatrix()), age / 20.0F, 3, false);
  }

  // Integer hash mapped to [0, 1).
  private static float random(int value) { value ^= value >>> 16; value *= 0x7feb352d; value ^= value >>> 15; value *= 0x846ca68b; value ^= value >>> 16; return (value >>> 8) / 16777216.0F; }
}
