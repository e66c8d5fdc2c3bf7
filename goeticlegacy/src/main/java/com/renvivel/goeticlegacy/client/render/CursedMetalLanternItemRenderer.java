/*
 * Renders the cursed metal lantern item as a fixed mount, a six-link chain and a hanging body that
 * swing with the held pose. On each call LanternHeldPhysics supplies the current swing angles, and
 * LanternChainKinematics turns them into one chain solution. That solution places every link and
 * the body, each rotated about its own pivot. All base models are drawn first, then all glow
 * models, reusing the same chain solution for both passes.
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

public class CursedMetalLanternItemRenderer extends BlockEntityWithoutLevelRenderer {
	private static final int LINK_COUNT = 6;
	/**
	 * Vertical gap between pivots at rest; link i hangs i * 1/8 below CHAIN_ANCHOR.
	 */
	private static final float LINK_LENGTH = 1f / 8f;
	/**
	 * Point where the first link hangs, in the item's model space; every solved node is offset by
	 * it.
	 */
	private static final Vector3f CHAIN_ANCHOR = new Vector3f(0.5F, 1.4908575F, 1.1922569F);

	private static final ModelResourceLocation FIXED_MODEL = model("cursed_metal_lantern_fixed");
	private static final ModelResourceLocation FIXED_GLOW_MODEL = model("cursed_metal_lantern_fixed_glow");
	private static final ModelResourceLocation BODY_MODEL = model("cursed_metal_lantern_body");
	private static final ModelResourceLocation BODY_GLOW_MODEL = model("cursed_metal_lantern_body_glow");
	/**
	 * Each array holds LINK_COUNT models named chain_1 to chain_6, so index i holds model i + 1.
	 */
	private static final ModelResourceLocation[] LINK_MODELS = links("");
	private static final ModelResourceLocation[] LINK_GLOW_MODELS = links("_glow");

	public CursedMetalLanternItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
		super(dispatcher, modelSet);
	}

	@Override
	public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
			MultiBufferSource buffers, int light, int overlay) {
		LanternHeldPhysics.RenderContext swing = LanternHeldPhysics.currentPose();
		// Solved once and shared by the base and glow passes, so both layers line up.
		LanternChainKinematics.ChainPose chain = LanternChainKinematics.solve(
			LINK_COUNT, LINK_LENGTH, swing.xAngle(), swing.zAngle());
		LanternPartRenderer.renderBase(FIXED_MODEL, stack, poseStack, buffers, light, overlay);
		renderChain(stack, poseStack, buffers, light, overlay, chain, false);
		renderBody(stack, poseStack, buffers, light, overlay, chain, false);
		LanternPartRenderer.renderGlow(FIXED_GLOW_MODEL, stack, poseStack, buffers, overlay);
		renderChain(stack, poseStack, buffers, light, overlay, chain, true);
		renderBody(stack, poseStack, buffers, light, overlay, chain, true);
	}

	private static void renderChain(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int light,
			int overlay, LanternChainKinematics.ChainPose chain, boolean glow) {
		for (int i = 0; i < LINK_COUNT; i++) {
			// Solved nodes are relative to the anchor, so the anchor is added to get the link's
			// current pivot in model space.
			Vector3f currentPivot = chain.node(i).add(CHAIN_ANCHOR);
			// Example: link 2 rests 0.25 below the anchor, at y 1.2408575.
			Vector3f restPivot = new Vector3f(CHAIN_ANCHOR).add(0, -i * LINK_LENGTH, 0);
			renderMovingPart(glow ? LINK_GLOW_MODELS[i] : LINK_MODELS[i], stack, poseStack, buffers,
				light, overlay, currentPivot, restPivot, chain.linkRotation(i), glow);
		}
	}

	private static void renderBody(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int light,
			int overlay, LanternChainKinematics.ChainPose chain, boolean glow) {
		// node(LINK_COUNT), the node after the last link, is where the body hangs; at rest that is
		// 0.75 below the anchor, at y 0.7408575.
		Vector3f currentPivot = chain.node(LINK_COUNT).add(CHAIN_ANCHOR);
		Vector3f restPivot = new Vector3f(CHAIN_ANCHOR).add(0, -LINK_COUNT * LINK_LENGTH, 0);
		renderMovingPart(glow ? BODY_GLOW_MODEL : BODY_MODEL, stack, poseStack, buffers, light, overlay,
			currentPivot, restPivot, chain.lanternRotation(), glow);
	}

	private static void renderMovingPart(ModelResourceLocation model, ItemStack stack, PoseStack poseStack,
			MultiBufferSource buffers, int light, int overlay, Vector3f currentPivot, Vector3f restPivot,
			Quaternionf rotation, boolean glow) {
		poseStack.m_85836_();
		// Translate to the solved pivot, rotate, then move back by the rest pivot: a point p ends
		// up at current + R(p - rest), so the part's rest pivot lands on the solved pivot and the
		// part turns about it.
		poseStack.m_252880_(currentPivot.x, currentPivot.y, currentPivot.z);
		poseStack.m_252781_(rotation);
		poseStack.m_252880_(-restPivot.x, -restPivot.y, -restPivot.z);
		// Glow parts go through renderGlow, which takes no light value; base parts use the given
		// light.
		if (glow) LanternPartRenderer.renderGlow(model, stack, poseStack, buffers, overlay);
		else LanternPartRenderer.renderBase(model, stack, poseStack, buffers, light, overlay);
		poseStack.m_85849_();
	}

	private static ModelResourceLocation[] links(String suffix) {
		ModelResourceLocation[] result = new ModelResourceLocation[LINK_COUNT];
		// The suffix follows the link number, e.g. index 0 with "_glow" gives
		// cursed_metal_lantern_chain_1_glow.
		for (int i = 0; i < LINK_COUNT; i++) result[i] = model("cursed_metal_lantern_chain_" + (i + 1) + suffix);
		return result;
	}

	private static ModelResourceLocation model(String path) {
		return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", path), "inventory");
	}
}
