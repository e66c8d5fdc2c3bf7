/*
 * Draws one shader-driven quad over the front or back face of an item model's bounding box,
 * choosing one of three surface materials from the item stack. renderOverlay picks the material
 * and its shader, measures the model's quads into a ModelBounds, and then does one of two things.
 * It either draws at once through drawOverlay, or, when a shader pack is reported active and the
 * context is not GUI, it appends a PendingRender to the shared PENDING list. renderPendingWorld
 * and renderPendingHands later replay and drain the entries whose firstPerson flag matches,
 * restoring the model-view and projection matrices afterwards. Textures and uniforms are bound for
 * each material before the quad is emitted.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.mindmirror.MindCourtSkyTime;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OnlyIn(Dist.CLIENT)
public final class FocusSurfaceOverlayRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(FocusSurfaceOverlayRenderer.class);
    private static final ResourceLocation MASK_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/personal_court_focus_mask.png");
    private static final ResourceLocation MIRROR_ORE_MASK = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/mirror_ore.png");
    private static final ResourceLocation NEBULA_ORE_MASK = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/nebula_ore.png");
    private static final ResourceLocation NEBULA_FIELD_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/nebula_field.png");
    private static final ResourceLocation CRYSTAL_FACETS_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/crystal_facets.png");
    private static final ResourceLocation AURORA_RIDGES_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/aurora_ridges.png");
    private static final ResourceLocation NIGHT_CLOUD_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/day_cloud_field.png");
    /**
     * Pushes the quad along Z by 1/2048 of a model unit, so it sits just outside the model's front
     * or back face instead of coinciding with it.
     */
    private static final float SURFACE_OFFSET = 0.00048828125F;
    /**
     * Entries stay here until a renderPending call with the same firstPerson flag draws and
     * removes them; entries with the other flag survive that call.
     */
    private static final List<PendingRender> PENDING = new ArrayList<>();

    private FocusSurfaceOverlayRenderer() {
    }

    /**
     * Draws nothing when the stack has no material, when that material's shader is not loaded, or
     * when the model yields no quad vertices.
     */
    public static void renderOverlay(ItemStack stack, ItemDisplayContext transformType, BakedModel model, Matrix4f pose,
                                     MultiBufferSource buffer, int packedLight, int packedOverlay) {
        SurfaceMaterial material = material(stack);
        if (material == null || shader(material) == null) {
            return;
        }
        // mirror_ore 表面需要屏幕场景，先请求捕获。
        if (material == SurfaceMaterial.MIRROR_ORE) {
            // The capture request comes before the bounds check, so it is made even when the model
            // later proves to have no quads.
            ScreenSceneCapture.request("mirror_ore_surface", 3);
        }
        ModelBounds bounds = findModelBounds(model, stack);
        if (bounds == null) {
            return;
        }
        // The detector returns a Boolean that may be null; Boolean.TRUE.equals treats null as
        // false, so an unknown state draws inline.
        Boolean shaderPack = ShaderPackDetector.isShaderPackActive();
        boolean deferred = Boolean.TRUE.equals(shaderPack)
                && transformType != ItemDisplayContext.GUI;
        if (deferred) {
            // Pose and projection are copied into new matrices, so later changes to the caller's
            // pose or the global projection do not alter the queued entry.
            PENDING.add(new PendingRender(
                    new Matrix4f(pose),
                    bounds,
                    new Matrix4f(RenderSystem.getProjectionMatrix()),
                    transformType.m_269069_(),
                    material
            ));
            return;
        }
        // Inline drawing happens only when the buffer is a BufferSource; any other
        // MultiBufferSource gets no overlay. The bufferSource call runs before drawOverlay, which
        // uploads its own quad.
        if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
            try {
                bufferSource.m_109911_();
                // In GUI the front face is forced, which skips the front/back distance test in
                // drawOverlay.
                drawOverlay(pose, bounds, transformType == ItemDisplayContext.GUI, material);
            } catch (Throwable t) {
                LOGGER.warn("个人维度聚晶表面叠加层内联绘制异常，已跳过", t);
            }
        }
    }

    public static void renderPendingWorld(float partialTick) {
        renderPending(partialTick, false);
    }

    public static void renderPendingHands(float partialTick) {
        renderPending(partialTick, true);
    }

    /**
     * Without a level or player, the matching entries are discarded undrawn so they do not pile
     * up. Otherwise the model-view matrix is reset to identity, so only each entry's stored pose
     * and projection place the quad. The finally block restores both matrices even if a draw
     * throws.
     */
    private static void renderPending(float partialTick, boolean firstPerson) {
        if (PENDING.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) {
            PENDING.removeIf(render -> render.firstPerson == firstPerson);
            return;
        }
        // Ticks plus the partial tick; for example, 1200 ticks and 0.5 partial give 1200.5 for the
        // shaders' time uniforms.
        float gameTime = level.m_46467_() + partialTick;
        Matrix4f savedMV = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        RenderSystem.getModelViewMatrix().identity();
        try {
            for (PendingRender render : PENDING) {
                if (render.firstPerson != firstPerson) {
                    continue;
                }
                RenderSystem.getProjectionMatrix().set(render.projection);
                drawOverlay(render.pose, render.bounds, gameTime, false, render.material);
            }
        } finally {
            RenderSystem.getModelViewMatrix().set(savedMV);
            RenderSystem.getProjectionMatrix().set(savedProj);
        }
        // Removal runs after the loop, because removing inside the for-each would throw
        // ConcurrentModificationException.
        PENDING.removeIf(render -> render.firstPerson == firstPerson);
    }

    /**
     * Inline variant: takes the game time from the live level, or 0 when no level exists.
     */
    private static void drawOverlay(Matrix4f pose, ModelBounds bounds, boolean forceFrontFace, SurfaceMaterial material) {
        Minecraft mc = Minecraft.m_91087_();
        float gameTime = mc.f_91073_ != null
                ? mc.f_91073_.m_46467_() + mc.getPartialTick()
                : 0.0F;
        drawOverlay(pose, bounds, gameTime, forceFrontFace, material);
    }

    /**
     * FOCUS uses its own render type and shader. Both ores share the anomaly ore type and shader
     * and are told apart only by the Mode uniform set in setUniforms. Any exception is logged and
     * that overlay is skipped.
     */
    private static void drawOverlay(Matrix4f pose, ModelBounds bounds, float gameTime, boolean forceFrontFace, SurfaceMaterial material) {
        ShaderInstance shader = shader(material);
        if (shader == null) {
            return;
        }
        RenderType type = material == SurfaceMaterial.FOCUS
                ? ModRenderTypes.PERSONAL_COURT_SURFACE
                : ModRenderTypes.ANOMALY_ORE_SURFACE;
        try (EffectRenderState ignored = new EffectRenderState()) {
            type.m_110185_();
            try {
                bindTextures(shader, material);
                setUniforms(shader, gameTime, material);
                if (material != SurfaceMaterial.FOCUS) {
                    // Only the ore shader receives the model pose, as FacetPoseMat.
                    shader.m_173356_("FacetPoseMat").m_5679_(pose);
                }
                BufferBuilder builder = Tesselator.m_85913_().m_85915_();
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                try {
                    // The face centre is transformed at both the front and back Z, and the point
                    // with the smaller length after transformation wins. For example, front length
                    // 5 and back length 3 give back = true, so the quad is drawn at minZ minus the
                    // offset.
                    float cx = (bounds.minX + bounds.maxX) * 0.5F;
                    float cy = (bounds.minY + bounds.maxY) * 0.5F;
                    Vector3f frontClip = pose.transformPosition(cx, cy, bounds.maxZ + SURFACE_OFFSET, new Vector3f());
                    Vector3f backClip = pose.transformPosition(cx, cy, bounds.minZ - SURFACE_OFFSET, new Vector3f());
                    boolean back = !forceFrontFace && backClip.lengthSquared() < frontClip.lengthSquared();
                    float z = back ? bounds.minZ - SURFACE_OFFSET : bounds.maxZ + SURFACE_OFFSET;
                    emitFace(builder, pose, bounds, z, back);
                } finally {
                    // Upload sits in a finally, so the builder begun above is always handed to
                    // BufferUploader, even if emitting throws.
                    BufferUploader.m_231202_(builder.m_231175_());
                }
            } finally {
                // Paired with the type call made before binding; the finally keeps the two paired
                // on any exception.
                type.m_110188_();
            }
        } catch (Throwable t) {
            LOGGER.warn("个人维度聚晶表面叠加层渲染异常，已跳过", t);
        }
    }

    /**
     * Emits four vertices at depth z covering the bounds' X/Y range. The back face lists the
     * corners in the opposite winding and uses normal -1 on Z. On both faces V is 1 at minY and 0
     * at maxY, so the mask keeps the same vertical orientation.
     */
    private static void emitFace(BufferBuilder builder, Matrix4f pose, ModelBounds bounds, float z, boolean reverse) {
        if (reverse) {
            vertex(builder, pose, bounds.minX, bounds.minY, z, 0.0F, 1.0F, -1.0F);
            vertex(builder, pose, bounds.minX, bounds.maxY, z, 0.0F, 0.0F, -1.0F);
            vertex(builder, pose, bounds.maxX, bounds.maxY, z, 1.0F, 0.0F, -1.0F);
            vertex(builder, pose, bounds.maxX, bounds.minY, z, 1.0F, 1.0F, -1.0F);
            return;
        }
        vertex(builder, pose, bounds.minX, bounds.minY, z, 0.0F, 1.0F, 1.0F);
        vertex(builder, pose, bounds.maxX, bounds.minY, z, 1.0F, 1.0F, 1.0F);
        vertex(builder, pose, bounds.maxX, bounds.maxY, z, 1.0F, 0.0F, 1.0F);
        vertex(builder, pose, bounds.minX, bounds.maxY, z, 0.0F, 0.0F, 1.0F);
    }

    private static void vertex(BufferBuilder builder, Matrix4f pose, float x, float y, float z, float u, float v, float normalZ) {
        // Every vertex is white with full alpha, uses the default overlay and packed light
        // 15728880; only position, UV and normal Z vary.
        builder.m_252986_(pose, x, y, z)
                .m_85950_(1.0F, 1.0F, 1.0F, 1.0F)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_5601_(0.0F, 0.0F, normalZ)
                .m_5752_();
    }

    /**
     * Grows one box over every render pass, from each direction's quads and from the quads with a
     * null direction. The random is reseeded with 42 before each query, so models whose quads
     * depend on the random give the same result on every call. Returns null when no vertex was
     * seen.
     */
    @Nullable
    private static ModelBounds findModelBounds(BakedModel model, ItemStack stack) {
        ModelBounds bounds = new ModelBounds();
        boolean fabulous = true;
        for (BakedModel pass : model.getRenderPasses(stack, fabulous)) {
            RandomSource random = RandomSource.m_216327_();
            for (Direction direction : Direction.values()) {
                random.m_188584_(42L);
                includeQuads(bounds, pass.m_213637_(null, direction, random));
            }
            random.m_188584_(42L);
            includeQuads(bounds, pass.m_213637_(null, null, random));
        }
        return bounds.valid ? bounds : null;
    }

    /**
     * The code reads only positions: it splits each quad's int array into four vertices of equal
     * stride and takes the first three ints of each as X, Y, Z float bits. For example, a 32-int
     * array gives stride 8, so vertex 2 starts at offset 16.
     */
    private static void includeQuads(ModelBounds bounds, List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            int[] vertices = quad.m_111303_();
            int stride = vertices.length / 4;
            for (int vertex = 0; vertex < 4; vertex++) {
                int offset = vertex * stride;
                bounds.include(
                        Float.intBitsToFloat(vertices[offset]),
                        Float.intBitsToFloat(vertices[offset + 1]),
                        Float.intBitsToFloat(vertices[offset + 2])
                );
            }
        }
    }

    /**
     * The mask bound last becomes both Sampler0 and shader texture slot 0. The ores additionally
     * get crystal facets, while FOCUS gets the aurora ridges and night cloud fields.
     */
    private static void bindTextures(ShaderInstance shader, SurfaceMaterial material) {
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        ResourceLocation mask = switch (material) {
            case FOCUS -> MASK_TEXTURE;
            case MIRROR_ORE -> MIRROR_ORE_MASK;
            case NEBULA_ORE -> NEBULA_ORE_MASK;
        };
        // NebulaField 在三种材质中都绑定。
        textures.m_174784_(NEBULA_FIELD_TEXTURE);
        shader.m_173350_("NebulaField", textures.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());
        if (material != SurfaceMaterial.FOCUS) {
            textures.m_174784_(CRYSTAL_FACETS_TEXTURE);
            shader.m_173350_("CrystalFacets", textures.m_118506_(CRYSTAL_FACETS_TEXTURE).m_117963_());
            // mirror_ore 绑定 SceneColor，并把捕获是否就绪写入 CaptureReady。
            if (material == SurfaceMaterial.MIRROR_ORE) {
                // bind reports whether a capture is available; the 1 or 0 is written only if the
                // uniform exists.
                boolean ready = ScreenSceneCapture.bind(shader, "SceneColor", ModShaders.anomalyOreSurfaceScreenSize);
                if (ModShaders.anomalyOreSurfaceCaptureReady != null) {
                    ModShaders.anomalyOreSurfaceCaptureReady.m_142617_(ready ? 1 : 0);
                }
            }
        } else {
            textures.m_174784_(AURORA_RIDGES_TEXTURE);
            shader.m_173350_("AuroraRidges", textures.m_118506_(AURORA_RIDGES_TEXTURE).m_117963_());
            textures.m_174784_(NIGHT_CLOUD_TEXTURE);
            shader.m_173350_("NightCloudField", textures.m_118506_(NIGHT_CLOUD_TEXTURE).m_117963_());
        }
        textures.m_174784_(mask);
        RenderSystem.setShaderTexture(0, mask);
        shader.m_173350_("Sampler0", textures.m_118506_(mask).m_117963_());
    }

    /**
     * Ores get only time and Mode, with 0 for mirror ore and 1 for nebula ore. FOCUS gets fixed
     * alpha 1, tint (0.4, 0.5, 1.0), night blend 1, sky values from MindCourtSkyTime at the same
     * game time, and the player's view angles.
     */
    private static void setUniforms(ShaderInstance shader, float gameTime, SurfaceMaterial material) {
        if (material != SurfaceMaterial.FOCUS) {
            set(ModShaders.anomalyOreSurfaceGameTime, gameTime);
            if (ModShaders.anomalyOreSurfaceMode != null) {
                ModShaders.anomalyOreSurfaceMode.m_142617_(material == SurfaceMaterial.MIRROR_ORE ? 0 : 1);
            }
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        float yaw = 0.0F;
        float pitch = 0.0F;
        if (mc.f_91074_ != null) {
            // Degrees to radians with the sign flipped; for example, 90 becomes about -1.5708.
            // Both values stay 0 without a player.
            yaw = -mc.f_91074_.m_146908_() * 0.017453292F;
            pitch = -mc.f_91074_.m_146909_() * 0.017453292F;
        }

        set(ModShaders.personalCourtSurfaceGameTime, gameTime);
        set(ModShaders.personalCourtSurfaceAlpha, 1.0F);
        set(ModShaders.personalCourtSurfaceColorTint, 0.4F, 0.5F, 1.0F);
        set(ModShaders.personalCourtSurfaceNightBlend, 1.0F);
        set(ModShaders.personalCourtSurfaceStarAngle, MindCourtSkyTime.starAngle(gameTime));
        set(ModShaders.personalCourtSurfaceMoonDirection,
                MindCourtSkyTime.moonX(gameTime),
                MindCourtSkyTime.moonY(gameTime),
                MindCourtSkyTime.moonZ(gameTime));
        set(ModShaders.personalCourtSurfaceYaw, yaw);
        set(ModShaders.personalCourtSurfacePitch, pitch);
    }

    /**
     * A null uniform is skipped, so a shader lacking that uniform still renders.
     */
    private static void set(@Nullable AbstractUniform uniform, float value) {
        if (uniform != null) {
            uniform.m_5985_(value);
        }
    }

    private static void set(@Nullable AbstractUniform uniform, float x, float y, float z) {
        if (uniform != null) {
            uniform.m_5889_(x, y, z);
        }
    }

    /**
     * The first match wins; any other item yields null, which makes renderOverlay return.
     */
    @Nullable
    private static SurfaceMaterial material(ItemStack stack) {
        if (stack.m_150930_(ModItems.PERSONAL_COURT_FOCUS.get())) {
            return SurfaceMaterial.FOCUS;
        }
        if (stack.m_150930_(ModItems.MIRROR_ORE.get())) {
            return SurfaceMaterial.MIRROR_ORE;
        }
        if (stack.m_150930_(ModItems.NEBULA_ORE.get())) {
            return SurfaceMaterial.NEBULA_ORE;
        }
        return null;
    }

    @Nullable
    private static ShaderInstance shader(SurfaceMaterial material) {
        return material == SurfaceMaterial.FOCUS
                ? ModShaders.getPersonalCourtSurfaceShader()
                : ModShaders.getAnomalyOreSurfaceShader();
    }

    private enum SurfaceMaterial {
        FOCUS,
        MIRROR_ORE,
        NEBULA_ORE
    }

    /**
     * Snapshot of one deferred overlay; firstPerson decides which renderPending pass draws it.
     */
    private record PendingRender(Matrix4f pose, ModelBounds bounds, Matrix4f projection, boolean firstPerson,
                                 SurfaceMaterial material) {
    }

    /**
     * Starts inverted at plus and minus infinity, so the first include sets all six limits; valid
     * records that at least one point arrived.
     */
    private static final class ModelBounds {
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;
        private boolean valid;

        private void include(float x, float y, float z) {
            this.minX = Math.min(this.minX, x);
            this.minY = Math.min(this.minY, y);
            this.minZ = Math.min(this.minZ, z);
            this.maxX = Math.max(this.maxX, x);
            this.maxY = Math.max(this.maxY, y);
            this.maxZ = Math.max(this.maxZ, z);
            this.valid = true;
        }
    }
}
