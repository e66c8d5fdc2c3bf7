/*
 * Supplies render types that draw the listed item sprites with their own shaders and the private
 * material textures. shaders() loads six programs at registration, one per supported vanilla
 * render type. map() matches a vanilla type on the block atlas and checks that its shader loaded
 * and the sprite's material is ready. It then returns a cached per-sprite type, or null so the
 * caller keeps the original.
 */
package com.renvivel.goeticlegacy.client.texture;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GoldenPrivateRenderTypes extends RenderType {
	private static final String[] NAMES = {
			"entity_solid",
			"entity_cutout",
			"entity_cutout_no_cull",
			"entity_translucent_cull",
			"item_entity_translucent_cull",
			"entity_translucent_emissive"
	};
	/**
	 * Filled only by the registration callbacks, and all entries stay null if any shader failed.
	 */
	private static final ShaderInstance[] SHADERS = new ShaderInstance[NAMES.length];
	/**
	 * The cache is keyed by sprite identity, with one slot per kind; reset() clears it.
	 */
	private static final Map<TextureAtlasSprite, RenderType[]> TYPES = new IdentityHashMap<>();

	private GoldenPrivateRenderTypes() {
		super("golden_private", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, () -> {
		}, () -> {
		});
	}

	@SubscribeEvent
	public static void shaders(RegisterShadersEvent event) {
		// Cleared first so a failed registration leaves no shader from an earlier load.
		Arrays.fill(SHADERS, null);
		List<ShaderInstance> prepared = new ArrayList<>();
		try {
			for (String name : NAMES) {
				ShaderInstance shader = new ShaderInstance(event.getResourceProvider(), GoldenPrivateMaterials.location("golden_private_" + name), DefaultVertexFormat.f_85812_);
				prepared.add(shader);
				// create() sets SpriteBounds for each draw, so every shader must have it.
				if (shader.m_173348_("SpriteBounds") == null) {
					throw new IOException("Missing SpriteBounds");
				}
			}
		} catch (IOException | RuntimeException failure) {
			// Any failure closes every shader built so far and registers none, so map() returns
			// null for all kinds.
			for (ShaderInstance shader : prepared) {
				shader.close();
			}
			LogUtils.getLogger().warn("Golden private shaders STATIC: registration failed", failure);
			return;
		}
		for (int i = 0; i < NAMES.length; i++) {
			int index = i;
			event.registerShader(prepared.get(i), shader -> SHADERS[index] = shader);
		}
	}

	static void reset() {
		TYPES.clear();
		GoldenPrivateMaterials.invalidate();
	}

	static RenderType map(RenderType original, TextureAtlasSprite sprite) {
		ResourceLocation atlas = TextureAtlas.f_118259_;
		int kind;
		// kind follows the order of NAMES. Each type is matched by identity against either the
		// Sheets version or the one built for the block atlas.
		if (original == Sheets.m_110789_() || original == RenderType.m_110446_(atlas)) {
			kind = 0;
		} else if (original == Sheets.m_110790_() || original == RenderType.m_110452_(atlas)) {
			kind = 1;
		} else if (original == RenderType.m_110458_(atlas)) {
			kind = 2;
		} else if (original == Sheets.m_110792_() || original == RenderType.m_110470_(atlas)) {
			kind = 3;
		} else if (original == Sheets.m_110791_() || original == RenderType.m_110467_(atlas)) {
			kind = 4;
		} else if (original == RenderType.m_234338_(atlas)) {
			kind = 5;
		} else {
			return null;
		}
		if (SHADERS[kind] == null) {
			return null;
		}
		// Returns null when the sprite is not a listed source or its material is not ready.
		// ready() also records the request that lets the material be built.
		int source = GoldenPrivateMaterials.index(sprite.m_245424_().m_246162_());
		if (source < 0 || !GoldenPrivateMaterials.ready(source)) {
			return null;
		}
		RenderType[] types = TYPES.computeIfAbsent(sprite, key -> new RenderType[NAMES.length]);
		if (types[kind] == null) {
			types[kind] = create(source, kind, sprite);
		}
		return types[kind];
	}

	static RenderType emissive(TextureAtlasSprite sprite) {
		return map(RenderType.m_234338_(TextureAtlas.f_118259_), sprite);
	}

	private static RenderType create(int source, int kind, TextureAtlasSprite sprite) {
		// Kinds 3 to 5 are translucent and kind 5 is emissive. Kinds 2 and 5 use a different
		// m_110661_ shard, kind 4 adds m_110675_ and kind 5 adds m_110687_.
		boolean translucent = kind >= 3;
		boolean emissive = kind == 5;
		RenderType.CompositeState.CompositeStateBuilder state = RenderType.CompositeState.m_110628_()
				.m_173292_(new RenderStateShard.ShaderStateShard(() -> {
					ShaderInstance shader = SHADERS[kind];
					shader.m_173356_("SpriteBounds").m_5805_(sprite.m_118409_(), sprite.m_118411_(), sprite.m_118410_(), sprite.m_118412_());
					return shader;
				}))
				.m_173290_(new RenderStateShard.TextureStateShard(GoldenPrivateMaterials.texture(source), false, false))
				.m_110685_(translucent ? f_110139_ : f_110134_)
				.m_110671_(emissive ? f_110153_ : f_110152_)
				.m_110677_(f_110154_)
				.m_110661_(kind == 2 || emissive ? f_110110_ : f_110158_);
		if (kind == 4) {
			state.m_110675_(f_110129_);
		}
		if (emissive) {
			state.m_110687_(f_110115_);
		}
		// The name is unique per source and kind; for example, source 2 with kind 3 gives
		// goeticlegacy:golden_private_2_3.
		return RenderType.m_173215_("goeticlegacy:golden_private_" + source + "_" + kind, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, translucent, state.m_110691_(true));
	}
}
