/*
 * Renders NihilArmorItem pieces worn by a living entity through an offscreen object target instead
 * of drawing them straight to the screen. A caller opens a Scope with begin. Model code then
 * routes each slot's cubes into captureArmor, which records them into a pooled Capture. Scope.draw
 * either renders that capture now or queues a trimmed copy with NihilShaderReplay, and close must
 * follow to restore the previous scope and return the capture to the pool. render draws the
 * vertices with the material shader, plus an optional glint pass, into a TextureTarget, then
 * composites that image over the caller's framebuffer inside a scissored rectangle. Shaders, GPU
 * buffers and the failed flag are shared static state that release drops on logout, client level
 * unload, shader registration and resource reload.
 */
package com.renvivel.goeticlegacy.client.visual.nihilarmor;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.item.NihilArmorClientBridge;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.model.NihilArmorModel;
import com.renvivel.goeticlegacy.client.visual.nihilinventory.NihilGlint;
import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilBodyRenderTypes;
import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilDeathVisuals;
import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilMarkVisuals;
import com.renvivel.goeticlegacy.client.visual.nihilswordcombat.NihilSwordCombatVisuals;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/** Project the vanilla armor transactionally, then light the stored skin in the void. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilArmorVisuals {
    /**
     * The slots begin inspects; any one holding a NihilArmorItem opens a model scope and, if the
     * other checks pass, enables capture.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final ResourceLocation AUTHOR = id("textures/armor/nihil_armor_v4.png");
    private static final ResourceLocation FIELD = id("textures/armor/nihil_armor_volume.png");
    /**
     * Per-capture vertex cap: each Capture holds MAX_VERTICES * 12 floats, both builders are sized
     * from it, m_5752_ throws past it, and deferred scopes reserve this many vertices up front.
     */
    private static final int MAX_VERTICES = 8192;
    /**
     * Bounds both POOL and the nesting check in begin, so a fifth nested scope opens disabled
     * instead of indexing past POOL.
     */
    private static final int MAX_NESTING = 4;
    /**
     * Vertex layout of the material mesh; upload writes its elements in exactly this order and the
     * material shader is registered with it, so all three must change together.
     */
    private static final VertexFormat FORMAT = new VertexFormat(
            ImmutableMap.<String, VertexFormatElement>builder()
                    .put("Position", DefaultVertexFormat.f_85804_)
                    .put("Material", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
                            VertexFormatElement.Usage.GENERIC, 4))
                    .put("UV0", DefaultVertexFormat.f_85806_)
                    .put("SurfaceNormal", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
                            VertexFormatElement.Usage.GENERIC, 3)).build());
    /**
     * One reusable Capture per nesting depth, created lazily by the Scope constructor.
     */
    private static final Capture[] POOL = new Capture[MAX_NESTING];
    /**
     * 48 bytes of capacity per vertex for FORMAT, of which the two custom float elements take 16
     * and 12.
     */
    private static final BufferBuilder BUILDER = new BufferBuilder(MAX_VERTICES * 48);
    private static final BufferBuilder GLINT_BUILDER = new BufferBuilder(MAX_VERTICES * 20);

    /**
     * Set by the registration callbacks and nulled when registration starts; begin will not enable
     * while the material or composite shader is null.
     */
    private static ShaderInstance materialShader, compositeShader, glintShader;
    /**
     * Offscreen colour and depth target, recreated by render whenever the viewport size or the
     * stencil requirement changes.
     */
    private static TextureTarget object;
    /**
     * Created on first use: mesh and glintMesh are refilled on every draw, while quad is built
     * once.
     */
    private static VertexBuffer mesh, quad, glintMesh;
    /**
     * Innermost open scope; each scope links to its predecessor so close can restore it.
     */
    private static Scope active;
    /**
     * Number of enabled open scopes, which is also the next free POOL index.
     */
    private static int nesting;
    /**
     * failed disables capture after any error until release clears it; objectRouteReported limits
     * the immediate-route log to once per release.
     */
    private static boolean failed, objectRouteReported;

    private NihilArmorVisuals() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /** Open the complete activation, clock, capture, and replay scope for one actor. */
    public static Scope begin(LivingEntity entity, ResourceLocation skin, float partial,
                              MultiBufferSource source) {
        boolean any = false;
        for (EquipmentSlot slot : SLOTS) {
            // A slot counts when the value reached through m_6844_ and m_41720_ is a
            // NihilArmorItem.
            boolean equipped = entity.m_6844_(slot).m_41720_() instanceof NihilArmorItem;
            any |= equipped;
        }
        var mc = Minecraft.m_91087_();
        // Capture needs armour present, no earlier failure, both required shaders loaded, a free
        // pool entry, and none of the entity, mirror-capture or replay-support vetoes listed here.
        boolean enabled = any && !failed && materialShader != null && compositeShader != null
                && nesting < MAX_NESTING
                && !entity.m_20145_() && !entity.m_5833_() && !mc.m_91314_(entity)
                && !MirrorReflectionRenderer.isCapturing() && NihilShaderReplay.supported();
        // Transparency is traced only for scopes that would be deferred; otherwise it stays null
        // and transparentSightLine traces it on demand.
        Boolean transparency = enabled && NihilShaderReplay.collecting()
                ? NihilShaderReplay.traceTransparency(entity) : null;
        enabled &= !Boolean.TRUE.equals(transparency);
        boolean deferred = enabled && NihilShaderReplay.collecting();
        // A deferred scope must reserve a full MAX_VERTICES capture in the replay; if that fails
        // the scope opens disabled.
        if (deferred && !NihilShaderReplay.reserve(MAX_VERTICES)) enabled = false;

        NihilDeathVisuals.Frame death = NihilDeathVisuals.frame(entity, partial);
        NihilSwordCombatVisuals.BodyFrame weapon = NihilSwordCombatVisuals.body(entity, partial);
        long tick = entity.m_9236_().m_46467_();
        float dodge = NihilMarkVisuals.evadeStrength(entity, partial);
        // impulse is the strongest of the three effects: dodge 0.3, burst 0 and weapon 0.7 give
        // 0.7.
        float impulse = Math.max(dodge, Math.max(death.burst(), weapon.strength()));
        // A dying entity forces dodge variant 0, so the death styling replaces the evade style.
        int dodgeVariant = death.present() ? 0 : NihilMarkVisuals.evadeVariant(entity);
        // The ambient glitch is sampled only for an enabled, calm scope; any impulse, death or
        // dodge variant yields Glitch.NONE.
        NihilArmorAmbient.Glitch ambient = enabled && impulse <= 0 && !death.present()
                && dodgeVariant == 0
                ? NihilArmorAmbient.glitch(tick, partial, entity.m_20148_().hashCode())
                : NihilArmorAmbient.Glitch.NONE;
        // The clock wraps every 200 ticks and is divided by 20, so it runs from 0 to 10: tick 4510
        // at partial 0.5 gives (110 + 0.5) / 20 = 5.525. Death is -1 when absent, which render
        // tests with death >= 0.
        active = new Scope(active, enabled, any, entity,
                (tick % 200 + partial) / 20.0F, NihilArmorAmbient.sweep(tick, partial), ambient,
                impulse, death.present() ? death.tick() : -1.0F, weapon, dodge, dodgeVariant,
                deferred && enabled, transparency);
        return active;
    }

    /** True only for the body whose wardrobe scope is currently elected. */
    public static boolean activeFor(LivingEntity entity) {
        // Only the innermost scope answers, so an entity whose scope is shadowed by a nested one
        // reads false.
        return active != null && active.enabled && active.entity == entity;
    }

    /**
     * For the active scope's entity the trace is cached in the scope on first use; any other
     * entity is traced again on every call.
     */
    static boolean transparentSightLine(LivingEntity entity) {
        if (active != null && active.entity == entity) {
            if (active.transparency == null)
                active.transparency = NihilShaderReplay.traceTransparency(entity);
            return active.transparency;
        }
        return NihilShaderReplay.traceTransparency(entity);
    }

    /** Whether the slot has already been captured in the active scope. */
    public static boolean capturedSlot(LivingEntity entity, EquipmentSlot slot) {
        // Each slot owns one bit of Scope.slots, indexed by m_20749_.
        return activeFor(entity) && (active.slots & 1 << slot.m_20749_()) != 0;
    }

    /** Record shape and parented pose only; the current active stack supplies the style. */
    public static boolean captureArmor(NihilArmorModel model, LivingEntity entity,
                                       EquipmentSlot slot, PoseStack poses) {
        // Returning false means nothing was recorded for this piece.
        if (!activeFor(entity) || slot == null) return false;
        int bit = 1 << slot.m_20749_();
        // A slot already captured in this scope reports success without recording its cubes a
        // second time.
        if ((active.slots & bit) != 0) return true;
        Capture out = active.capture;
        // mark is the vertex count before this slot; it is both the start of the slot's glint
        // range and the rollback point.
        int mark = out.count;
        try {
            // Stores the inverse of the current pose and the eye position in that pose's space, so
            // the vertices written below can be expressed relative to this root.
            out.root(poses);
            // The part kind is set before each cube; drawCube then feeds vertices through the
            // Capture, which stamps that kind into every vertex and drops the light and colour
            // arguments.
            model.visitArmor(poses, (pose, cube, kind, cape) -> {
                out.kind = kind;
                model.drawCube(pose, cube, cape, out, 0xF000F0, 0,
                        1.0F, 1.0F, 1.0F, 1.0F);
            });
            // A slot whose item passes m_41790_ and produced vertices gets a glint range: mark 120
            // and count 360 store the pair 120, 360.
            if (entity.m_6844_(slot).m_41790_() && out.count > mark) {
                // The glint state is sampled from the first glinting slot only and reused for
                // every range in this capture.
                if (out.glintRanges == 0) out.glintState = GlintState.current();
                int range = out.glintRanges * 2;
                out.glintVertices[range] = mark;
                out.glintVertices[range + 1] = out.count;
                out.glintRanges++;
            }
            // The bit is set only after success, so a failed slot is never marked as captured.
            active.slots |= bit;
            return true;
        } catch (RuntimeException error) {
            // Drops only this slot's partial vertices; slots captured earlier stay in the buffer.
            out.count = mark;
            captureFailure(error);
            return false;
        }
    }

    /**
     * Logs the first failure only, then sets failed, which keeps begin from enabling any scope
     * until release resets it.
     */
    private static void captureFailure(RuntimeException error) {
        if (!failed) LogUtils.getLogger().error(
                "[NihilArmor] Capture rolled back; authored fallback until reload", error);
        failed = true;
    }

    /** Restores the nested scene and returns this piece's capture buffer to the pool. */
    public static final class Scope implements AutoCloseable {
        private final Scope previous;
        private final boolean enabled;
        private final LivingEntity entity;
        /**
         * Frame values fixed when begin opened the scope; draw passes them to render directly or
         * copies them into the replay closure.
         */
        private final float time, sweep, impulse, death, dodge;
        private final NihilArmorAmbient.Glitch ambient;
        private final int dodgeVariant;
        private final NihilSwordCombatVisuals.BodyFrame weapon;
        /**
         * Pooled capture for enabled scopes, null otherwise; close resets it and returns it to the
         * pool, so it must not be read after close.
         */
        private final Capture capture;
        /**
         * Opened whenever any armour is worn, even if capture is disabled, and closed last in
         * close.
         */
        private final NihilArmorClientBridge.ModelScope models;
        private int slots;
        private final boolean deferred;
        /**
         * Null until traced; transparentSightLine fills it in lazily.
         */
        private Boolean transparency;

        private Scope(Scope previous, boolean enabled, boolean any, LivingEntity entity,
                      float time, float sweep, NihilArmorAmbient.Glitch ambient, float impulse,
                      float death, NihilSwordCombatVisuals.BodyFrame weapon, float dodge,
                      int dodgeVariant, boolean deferred, Boolean transparency) {
            this.previous = previous; this.enabled = enabled; this.entity = entity;
            this.time = time; this.sweep = sweep; this.ambient = ambient; this.impulse = impulse;
            this.death = death; this.weapon = weapon; this.dodge = dodge;
            this.dodgeVariant = dodgeVariant; this.deferred = deferred; this.transparency = transparency;
            // Only enabled scopes take a pool entry and raise nesting, which keeps nesting equal
            // to the number of captures in use.
            if (enabled) {
                if (POOL[nesting] == null) POOL[nesting] = new Capture();
                capture = POOL[nesting++];
                capture.reset();
            } else capture = null;
            models = any ? NihilArmorClientBridge.beginModels(entity) : null;
        }

        /** Renders the capture now, or queues a snapshot of it for shader replay. */
        public void draw() {
            // A disabled scope or an empty capture draws nothing.
            if (!enabled || capture.count == 0) return;
            if (deferred) {
                // The pooled capture is reset and reused when this scope closes, before replay
                // runs, so the queued work gets its own trimmed copy along with copies of the
                // current matrices.
                Capture snapshot = new Capture(capture);
                Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
                Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
                float clock = time;
                float materialSweep = sweep;
                float evade = impulse;
                float deathAge = death;
                float dodgeBurst = dodge;
                NihilArmorAmbient.Glitch ambientFrame = ambient;
                NihilSwordCombatVisuals.BodyFrame weaponFrame = weapon;
                int style = dodgeVariant;
                NihilShaderReplay.enqueue(() -> {
                    // Replay puts back the matrices that were current at draw time before
                    // rendering.
                    RenderSystem.getProjectionMatrix().set(projection);
                    RenderSystem.getModelViewMatrix().set(view);
                    try (EffectRenderState frameEffects = new EffectRenderState();
                         Bindings frameBindings = new Bindings()) {
                        // sceneDepth is true here, so render copies the scene depth into the
                        // object target and the armour is depth-tested against the scene.
                        render(snapshot, clock, materialSweep, ambientFrame, evade, deathAge,
                                weaponFrame, dodgeBurst, style, true);
                    }
                });
            } else {
                // Logs the immediate route once per release, with the entity class and vertex
                // count.
                if (!objectRouteReported) {
                    objectRouteReported = true;
                    LogUtils.getLogger().info("[NihilArmor] Object route entity={} armorVertices={}",
                            entity.getClass().getName(), capture.count);
                }
                // The immediate route renders without scene depth; Bindings puts back the vertex
                // array, array buffer, clear values and texture matrix on exit.
                try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
                    render(capture, time, sweep, ambient, impulse, death, weapon, dodge, dodgeVariant, false);
                } catch (RuntimeException error) {
                    failed = true;
                    LogUtils.getLogger().error(
                            "[NihilArmor] R03 disabled until resource reload; authored fallback on subsequent draws",
                            error);
                }
            }
        }

        @Override
        public void close() {
            // The previous scope is restored and the pooled capture released first; the finally
            // still closes the model scope if that step throws.
            try {
                active = previous;
                // The decrement mirrors the constructor's increment and frees the top pool entry,
                // so scopes must close in reverse order of begin.
                if (enabled) { capture.reset(); nesting--; }
            } finally {
                if (models != null) models.close();
            }
        }
    }

    private static void render(Capture capture, float clock, float sweep,
                               NihilArmorAmbient.Glitch ambient, float impulse, float death,
                               NihilSwordCombatVisuals.BodyFrame weapon, float dodge,
                               int dodgeVariant, boolean sceneDepth) {
        // The viewport size sets both the object target size and the conversion of normalized
        // bounds to pixels.
        int[] vp = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
        int width = vp[2], height = vp[3];
        // Viewports above 8388608 pixels throw: 3840 x 2160 = 8294400 passes, and on the immediate
        // route a throw sets failed.
        if (width <= 0 || height <= 0 || (long) width * height > 8388608L) {
            throw new IllegalStateException("Object target outside 8M pixel budget");
        }
        Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        // bounds gives the normalized 0..1 min x, min y, max x and max y of the captured vertices;
        // an empty or inverted box means nothing is drawn.
        Vector4f bounds = capture.bounds(mvp);
        if (bounds.z <= bounds.x || bounds.w <= bounds.y) return;
        boolean reactive = impulse > 0 || dodgeVariant > 0;
        // Horizontal margin as a fraction of box width: 0.16 when calm, 0.23 for a dodge variant,
        // otherwise 0.08 plus 0.10 per unit of impulse above 1, so impulse 2 gives 0.18.
        float margin = !reactive ? 0.16F
                : dodgeVariant > 0 ? 0.23F : 0.08F + 0.10F * Math.max(0, impulse - 1);
        // Box x 0.4..0.6 at width 1000 with margin 0.16 gives x0 = 368 - 3 = 365 and x1 = 632 + 3
        // = 635; vertical growth is a fixed 2 percent, and every edge is clamped to the viewport.
        int x0 = Math.max(0, (int) ((bounds.x - margin * (bounds.z - bounds.x)) * width) - 3);
        int y0 = Math.max(0, (int) ((bounds.y - 0.02F * (bounds.w - bounds.y)) * height) - 3);
        int x1 = Math.min(width, (int) Math.ceil((bounds.z + margin * (bounds.z - bounds.x)) * width) + 3);
        int y1 = Math.min(height, (int) Math.ceil((bounds.w + 0.02F * (bounds.w - bounds.y)) * height) + 3);
        if (x0 >= x1 || y0 >= y1) return;

        // Saves the bound framebuffer and the caller's scissor so the composite can return to
        // them.
        int destination = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        boolean clipped = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        int[] clip = new int[4];
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, clip);
        // Stencil is matched only when scene depth will be blitted, so the source and the target
        // agree in depth-stencil layout.
        boolean stencil = sceneDepth && Minecraft.m_91087_().m_91385_().isStencilEnabled();
        if (object == null || object.f_83915_ != width || object.f_83916_ != height
                || object.isStencilEnabled() != stencil) {
            if (object != null) object.m_83930_();
            object = new TextureTarget(width, height, true, Minecraft.f_91002_);
            if (stencil) object.enableStencil();
            object.m_83936_(GL11.GL_LINEAR);
        }
        // Puts GL into an opaque, depth-tested, unculled state for the object pass, whatever the
        // caller left enabled.
        RenderSystem.disableColorLogicOp();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        // Binds the object target and clears colour and depth only inside the scissor rectangle
        // around the armour, not across the whole target.
        object.m_83947_(true);
        RenderSystem.enableScissor(x0, y0, x1 - x0, y1 - y0);
        RenderSystem.clearColor(0, 0, 0, 0);
        GL11.glClearDepth(1);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);

        if (sceneDepth) {
            // glBlitFramebuffer is subject to the scissor test, so scissoring is off for the
            // full-size depth copy from the saved framebuffer and back on afterwards.
            RenderSystem.disableScissor();
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, destination);
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            RenderSystem.enableScissor(x0, y0, x1 - x0, y1 - y0);
        }

        // Vertex positions already include the pose, so the shader gets projection times
        // model-view as Mvp and the mesh is drawn with identity matrices below.
        materialShader.m_173356_("Mvp").m_5679_(mvp);
        materialShader.m_173356_("NormalView").m_200759_(
                new Matrix3f(RenderSystem.getModelViewMatrix()).invert().transpose());
        // Eye lies in the scaled root-local space set up by Capture.root, the same space as the
        // Material position.
        materialShader.m_173356_("Eye").m_5889_(capture.eye.x, capture.eye.y, capture.eye.z);
        materialShader.m_173356_("Clock").m_5985_(clock);
        materialShader.m_173356_("Sweep").m_5985_(sweep);
        materialShader.m_173356_("Death").m_5985_(death);
        // While dying (death >= 0), the dodge and weapon bursts are forced to zero.
        materialShader.m_173356_("DodgeBurst").m_5985_(death >= 0 ? 0.0F : dodge);
        materialShader.m_173356_("DodgeVariant").m_5985_(dodgeVariant);
        materialShader.m_173356_("WeaponBurst").m_5985_(death >= 0 ? 0.0F : weapon.strength());
        materialShader.m_173356_("WeaponClock").m_5985_(weapon.clock());
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        // Each texture is bound through the texture manager before its id is handed to the shader
        // sampler.
        textures.m_174784_(FIELD);
        materialShader.m_173350_("Field", textures.m_118506_(FIELD).m_117963_());
        capture.upload();
        mesh.m_85921_();
        textures.m_174784_(AUTHOR);
        materialShader.m_173350_("Author", textures.m_118506_(AUTHOR).m_117963_());
        materialShader.m_173356_("SkinPass").m_5985_(0.0F);
        mesh.m_253207_(new Matrix4f(), new Matrix4f(), materialShader);
        VertexBuffer.m_85931_();
        if (capture.glintRanges > 0 && glintShader != null) {
            capture.uploadGlint();
            Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
            Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            RenderType glint = NihilGlint.remap(RenderType.m_110484_());
            // Saves the current fog, glint alpha and colour, sets up the remapped glint render
            // type, applies the state sampled at capture time, and restores all of it in the
            // finally even if drawing throws.
            GlintState previousGlint = GlintState.current();
            glint.m_110185_();
            try {
                capture.glintState.apply();
                glintShader.m_173356_("Mvp").m_5679_(mvp);
                glintMesh.m_85921_();
                glintMesh.m_253207_(view, projection, glintShader);
            } finally {
                VertexBuffer.m_85931_(); glint.m_110188_(); previousGlint.apply();
            }
            // Re-applies the object-pass cull and depth settings after the glint render type is
            // cleared.
            RenderSystem.disableCull(); RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515); RenderSystem.depthMask(true);
        }

        // Composite phase: draws back into the caller's framebuffer over its original viewport.
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination);
        RenderSystem.viewport(vp[0], vp[1], width, height);
        // Adding the viewport origin moves the rectangle into window coordinates; it is then
        // intersected with the caller's scissor, and an empty intersection becomes a zero-size
        // scissor.
        int sx0 = vp[0] + x0, sy0 = vp[1] + y0, sx1 = vp[0] + x1, sy1 = vp[1] + y1;
        if (clipped) {
            sx0 = Math.max(sx0, clip[0]); sy0 = Math.max(sy0, clip[1]);
            sx1 = Math.min(sx1, clip[0] + clip[2]); sy1 = Math.min(sy1, clip[1] + clip[3]);
        }
        RenderSystem.enableScissor(sx0, sy0, Math.max(0, sx1 - sx0), Math.max(0, sy1 - sy0));
        compositeShader.m_173350_("Image", object.m_83975_());
        compositeShader.m_173350_("ObjectDepth", object.m_83980_());
        compositeShader.m_173356_("Resolution").m_7971_(width, height);
        // Calm frames pass the box grown by 14 percent of its width and 2 percent of its height
        // plus two pixels; reactive frames pass the raw box.
        float padX = reactive ? 0 : 0.14F * (bounds.z - bounds.x) + 2.0F / width;
        float padY = reactive ? 0 : 0.02F * (bounds.w - bounds.y) + 2.0F / height;
        compositeShader.m_173356_("Bounds").m_5805_(bounds.x - padX, bounds.y - padY,
                bounds.z + padX, bounds.w + padY);
        compositeShader.m_173356_("Clock").m_5985_(clock);
        compositeShader.m_173356_("Impulse").m_5985_(impulse);
        compositeShader.m_173356_("DodgeVariant").m_5985_(dodgeVariant);
        compositeShader.m_173356_("Glitch").m_5805_(
                ambient.gain(), ambient.tear(), ambient.rowA(), ambient.rowB());
        compositeShader.m_173356_("GlitchShape").m_5805_(
                ambient.heightA(), ambient.heightB(), ambient.shiftX(), ambient.shiftY());
        RenderSystem.enableBlend();
        // Premultiplied alpha: ONE, ONE_MINUS_SRC_ALPHA for colour and alpha
        RenderSystem.blendFuncSeparate(1, 771, 1, 771);
        // Built once from four corners spanning -1..1, in the same vertex format the composite
        // shader is registered with; it lasts until release.
        if (quad == null) {
            BufferBuilder quadBuilder = new BufferBuilder(256);
            quadBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            quadBuilder.m_5483_(-1, -1, 0).m_5752_();
            quadBuilder.m_5483_(1, -1, 0).m_5752_();
            quadBuilder.m_5483_(1, 1, 0).m_5752_();
            quadBuilder.m_5483_(-1, 1, 0).m_5752_();
            quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            quad.m_85921_();
            quad.m_231221_(quadBuilder.m_231175_());
        }
        quad.m_85921_();
        quad.m_253207_(new Matrix4f(), new Matrix4f(), compositeShader);
        VertexBuffer.m_85931_();
    }

    /** Captures armor vertices; the copy constructor makes a snapshot for deferred replay. */
    private static final class Capture implements VertexConsumer {
        /**
         * Twelve floats per vertex: position as received (0-2), root-local position times 16
         * (3-5), kind (6), UV (7-8) and normal (9-11).
         */
        private final float[] data;
        /**
         * Room for four start and end vertex pairs whose vertices also receive glint.
         */
        private final int[] glintVertices = new int[8];
        private int glintRanges;
        private GlintState glintState;

        private Capture() { data = new float[MAX_VERTICES * 12]; }
        /**
         * The snapshot is trimmed to count vertices, so it can only be read. Field initializers
         * such as eye run before this body even though they are declared below it.
         */
        private Capture(Capture source) {
            data = Arrays.copyOf(source.data, source.count * 12);
            count = source.count; eye.set(source.eye); glintRanges = source.glintRanges;
            glintState = source.glintState;
            System.arraycopy(source.glintVertices, 0, glintVertices, 0, glintRanges * 2);
        }
        private final Matrix4f inverse = new Matrix4f();
        private final Vector3f local = new Vector3f();
        private final Vector3f eye = new Vector3f();
        private int count;
        /**
         * Latest values from the chained setters, read when m_5752_ ends the vertex.
         */
        private float x, y, z, u, v, nx, ny, nz, kind;

        /**
         * Only the counters and glint state are reset; old data stays in place and is ignored
         * beyond count.
         */
        private void reset() { count = 0; glintRanges = 0; glintState = null; }

        private void root(PoseStack poses) {
            // inverse maps pose space back to the root. The eye is the view-space origin taken
            // back through model-view times pose, scaled by 16 like the local vertex positions.
            inverse.set(poses.m_85850_().m_252922_()).invert();
            new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poses.m_85850_().m_252922_()).invert()
                    .transformPosition(eye.set(0)).mul(16);
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x; this.y = (float) y; this.z = (float) z; return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) { this.u = u; this.v = v; return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            nx = x; ny = y; nz = z; return this;
        }
        /**
         * Colour, overlay, light and default-colour calls are accepted and dropped; only position,
         * UV and normal are kept.
         */
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public void m_7404_(int r, int g, int b, int a) {}
        @Override public void m_141991_() {}

        @Override public void m_5752_() {
            // The throw lets captureArmor roll the slot back.
            if (count >= MAX_VERTICES) throw new IllegalStateException("Void armor capture exceeds 8192 vertices");
            // A point 0.5 units from the root in pose space becomes 8 after the times-16 scale.
            inverse.transformPosition(local.set(x, y, z)).mul(16);
            int i = count++ * 12;
            data[i] = x; data[i + 1] = y; data[i + 2] = z;
            data[i + 3] = local.x; data[i + 4] = local.y; data[i + 5] = local.z;
            data[i + 6] = kind; data[i + 7] = u; data[i + 8] = v;
            data[i + 9] = nx; data[i + 10] = ny; data[i + 11] = nz;
        }

        private Vector4f bounds(Matrix4f mvp) {
            // Starts inverted (min 1, max 0), so a capture with no vertices yields a box render
            // skips.
            Vector4f b = new Vector4f(1, 1, 0, 0), p = new Vector4f();
            for (int i = 0; i < count * 12; i += 12) {
                mvp.transform(p.set(data[i], data[i + 1], data[i + 2], 1));
                // A vertex with w at or below 1e-4 cannot be projected, so the whole screen
                // becomes the box.
                if (p.w <= 1.0e-4F) return new Vector4f(0, 0, 1, 1);
                // Maps NDC -1..1 to 0..1: clip x 0.5 with w 1 becomes 0.75.
                float x = p.x / p.w * 0.5F + 0.5F, y = p.y / p.w * 0.5F + 0.5F;
                b.x = Math.min(b.x, x); b.y = Math.min(b.y, y);
                b.z = Math.max(b.z, x); b.w = Math.max(b.w, y);
            }
            return b;
        }

        private void upload() {
            // building marks an open builder; if a write throws, the finally ends and releases it
            // so BUILDER can be begun again.
            boolean building = false;
            try {
                BUILDER.m_166779_(VertexFormat.Mode.QUADS, FORMAT);
                building = true;
                for (int i = 0; i < count * 12; i += 12) {
                    BUILDER.m_5483_(data[i], data[i + 1], data[i + 2]);
                    // Writes the four Material floats, root-local xyz and kind, before UV0 and
                    // then the three normal floats, matching FORMAT.
                    for (int j = 0; j < 4; j++) BUILDER.m_5832_(j * 4, data[i + 3 + j]);
                    BUILDER.m_5751_();
                    BUILDER.m_7421_(data[i + 7], data[i + 8]);
                    for (int j = 0; j < 3; j++) BUILDER.m_5832_(j * 4, data[i + 9 + j]);
                    BUILDER.m_5751_();
                    BUILDER.m_5752_();
                }
                BufferBuilder.RenderedBuffer rendered = BUILDER.m_231175_();
                building = false;
                // handed guards the built buffer until the mesh is bound; if creating or binding
                // the mesh throws, the buffer is released here.
                boolean handed = false;
                try {
                    if (mesh == null) mesh = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
                    mesh.m_85921_(); handed = true; mesh.m_231221_(rendered);
                } finally {
                    if (!handed) rendered.m_231200_();
                }
            } finally {
                if (building) BUILDER.m_231175_().m_231200_();
            }
        }

        /**
         * Copies position and UV for only the vertices inside the recorded glint ranges, with the
         * same cleanup rules as upload.
         */
        private void uploadGlint() {
            boolean building = false;
            try {
                GLINT_BUILDER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
                building = true;
                for (int range = 0; range < glintRanges; range++) {
                    for (int vertex = glintVertices[range * 2]; vertex < glintVertices[range * 2 + 1]; vertex++) {
                        int i = vertex * 12;
                        GLINT_BUILDER.m_5483_(data[i], data[i + 1], data[i + 2]).m_7421_(data[i + 7], data[i + 8]).m_5752_();
                    }
                }
                BufferBuilder.RenderedBuffer rendered = GLINT_BUILDER.m_231175_();
                building = false;
                boolean handed = false;
                try {
                    if (glintMesh == null) glintMesh = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
                    glintMesh.m_85921_(); handed = true; glintMesh.m_231221_(rendered);
                } finally {
                    if (!handed) rendered.m_231200_();
                }
            } finally {
                if (building) GLINT_BUILDER.m_231175_().m_231200_();
            }
        }
    }

    /**
     * Snapshot of fog, glint alpha and shader colour, taken by current and written back by apply.
     */
    private record GlintState(float fogStart, float fogEnd, FogShape shape, float alpha,
                              float red, float green, float blue, float opacity) {
        private static GlintState current() {
            float[] color = RenderSystem.getShaderColor();
            return new GlintState(RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(),
                    RenderSystem.getShaderFogShape(), RenderSystem.getShaderGlintAlpha(),
                    color[0], color[1], color[2], color[3]);
        }
        private void apply() {
            RenderSystem.setShaderFogStart(fogStart); RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogShape(shape); RenderSystem.setShaderGlintAlpha(alpha);
            RenderSystem.setShaderColor(red, green, blue, opacity);
        }
    }

    /** Rebind vanilla resources before another renderer sees mutable global state. */
    private static final class Bindings implements AutoCloseable {
        /**
         * Read when the object is created, before the constructor reads the clear colour.
         */
        private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final float[] clear = new float[4];
        private final double depth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        private final Matrix4f texture = new Matrix4f(RenderSystem.getTextureMatrix());

        Bindings() { GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear); }
        /**
         * Puts back the captured bindings, clear colour, clear depth and texture matrix, undoing
         * render's clears to 0,0,0,0 and depth 1.
         */
        @Override public void close() {
            BufferUploader.m_231208_(); GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
            GL11.glClearDepth(depth); RenderSystem.setTextureMatrix(texture);
        }
    }

    private static void release() {
        // Called off the render thread, it re-queues itself on the client executor, since the GL
        // objects must be freed on the render thread.
        if (!RenderSystem.isOnRenderThread()) { Minecraft.m_91087_().execute(NihilArmorVisuals::release); return; }
        NihilShaderReplay.reset();
        try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
            if (object != null) object.m_83930_();
            if (mesh != null) mesh.close();
            if (quad != null) quad.close();
            if (glintMesh != null) glintMesh.close();
        } finally {
            // The references are nulled even if a close throws, so everything is created afresh on
            // next use, and failed is cleared so capture can enable again.
            object = null; mesh = null; quad = null; glintMesh = null; failed = false;
            objectRouteReported = false; NihilArmorClientBridge.clearModels();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { release(); }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Releases only when m_5776_ is true for the unloading level.
        if (event.getLevel().m_5776_()) release();
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // Clearing the shaders first keeps begin disabled until the callbacks assign the new
            // material and composite instances.
            materialShader = null; compositeShader = null; glintShader = null; release();
            // Each shader is registered with the vertex format its mesh is built in: FORMAT for
            // material, the quad's format for composite, the glint builder's format for glint.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("nihil_armor_material"), FORMAT),
                    shader -> materialShader = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("nihil_armor_composite"),
                    DefaultVertexFormat.f_85814_), shader -> compositeShader = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("nihil_worn_glint"),
                    DefaultVertexFormat.f_85817_), shader -> glintShader = shader);
            NihilBodyRenderTypes.registerShaders(event);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // After the barrier, release runs on the game executor, dropping targets and buffers
            // built against the old resources.
            event.registerReloadListener((barrier, manager, prepare, apply, background, game) ->
                    barrier.m_6769_(null).thenRunAsync(NihilArmorVisuals::release, game));
        }
    }
}
