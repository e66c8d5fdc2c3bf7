/*
 * Draws statue blocks as items, with one renderer instance per statue role. The constructor builds
 * either a mounted cavalry model plus a walking model, or a posed statue model. It then runs that
 * model once through StatueItemBounds, under the same GUI orientation used at draw time, to get a
 * scale and center that fit the opaque texels into the slot. At draw time the stack's
 * BlockEntityTag chooses the skin, the appearance and the walking variant. renderAppearance then
 * draws body, optional glow and eyes passes through renderRig, which picks the model.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryMountedModel;
import com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryWalkingModel;
import com.renvivel.goeticlegacy.client.render.model.statue.StatueModel;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.entity.statue.StatueAppearance;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSkin;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/** Item renderer for statue blocks; the GUI view is fitted to the visible pixels of the model's texture. */
public final class StatueBlockItemRenderer extends BlockEntityWithoutLevelRenderer {
    private final StatueRole role;
    /**
     * Exactly one of model and cavalryModel is non-null: the constructor sets model for every role
     * except CAVALRY and cavalryModel only for CAVALRY, and renderRig relies on this to choose.
     */
    private final StatueModel<StatueEntity> model;
    private final SageCavalryMountedModel cavalryModel;
    /**
     * Built only for CAVALRY and null otherwise, so renderRig checks it before use even when
     * walking is true.
     */
    private final SageCavalryWalkingModel walkingModel;
    /**
     * guiScale and guiCenter are fixed at construction, either fitted from the texture or left at
     * the fallback 0.4 and (0, -0.5, 0).
     */
    private final float guiScale;
    private final Vector3f guiCenter;

    public StatueBlockItemRenderer(EntityModelSet models, StatueRole role) {
        super(ClientDistUtil.getBlockEntityRenderDispatcher(), models);
        this.role = role;
        this.walkingModel = role == StatueRole.CAVALRY ? new SageCavalryWalkingModel(
                models.m_171103_(ModModelLayers.SAGE_CAVALRY_WALKING)) : null;
        if (role == StatueRole.CAVALRY) {
            this.model = null;
            this.cavalryModel = new SageCavalryMountedModel(models.m_171103_(
                    StatueRenderer.layer(role)));
        } else {
            this.model = new StatueModel<>(models.m_171103_(StatueRenderer.layer(role)), role);
            // The static pose is applied once, before the fitting pass below, so the measured
            // bounds match the pose the item is drawn in.
            this.model.applyStaticPose();
            this.cavalryModel = null;
        }
        float scale = 0.4F;
        Vector3f center = new Vector3f(0, -0.5F, 0);
        try (var input = Minecraft.m_91087_().m_91098_().m_215595_(texture());
             var image = NativeImage.m_85058_(input)) {
            var bounds = new StatueItemBounds(image);
            var pose = new PoseStack();
            // The fitting pass uses a fresh pose with only orientGui applied, the same rotation
            // the GUI branch of m_108829_ applies last, so the bounds are measured in the space
            // that guiScale and guiCenter later act on.
            orientGui(pose);
            // Light and overlay are 0 because StatueItemBounds ignores them; walking is false, so
            // the mounted or static model is the one measured.
            renderRig(pose, bounds, 0, 0, false);
            // If no texel passed the alpha test, min stays at +infinity and max at -infinity, so
            // scale() gives 0.9 / -infinity = -0.0 and the fallback values are kept.
            if (Float.isFinite(bounds.scale()) && bounds.scale() > 0.0F) {
                scale = bounds.scale();
                center = bounds.center();
            }
        } catch (IOException error) {
            // A missing or unreadable texture only logs a warning; the item still renders with the
            // fallback framing.
            LogUtils.getLogger().warn("Cannot fit statue item {}", role, error);
        }
        this.guiScale = scale;
        this.guiCenter = center;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        var tag = stack.m_41737_("BlockEntityTag");
        // Without a BlockEntityTag the skin defaults to ORIGINAL; the appearance is loaded from
        // the same possibly null tag.
        var skin = tag == null ? StatueSkin.ORIGINAL : StatueSkin.load(tag);
        var appearance = StatueAppearance.load(tag);
        boolean purple = appearance.purple();
        // The walking cavalry variant needs both a true CoreHorseLost flag and a StatueCoreSource
        // key; other roles never walk.
        boolean walking = role == StatueRole.CAVALRY && tag != null && tag.m_128471_("CoreHorseLost") && tag.m_128441_("StatueCoreSource");
        var textures = StatueSkinTextures.get(role, skin, purple, walking);
        pose.m_85836_();
        if (context == ItemDisplayContext.GUI) {
            // After moving to the slot middle and scaling, the -guiCenter translation brings the
            // measured center to that middle. Example: bounds spanning 1.2 in x and 1.8 in y give
            // guiScale 0.5, so the statue fills 0.9 of the slot height.
            pose.m_252880_(0.5F, 0.5F, 0.5F);
            pose.m_85841_(guiScale, guiScale, guiScale);
            pose.m_252880_(-guiCenter.x, -guiCenter.y, -guiCenter.z);
            // orientGui must come after the centering, in the same order StatueItemBounds measured
            // under; changing either copy alone shifts the fit.
            orientGui(pose);
            renderAppearance(pose, buffers, light, overlay, textures, appearance, walking);
            pose.m_85849_();
            return;
        }
        // Non-GUI contexts use a fixed framing: a point near the block's base with a slight Y and
        // X tilt.
        pose.m_252880_(0.5F, 0.08F, 0.5F);
        pose.m_252781_(Axis.f_252436_.m_252977_(25F));
        pose.m_252781_(Axis.f_252529_.m_252977_(7F));
        if (role == StatueRole.CAVALRY) {
            renderCavalry(pose, buffers, light, overlay, textures, appearance, walking);
            pose.m_85849_();
            return;
        }
        // Golems are drawn larger than other roles. The negative x and y scale flips the model,
        // and the following translation acts in scaled space, so it moves by 1.42 * scale.
        float scale = role == StatueRole.GOLEM ? 0.62F : 0.52F;
        pose.m_85841_(-scale, -scale, scale);
        pose.m_252880_(0, -1.42F, 0);
        renderAppearance(pose, buffers, light, overlay, textures, appearance, false);
        pose.m_85849_();
    }

    /**
     * Shared by the constructor's fitting pass and the GUI draw, so the measured bounds and the
     * drawn model pass through the same 205 degree Y turn, 7 degree X tilt and x/y flip.
     */
    private static void orientGui(PoseStack pose) {
        pose.m_252781_(Axis.f_252436_.m_252977_(205F));
        pose.m_252781_(Axis.f_252529_.m_252977_(7F));
        pose.m_85841_(-1, -1, 1);
    }

    private ResourceLocation texture() {
        // Fitting always measures against the ORIGINAL, non-purple, non-walking body texture,
        // whatever variant a stack later draws.
        return StatueSkinTextures.get(role, StatueSkin.ORIGINAL, false, false).body();
    }

    /**
     * Draws up to three passes with one pose: body, then glow only when the appearance is
     * emissive, then eyes. Glow and non-purple eyes use 15728880, the full-bright packed light
     * value, so they stay lit in darkness; purple eyes use world light and another render type.
     */
    private void renderAppearance(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                  StatueSkinTextures.Set textures, StatueAppearance appearance,
                                  boolean walking) {
        renderRig(pose, buffers.m_6299_(RenderType.m_110458_(textures.body())), light, overlay,
                walking);
        if (appearance.emissive()) {
            renderRig(pose, buffers.m_6299_(RenderType.m_110488_(textures.glow())),
                    15728880, overlay, walking);
        }
        renderRig(pose, buffers.m_6299_(appearance == StatueAppearance.PURPLE
                        ? RenderType.m_110458_(textures.eyes()) : RenderType.m_234338_(textures.eyes())),
                appearance == StatueAppearance.PURPLE ? light : 15728880, overlay, walking);
    }

    /**
     * Picks the model per call: the walking model when asked and present, else the mounted model
     * for cavalry, else the statue model. The walking model's parts are reset before each draw, so
     * no earlier pose remains.
     */
    private void renderRig(PoseStack pose, VertexConsumer consumer, int light, int overlay,
                           boolean walking) {
        if (walking && walkingModel != null) {
            walkingModel.m_142109_().m_171331_().forEach(ModelPart::m_233569_);
            walkingModel.m_7695_(pose, consumer, light, overlay, 1, 1, 1, 1);
        } else if (cavalryModel != null) {
            cavalryModel.m_7695_(pose, consumer, light, overlay, 1, 1, 1, 1);
        } else {
            model.m_7695_(pose, consumer, light, overlay, 1, 1, 1, 1);
        }
    }

    /**
     * Resets every mounted-model part, flips x and y, and lowers the model by 1.501 before the
     * shared passes; renderRig still chooses between the mounted and walking models.
     */
    private void renderCavalry(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                               StatueSkinTextures.Set textures, StatueAppearance appearance,
                               boolean walking) {
        cavalryModel.m_142109_().m_171331_().forEach(ModelPart::m_233569_);
        pose.m_85841_(-1, -1, 1);
        pose.m_252880_(0, -1.501F, 0);
        renderAppearance(pose, buffers, light, overlay, textures, appearance, walking);
    }
}
