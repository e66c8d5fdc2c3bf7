/*
 * Draws the goblet item in the GUI through its own shader, in an empty or a filled form, and
 * returns false whenever the stack or model does not fit so the caller can fall back. render
 * checks the stack, the identity GUI transform and the model layout, and reads the liquid tint.
 * draw then sets the liquid uniforms before handing the body sprite to the shared amethyst draw
 * with a six-second cycle. isSupportedModel and validLayer gate the model: a body layer always,
 * plus a liquid layer only when the goblet holds a drink.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.item.goblet.DionysusGobletItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DionysusGobletFacetRenderer {
	/**
	 * BODY and LIQUID are sprite names matched against quad sprites; REFERENCE is a texture file
	 * bound where the book renderer binds its mask.
	 */
	static final ResourceLocation BODY = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "item/amethyst");
	static final ResourceLocation LIQUID = ResourceLocation.fromNamespaceAndPath(
			"goeticlegacy", "item/amethyst_layer");
	private static final ResourceLocation REFERENCE = ResourceLocation.fromNamespaceAndPath(
			"goeticlegacy", "textures/item/amethyst.png");
	private static ShaderInstance shader;

	private DionysusGobletFacetRenderer() {
	}

	@SubscribeEvent
	public static void registerShaders(RegisterShadersEvent event) throws IOException {
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				ResourceLocation.fromNamespaceAndPath("goeticlegacy", "dionysus_goblet_facet"),
				DefaultVertexFormat.f_85817_), loaded -> shader = loaded);
	}

	public static boolean render(GuiGraphics gui, ItemStack stack, PoseStack pose, BakedModel original) {
		ShaderInstance program = shader;
		if (program == null || stack.m_41619_() || !(stack.m_41720_() instanceof DionysusGobletItem)
				|| stack.m_41790_()) return false;
		// The filled state decides both which layers the model must have and the Filled uniform.
		boolean filled = !DionysusGobletItem.getDrink(stack).m_41619_();
		PoseStack probe = new PoseStack();
		BakedModel model = original.applyTransform(ItemDisplayContext.GUI, probe, false);
		if (!probe.m_85850_().m_252922_().equals(new Matrix4f()) || !isSupportedModel(model, filled))
			return false;
		Minecraft mc = Minecraft.m_91087_();
		// The body tint at index 0 must be -1, which is white, or the icon stays on the original
		// rendering.
		if (mc.getItemColors().m_92676_(stack, 0) != -1) return false;
		// An empty goblet uses -1, which becomes a liquid color of 1, 1, 1.
		int tint = filled ? mc.getItemColors().m_92676_(stack, 1) : -1;
		// When filled, isSupportedModel has already required a non-empty liquid layer of index-1
		// quads, so orElseThrow does not throw. When empty, the body sprite only fills the
		// LiquidUV uniform while Filled is 0.
		TextureAtlasSprite liquid = filled
				? model.m_213637_(null, null, RandomSource.m_216335_(42))
						.stream().filter(quad -> quad.m_111305_() == 1).findFirst().orElseThrow()
						.m_173410_()
				: model.m_6160_();
		gui.m_280262_();
		TextureManager textures = mc.m_91097_();
		int atlas = GeomancyAmethystFacetRenderer.textureId(textures, TextureAtlas.f_118259_);
		int reference = GeomancyAmethystFacetRenderer.textureId(textures, REFERENCE);
		// EnchantmentStrength is set as a filled flag: 1 when the goblet holds a drink, 0 otherwise.
		program.m_173356_("EnchantmentStrength").m_5985_(filled ? 1.0F : 0.0F);
		// The time wraps every 6000 ms into 0 to 6 seconds, matching the 6.0 period that draw
		// passes on; a clock of 13500 gives 1.5.
		draw(pose, program, model.m_6160_(), liquid, atlas, reference, tint, filled,
				Util.m_137550_() % 6000L / 1000.0F);
		return true;
	}

	/** Requires the amethyst body layer, plus the amethyst_layer liquid layer exactly when filled. */
	static boolean isSupportedModel(BakedModel model, boolean filled) {
		// Only an exact SimpleBakedModel passes, not a subclass. The three flag checks must be
		// false, the sprite from m_6160_ must be named BODY, and no face direction may hold quads.
		if (model.getClass() != SimpleBakedModel.class || model.m_7539_()
				|| model.m_7521_() || model.m_7547_()
				|| !model.m_6160_().m_245424_().m_246162_().equals(BODY)) return false;
		for (Direction direction : Direction.values())
			if (!model.m_213637_(null, direction, RandomSource.m_216335_(42)).isEmpty()) return false;
		List<BakedQuad> body = new ArrayList<>();
		List<BakedQuad> liquid = new ArrayList<>();
		// Every quad must pass the two 16 checks and belong to a layer: BODY with tint index 0 or
		// -1, or, only when filled, LIQUID with index 1. Any other quad rejects the model.
		for (BakedQuad quad : model.m_213637_(null, null, RandomSource.m_216335_(42))) {
			SpriteContents contents = quad.m_173410_().m_245424_();
			if (contents.m_246492_() != 16 || contents.m_245330_() != 16) return false;
			if (contents.m_246162_().equals(BODY) && (quad.m_111305_() == 0 || quad.m_111305_() == -1))
				body.add(quad);
			else if (filled && contents.m_246162_().equals(LIQUID) && quad.m_111305_() == 1)
				liquid.add(quad);
			else return false;
		}
		// For an empty goblet the liquid list is always empty, since the loop collects liquid
		// quads only when filled.
		return validLayer(body, BODY) && (filled ? validLayer(liquid, LIQUID) : liquid.isEmpty());
	}

	/** Checks one layer's quads by building them into a single-sprite model and reusing the amethyst model check. */
	private static boolean validLayer(List<BakedQuad> quads, ResourceLocation expected) {
		if (quads.isEmpty()) return false;
		// The builder gets three false flags and fixed transforms and overrides, so the shared
		// check judges only this layer's quads.
		SimpleBakedModel.Builder layer = new SimpleBakedModel.Builder(false, false, false,
				ItemTransforms.f_111786_, ItemOverrides.f_111734_);
		layer.m_119528_(quads.get(0).m_173410_());
		quads.forEach(layer::m_119526_);
		return GeomancyAmethystFacetRenderer.isSupportedModel(layer.m_119533_(), expected);
	}

	/**
	 * Sets the liquid uniforms, then delegates the body drawing to the shared routine with the
	 * reference texture and a 6-second period.
	 */
	static void draw(PoseStack pose, ShaderInstance program, TextureAtlasSprite body, TextureAtlasSprite liquid,
			int atlas, int reference, int tint, boolean filled, float time) {
		program.m_173356_("LiquidUV").m_5805_(
				liquid.m_118409_(), liquid.m_118411_(), liquid.m_118410_(), liquid.m_118412_());
		// Splits the packed color into channels from 0 to 1, ignoring the top byte: tint 0xFF3366
		// gives 1.0, 0.2 and 0.4.
		program.m_173356_("LiquidColor").m_5889_(
				(tint >> 16 & 0xFF) / 255.0F, (tint >> 8 & 0xFF) / 255.0F, (tint & 0xFF) / 255.0F);
		program.m_173356_("Filled").m_5985_(filled ? 1.0F : 0.0F);
		// Flow and glint are held at full strength for every goblet.
		program.m_173356_("FlowStrength").m_5985_(1.0F);
		program.m_173356_("GlintStrength").m_5985_(1.0F);
		GeomancyAmethystFacetRenderer.draw(pose, program, body, atlas, reference, time, 6.0F);
	}
}
