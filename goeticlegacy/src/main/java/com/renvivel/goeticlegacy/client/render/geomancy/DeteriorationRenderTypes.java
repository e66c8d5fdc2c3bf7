/*
 * Swaps supported entity render types for variants that keep the original state setup but bind one
 * of three custom shaders. The swap applies only while an entity has the deterioration effect.
 * registerShaders loads the shaders and empties the cache. surface classifies a render type by
 * identity against the factory results for its texture, then builds or reuses a cached Surface.
 * Until all three shaders have arrived, and for any unrecognised type, the original is returned
 * unchanged.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.renvivel.goeticlegacy.registries.ModEffects;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DeteriorationRenderTypes {
	private static final int CAPACITY = 256;
	/**
	 * Insertion-ordered, and get does not reorder it, so eviction drops the earliest inserted
	 * entry, not the least recently used. Example: with 256 entries cached, a 257th original
	 * removes the first one stored.
	 */
	private static final Map<RenderType, RenderType> TYPES = new LinkedHashMap<>();
	private static ShaderInstance solid;
	private static ShaderInstance cutout;
	private static ShaderInstance translucentCull;

	private DeteriorationRenderTypes() {
	}

	@SubscribeEvent
	public static void registerShaders(RegisterShadersEvent event) throws IOException {
		// Cached types are dropped on every registration, so none outlive a shader reload.
		TYPES.clear();
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				ResourceLocation.fromNamespaceAndPath("goeticlegacy", "deterioration_solid"),
				DefaultVertexFormat.f_85812_), shader -> solid = shader);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				ResourceLocation.fromNamespaceAndPath("goeticlegacy", "deterioration_cutout"),
				DefaultVertexFormat.f_85812_), shader -> cutout = shader);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				ResourceLocation.fromNamespaceAndPath("goeticlegacy", "deterioration_translucent_cull"),
				DefaultVertexFormat.f_85812_), shader -> translucentCull = shader);
	}

	public static RenderType surface(RenderType original, ResourceLocation texture, LivingEntity entity) {
		return entity.m_21023_(ModEffects.DETERIORATION.get()) ? surface(original, texture) : original;
	}

	/**
	 * Identity comparisons rely on each factory returning the same instance for the same texture;
	 * a type built any other way reaches the final else and comes back as is. The cache is
	 * consulted only after classification, so unsupported types are never stored.
	 */
	public static RenderType surface(RenderType original, ResourceLocation texture) {
		if (original == null || solid == null || cutout == null || translucentCull == null) return original;
		Supplier<ShaderInstance> shader;
		boolean sorted = false;
		if (original == RenderType.m_110446_(texture)) shader = () -> solid;
		else if (original == RenderType.m_110452_(texture)
				|| original == RenderType.m_110458_(texture)
				|| original == RenderType.m_110443_(texture, false)
				|| original == RenderType.m_110448_(texture, true)
				|| original == RenderType.m_110448_(texture, false)) shader = () -> cutout;
		else if (original == RenderType.m_110473_(texture)) {
			shader = () -> cutout;
			// Only this case and the translucentCull case pass sorted as true; the solid and other
			// cutout cases keep false.
			sorted = true;
		} else if (original == RenderType.m_110470_(texture)
				|| original == RenderType.m_110467_(texture)) {
			shader = () -> translucentCull;
			sorted = true;
		} else return original;
		RenderType cached = TYPES.get(original);
		if (cached != null) return cached;
		// Evict the oldest entry once the cache is full.
		if (TYPES.size() >= CAPACITY) TYPES.remove(TYPES.keySet().iterator().next());
		RenderType replacement = new Surface(original, shader, sorted);
		TYPES.put(original, replacement);
		return replacement;
	}

	private static final class Surface extends RenderType {
		private final RenderType original;

		private Surface(RenderType original, Supplier<ShaderInstance> shader, boolean sorted) {
			// The setup runs the original's setup first and then overrides its shader. The
			// supplier reads the static field each time the type is set up, so a shader replaced
			// by a later registration is picked up.
			super("goeticlegacy_deterioration", original.m_110508_(), original.m_173186_(),
					original.m_110507_(), original.m_110405_(), sorted, () -> {
						original.m_110185_();
						RenderSystem.setShader(shader);
					}, original::m_110188_);
			this.original = original;
		}

		/**
		 * Delegates to the original, so the replacement reports the same value here as the type it
		 * wraps.
		 */
		@Override
		public Optional<RenderType> m_7280_() {
			return original.m_7280_();
		}
	}
}
