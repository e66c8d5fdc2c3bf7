/*
 * Paints a shader-driven surface over three specific items, sized to the x-y extent of the item
 * model's quads. renderOverlay picks a material from the stack and measures the model. It then
 * draws immediately after flushing the buffer source, or queues copies of the pose and projection
 * in PENDING. Queuing happens when ShaderPackDetector reports an active pack and the context is
 * not GUI. renderPendingWorld and renderPendingHands later replay and remove the queued entries of
 * their kind. Each draw sets up the material's render type, binds textures and uniforms, and emits
 * one quad on the face nearer the camera.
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
import net.minecraft.world.item.Item;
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

    private static final ResourceLocation MASK_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/personal_court_focus_mask.png");
    private static final ResourceLocation MIRROR_ORE_MASK =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/mirror_ore.png");
    private static final ResourceLocation NEBULA_ORE_MASK =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/nebula_ore.png");
    private static final ResourceLocation NEBULA_FIELD_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/nebula_field.png");
    private static final ResourceLocation AURORA_RIDGES_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/aurora_ridges.png");
    private static final ResourceLocation NIGHT_CLOUD_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/day_cloud_field.png");

    /**
     * Added past maxZ or subtracted below minZ so the quad sits just outside the model face
     * instead of at the same depth.
     */
    private static final float SURFACE_OFFSET = 0.00048828125F;
    /**
     * Shared queue holding both world and hand entries. Each drain replays and removes only
     * entries whose firstPerson flag matches its own.
     */
    private static final List<PendingRender> PENDING = new ArrayList<>();

    private FocusSurfaceOverlayRenderer() {
    }

    public static void renderOverlay(ItemStack stack, ItemDisplayContext transformType, BakedModel model,
                                     Matrix4f pose, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        SurfaceMaterial material = material(stack);
        // Skips items with no material, and skips when that material's shader is not loaded.
        if (material == null || shader(material) == null) {
            return;
        }

        ModelBounds bounds = findModelBounds(model, stack);
        if (bounds == null) {
            return;
        }

        // Boolean.TRUE.equals treats a null (unknown) result as false, so an unknown shader-pack
        // state draws inline.
        Boolean shaderPack = ShaderPackDetector.isShaderPackActive();
        boolean deferred = Boolean.TRUE.equals(shaderPack) && transformType != ItemDisplayContext.GUI;
        if (deferred) {
            // Stores copies, so later changes to the passed pose or the global projection do not
            // alter the queued entry. The flag from transformType.m_269069_() decides which drain
            // replays it.
            PENDING.add(new PendingRender(new Matrix4f(pose), bounds,
                    new Matrix4f(RenderSystem.getProjectionMatrix()),
                    transformType.m_269069_(),
                    material));
            return;
        }
        // Inline drawing happens only for a BufferSource. Any other buffer type draws nothing, and
        // any exception is logged and swallowed.
        if (buffer instanceof MultiBufferSource.BufferSource bs) {
            try {
                bs.m_109911_();
                drawOverlay(pose, bounds, transformType == ItemDisplayContext.GUI, material);
            } catch (Throwable e) {
                LOGGER.warn("个人维度聚晶表面叠加层内联绘制异常，已跳过", e);
            }
        }
    }

    public static void renderPendingWorld(float partialTick) {
        renderPending(partialTick, false);
    }

    public static void renderPendingHands(float partialTick) {
        renderPending(partialTick, true);
    }

    private static void renderPending(float partialTick, boolean firstPerson) {
        if (PENDING.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level or player, this kind's entries are dropped so they do not pile up across
        // frames.
        if (level == null || mc.f_91074_ == null) {
            PENDING.removeIf(pending -> pending.firstPerson == firstPerson);
            return;
        }
        float gameTime = level.m_46467_() + partialTick;
        // The model-view matrix is set to identity because each vertex call already receives the
        // stored pose. The original matrices are saved and restored in finally, even if a draw
        // throws.
        Matrix4f savedMV = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        RenderSystem.getModelViewMatrix().identity();
        try {
            for (PendingRender pending : PENDING) {
                if (pending.firstPerson != firstPerson) {
                    continue;
                }
                // Each entry is drawn with the projection captured when it was queued.
                RenderSystem.getProjectionMatrix().set(pending.projection);
                drawOverlay(pending.pose, pending.bounds, gameTime, false, pending.material);
            }
        } finally {
            RenderSystem.getModelViewMatrix().set(savedMV);
            RenderSystem.getProjectionMatrix().set(savedProj);
        }
        // Removal runs after the loop rather than inside it, and entries of the other kind stay
        // for their own drain.
        PENDING.removeIf(pending -> pending.firstPerson == firstPerson);
    }

    private static void drawOverlay(Matrix4f pose, ModelBounds bounds, boolean forceFrontFace,
                                    SurfaceMaterial material) {
        Minecraft mc = Minecraft.m_91087_();
        // Falls back to time 0 when there is no level.
        float gameTime = mc.f_91073_ != null ? mc.f_91073_.m_46467_() + mc.getPartialTick() : 0.0F;
        drawOverlay(pose, bounds, gameTime, forceFrontFace, material);
    }

    private static void drawOverlay(Matrix4f pose, ModelBounds bounds, float gameTime,
                                    boolean forceFrontFace, SurfaceMaterial material) {
        ShaderInstance shader = shader(material);
        if (shader == null) {
            return;
        }

        // Both ores share one render type and shader, and setUniforms tells them apart with the
        // mode uniform.
        RenderType type = material == SurfaceMaterial.FOCUS
                ? ModRenderTypes.PERSONAL_COURT_SURFACE : ModRenderTypes.ANOMALY_ORE_SURFACE;
        type.m_110185_();
        try {
            bindTextures(shader, material);
            setUniforms(shader, gameTime, material);

            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            try {
                // 只绘制离相机更近的一面
                float centerX = (bounds.minX + bounds.maxX) * 0.5F;
                float centerY = (bounds.minY + bounds.maxY) * 0.5F;
                Vector3f frontCenter = pose.transformPosition(centerX, centerY, bounds.maxZ + SURFACE_OFFSET, new Vector3f());
                Vector3f backCenter = pose.transformPosition(centerX, centerY, bounds.minZ - SURFACE_OFFSET, new Vector3f());
                boolean backIsNearer = !forceFrontFace && backCenter.lengthSquared() < frontCenter.lengthSquared();
                emitFace(builder, pose, bounds, backIsNearer ? bounds.minZ - SURFACE_OFFSET : bounds.maxZ + SURFACE_OFFSET, backIsNearer);
            } finally {
                // Uploads in finally so the begun buffer is always ended, even if emitting fails.
                BufferUploader.m_231202_(builder.m_231175_());
            }
        } catch (Throwable e) {
            LOGGER.warn("个人维度聚晶表面叠加层渲染异常，已跳过", e);
        } finally {
            type.m_110188_();
        }
    }

    /**
     * The back face lists its corners in the opposite order with a -z normal, so its winding
     * matches the front face as seen from the other side. V is 1 at minY.
     */
    private static void emitFace(BufferBuilder builder, Matrix4f pose, ModelBounds bounds, float z, boolean reverse) {
        if (reverse) {
            vertex(builder, pose, bounds.minX, bounds.minY, z, 0.0F, 1.0F, -1.0F);
            vertex(builder, pose, bounds.minX, bounds.maxY, z, 0.0F, 0.0F, -1.0F);
            vertex(builder, pose, bounds.maxX, bounds.maxY, z, 1.0F, 0.0F, -1.0F);
            vertex(builder, pose, bounds.maxX, bounds.minY, z, 1.0F, 1.0F, -1.0F);
        } else {
            vertex(builder, pose, bounds.minX, bounds.minY, z, 0.0F, 1.0F, 1.0F);
            vertex(builder, pose, bounds.maxX, bounds.minY, z, 1.0F, 1.0F, 1.0F);
            vertex(builder, pose, bounds.maxX, bounds.maxY, z, 1.0F, 0.0F, 1.0F);
            vertex(builder, pose, bounds.minX, bounds.maxY, z, 0.0F, 0.0F, 1.0F);
        }
    }

    /**
     * Every vertex uses fixed colour, overlay and light values, so the surface ignores the item's
     * packedLight.
     */
    private static void vertex(BufferBuilder builder, Matrix4f pose, float x, float y, float z, float u, float v, float normalZ) {
        builder.m_252986_(pose, x, y, z)
                .m_85950_(1.0F, 1.0F, 1.0F, 1.0F)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_5601_(0.0F, 0.0F, normalZ)
                .m_5752_();
    }

    @Nullable
    private static ModelBounds findModelBounds(BakedModel model, ItemStack stack) {
        ModelBounds bounds = new ModelBounds();
        boolean fabulous = true;
        for (BakedModel pass : model.getRenderPasses(stack, fabulous)) {
            RandomSource random = RandomSource.m_216327_();
            for (Direction direction : Direction.values()) {
                // Reseeded with 42 before each query, so models that pick quads randomly return
                // the same quads every time the bounds are measured.
                random.m_188584_(42L);
                includeQuads(bounds, pass.m_213637_(null, direction, random));
            }
            random.m_188584_(42L);
            includeQuads(bounds, pass.m_213637_(null, null, random));
        }
        // Returns null when no quad contributed a vertex.
        return bounds.valid ? bounds : null;
    }

    private static void includeQuads(ModelBounds bounds, List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            int[] vertices = quad.m_111303_();
            // Assumes four vertices per quad, with each vertex's first three ints holding the
            // float bits of x, y and z. For example, 32 ints give a stride of 8, so vertex 2
            // starts at index 16.
            int stride = vertices.length / 4;
            // 每个顶点数据的前三个 int 是位置坐标
            for (int vertex = 0; vertex < 4; vertex++) {
                int base = vertex * stride;
                bounds.include(
                        Float.intBitsToFloat(vertices[base]),
                        Float.intBitsToFloat(vertices[base + 1]),
                        Float.intBitsToFloat(vertices[base + 2]));
            }
        }
    }

    private static void bindTextures(ShaderInstance shader, SurfaceMaterial material) {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        ResourceLocation mask = switch (material) {
            case FOCUS -> MASK_TEXTURE;
            case MIRROR_ORE -> MIRROR_ORE_MASK;
            case NEBULA_ORE -> NEBULA_ORE_MASK;
        };
        tm.m_174784_(mask);
        RenderSystem.setShaderTexture(0, mask);

        tm.m_174784_(NEBULA_FIELD_TEXTURE);
        shader.m_173350_("NebulaField", tm.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());
        // FOCUS adds the aurora and cloud samplers, MIRROR_ORE adds the screen capture as
        // SceneColor, and NEBULA_ORE gets only the mask and nebula field.
        if (material == SurfaceMaterial.FOCUS) {
            tm.m_174784_(AURORA_RIDGES_TEXTURE);
            shader.m_173350_("AuroraRidges", tm.m_118506_(AURORA_RIDGES_TEXTURE).m_117963_());
            tm.m_174784_(NIGHT_CLOUD_TEXTURE);
            shader.m_173350_("NightCloudField", tm.m_118506_(NIGHT_CLOUD_TEXTURE).m_117963_());
        } else if (material == SurfaceMaterial.MIRROR_ORE) {
            ScreenSceneCapture.bind(shader, "SceneColor", ModShaders.anomalyOreSurfaceScreenSize);
        }
    }

    private static void setUniforms(ShaderInstance shader, float gameTime, SurfaceMaterial material) {
        // Ores receive only game time and mode (0 for mirror, 1 for nebula). All remaining
        // uniforms are set only for FOCUS.
        if (material != SurfaceMaterial.FOCUS) {
            set(ModShaders.anomalyOreSurfaceGameTime, gameTime);
            if (ModShaders.anomalyOreSurfaceMode != null) {
                ModShaders.anomalyOreSurfaceMode.m_142617_(material == SurfaceMaterial.MIRROR_ORE ? 0 : 1);
            }
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        float yaw;
        float pitch;
        if (mc.f_91074_ != null) {
            // Degrees are negated and converted to radians, so a yaw of 90 becomes about -1.5708.
            // Both stay 0 when there is no player.
            yaw = -mc.f_91074_.m_146908_() * ((float) Math.PI / 180.0F);
            pitch = -mc.f_91074_.m_146909_() * ((float) Math.PI / 180.0F);
        } else {
            yaw = 0.0F;
            pitch = 0.0F;
        }

        set(ModShaders.personalCourtSurfaceGameTime, gameTime);
        set(ModShaders.personalCourtSurfaceAlpha, 1.0F);
        set(ModShaders.personalCourtSurfaceColorTint, 0.4F, 0.5F, 1.0F);
        set(ModShaders.personalCourtSurfaceNightBlend, 1.0F);
        set(ModShaders.personalCourtSurfaceStarAngle, MindCourtSkyTime.starAngle(gameTime));
        set(ModShaders.personalCourtSurfaceMoonDirection, MindCourtSkyTime.moonX(gameTime),
                MindCourtSkyTime.moonY(gameTime), MindCourtSkyTime.moonZ(gameTime));
        set(ModShaders.personalCourtSurfaceYaw, yaw);
        set(ModShaders.personalCourtSurfacePitch, pitch);
    }

    /**
     * Null-safe setters skip uniforms that the loaded shader does not provide.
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

    private record PendingRender(Matrix4f pose, ModelBounds bounds, Matrix4f projection, boolean firstPerson,
                                 SurfaceMaterial material) {
    }

    @Nullable
    private static SurfaceMaterial material(ItemStack stack) {
        // Checked in order focus, mirror, nebula, and any other item gets null.
        if (stack.m_150930_((Item) ModItems.PERSONAL_COURT_FOCUS.get())) {
            return SurfaceMaterial.FOCUS;
        }
        if (stack.m_150930_((Item) ModItems.MIRROR_ORE.get())) {
            return SurfaceMaterial.MIRROR_ORE;
        }
        if (stack.m_150930_((Item) ModItems.NEBULA_ORE.get())) {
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
        FOCUS, MIRROR_ORE, NEBULA_ORE
    }

    /**
     * Starts at inverted infinities, so the first include sets both min and max to that point, and
     * valid becomes true from then on.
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
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            valid = true;
        }
    }
}
