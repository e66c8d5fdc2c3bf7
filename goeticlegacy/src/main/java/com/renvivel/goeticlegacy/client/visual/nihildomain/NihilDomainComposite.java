/*
 * Draws a full-screen nihil_domain shader pass over the finished world for every active domain.
 * Domains come from players with positive domain strength and from nearby rods. At the
 * AFTER_PARTICLES stage the view-projection matrix and its inverse are captured, but only while
 * some domain source is active. At AFTER_LEVEL in the same render tick, the domains are gathered
 * and sorted nearest first. The pass then checks that the main framebuffer is in a plain state,
 * copies its colour and depth into the offscreen scene target, and draws a quad that samples that
 * copy back onto main. A RuntimeException sets failed until release, which runs on logout, client
 * level unload, shader registration and resource reload, and resets every static field.
 */
package com.renvivel.goeticlegacy.client.visual.nihildomain;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.nihilblock.NihilRodVisuals;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.block.entity.NihilRodBlockEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilDomainComposite {
   private static final ResourceLocation FIELD = ResourceLocation.fromNamespaceAndPath(
      "goeticlegacy", "textures/armor/nihil_armor_volume.png"
   );
   /**
    * Offscreen copy of the main target that the shader samples; recreated whenever its size or
    * stencil setting differs from main.
    */
   private static TextureTarget scene;
   private static VertexBuffer quad;
   private static ShaderInstance shader;
   private static Matrix4f inverseViewProjection;
   private static Matrix4f viewProjection;
   /**
    * Render tick in which the matrices were captured; AFTER_LEVEL uses them only when the tick
    * matches, so matrices from an earlier frame are never reused.
    */
   private static int matrixFrame = -1;
   /**
    * Once set, render returns early on every call until release clears it.
    */
   private static boolean failed;

   private NihilDomainComposite() {
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void render(RenderLevelStageEvent event) {
      Minecraft minecraft = Minecraft.m_91087_();
      // shader stays null until the registration callback supplies an instance.
      if (minecraft.f_91073_ == null || shader == null || failed) {
         return;
      }

      if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
         if (MirrorReflectionRenderer.isCapturing()) {
            return;
         }

         boolean active = !NihilRodVisuals.nearby().isEmpty();
         for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            if (NihilDomainVisuals.strength(player, event.getPartialTick()) > 0.0F) {
               active = true;
               break;
            }
         }
         // Clearing the matrices makes the AFTER_LEVEL branch return early in this frame.
         if (!active) {
            inverseViewProjection = null;
            viewProjection = null;
            return;
         }

         // Projection times pose matrix maps camera-relative positions to clip space; the inverse
         // lets the shader rebuild positions from depth.
         viewProjection = new Matrix4f(event.getProjectionMatrix())
            .mul(event.getPoseStack().m_85850_().m_252922_());
         inverseViewProjection = new Matrix4f(viewProjection).invert();
         matrixFrame = event.getRenderTick();
         return;
      }

      if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
         || inverseViewProjection == null
         || matrixFrame != event.getRenderTick()) {
         return;
      }

      Vec3 camera = event.getCamera().m_90583_();
      ArrayList<Domain> visible = new ArrayList<>();
      float partial = event.getPartialTick();
      for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
         float strength = NihilDomainVisuals.strength(player, partial);
         if (strength <= 0.0F) continue;
         // xyz is the interpolated player position relative to the camera, raised to mid-height,
         // and w is strength times radius, so strength 0.5 with radius 10 gives 5. Duration is in
         // ticks and divided by 20 to get seconds, so 100 gives 5.0.
         visible.add(new Domain(
            new Vector4f(
               (float)(Mth.m_14139_(partial, player.f_19854_, player.m_20185_()) - camera.f_82479_),
               (float)(
                  Mth.m_14139_(partial, player.f_19855_, player.m_20186_())
                     + player.m_20206_() * 0.5
                     - camera.f_82480_
               ),
               (float)(Mth.m_14139_(partial, player.f_19856_, player.m_20189_()) - camera.f_82481_),
               strength * (float)NihilDomainVisuals.radius(player)
            ),
            NihilDomainVisuals.effectSeconds(player, partial),
            (float)NihilDomainVisuals.halfHeight(player),
            NihilDomainVisuals.duration(player) / 20.0F,
            0.0F
         ));
      }
      // Rods use the block centre, radius 8 when active and 4 otherwise, mode 1 or 2 against the
      // players' 0, and an age from day time modulo 24000. Game time 24100 at partial 0 gives 100
      // / 20 + 1 = 6 seconds.
      for (NihilRodBlockEntity rod : NihilRodVisuals.nearby()) {
         Vec3 center = Vec3.m_82512_(rod.m_58899_());
         boolean strong = rod.active();
         visible.add(new Domain(
            new Vector4f(
               (float)(center.f_82479_ - camera.f_82479_),
               (float)(center.f_82480_ - camera.f_82480_),
               (float)(center.f_82481_ - camera.f_82481_),
               strong ? 8.0F : 4.0F
            ),
            1.0F + ((minecraft.f_91073_.m_46467_() % 24000L) + partial) / 20.0F,
            3.0F,
            4.0F,
            strong ? 1.0F : 2.0F
         ));
      }
      if (visible.isEmpty()) {
         return;
      }
      // The key is the squared distance from the camera, since shape xyz is already
      // camera-relative, so the nearest domains take the shader's eight slots.
      visible.sort(Comparator.comparingDouble(value -> value.shape.x * value.shape.x + value.shape.y * value.shape.y + value.shape.z * value.shape.z));
      RenderTarget main = minecraft.m_91385_();
      // equals on Boolean.TRUE treats a null result from the detector as false.
      boolean independentHand = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
      int handDepth = independentHand ? NihilDomainHandMask.texture(main) : 0;
      // With a shader pack active, the pass needs a hand depth texture; 0 means none, so it
      // reports that and skips the frame.
      if (independentHand && handDepth == 0) {
         NihilDomainHandMask.unavailable();
         return;
      }
      int[] viewport = new int[4];
      GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
      // Only composite onto the full-size, single-sampled main framebuffer with just its first colour attachment drawn
      if (MirrorReflectionRenderer.isCapturing()
         || GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != main.f_83920_
         || viewport[0] != 0 || viewport[1] != 0
         || viewport[2] != main.f_83915_ || viewport[3] != main.f_83916_
         || (long)main.f_83915_ * (long)main.f_83916_ > 8_388_608L
         || GL11.glGetInteger(GL13.GL_SAMPLES) != 0
         || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)
         || GL11.glGetInteger(GL20.GL_DRAW_BUFFER0) != GL30.GL_COLOR_ATTACHMENT0) {
         return;
      }
      // Every draw buffer after the first must be GL_NONE, otherwise the frame is skipped.
      int buffers = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
      for (int buffer = 1; buffer < buffers; buffer++) {
         if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + buffer) != GL11.GL_NONE) return;
      }

      // The inner Bindings closes before the outer state, so the captured VAO, array buffer and
      // clear colour are restored first.
      try (EffectRenderState state = EffectRenderState.world()) {
         try (Bindings bindings = new Bindings()) {
         RenderSystem.disableScissor();
         // The copy must match main in width, height and stencil before depth can be copied
         // across.
         if (scene == null || scene.f_83915_ != main.f_83915_ || scene.f_83916_ != main.f_83916_ || scene.isStencilEnabled() != main.isStencilEnabled()) {
            if (scene != null) {
               scene.m_83930_();
            }
            scene = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            if (main.isStencilEnabled()) scene.enableStencil();
            scene.m_83936_(9728);
         }
         // When DepthBufferCompatibility.match returns false, nothing is drawn this frame.
         if (!DepthBufferCompatibility.match(main, scene)) return;
         // Built once: a clip-space square from -1 to 1 in position format, uploaded as a static
         // buffer and then unbound.
         if (quad == null) {
            BufferBuilder builder = new BufferBuilder(256);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
            builder.m_5483_(1.0, -1.0, 0.0).m_5752_();
            builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
            builder.m_5483_(-1.0, 1.0, 0.0).m_5752_();
            quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            quad.m_85921_();
            quad.m_231221_(builder.m_231175_());
            VertexBuffer.m_85931_();
         }

         // Main's colour is blitted into the copy at the same size, then its depth. The shader
         // reads scene while drawing onto main, so it never samples the texture it writes.
         GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
         GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
         GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
         GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
         GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
         DepthBufferCompatibility.copyMatched(main, scene);
         // Main becomes the draw target again for the quad.
         main.m_83947_(true);
         // With blending, culling and the depth test off and depth writes masked, the quad
         // replaces every pixel's colour and leaves depth untouched.
         RenderSystem.disableBlend();
         RenderSystem.disableCull();
         RenderSystem.disableColorLogicOp();
         RenderSystem.disableDepthTest();
         RenderSystem.depthMask(false);
         RenderSystem.colorMask(true, true, true, true);

         shader.m_173350_("Image", scene.m_83975_());
         shader.m_173350_("SceneDepth", scene.m_83980_());
         // Without a hand texture the scene colour fills the sampler so it is still bound, and
         // UseHandMask 0 tells the shader to ignore it.
         shader.m_173350_("HandMask", handDepth == 0 ? scene.m_83975_() : handDepth);
         shader.m_173350_("Field", minecraft.m_91097_().m_118506_(FIELD).m_117963_());
         shader.m_173356_("UseHandMask").m_5985_(independentHand ? 1.0F : 0.0F);
         shader.m_173356_("Resolution").m_7971_(main.f_83915_, main.f_83916_);
         // Java's remainder keeps the sign, so x = 10000.5 gives 1808.5 and x = -5000 gives -904.
         // This keeps the values small enough for float precision.
         shader.m_173356_("WorldOrigin").m_5889_(
            (float)(camera.f_82479_ % 4096.0),
            (float)(camera.f_82480_ % 4096.0),
            (float)(camera.f_82481_ % 4096.0)
         );
         shader.m_173356_("InverseViewProjection").m_5679_(inverseViewProjection);
         shader.m_173356_("ViewProjection").m_5679_(viewProjection);
         // The shader has fixed slots for the eight nearest domains
         for (int index = 0; index < 8; index++) {
            // Unused slots get a zero vector, so radius 0, plus the defaults halfHeight 3,
            // duration 4 and mode 0.
            Vector4f active = index < visible.size() ? visible.get(index).shape : new Vector4f();
            shader.m_173356_("Domain" + index).m_5805_(active.x, active.y, active.z, active.w);
            shader.m_173356_("DomainAge" + index)
               .m_5985_(index < visible.size() ? visible.get(index).seconds : 0.0F);
            shader.m_173356_("DomainHeight" + index)
               .m_5985_(index < visible.size() ? visible.get(index).halfHeight : 3.0F);
            shader.m_173356_("DomainDuration" + index)
               .m_5985_(index < visible.size() ? visible.get(index).duration : 4.0F);
            shader.m_173356_("DomainMode" + index)
               .m_5985_(index < visible.size() ? visible.get(index).mode : 0.0F);
         }
         quad.m_85921_();
         // Identity matrices are passed because the quad's vertices are already in clip space.
         quad.m_253207_(new Matrix4f(), new Matrix4f(), shader);
         VertexBuffer.m_85931_();
         }
      } catch (RuntimeException error) {
         failed = true;
         LogUtils.getLogger().error("[NihilDomain] World composite disabled until resource reload; gameplay and marks remain active", error);
      }
   }

   /**
    * shape holds the camera-relative centre in xyz and the radius in w. seconds is the age,
    * duration is in seconds, and mode is 0 for players, 1 for active rods and 2 for other rods.
    */
   private record Domain(Vector4f shape, float seconds, float halfHeight, float duration, float mode) {
   }

   /**
    * The field initialisers and the constructor record the current bindings; close puts them back.
    */
   private static final class Bindings implements AutoCloseable {
      private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
      private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
      private final float[] clear = new float[4];

      Bindings() {
         GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
      }

      @Override
      public void close() {
         BufferUploader.m_231208_();
         GL30.glBindVertexArray(vao);
         GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
         RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
      }
   }

   /**
    * When called off the render thread, the call is rescheduled onto the client executor, since GL
    * objects must be freed there.
    */
   private static void release() {
      if (!RenderSystem.isOnRenderThread()) {
         Minecraft.m_91087_().execute(NihilDomainComposite::release);
         return;
      }
      try (EffectRenderState state = new EffectRenderState();
         Bindings bindings = new Bindings()) {
         if (scene != null) scene.m_83930_();
         if (quad != null) quad.close();
      } finally {
         scene = null;
         quad = null;
         inverseViewProjection = null;
         viewProjection = null;
         matrixFrame = -1;
         failed = false;
      }
      NihilDomainSounds.clear();
      NihilDomainHandMask.release();
   }

   @SubscribeEvent
   public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
      release();
   }

   @SubscribeEvent
   public static void unload(LevelEvent.Unload event) {
      if (event.getLevel().m_5776_()) release();
   }

   @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
   public static final class Resources {
      @SubscribeEvent
      public static void shaders(RegisterShadersEvent event) throws IOException {
         // Nulling shader first makes render return early until the new instance's callback sets
         // it.
         shader = null;
         release();
         event.registerShader(
            new ShaderInstance(
               event.getResourceProvider(),
               ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_domain"),
               DefaultVertexFormat.f_85814_
            ),
            instance -> shader = instance
         );
         NihilDomainHandMask.register(event);
      }

      @SubscribeEvent
      public static void reload(RegisterClientReloadListenersEvent event) {
         event.registerReloadListener(new PreparableReloadListener() {
            @Override
            public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepare, ProfilerFiller apply, Executor background, Executor game) {
               // Nothing is prepared; once the barrier passes, release runs on the game executor.
               return barrier.m_6769_((Void)null).thenRunAsync(NihilDomainComposite::release, game);
            }
         });
      }
   }
}
