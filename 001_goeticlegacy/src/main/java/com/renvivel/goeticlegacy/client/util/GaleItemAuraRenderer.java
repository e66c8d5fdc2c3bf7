/*
 * Draws an animated aura behind or over GUI item icons for three items. The mod event bus
 * registers the shader, and its load callback stores it and empties the mesh cache. Until then,
 * prepare and draw do nothing. prepare maps a stack to a variant and returns a cached Packet whose
 * mesh is rebuilt at most once per 1/120-second tick. draw saves GL and RenderSystem state, sets
 * the shader uniforms, uploads the Packet's triangles, then restores everything.
 */
package com.renvivel.goeticlegacy.client.util;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GaleItemAuraRenderer {
	private static ShaderInstance shader;
	/**
	 * One slot per variant 0..3. A tick of -1 matches no real tick, so the first prepare always
	 * builds the mesh.
	 */
	private static final Packet[] CACHE = new Packet[4];
	private static final long[] CACHE_TICK = {-1L, -1L, -1L, -1L};

	public record Packet(int variant, float time, float[] vertices) {
	}

	private GaleItemAuraRenderer() {
	}

	@SubscribeEvent
	public static void registerShaders(RegisterShadersEvent event) throws IOException {
		event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gale_item_aura"), DefaultVertexFormat.f_85817_), loaded -> {
			shader = loaded;
			// Emptying the cache on reload makes the next prepare rebuild every mesh.
			Arrays.fill(CACHE, null);
		});
	}

	public static Packet prepare(ItemStack stack) {
		if (shader == null || stack.m_41619_()) {
			return null;
		}
		// Later checks override earlier ones. Only 0, 2 or 3 is assigned here, and -1 rejects the
		// stack.
		int variant = stack.m_150930_((Item) ModItems.GALE_INGOT.get()) ? 0 : -1;
		if (stack.m_150930_((Item) ModItems.GALES_SCROLL.get())) variant = 2;
		if (stack.m_150930_((Item) ModItems.WIND_BOOK.get())) variant = 3;
		if (variant < 0) {
			return null;
		}
		// Milliseconds times 120/1000 gives 120 ticks per second; for example, 2,500 ms gives tick
		// 300.
		long tick = Util.m_137550_() * 120 / 1000;
		if (CACHE[variant] == null || CACHE_TICK[variant] != tick) {
			// tick % 360 gives time in [0, 3) in steps of 1/120. This matches the mesh phase
			// period of 3, so the loop repeats seamlessly every 3 seconds. Calls within the same
			// tick share one Packet and its array.
			float time = (tick % 360) / 120.0F;
			CACHE[variant] = new Packet(variant, time, GaleAuraGeometry.mesh(time, variant));
			CACHE_TICK[variant] = tick;
		}
		return CACHE[variant];
	}

	public static void draw(GuiGraphics gui, int x, int y, Packet packet, boolean overlay) {
		ShaderInstance program = shader;
		if (program == null) return;

		gui.m_280262_();
		ShaderInstance previous = RenderSystem.getShader();
		// The colour is cloned, so the restore step uses the values from entry.
		float[] color = RenderSystem.getShaderColor().clone();
		// Raw GL state is captured here so the finally block can put it back even if drawing
		// throws.
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		int srcRGB = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
		int dstRGB = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
		int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
		int dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
		int equationRGB = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
		int equationA = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);

		try {
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.setShader(() -> program);

			// Variant 1 is drawn at twice the size.
			float iconScale = packet.variant == 1 ? 2.0F : 1.0F;
			// The pose is the current GUI matrix shifted by 8 pixels in x and y from the given
			// position.
			program.m_173356_("AuraPose").m_5679_(new Matrix4f(gui.m_280168_().m_85850_().m_252922_()).translate(x + 8, y + 8, 0.0F).scale(iconScale, iconScale, 1.0F));
			program.m_173356_("Extent").m_7971_(GaleAuraGeometry.start(packet.variant), GaleAuraGeometry.end(packet.variant));
			program.m_173356_("Variant").m_5985_(packet.variant == 1 ? 1.0F : 0.0F);
			program.m_173356_("Layer").m_5985_(overlay ? 2.0F : 0.0F);
			program.m_173356_("Time").m_5985_(packet.time);

			BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
			buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
			float[] vertices = packet.vertices;
			// Each group of five floats becomes one vertex: position from x, y and depth, and a
			// second attribute from axis and side sign.
			for (int i = 0; i < vertices.length; i += 5) {
				buffer.m_5483_(vertices[i], vertices[i + 1], vertices[i + 2]).m_7421_(vertices[i + 3], vertices[i + 4]).m_5752_();
			}
			BufferUploader.m_231202_(buffer.m_231175_());
		} finally {
			RenderSystem.depthMask(mask);
			if (depth) RenderSystem.enableDepthTest();
			else RenderSystem.disableDepthTest();
			if (cull) RenderSystem.enableCull();
			else RenderSystem.disableCull();
			// Blend factors and equations are restored separately per channel because
			// defaultBlendFunc replaced them.
			RenderSystem.blendFuncSeparate(srcRGB, dstRGB, srcA, dstA);
			GL20.glBlendEquationSeparate(equationRGB, equationA);
			if (blend) RenderSystem.enableBlend();
			else RenderSystem.disableBlend();
			RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
			RenderSystem.setShader(() -> previous);
		}
	}
}
