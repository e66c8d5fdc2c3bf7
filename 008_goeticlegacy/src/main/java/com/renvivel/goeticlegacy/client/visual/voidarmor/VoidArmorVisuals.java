/*
 * Records void armor geometry for one living entity into a CPU-side vertex array instead of
 * drawing it directly, then renders it in one pass: a material shader draws into an offscreen
 * target, and a composite shader blends that target back onto the framebuffer that was bound.
 * begin opens a Scope and makes it the active one. captureArmor fills the scope's pooled Capture
 * slot by slot, Scope.draw renders it now or snapshots it for VoidShaderReplay, and close restores
 * the previous scope. Scopes nest up to MAX_NESTING deep, with one pooled Capture per depth. The
 * shaders, GPU buffers, offscreen target, active scope, nesting depth and failure flag are static
 * and shared by every scope. release frees the GPU objects and clears the failure latch on logout,
 * client level unload, shader registration and resource reload, moving itself to the render thread
 * when it is called from another thread.
 */
package com.renvivel.goeticlegacy.client.visual.voidarmor;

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
import com.renvivel.goeticlegacy.client.item.VoidArmorClientBridge;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.model.VoidArmorModel;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.voidinventory.VoidGlint;
import com.renvivel.goeticlegacy.client.visual.voidmark.VoidBodyRenderTypes;
import com.renvivel.goeticlegacy.client.visual.voidmark.VoidDeathVisuals;
import com.renvivel.goeticlegacy.client.visual.voidmark.VoidMarkVisuals;
import com.renvivel.goeticlegacy.client.visual.voidswordcombat.VoidSwordCombatVisuals;
import com.renvivel.goeticlegacy.common.item.armor.VoidArmorItem;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidArmorVisuals {
    /**
     * Slots scanned by begin to decide whether any void armor is worn; captured-slot bits are
     * keyed by m_20749_() of the slot, not by position in this array.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    /**
     * Bound as the "Author" sampler during the material pass, after the mesh upload.
     */
    private static final ResourceLocation AUTHOR =
            id("textures/armor/void_armor_r07.png");
    /**
     * Bound as the "Field" sampler of the material shader.
     */
    private static final ResourceLocation FIELD =
            id("textures/armor/void_armor_volume.png");
    /**
     * Vertex cap per Capture; each Capture preallocates 8192 × 12 floats, m_5752_ throws past it,
     * and VoidShaderReplay.reserve is asked for this many vertices before a deferred scope is
     * enabled.
     */
    private static final int MAX_VERTICES = 8192;
    /**
     * Depth limit for open enabled scopes; begin refuses to enable once nesting reaches it, which
     * keeps POOL[nesting] in range.
     */
    private static final int MAX_NESTING = 4;
    /**
     * Vertex layout for the material shader, written by Capture.upload in exactly this order:
     * position, a 4-float Material (model-local xyz plus kind), UV0, then a 3-float SurfaceNormal.
     * Resources.shaders registers the material shader with this same format.
     */
    private static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("Material", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
                    VertexFormatElement.Usage.GENERIC, 4))
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("SurfaceNormal", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
                    VertexFormatElement.Usage.GENERIC, 3))
            .build());
    /**
     * One reusable Capture per nesting depth, created lazily by the Scope constructor.
     */
    private static final Capture[] POOL = new Capture[MAX_NESTING];
    /**
     * Capacity is 393216 bytes, which is MAX_VERTICES (8192) times 48.
     */
    private static final BufferBuilder BUILDER = new BufferBuilder(393216);
    /**
     * Capacity is 163840 bytes, which is MAX_VERTICES (8192) times 20.
     */
    private static final BufferBuilder GLINT_BUILDER =
            new BufferBuilder(163840);

    /**
     * Assigned by the registration callbacks in Resources.shaders and nulled before
     * re-registration; begin requires this and compositeShader to be non-null.
     */
    private static ShaderInstance materialShader;
    private static ShaderInstance compositeShader;
    /**
     * Optional: render skips the glint pass while it is null.
     */
    private static ShaderInstance glintShader;
    /**
     * Offscreen target sized to the current viewport; render rebuilds it when width, height or the
     * stencil requirement change.
     */
    private static TextureTarget object;
    /**
     * Created lazily on first upload and freed by release.
     */
    private static VertexBuffer mesh;
    private static VertexBuffer quad;
    private static VertexBuffer glintMesh;
    /**
     * Innermost open scope; close restores it to that scope's previous one.
     */
    private static Scope active;
    /**
     * Count of open enabled scopes and the POOL index for the next one; only enabled scopes change
     * it.
     */
    private static int nesting;
    /**
     * Latched by a capture or render error; it keeps begin from enabling any scope until release
     * clears it.
     */
    private static boolean failed;
    /**
     * Limits the object-route info log to one message per release cycle.
     */
    private static boolean objectRouteReported;

    private VoidArmorVisuals() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /**
     * Opens a scope for one entity render and makes it active; the caller must close it in reverse
     * order of opening. A scope is created even when capture is disabled, so nesting and the
     * active pointer stay balanced, and it still opens client models whenever any void armor piece
     * is worn.
     */
    public static Scope begin(LivingEntity entity, ResourceLocation skin, float partial, MultiBufferSource source) {
        boolean any = false;
        for (EquipmentSlot slot : SLOTS) {
            // any is OR-ed across all four slots, so the scan never stops early.
            boolean equipped = entity.m_6844_(slot).m_41720_() instanceof VoidArmorItem;
            any |= equipped;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The check nesting < MAX_NESTING is what keeps the Scope constructor's POOL index in
        // range.
        boolean enabled = any && !failed && materialShader != null && compositeShader != null && nesting < MAX_NESTING
                && !entity.m_20145_() && !entity.m_5833_() && !mc.m_91314_(entity)
                && !MirrorReflectionRenderer.isCapturing() && VoidShaderReplay.supported();
        // Transparency is traced here only for enabled scopes while the replay is collecting;
        // otherwise it stays null and transparentSightLine computes it on demand.
        Boolean transparency = enabled && VoidShaderReplay.collecting()
                ? Boolean.valueOf(VoidShaderReplay.traceTransparency(entity)) : null;
        // A true trace disables capture; a false or untraced result keeps it.
        enabled &= !Boolean.TRUE.equals(transparency);
        boolean deferred = enabled && VoidShaderReplay.collecting();
        // A deferred scope needs replay room for a full MAX_VERTICES capture; if the reservation
        // fails, the scope falls back to disabled.
        if (deferred && !VoidShaderReplay.reserve(MAX_VERTICES)) {
            enabled = false;
        }
        VoidDeathVisuals.Frame death = VoidDeathVisuals.frame(entity, partial);
        VoidSwordCombatVisuals.BodyFrame weapon = VoidSwordCombatVisuals.body(entity, partial);
        Scope previous = active;
        // Seconds within a 10-second cycle: the world time is taken modulo 200 ticks, the partial
        // tick is added, and the sum is divided by 20. Example: time 4321 with partial 0.5 gives
        // (121 + 0.5) / 20 = 6.075.
        float time = (entity.m_9236_().m_46467_() % 200L + partial) / 20F;
        // The impulse passed to the shaders is the strongest of the evade strength, the death
        // burst and the weapon strength.
        float max = Math.max(VoidMarkVisuals.evadeStrength(entity, partial),
                Math.max(death.burst(), weapon.strength()));
        // -1 means no death frame; render zeroes the dodge and weapon bursts whenever this is 0 or
        // above.
        float deathTick = death.present() ? death.tick() : -1F;
        float evadeStrength = VoidMarkVisuals.evadeStrength(entity, partial);
        // The dodge style is forced to 0 while a death frame is present.
        int variant = death.present() ? 0 : VoidMarkVisuals.evadeVariant(entity);
        // Stays false when the reservation above disabled the scope, so draw never enqueues for an
        // unreserved capture.
        boolean deferredScope = deferred && enabled;
        Scope scope = new Scope(previous, enabled, any, entity, time, max, deathTick, weapon,
                evadeStrength, variant, deferredScope, transparency);
        active = scope;
        return scope;
    }

    /**
     * Only the innermost scope counts, and the entity is compared by identity.
     */
    public static boolean activeFor(LivingEntity entity) {
        return active != null && active.enabled && active.entity == entity;
    }

    /**
     * Caches the traced result in the active scope when it belongs to this entity; for any other
     * entity the trace runs on every call.
     */
    static boolean transparentSightLine(LivingEntity entity) {
        if (active == null || active.entity != entity) {
            return VoidShaderReplay.traceTransparency(entity);
        }
        if (active.transparency == null) {
            active.transparency = VoidShaderReplay.traceTransparency(entity);
        }
        return active.transparency;
    }

    /**
     * Tests the slot's bit in the active scope's captured mask.
     */
    public static boolean capturedSlot(LivingEntity entity, EquipmentSlot slot) {
        return activeFor(entity) && (active.slots & 1 << slot.m_20749_()) != 0;
    }

    /**
     * Returns true when the slot's geometry is in the active capture, whether it was recorded now
     * or earlier; a repeated slot is not captured twice. Because each slot bit is set once, at
     * most four glint ranges are recorded, which fits the 8-entry glintVertices array. On any
     * runtime error the vertex count is rolled back to where this slot started, failed is latched,
     * and false is returned.
     */
    public static boolean captureArmor(VoidArmorModel model, LivingEntity entity, EquipmentSlot slot, PoseStack poses) {
        if (!activeFor(entity) || slot == null) return false;
        int bit = 1 << slot.m_20749_();
        if ((active.slots & bit) != 0) return true;
        Capture out = active.capture;
        int mark = out.count;
        try {
            // Stores this slot's inverse pose and the eye position before its vertices arrive;
            // each later vertex is made model-local with the current slot's inverse.
            out.root(poses);
            part(model.head, "head", poses, out);
            part(model.hat, "hat", poses, out);
            part(model.body, "body", poses, out);
            part(model.right_arm, "right_arm", poses, out);
            part(model.left_arm, "left_arm", poses, out);
            part(model.right_leg, "right_leg", poses, out);
            part(model.left_leg, "left_leg", poses, out);
            // Records the half-open range [mark, count) for the glint pass, but only when
            // m_41790_() is true and this slot added vertices.
            if (entity.m_6844_(slot).m_41790_() && out.count > mark) {
                // The glint state is taken from the first glinting slot and reused for every range
                // in the capture.
                if (out.glintRanges == 0) out.glintState = GlintState.current();
                int range = out.glintRanges * 2;
                out.glintVertices[range] = mark;
                out.glintVertices[range + 1] = out.count;
                out.glintRanges++;
            }
            active.slots |= bit;
            return true;
        } catch (RuntimeException error) {
            // Only the count needs rewinding: the slot bit and glint range are set after every
            // call that can throw.
            out.count = mark;
            captureFailure(error);
            return false;
        }
    }

    private static void captureFailure(RuntimeException error) {
        if (!failed) {
            LogUtils.getLogger().error("[VoidArmor] Capture rolled back; authored fallback until reload", error);
        }
        failed = true;
    }

    /**
     * Feeds every cube of one model part into the capture, tagging each cube with a kind value
     * first. It does nothing when root.f_104207_ is false, and it also skips a cube when any part
     * on its child path has f_104207_ false or when the leaf part has f_233556_ set.
     */
    private static void part(ModelPart root, String name, PoseStack poses, Capture out) {
        if (!root.f_104207_) return;
        PoseStack.Pose entry = poses.m_85850_();
        try {
            root.m_171309_(poses, (pose, path, index, cube) -> {
                ModelPart current = root;
                String leaf = name;
                if (!path.isEmpty()) {
                    // A non-empty path starts with a separator that substring(1) drops before
                    // splitting; an empty path means the cube belongs to the root itself, and its
                    // leaf name is the name passed in.
                    for (String child : path.substring(1).split("/")) {
                        current = current.m_171324_(child);
                        leaf = child;
                        if (!current.f_104207_) return;
                    }
                }
                if (current.f_233556_) return;
                // Kind is 1 for the listed leaf names, 1 for the first two cubes (index 0 and 1)
                // of "body", and 0 for everything else; it ends up as the fourth Material
                // component.
                float f = switch (leaf) {
                    case "head", "bottom", "breast", "right_arm", "left_arm",
                            "right_leg", "left_leg" -> 1.0F;
                    case "body" -> index < 2 ? 1.0F : 0.0F;
                    default -> 0.0F;
                };
                out.kind = f;
                // Capture ignores colour and both int arguments, so only position, UV, normal and
                // the kind set just above are recorded.
                cube.m_171332_(pose, out, 0xF000F0, 0, 1F, 1F, 1F, 1F);
            });
        } finally {
            // Pops any entries left pushed if the visitor threw, returning the pose stack to the
            // entry it had on arrival.
            while (poses.m_85850_() != entry) {
                poses.m_85849_();
            }
        }
    }

    /**
     * Per-entity render scope that holds the frame parameters gathered by begin, the pooled
     * capture and the slot mask; draw consumes them and close unwinds them.
     */
    public static final class Scope implements AutoCloseable {
        private final Scope previous;
        private final boolean enabled;
        private final LivingEntity entity;
        private final float time;
        private final float impulse;
        private final float death;
        private final float dodge;
        private final int dodgeVariant;
        private final VoidSwordCombatVisuals.BodyFrame weapon;
        private final Capture capture;
        private final VoidArmorClientBridge.ModelScope models;
        /**
         * Bitmask of captured slots, indexed by m_20749_().
         */
        private int slots;
        private final boolean deferred;
        /**
         * Three-state cache: null means the entity has not been traced yet.
         */
        private Boolean transparency;

        private Scope(Scope previous, boolean enabled, boolean any, LivingEntity entity,
                float time, float impulse, float death,
                VoidSwordCombatVisuals.BodyFrame weapon, float dodge,
                int dodgeVariant, boolean deferred,
                Boolean transparency) {
            this.previous = previous;
            this.enabled = enabled;
            this.entity = entity;
            this.time = time;
            this.impulse = impulse;
            this.death = death;
            this.weapon = weapon;
            this.dodge = dodge;
            this.dodgeVariant = dodgeVariant;
            this.deferred = deferred;
            this.transparency = transparency;
            // Enabled scopes claim the capture at the current depth and advance nesting; close
            // undoes both.
            if (enabled) {
                if (POOL[nesting] == null) POOL[nesting] = new Capture();
                capture = POOL[nesting++];
                capture.reset();
            } else {
                capture = null;
            }
            // Models are opened whenever armor is worn, even when capture is disabled, and close
            // releases them.
            models = any ? VoidArmorClientBridge.beginModels(entity) : null;
        }

        /**
         * Does nothing for disabled or empty captures. A deferred draw copies the capture (trimmed
         * to count × 12 floats), both matrices and every parameter, because the pooled capture is
         * reset on close and the RenderSystem matrices change before the replay runs; the replayed
         * render then uses the scene's depth.
         */
        public void draw() {
            if (!enabled || capture.count == 0) return;
            if (deferred) {
                Capture snapshot = new Capture(capture);
                Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
                Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
                float clock = time;
                float evade = impulse;
                float deathAge = death;
                float dodgeBurst = dodge;
                VoidSwordCombatVisuals.BodyFrame weaponFrame = weapon;
                int style = dodgeVariant;
                VoidShaderReplay.enqueue(() -> {
                    // The matrices saved at capture time are written back into RenderSystem so
                    // that render computes the same MVP when it runs.
                    RenderSystem.getProjectionMatrix().set(projection);
                    RenderSystem.getModelViewMatrix().set(view);
                    try (EffectRenderState state = new EffectRenderState();
                            Bindings bindings = new Bindings()) {
                        render(snapshot, clock, evade, deathAge, weaponFrame,
                                dodgeBurst, style, true);
                    }
                });
                return;
            }
            if (!objectRouteReported) {
                objectRouteReported = true;
                LogUtils.getLogger().info("[VoidArmor] Object route entity={} armorVertices={}",
                        entity.getClass().getName(), capture.count);
            }
            try (EffectRenderState state = new EffectRenderState();
                    Bindings bindings = new Bindings()) {
                render(capture, time, impulse, death, weapon, dodge, dodgeVariant, false);
            } catch (RuntimeException error) {
                failed = true;
                LogUtils.getLogger().error("[VoidArmor] R03 disabled until resource reload; "
                        + "authored fallback on subsequent draws", error);
            }
        }

        @Override
        public void close() {
            try {
                active = previous;
                if (enabled) {
                    capture.reset();
                    nesting--;
                }
            } finally {
                if (models != null) models.close();
            }
        }
    }

    /**
     * Renders a capture in three steps: a material pass into the object target, limited to a
     * scissored screen rectangle; an optional glint pass into the same target; and a composite of
     * that target onto the framebuffer that was bound on entry. It restores the saved framebuffer,
     * viewport origin and scissor box, and leaves blending on when it returns.
     */
    private static void render(Capture capture, float clock, float impulse, float death,
            VoidSwordCombatVisuals.BodyFrame weapon, float dodge, int dodgeVariant, boolean sceneDepth) {
        int[] vp = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
        int width = vp[2];
        int height = vp[3];
        // Viewports above 8,388,608 pixels throw. A 3840×2160 viewport (8,294,400 pixels) passes,
        // while 4096×2160 (8,847,360 pixels) fails and latches failed through draw's catch.
        if (width <= 0 || height <= 0 || (long) width * height > 8_388_608L) {
            throw new IllegalStateException("Object target outside 8M pixel budget");
        }
        Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix());
        Vector4f bounds = capture.bounds(mvp);
        // An empty capture leaves the initial (1,1,0,0), which is rejected here.
        if (bounds.z <= bounds.x || bounds.w <= bounds.y) return;
        // Horizontal padding is a fraction of the bounds width: 0.23 for any dodge variant,
        // otherwise 0.08 plus 0.1 per unit of impulse above 1 (impulse 1.5 gives 0.13). Vertical
        // padding is a fixed 2%, and every edge gets 3 more pixels before clamping to the
        // viewport. Example: x 0.4–0.6 at width 1000 with margin 0.08 gives x0 = 384 − 3 = 381 and
        // x1 = 616 + 3 = 619.
        float margin = dodgeVariant > 0 ? 0.23F
                : 0.080F + 0.100F * Math.max(0F, impulse - 1F);
        int x0 = Math.max(0, (int) ((bounds.x - margin * (bounds.z - bounds.x)) * width) - 3);
        int y0 = Math.max(0, (int) ((bounds.y - 0.020F * (bounds.w - bounds.y)) * height) - 3);
        int x1 = Math.min(width, (int) Math.ceil((bounds.z + margin * (bounds.z - bounds.x)) * width) + 3);
        int y1 = Math.min(height, (int) Math.ceil((bounds.w + 0.020F * (bounds.w - bounds.y)) * height) + 3);
        if (x0 >= x1 || y0 >= y1) return;

        // The bound draw framebuffer and the scissor state are saved so the composite can target
        // and clip against them.
        int destination = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        boolean clipped = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        int[] clip = new int[4];
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, clip);
        // With a stencil buffer on the main target, the object target is created with stencil too;
        // a mismatch in this flag forces a rebuild.
        boolean stencil = sceneDepth && Minecraft.m_91087_().m_91385_().isStencilEnabled();
        if (object == null || object.f_83915_ != width || object.f_83916_ != height
                || object.isStencilEnabled() != stencil) {
            if (object != null) object.m_83930_();
            object = new TextureTarget(width, height, true, Minecraft.f_91002_);
            if (stencil) {
                object.enableStencil();
            }
            object.m_83936_(GL11.GL_LINEAR);
        }
        // Puts GL into a known state for the material pass: no logic op, stencil, sRGB, culling or
        // blending, and depth testing with writes on.
        RenderSystem.disableColorLogicOp();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        object.m_83947_(true);
        RenderSystem.enableScissor(x0, y0, x1 - x0, y1 - y0);
        RenderSystem.clearColor(0F, 0F, 0F, 0F);
        GL11.glClearDepth(1D);
        // Only the scissored rectangle is cleared, to transparent black with depth 1.
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        if (sceneDepth) {
            // Copy the scene depth into the object target so the armor is occluded correctly
            RenderSystem.disableScissor();
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, destination);
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            RenderSystem.enableScissor(x0, y0, x1 - x0, y1 - y0);
        }

        materialShader.m_173356_("Mvp").m_5679_(mvp);
        // Normals use the inverse transpose of the model-view's 3×3 part.
        materialShader.m_173356_("NormalView").m_200759_(new Matrix3f(RenderSystem.getModelViewMatrix()).invert().transpose());
        materialShader.m_173356_("Eye").m_5889_(capture.eye.x, capture.eye.y, capture.eye.z);
        materialShader.m_173356_("Clock").m_5985_(clock);
        materialShader.m_173356_("Death").m_5985_(death);
        // DodgeBurst and WeaponBurst are forced to 0 while a death frame is active.
        materialShader.m_173356_("DodgeBurst").m_5985_(death >= 0F ? 0F : dodge);
        materialShader.m_173356_("DodgeVariant").m_5985_(dodgeVariant);
        materialShader.m_173356_("WeaponBurst").m_5985_(death >= 0F ? 0F : weapon.strength());
        materialShader.m_173356_("WeaponClock").m_5985_(weapon.clock());
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        textures.m_174784_(FIELD);
        materialShader.m_173350_("Field", textures.m_118506_(FIELD).m_117963_());
        capture.upload();
        mesh.m_85921_();
        textures.m_174784_(AUTHOR);
        materialShader.m_173350_("Author", textures.m_118506_(AUTHOR).m_117963_());
        materialShader.m_173356_("SkinPass").m_5985_(0F);
        // Identity matrices are passed because the Mvp uniform already carries the whole
        // transform.
        mesh.m_253207_(new Matrix4f(), new Matrix4f(), materialShader);
        VertexBuffer.m_85931_();
        // Glint draws with the state saved at capture time, and the state current on entry is
        // applied again afterwards. The depth and cull state is reset after the glint render type
        // is cleared, because compositing follows.
        if (capture.glintRanges > 0 && glintShader != null) {
            capture.uploadGlint();
            Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
            Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            RenderType glint = VoidGlint.remap(RenderType.m_110484_());
            GlintState previousGlint = GlintState.current();
            glint.m_110185_();
            try {
                capture.glintState.apply();
                glintShader.m_173356_("Mvp").m_5679_(mvp);
                glintMesh.m_85921_();
                glintMesh.m_253207_(view, projection, glintShader);
            } finally {
                VertexBuffer.m_85931_();
                glint.m_110188_();
                previousGlint.apply();
            }
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
        }

        // Back on the destination framebuffer, the scissor rectangle is shifted by the viewport
        // origin and, when a scissor was already active, intersected with its box; negative sizes
        // are clamped to 0.
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination);
        RenderSystem.viewport(vp[0], vp[1], width, height);
        int sx0 = vp[0] + x0;
        int sy0 = vp[1] + y0;
        int sx1 = vp[0] + x1;
        int sy1 = vp[1] + y1;
        if (clipped) {
            sx0 = Math.max(sx0, clip[0]);
            sy0 = Math.max(sy0, clip[1]);
            sx1 = Math.min(sx1, clip[0] + clip[2]);
            sy1 = Math.min(sy1, clip[1] + clip[3]);
        }
        RenderSystem.enableScissor(sx0, sy0, Math.max(0, sx1 - sx0), Math.max(0, sy1 - sy0));
        // The composite samples both the colour and the depth of the object target.
        compositeShader.m_173350_("Image", object.m_83975_());
        compositeShader.m_173350_("ObjectDepth", object.m_83980_());
        compositeShader.m_173356_("Resolution").m_7971_(width, height);
        compositeShader.m_173356_("Bounds").m_5805_(bounds.x, bounds.y, bounds.z, bounds.w);
        compositeShader.m_173356_("Clock").m_5985_(clock);
        compositeShader.m_173356_("Impulse").m_5985_(impulse);
        compositeShader.m_173356_("DodgeVariant").m_5985_(dodgeVariant);
        // Premultiplied-alpha blending: the source is added as is, and the destination is scaled
        // by one minus the source alpha.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Clip-space quad from −1 to 1 covering the viewport, built once and kept until release.
        if (quad == null) {
            BufferBuilder b = new BufferBuilder(256);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            b.m_5483_(-1, -1, 0).m_5752_();
            b.m_5483_(1, -1, 0).m_5752_();
            b.m_5483_(1, 1, 0).m_5752_();
            b.m_5483_(-1, 1, 0).m_5752_();
            quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            quad.m_85921_();
            quad.m_231221_(b.m_231175_());
        }
        quad.m_85921_();
        quad.m_253207_(new Matrix4f(), new Matrix4f(), compositeShader);
        VertexBuffer.m_85931_();
    }

    /**
     * VertexConsumer that records vertices instead of drawing them; only position, UV, normal and
     * the current kind are kept.
     */
    private static final class Capture implements VertexConsumer {
        // 12 floats per vertex: position, model-local position, kind, uv, normal
        private final float[] data;
        /**
         * Inverse of the current slot's root pose, used to map each captured position back into
         * model-local space.
         */
        private final Matrix4f inverse = new Matrix4f();
        private final Vector3f local = new Vector3f();
        /**
         * Camera position in the last captured slot's model-local space, scaled by 16 like the
         * local positions.
         */
        private final Vector3f eye = new Vector3f();
        /**
         * Start and end vertex pairs for up to four glint ranges.
         */
        private final int[] glintVertices = new int[8];
        private int count;
        /**
         * Attributes latched by the setter calls until m_5752_ stores them.
         */
        private float x;
        private float y;
        private float z;
        private float u;
        private float v;
        private float nx;
        private float ny;
        private float nz;
        /**
         * Set by part before each cube; every vertex of that cube stores it.
         */
        private float kind;
        private int glintRanges;
        private GlintState glintState;

        private void reset() {
            count = 0;
            glintRanges = 0;
            glintState = null;
        }

        /**
         * Preallocates the full 98,304 floats, so capturing never allocates.
         */
        private Capture() {
            data = new float[MAX_VERTICES * 12];
        }

        /**
         * Snapshot for deferred replay: only the used floats, the eye and the glint ranges are
         * copied, because render reads nothing else.
         */
        private Capture(Capture source) {
            data = Arrays.copyOf(source.data, source.count * 12);
            count = source.count;
            eye.set(source.eye);
            glintRanges = source.glintRanges;
            glintState = source.glintState;
            System.arraycopy(source.glintVertices, 0, glintVertices, 0, glintRanges * 2);
        }

        private void root(PoseStack poses) {
            // The eye is found by inverting model-view × pose and transforming the origin; the
            // result is the camera in pose space, scaled by 16.
            inverse.set(poses.m_85850_().m_252922_()).invert();
            new Matrix4f(RenderSystem.getModelViewMatrix())
                    .mul(poses.m_85850_().m_252922_())
                    .invert()
                    .transformPosition(eye.set(0F))
                    .mul(16F);
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            this.nx = x;
            this.ny = y;
            this.nz = z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }

        @Override
        public void m_5752_() {
            // Checked before writing; the exception reaches captureArmor, which rolls back the
            // slot.
            if (count >= MAX_VERTICES) {
                throw new IllegalStateException("Void armor capture exceeds " + MAX_VERTICES + " vertices");
            }
            // Model-local position scaled by 16, the same scale as eye.
            inverse.transformPosition(local.set(x, y, z)).mul(16F);
            int i = count++ * 12;
            data[i] = x;
            data[i + 1] = y;
            data[i + 2] = z;
            data[i + 3] = local.x;
            data[i + 4] = local.y;
            data[i + 5] = local.z;
            data[i + 6] = kind;
            data[i + 7] = u;
            data[i + 8] = v;
            data[i + 9] = nx;
            data[i + 10] = ny;
            data[i + 11] = nz;
        }

        /**
         * Screen-space extent mapped to 0..1 per axis, starting inverted at (1,1,0,0) so an empty
         * capture stays degenerate. Any vertex with clip w ≤ 0.0001 makes the result the full
         * screen (0,0,1,1). Example: clip (0.5, −0.5, z, 1) maps to (0.75, 0.25). The result is
         * not clamped, so the callers clamp it.
         */
        private Vector4f bounds(Matrix4f mvp) {
            Vector4f b = new Vector4f(1F, 1F, 0F, 0F);
            Vector4f p = new Vector4f();
            for (int i = 0; i < count * 12; i += 12) {
                mvp.transform(p.set(data[i], data[i + 1], data[i + 2], 1F));
                if (p.w <= 0.0001F) return new Vector4f(0F, 0F, 1F, 1F);
                float x = p.x / p.w * 0.5F + 0.5F;
                float y = p.y / p.w * 0.5F + 0.5F;
                b.x = Math.min(b.x, x);
                b.y = Math.min(b.y, y);
                b.z = Math.max(b.z, x);
                b.w = Math.max(b.w, y);
            }
            return b;
        }

        /**
         * Rebuilds mesh from the captured floats: data[i+3..i+6] fill Material and data[i+9..i+11]
         * fill SurfaceNormal. The building flag ends the builder and frees its buffer if the loop
         * throws; the handed flag frees the rendered buffer if the vertex buffer cannot be created
         * or bound.
         */
        private void upload() {
            boolean building = false;
            try {
                BUILDER.m_166779_(VertexFormat.Mode.QUADS, FORMAT);
                building = true;
                for (int i = 0; i < count * 12; i += 12) {
                    BUILDER.m_5483_(data[i], data[i + 1], data[i + 2]);
                    for (int j = 0; j < 4; j++) BUILDER.m_5832_(j * 4, data[i + 3 + j]);
                    BUILDER.m_5751_();
                    BUILDER.m_7421_(data[i + 7], data[i + 8]);
                    for (int j = 0; j < 3; j++) BUILDER.m_5832_(j * 4, data[i + 9 + j]);
                    BUILDER.m_5751_();
                    BUILDER.m_5752_();
                }
                BufferBuilder.RenderedBuffer rendered = BUILDER.m_231175_();
                building = false;
                boolean handed = false;
                try {
                    if (mesh == null) mesh = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
                    mesh.m_85921_();
                    handed = true;
                    mesh.m_231221_(rendered);
                } finally {
                    if (!handed) rendered.m_231200_();
                }
            } finally {
                if (building) BUILDER.m_231175_().m_231200_();
            }
        }

        /**
         * Uploads only the vertices inside the recorded glint ranges, with position and UV only,
         * using the same cleanup flags as upload.
         */
        private void uploadGlint() {
            boolean building = false;
            try {
                GLINT_BUILDER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
                building = true;
                for (int range = 0; range < glintRanges; range++) {
                    // Ranges are half-open, so the end index is the first vertex after the slot.
                    for (int vertex = glintVertices[range * 2]; vertex < glintVertices[range * 2 + 1]; vertex++) {
                        int i = vertex * 12;
                        GLINT_BUILDER.m_5483_(data[i], data[i + 1], data[i + 2])
                                .m_7421_(data[i + 7], data[i + 8])
                                .m_5752_();
                    }
                }
                BufferBuilder.RenderedBuffer rendered = GLINT_BUILDER.m_231175_();
                building = false;
                boolean handed = false;
                try {
                    if (glintMesh == null) {
                        glintMesh = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
                    }
                    glintMesh.m_85921_();
                    handed = true;
                    glintMesh.m_231221_(rendered);
                } finally {
                    if (!handed) rendered.m_231200_();
                }
            } finally {
                if (building) GLINT_BUILDER.m_231175_().m_231200_();
            }
        }
    }

    /**
     * Snapshot of the fog, glint alpha and shader colour state that glint drawing depends on.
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
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogShape(shape);
            RenderSystem.setShaderGlintAlpha(alpha);
            RenderSystem.setShaderColor(red, green, blue, opacity);
        }
    }

    /**
     * Saves the vertex array, array buffer, clear colour, clear depth and texture matrix when
     * constructed, and restores them on close after resetting BufferUploader.
     */
    private static final class Bindings implements AutoCloseable {
        private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final float[] clear = new float[4];
        private final double depth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        private final Matrix4f texture = new Matrix4f(RenderSystem.getTextureMatrix());

        Bindings() {
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
        }

        @Override
        public void close() {
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
            GL11.glClearDepth(depth);
            RenderSystem.setTextureMatrix(texture);
        }
    }

    /**
     * Moves itself onto the render thread when called from another thread. The finally block nulls
     * every reference and clears both flags even when deletion throws, so all GPU objects are
     * recreated lazily on next use.
     */
    private static void release() {
        if (!RenderSystem.isOnRenderThread()) {
            Minecraft.m_91087_().execute(VoidArmorVisuals::release);
            return;
        }
        VoidShaderReplay.reset();
        try (EffectRenderState state = new EffectRenderState();
                Bindings bindings = new Bindings()) {
            if (object != null) object.m_83930_();
            if (mesh != null) mesh.close();
            if (quad != null) quad.close();
            if (glintMesh != null) {
                glintMesh.close();
            }
        } finally {
            object = null;
            mesh = null;
            quad = null;
            glintMesh = null;
            failed = false;
            objectRouteReported = false;
            VoidArmorClientBridge.clearModels();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }

    /**
     * Releases only when m_5776_() is true for the unloading level.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) release();
    }

    /**
     * Subscribes on the mod bus for shader registration and reload-listener events.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            materialShader = null;
            compositeShader = null;
            glintShader = null;
            release();
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("void_armor_material"), FORMAT), shader -> materialShader = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("void_armor_composite"), DefaultVertexFormat.f_85814_),
                    shader -> compositeShader = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("void_worn_glint"), DefaultVertexFormat.f_85817_),
                    shader -> glintShader = shader);
            VoidBodyRenderTypes.registerShaders(event);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // No preparation work: once the barrier passes, release runs on the game executor.
            event.registerReloadListener((barrier, manager, prepare, apply, background, game) ->
                    barrier.m_6769_(null).thenRunAsync(VoidArmorVisuals::release, game));
        }
    }
}
