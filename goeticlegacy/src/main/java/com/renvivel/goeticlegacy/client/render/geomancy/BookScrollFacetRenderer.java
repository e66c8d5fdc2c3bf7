/*
 * Replaces the GUI icon of selected items with a custom shader, driven by a JSON material list. At
 * shader registration the list is read, validated and filtered by SHA-256 checks on each sprite
 * and mask. The shader callback then publishes the shader and the material map together through
 * two static fields. render returns false whenever the shader, stack or model does not qualify, so
 * a caller can keep its own rendering. When it returns true, the icon has already been drawn
 * through the shared facet draw routine with a per-item time and book kind.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BookScrollFacetRenderer {
	/**
	 * One validated entry: the sprite name, the mask texture location, the animation period in
	 * seconds (1 to 60), a phase offset added to the time, and a book kind from -1 to 5, where -1
	 * stands for an entry without bookKind.
	 */
	private record Material(ResourceLocation sprite, ResourceLocation mask, float period, float phase, int bookKind) {
	}

	/**
	 * Keyed by item registry name and empty until a registration succeeds; it is replaced as a
	 * whole, never mutated, so readers see either the old map or the new one.
	 */
	private static Map<ResourceLocation, Material> materials = Map.of();
	private static ShaderInstance shader;

	private BookScrollFacetRenderer() {
	}

	@SubscribeEvent
	public static void registerShaders(RegisterShadersEvent event) {
		// Both fields are cleared first, so a failed reload leaves the custom path off instead of
		// pairing a stale map with a stale shader.
		materials = Map.of();
		shader = null;
		try {
			Map<ResourceLocation, Material> loaded = loadMaterials(event.getResourceProvider());
			// The map is built before the shader but published only inside the callback, so
			// materials become visible only once the program they are drawn with exists.
			event.registerShader(new ShaderInstance(event.getResourceProvider(), id("book_scroll_facet"),
					DefaultVertexFormat.f_85817_), program -> {
				shader = program;
				materials = loaded;
			});
		} catch (IOException | RuntimeException failure) {
			// Any failure here disables every custom icon at once rather than skipping one entry.
			// That includes malformed JSON, a missing field (Gson returns null and the following
			// call throws), an oversized or duplicate list, or a shader that fails to load.
			LogUtils.getLogger().warn("Book/scroll icon materials unavailable; using original item rendering", failure);
		}
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
	}

	private static Map<ResourceLocation, Material> loadMaterials(ResourceProvider resources) throws IOException {
		HashMap<ResourceLocation, Material> entries = new HashMap<>();
		try (BufferedReader reader = resources.m_215593_(id("render/book_scroll_materials.json")).m_215508_()) {
			JsonArray array = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("entries");
			// The cap of 64 entries bounds the work, which includes two full resource reads and
			// hashes per entry.
			if (array.size() > 64) throw new IOException("Too many icon material recipes");
			for (JsonElement value : array) {
				JsonObject entry = value.getAsJsonObject();
				ResourceLocation item = new ResourceLocation(entry.get("item").getAsString());
				ResourceLocation sprite = new ResourceLocation(entry.get("sprite").getAsString());
				ResourceLocation mask = new ResourceLocation(entry.get("mask").getAsString());
				float period = entry.get("period").getAsFloat();
				float phase = entry.get("phase").getAsFloat();
				// A missing bookKind defaults to -1; an explicit value must fall between -1 and 5.
				int bookKind = entry.has("bookKind") ? entry.get("bookKind").getAsInt() : -1;
				if (bookKind < -1 || bookKind > 5) throw new IOException("Invalid book recipe: " + item);
				// Period must be a finite value from 1 to 60; phase may be any finite value,
				// negative included.
				if (!Float.isFinite(period) || period < 1.0f || period > 60.0f || !Float.isFinite(phase))
					throw new IOException("Invalid icon material timing: " + item);
				// The sprite is hashed from its texture file, while the mask is hashed at exactly
				// the location given. For example, sprite goeticlegacy:item/tome is read from
				// goeticlegacy:textures/item/tome.png.
				ResourceLocation source = ResourceLocation.fromNamespaceAndPath(
						sprite.m_135827_(), "textures/" + sprite.m_135815_() + ".png");
				if (!matches(resources, source, entry.get("sourceSha256").getAsString())
						|| !matches(resources, mask, entry.get("maskSha256").getAsString())) {
					// The sprite or mask no longer matches its recorded digest; leave this item on
					// its original rendering.
					LogUtils.getLogger().info(
							"Book/scroll icon material skipped for replaced resources: {}", item);
					continue;
				}
				// Duplicates are detected only after the digests pass, so a repeated item whose
				// resources were replaced is skipped with a log line rather than failing the load.
				if (entries.put(item, new Material(sprite, mask, period, phase, bookKind)) != null)
					throw new IOException("Duplicate icon material: " + item);
			}
		}
		// Returned as an unmodifiable copy, so the published map cannot change after the callback
		// installs it.
		return Map.copyOf(entries);
	}

	/** Compares the resource's SHA-256 hex digest with the expected one; a missing resource never matches. */
	private static boolean matches(ResourceProvider resources, ResourceLocation path, String expected)
			throws IOException {
		Optional<Resource> resource = resources.m_213713_(path);
		if (resource.isEmpty()) return false;
		try {
			try (InputStream stream = resource.get().m_215507_()) {
				return expected.equals(HexFormat.of().formatHex(
						MessageDigest.getInstance("SHA-256").digest(stream.readAllBytes())));
			}
		} catch (NoSuchAlgorithmException impossible) {
			// SHA-256 is a required algorithm on every Java platform, so this branch is not
			// expected to run.
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Every false return happens before any drawing, so the caller can still render the stack as
	 * usual.
	 */
	public static boolean render(GuiGraphics gui, ItemStack stack, PoseStack pose, BakedModel original) {
		// Read once into a local, so the null check and the later use see the same shader even if
		// a reload replaces the field.
		ShaderInstance program = shader;
		if (program == null || stack.m_41619_() || stack.m_41790_()) return false;
		Material material = materials.get(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
		if (material == null) return false;
		PoseStack probe = new PoseStack();
		// Applying the GUI transform to a fresh pose stack shows whether the model moves its GUI
		// icon. Only a matrix left at identity is accepted, together with both values compared to
		// 16 and the shared model check on the material's sprite.
		BakedModel model = original.applyTransform(ItemDisplayContext.GUI, probe, false);
		if (!probe.m_85850_().m_252922_().equals(new Matrix4f())
				|| model.m_6160_().m_245424_().m_246492_() != 16
				|| model.m_6160_().m_245424_().m_245330_() != 16
				|| !GeomancyAmethystFacetRenderer.isSupportedModel(model, material.sprite())) return false;
		// Tinted quads with a non-white color stay on the original rendering path.
		for (BakedQuad quad : model.m_213637_(null, null, RandomSource.m_216335_(42L)))
			if (quad.m_111304_() && Minecraft.m_91087_().getItemColors().m_92676_(stack, quad.m_111305_()) != -1) return false;

		gui.m_280262_();
		TextureManager textures = Minecraft.m_91087_().m_91097_();
		int atlas = GeomancyAmethystFacetRenderer.textureId(textures, TextureAtlas.f_118259_);
		int mask = GeomancyAmethystFacetRenderer.textureId(textures, material.mask());
		// Wrap the clock to one period (in milliseconds) so the shader time stays small.
		long periodMs = Math.round(material.period() * 1000.0F);
		// Example: period 2.5 gives periodMs 2500. A clock of 7300 wraps to 2300, which is 2.3,
		// and a phase of 0.5 brings the time to 2.8.
		float time = (Util.m_137550_() % periodMs) / 1000.0F + material.phase();
		// BookKind is set here because the shared draw receives only the time and the period.
		program.m_173356_("BookKind").m_5985_(material.bookKind());
		GeomancyAmethystFacetRenderer.draw(pose, program, model.m_6160_(), atlas, mask, time, material.period());
		return true;
	}
}
