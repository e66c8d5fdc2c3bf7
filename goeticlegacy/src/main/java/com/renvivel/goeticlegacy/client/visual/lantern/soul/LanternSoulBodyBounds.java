/*
 * Computes an axis-aligned box around the solid cuboids of a lantern body model, in block units,
 * with rotated elements transformed first. Each of the two lantern kinds is loaded on first
 * request and cached, including a null result, until clear. The box gives the center, the
 * half-size and a mouth point at the top centre.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class LanternSoulBodyBounds {
	public record Bounds(Vec3 center, Vec3 half, Vec3 mouth) {}

	/**
	 * Slot 0 is the cursed metal lantern and slot 1 the dark alloy one; LOADED tells "not tried
	 * yet" apart from "tried and got null".
	 */
	private static final Bounds[] CACHE = new Bounds[2];
	private static final boolean[] LOADED = new boolean[2];

	private LanternSoulBodyBounds() {
	}

	@Nullable
	public static Bounds get(ItemStack stack) {
		int index = stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get()) ? 1
				: stack.m_150930_(ModItems.CURSED_METAL_LANTERN.get()) ? 0 : -1;
		// Other items give null without touching the cache.
		if (index < 0) return null;
		if (!LOADED[index]) {
			// Marked before loading, so a failed load is cached as null and not retried every
			// call.
			LOADED[index] = true;
			CACHE[index] = load(index == 1);
		}
		return CACHE[index];
	}

	@Nullable
	private static Bounds load(boolean dark) {
		ResourceLocation id = new ResourceLocation("goeticlegacy",
				"models/item/" + (dark ? "dark_alloy" : "cursed_metal") + "_lantern_body.json");
		try (BufferedReader reader = Minecraft.m_91087_().m_91098_().m_215597_(id)) {
			JsonArray elements = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("elements");
			// Models with no elements array or more than 256 elements are rejected.
			if (elements == null || elements.size() > 256) return null;
			Vector3f min = new Vector3f(Float.POSITIVE_INFINITY),
					max = new Vector3f(Float.NEGATIVE_INFINITY);
			int solids = 0;
			for (JsonElement entry : elements) {
				JsonObject element = entry.getAsJsonObject();
				// vector divides by 16, so the 0.000625 thickness test below equals 0.01 in model
				// units.
				Vector3f from = vector(element.getAsJsonArray("from"));
				Vector3f to = vector(element.getAsJsonArray("to"));
				// Flat (plane) elements do not contribute to the body volume.
				if (to.x - from.x <= 0.000625f || to.y - from.y <= 0.000625f || to.z - from.z <= 0.000625f) continue;
				Matrix4f transform = new Matrix4f();
				if (element.has("rotation")) {
					JsonObject rotation = element.getAsJsonObject("rotation");
					Vector3f pivot = vector(rotation.getAsJsonArray("origin"));
					String axis = rotation.get("axis").getAsString();
					// An unknown axis rejects the whole model, not just this element.
					if (!axis.equals("x") && !axis.equals("y") && !axis.equals("z")) return null;
					float angle = (float) Math.toRadians(rotation.get("angle").getAsDouble());
					// Angles near plus or minus 90 degrees are rejected because the rescale
					// divides by the cosine; at 45 degrees the two other axes scale by about
					// 1.414.
					if (!Float.isFinite(angle) || Math.abs(Math.cos(angle)) < 0.01) return null;
					Vector3f direction = new Vector3f(axis.equals("x") ? 1 : 0, axis.equals("y") ? 1 : 0, axis.equals("z") ? 1 : 0);
					// Read right to left on a point: move the pivot to the origin, optionally
					// scale, rotate, then move back.
					transform.translate(pivot).rotate(angle, direction);
					if (rotation.has("rescale") && rotation.get("rescale").getAsBoolean()) {
						float scale = 1f / (float) Math.cos(angle);
						transform.scale(axis.equals("x") ? 1f : scale, axis.equals("y") ? 1f : scale, axis.equals("z") ? 1f : scale);
					}
					transform.translate(new Vector3f(pivot).negate());
				}
				// Expand the bounds by all eight transformed corners of the cuboid.
				for (int i = 0; i < 8; i++) {
					// Bits 0, 1 and 2 of i choose from or to for x, y and z; for example i = 5
					// gives (to.x, from.y, to.z).
					Vector3f point = transform.transformPosition(new Vector3f((i & 1) == 0 ? from.x : to.x,
							(i & 2) == 0 ? from.y : to.y, (i & 4) == 0 ? from.z : to.z));
					if (!point.isFinite()) return null;
					min.min(point);
					max.max(point);
				}
				solids++;
			}
			// A model made only of flat elements yields no bounds.
			if (solids == 0) return null;
			Vector3f center = new Vector3f(min).add(max).mul(0.5f);
			Vector3f half = new Vector3f(max).sub(min).mul(0.5f);
			// The mouth is the top centre, with x and z of the centre and the highest y.
			return new Bounds(vec(center), vec(half), new Vec3(center.x, max.y, center.z));
		} catch (IOException | RuntimeException unsupportedModel) {
			return null;
		}
	}

	private static Vector3f vector(JsonArray array) {
		// Needs exactly three numbers; [8, 16, 8] becomes (0.5, 1, 0.5).
		if (array == null || array.size() != 3) throw new IllegalArgumentException("Invalid body model point");
		return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()).div(16f);
	}

	private static Vec3 vec(Vector3f value) {
		return new Vec3(value.x, value.y, value.z);
	}

	/**
	 * The next get for each kind reads its model again.
	 */
	public static void clear() {
		Arrays.fill(CACHE, null);
		Arrays.fill(LOADED, false);
	}
}
