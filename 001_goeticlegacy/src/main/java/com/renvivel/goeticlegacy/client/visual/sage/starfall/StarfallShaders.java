/*
 * Renderers in this package read shader programs from these package-visible static fields. Forge
 * fills them on the client mod bus, through the callbacks handed to registerShader. On each shader
 * reload, register loads the meteor recipe, then resets every field to null, then builds the
 * shaders in a fixed order. A required shader that fails to build ends the method, and no later
 * shader is registered. An optional shader is built inside its own try block, so a failure there
 * only logs a warning and leaves that field null. The texture reload listener runs apart from
 * shader registration.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.render.GeomancyScreenEffects;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the Starfall shaders and preloads their textures at resource reload. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
		bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StarfallShaders {
	/**
	 * Each field is set only by its registration callback, so it stays null until that shader
	 * loads; optional ones can remain null after a reload.
	 */
	static ShaderInstance sky, circle, meteor, beam, column, columnFill, pool,
			poolDust, comet, cometEmission, screen, intro, plate, dust,
			impactField;
	/**
	 * If loading the recipe throws, register stops before the reset below, so this field and every
	 * shader field keep their values from the previous reload.
	 */
	static StarfallMeteorRecipe.Recipe meteorRecipe;
	/**
	 * Both shaders are registered in one try block. If the integrate shader fails to build, the
	 * composite one is never tried, but a composite failure does not undo the integrate
	 * registration.
	 */
	static ShaderInstance columnIntegrate, columnComposite;

	private StarfallShaders() {
	}

	/**
	 * Builds a location in the mod namespace; it is used for both shader names and texture paths.
	 */
	private static ResourceLocation id(String name) {
		return ResourceLocation.fromNamespaceAndPath("goeticlegacy", name);
	}

	@SubscribeEvent
	public static void registerTextures(
			RegisterClientReloadListenersEvent event) {
		// The fixed-location textures below are explicitly loaded on every reload.
		event.registerReloadListener((ResourceManagerReloadListener) resources -> {
			TextureManager textures = Minecraft.m_91087_().m_91097_();
			textures.m_118506_(GeomancyScreenEffects.CRYSTAL);
			textures.m_118506_(GeomancyScreenEffects.FLOW);
			textures.m_118506_(GeomancyScreenEffects.VEINS);
			// Roles 0 through 5 each load two textures, giving twelve here and nineteen loads per
			// reload in all.
			for (int role = 0; role < 6; role++) {
				textures.m_118506_(id("textures/effect/starfall/"
						+ "graphic_r04/role_" + role + ".png"));
				textures.m_118506_(id("textures/effect/starfall/"
						+ "graphic_r13/halo_" + role + ".png"));
			}
			textures.m_118506_(id(
					"textures/effect/meteor_r2/b01/starfall_column_noise.png"));
			textures.m_118506_(id(
					"textures/effect/starfall/column_fill_noise.png"));
			textures.m_118506_(id("textures/misc/nebula_field.png"));
			textures.m_118506_(id("textures/misc/day_cloud_field.png"));
		});
	}

	/** Required shaders propagate their failures; optional ones only log a warning. */
	@SubscribeEvent
	public static void register(RegisterShadersEvent event)
			throws IOException {
		meteorRecipe = StarfallMeteorRecipe.load(event.getResourceProvider());
		// Clearing every field first means an optional shader that fails this time cannot keep a
		// stale instance from the previous reload. The chained assignment runs right to left.
		impactField = dust = plate = intro = screen = cometEmission = comet =
				poolDust = pool = columnFill = column = beam = meteor =
				circle = sky = columnComposite = columnIntegrate = null;
		// A required shader: an IOException from the constructor leaves register through its
		// throws clause and skips every shader below.
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				id("starfall_sky"), DefaultVertexFormat.f_85814_),
				s -> sky = s);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				id("starfall_circle"), DefaultVertexFormat.f_85817_),
				s -> circle = s);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				id("starfall_intro"), DefaultVertexFormat.f_85817_),
				s -> intro = s);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				id("starfall_plate"), DefaultVertexFormat.f_85817_),
				s -> plate = s);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				id("starfall_meteor"), DefaultVertexFormat.f_85818_),
				s -> meteor = s);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				id("starfall_beam"), DefaultVertexFormat.f_85818_),
				s -> beam = s);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				id("starfall_column"), DefaultVertexFormat.f_85818_),
				s -> column = s);
		// An optional shader: both IOException and RuntimeException are caught and logged, and
		// registration continues with the next shader.
		try {
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					id("starfall_column_fill"), DefaultVertexFormat.f_85814_),
					s -> columnFill = s);
		} catch (IOException | RuntimeException failure) {
			LogUtils.getLogger().warn("Starfall optional column filling unavailable", failure);
		}
		try {
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					id("starfall_column_integrate"), DefaultVertexFormat.f_85814_),
					s -> columnIntegrate = s);
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					id("starfall_column_composite"), DefaultVertexFormat.f_85814_),
					s -> columnComposite = s);
		} catch (IOException | RuntimeException failure) {
			LogUtils.getLogger().warn("Starfall optional integration reuse unavailable", failure);
		}
		// These shaders are required again. A failure here also skips the optional impact-field,
		// screen and dust shaders further down.
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				id("starfall_pool"), DefaultVertexFormat.f_85817_),
				s -> pool = s);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				id("starfall_pool_dust"), DefaultVertexFormat.f_85819_),
				s -> poolDust = s);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				id("starfall_comet"), DefaultVertexFormat.f_85818_),
				s -> comet = s);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				id("starfall_comet_emission"), DefaultVertexFormat.f_85818_),
				s -> cometEmission = s);
		try {
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					id("starfall_impact_field"), DefaultVertexFormat.f_85814_),
					s -> impactField = s);
		} catch (IOException | RuntimeException failure) {
			LogUtils.getLogger().warn("Starfall optional world impact field unavailable", failure);
		}
		try {
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					id("starfall_screen"), DefaultVertexFormat.f_85814_),
					s -> screen = s);
		} catch (IOException | RuntimeException failure) {
			LogUtils.getLogger().warn("Starfall optional screen shader unavailable", failure);
		}
		try {
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					id("starfall_dust"), DefaultVertexFormat.f_85818_),
					s -> dust = s);
		} catch (IOException | RuntimeException failure) {
			LogUtils.getLogger().warn("Starfall optional dust shader unavailable", failure);
		}
	}
}
