/*
 * Draws the Axis Mundi item in layers: the base model at the given light, then the glow and core
 * models at full brightness, 0xF000F0. Only the core moves; its pose is offset by an orb motion
 * sampled from the current time and, when OrbCastingVisuals reports a cast, from its intensity and
 * owner. That moved pose goes to StaffBeamSocket before the core and the cast visuals are drawn
 * with it. renderCoreSource draws the same core model into a single consumer.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.visual.beam.StaffBeamSocket;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbMotion;
import com.renvivel.goeticlegacy.client.visual.staffcast.OrbCastingVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders the Axis Mundi item from its base, glow and core models. */
public final class AxisMundiItemRenderer extends BlockEntityWithoutLevelRenderer {
	private static final ModelResourceLocation BASE = model("axis_mundi_base");
	private static final ModelResourceLocation GLOW = model("axis_mundi_glow");
	private static final ModelResourceLocation CORE = model("axis_mundi_core");

	public AxisMundiItemRenderer() {
		super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
	}

	@Override
	public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		renderModel(BASE, stack, pose, buffers, light, overlay);
		renderModel(GLOW, stack, pose, buffers, 0xF000F0, overlay);
		Minecraft minecraft = Minecraft.m_91087_();
		// Without a level, ticks come from wall-clock milliseconds wrapped at one hour and divided
		// by 50, e.g. 1000 ms gives 20.0; otherwise game time plus partial tick is used.
		float ticks = minecraft.f_91073_ == null ? (System.currentTimeMillis() % 3_600_000L) / 50.0F
			: minecraft.f_91073_.m_46467_() + minecraft.getPartialTick();
		// The save and restore around the motion keep its offset off the caller's pose after
		// return.
		pose.m_85836_();
		// The orb motion is applied to this pose before the staff beam socket captures it.
		OrbCastingVisuals.CastMotion cast = OrbCastingVisuals.castMotion(stack, context);
		OrbMotion.apply(pose, OrbMotion.sample(ticks, cast != null,
			cast == null ? 0.0F : cast.intensity(), cast == null ? null : cast.owner()));
		// Must follow OrbMotion.apply so the socket records the moved core position.
		StaffBeamSocket.capture(context, pose);
		renderModel(CORE, stack, pose, buffers, 0xF000F0, overlay);
		OrbCastingVisuals.render(stack, context, pose, buffers);
		pose.m_85849_();
	}

	private static void renderModel(ModelResourceLocation location, ItemStack stack, PoseStack pose,
		MultiBufferSource buffers, int light, int overlay) {
		Minecraft minecraft = Minecraft.m_91087_();
		BakedModel model = minecraft.m_91304_().m_119422_(location);
		// A lookup that yields the m_119409_ model draws nothing.
		if (model == minecraft.m_91304_().m_119409_()) return;
		ItemRenderer renderer = minecraft.m_91291_();
		// Each render pass is drawn once per render type it reports, each time into that type's
		// buffer.
		for (BakedModel pass : model.getRenderPasses(stack, false)) {
			for (RenderType type : pass.getRenderTypes(stack, false)) {
				renderer.m_115189_(pass, stack, light, overlay, pose,
					ItemRenderer.m_115222_(buffers, type, false, stack.m_41790_()));
			}
		}
	}

	private static ModelResourceLocation model(String name) {
		return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", name), "inventory");
	}

	/** Renders the core model at full brightness into the given consumer. */
	public static void renderCoreSource(ItemStack stack, PoseStack pose, VertexConsumer consumer) {
		Minecraft mc = Minecraft.m_91087_();
		BakedModel model = mc.m_91304_().m_119422_(CORE);
		if (model == mc.m_91304_().m_119409_()) return;
		// Unlike renderModel, this ignores render types and sends every pass to the one given
		// consumer with a fixed overlay.
		for (BakedModel pass : model.getRenderPasses(stack, false)) {
			mc.m_91291_().m_115189_(pass, stack, 0xF000F0,
				OverlayTexture.f_118083_, pose, consumer);
		}
	}
}
