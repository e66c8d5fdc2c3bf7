/*
 * Draws the held lantern item in two parts: a fixed part drawn in the item's own pose, and a body
 * that swings about a pivot point. Each frame reads the current held pose from LanternHeldPhysics
 * and turns its x and z angles into one rotation through LanternChainKinematics. The renderer
 * draws the normal-lit passes first, then the glow passes, and both body passes share the same
 * rotation.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.lantern.LanternChainKinematics;
import com.renvivel.goeticlegacy.client.visual.lantern.LanternHeldPhysics;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class DarkAlloyLanternItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Point the body rotates about, in model space; its y and z lie outside the 0 to 1 block cube.
     */
    private static final Vector3f LANTERN_PIVOT = new Vector3f(0.5F, 1.4337687F, 1.1277056F);
    private static final ModelResourceLocation FIXED_MODEL = model("dark_alloy_lantern_fixed");
    private static final ModelResourceLocation FIXED_GLOW_MODEL = model("dark_alloy_lantern_fixed_glow");
    private static final ModelResourceLocation BODY_MODEL = model("dark_alloy_lantern_body");
    private static final ModelResourceLocation BODY_GLOW_MODEL = model("dark_alloy_lantern_body_glow");

    public DarkAlloyLanternItemRenderer(BlockEntityRenderDispatcher blockEntityRenderDispatcher, EntityModelSet entityModelSet) {
        super(blockEntityRenderDispatcher, entityModelSet);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // The pose is read once per call, so the lit body and the glow body get the same
        // orientation and stay aligned.
        LanternHeldPhysics.RenderContext pose = LanternHeldPhysics.currentPose();
        Quaternionf orientation = LanternChainKinematics.orientation(pose.xAngle(), pose.zAngle());

        // The glow passes receive no packedLight, so only the two lit passes depend on world
        // lighting.
        LanternPartRenderer.renderBase(FIXED_MODEL, stack, poseStack, buffers, packedLight, packedOverlay);
        renderBody(BODY_MODEL, stack, poseStack, buffers, packedLight, packedOverlay, orientation, false);
        LanternPartRenderer.renderGlow(FIXED_GLOW_MODEL, stack, poseStack, buffers, packedOverlay);
        renderBody(BODY_GLOW_MODEL, stack, poseStack, buffers, packedLight, packedOverlay, orientation, true);
    }

    /**
     * The body is rotated about LANTERN_PIVOT rather than the model origin. It works by pushing
     * the pose, moving to the pivot, applying the orientation, then moving back, so points at the
     * pivot stay fixed while the rest swings around them.
     */
    private static void renderBody(
            ModelResourceLocation modelLocation,
            ItemStack stack,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay,
            Quaternionf orientation,
            boolean glow
    ) {
        poseStack.m_85836_();
        poseStack.m_252880_(LANTERN_PIVOT.x, LANTERN_PIVOT.y, LANTERN_PIVOT.z);
        poseStack.m_252781_(orientation);
        // The translations wrap the rotation in this order, so it is applied about the pivot;
        // swapping them would rotate about the origin and shift the whole body.
        poseStack.m_252880_(-LANTERN_PIVOT.x, -LANTERN_PIVOT.y, -LANTERN_PIVOT.z);
        if (glow) {
            LanternPartRenderer.renderGlow(modelLocation, stack, poseStack, buffers, packedOverlay);
        } else {
            LanternPartRenderer.renderBase(modelLocation, stack, poseStack, buffers, packedLight, packedOverlay);
        }
        // Popping the pose undoes the pivot rotation, so later parts drawn by the caller are not
        // rotated.
        poseStack.m_85849_();
    }

    private static ModelResourceLocation model(String path) {
        // Builds each model key in the mod's namespace with the "inventory" variant, the variant
        // used by item models.
        return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", path), "inventory");
    }
}
