/*
 * Draws the smack stone projectile either as the textured stone or, when the entity carries a
 * non-negative generation, as a mortar shell model scaled for that generation, and always adds a
 * camera-facing trail. m_7392_ picks the body path from the generation, then draws the trail, then
 * calls the parent. The stone model and both shell models are baked once in the constructor and
 * shared across entities.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.render.ModModelLayer;
import com.Polarice3.Goety.client.render.model.SmackStoneModel;
import com.Polarice3.Goety.client.render.visual.TrailRenderer;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.projectiles.SmackStone;
import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.TrailEffect;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarModel;
import com.renvivel.goeticlegacy.common.axis.AxisSmackStoneService;
import com.renvivel.goeticlegacy.common.axis.AxisStoneCarrier;

import java.util.List;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;

/// Renders Goety's smack stone, or a mortar shell model for stones that carry a
/// shell generation, together with its trail.
public final class AxisAwareSmackStoneRenderer extends EntityRenderer<SmackStone> {
    /// Registers this renderer for Goety's smack stone entity.
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityType.SMACK_STONE.get(), AxisAwareSmackStoneRenderer::new);
    }

    private record Visual(AxisMortarModel<SmackStone> model, ResourceLocation texture, float pivotY) {
    }

    private static final ResourceLocation TEXTURE = Goety.location("textures/entity/projectiles/smack_stone.png");
    private static final ResourceLocation FIERY = Goety.location("textures/entity/projectiles/smack_stone_fiery.png");
    private static final ResourceLocation GLOW = Goety.location("textures/entity/projectiles/smack_stone_fiery_glow.png");
    private static final ResourceLocation TRAIL = Goety.location("textures/entity/projectiles/solid_trail.png");

    /**
     * The stone model, drawn only when the generation is below zero.
     */
    private final SmackStoneModel<SmackStone> model;
    /**
     * Generations 0 and 1 use the mother shell, and generation 2 and above use the sub shell; both
     * have an empty glow list.
     */
    private final Visual motherShell;
    private final Visual subShell;

    public AxisAwareSmackStoneRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new SmackStoneModel<>(context.m_174023_(ModModelLayer.SMACK_STONE));
        this.motherShell = visual(context, AxisMortarLayers.MOTHER_SHELL, "mother_shell", 15.75F);
        this.subShell = visual(context, AxisMortarLayers.SUB_SHELL, "sub_shell", 22.0F);
    }

    private static Visual visual(EntityRendererProvider.Context context, ModelLayerLocation layer,
                                 String texture, float pivotY) {
        return new Visual(new AxisMortarModel<>(context.m_174023_(layer), List.of()),
                new ResourceLocation("goeticlegacy", "textures/entity/axis/geomancy/" + texture + ".png"),
                pivotY);
    }

    @Override
    public void m_7392_(SmackStone entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // The cast requires the entity to implement AxisStoneCarrier; a negative generation marks
        // a plain stone.
        int generation = ((AxisStoneCarrier) entity).axis$getGeneration();
        if (generation < 0) {
            renderStone(entity, partialTick, pose, buffers, light);
        } else {
            renderAmethyst(entity, generation, pose, buffers, light);
        }
        // The trail is drawn on both body paths, and its color is chosen from the same generation
        // value.
        renderTrail(entity, generation, partialTick, pose, buffers);
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    private void renderStone(SmackStone entity, float partialTick, PoseStack pose,
                             MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Mirrors X and Y for the stone model; yaw and pitch each blend their previous and current
        // values by partialTick, using different Mth helpers.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        float modelYaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float modelPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        VertexConsumer base = buffers.m_6299_(RenderType.m_110473_(this.m_5478_(entity)));
        this.model.setupAnim(0.0F, modelYaw, modelPitch);
        // The body is drawn twice with the same pose, fixed packed light 0xF000F0 and alpha 0.5:
        // first with the texture from m_5478_, then with GLOW on a second render type.
        this.model.m_7695_(pose, base, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 0.5F);
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110488_(GLOW));
        this.model.m_7695_(pose, glow, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 0.5F);
        pose.m_85849_();
    }

    private void renderAmethyst(SmackStone entity, int generation, PoseStack pose,
                                MultiBufferSource buffers, int light) {
        Visual visual = generation >= 2 ? this.subShell : this.motherShell;
        // Scale comes from AxisSmackStoneService for the generation and is applied before the (1,
        // −1, −1) mirror and the −pivotY/16 shift, so the pivot offset grows or shrinks with it.
        float scale = (float) AxisSmackStoneService.scale(generation);
        pose.m_85836_();
        pose.m_85841_(scale, scale, scale);
        pose.m_85841_(1.0F, -1.0F, -1.0F);
        pose.m_252880_(0.0F, -visual.pivotY() / 16.0F, 0.0F);
        // renderBase draws every part in one pass using the entity's own light, unlike the stone's
        // fixed light.
        visual.model().renderBase(pose, buffers.m_6299_(RenderType.m_110458_(visual.texture())),
                light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    private void renderTrail(SmackStone entity, int generation, float partialTick,
                             PoseStack pose, MultiBufferSource buffers) {
        // The position is interpolated from the previous tick's coordinates to the current ones by
        // partialTick.
        double x = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_());
        double y = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_());
        double z = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_());
        pose.m_85836_();
        // The trail receives the interpolated centre, raised by half the entity height, and the
        // pose is then shifted by the negative position, which moves the pose origin from the
        // entity to world zero.
        entity.trail.prepareRender(new Vec3(x, y + entity.m_20206_() / 2.0F, z), partialTick);
        pose.m_85837_(-x, -y, -z);
        // Stone trails depend on getFiery, and shells get one color each for generation 0, 1, and
        // 2 or more; generations 0 and 1 share the mother shell model but not a trail color.
        ColorUtil color = generation < 0
                ? new ColorUtil(entity.getFiery() > 0 ? 0xCA4E06 : 0x79553A)
                : generation == 0 ? new ColorUtil(0x8E55D6)
                : generation == 1 ? new ColorUtil(0x72508F) : new ColorUtil(0xB489E8);
        TrailRenderer.render(entity.trail, buffers.m_6299_(RenderType.m_110458_(TRAIL)), pose,
                TrailEffect.TrailOffsetFunction.FACE_CAMERA, true,
                color.red(), color.green(), color.blue(), 1.0F, 0xF000F0);
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(SmackStone entity) {
        // Any positive getFiery value selects the fiery texture; zero or a negative value selects
        // the plain one.
        return entity.getFiery() > 0 ? FIERY : TEXTURE;
    }
}
