/*
 * Reads a JSON meteor recipe with Gson into the nested records and rejects any recipe whose values
 * are non-finite or out of range. Any parse or bounds failure is rethrown as an IOException that
 * names the resource. The Recipe methods turn the checked fields into animation values: radius,
 * end time, inertial drift, per-layer trail fade, spin and pulse. They use the shared hash and
 * smooth helpers for this.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** Validated meteor recipe loaded from client resources. */
final class StarfallMeteorRecipe {
	private StarfallMeteorRecipe() {
	}

	/**
	 * validate checks every numeric field for finiteness and range, and accepts only C, W or B for
	 * pal.
	 */
	record Layer(String n, String pal, double hh, double ht, double k, float g, float edge, float plate,
			float across, float along, float fade, double bulge, double wob, double drift, double lag,
			float grain, float dome, float cpow, float life) {
	}

	record Recipe(int version, double widthScale, double headRadius, double tailWidth, float ballGain,
			float tailGain, double starScale, float starGain, float headFade, float cut, float cutSoft,
			double trailSeconds, double lifeScale, double inertiaSeconds, int segments, int nose,
			double haloStretch, float armA, float armC, float armK, float coreGain, double rotation,
			double wobble, double wobble2, double pulse, List<Layer> layers) {
		/**
		 * A missing layers array becomes an empty list, which then fails the four-layer check.
		 * Otherwise the list is copied into an unmodifiable list.
		 */
		Recipe {
			layers = layers == null ? List.of() : List.copyOf(layers);
		}

		/**
		 * For example, headRadius 0.5 with widthScale 2.0 gives 1.0.
		 */
		double radius() {
			return headRadius * widthScale;
		}

		double scale() {
			return widthScale;
		}

		/**
		 * For example, trailSeconds 1.5 gives 3.0 + 1.5 + 0.05 = 4.55.
		 */
		double end() {
			return 3.0 + trailSeconds + 0.05;
		}

		double drift(double tau, double speed) {
			// Computes speed·inertia·(1−e^(−tau/inertia)), which starts at 0 and approaches
			// speed·inertia. For example, speed 2, inertia 1 and tau 1 give about 1.264. expm1
			// keeps small tau precise.
			return speed * inertiaSeconds * -Math.expm1(-tau / inertiaSeconds);
		}

		double fade(double age, double progress, Layer layer) {
			// Age is capped at 3.0 and progress is clamped to [0,1]. For example, age 2, progress
			// 0.5 and trail 2 give b0 = 1 and tau = 1. If life·lifeScale = 1.5, the fade window is
			// 0.5 to 2, so smooth gives 0.259 and the result is 0.741.
			double b0 = Math.max(0.0,
					Math.min(age, 3.0) - (1.0 - Math.max(0.0, Math.min(1.0, progress))) * trailSeconds);
			double tau = age - b0;
			// validate keeps life and lifeScale positive, so the window start is always below
			// trailSeconds and smooth never divides by zero.
			return 1.0 - smooth(Math.max(0.0, trailSeconds - layer.life * lifeScale), trailSeconds, tau);
		}

		double spin(double ageSeconds, int layerIndex) {
			// hash is in [0,1), so each layer's rate is scaled by 0.85 to 1.15. Each layer also
			// gets a fixed offset of 1.7 radians per index.
			return rotation * (ageSeconds + wobble * Math.sin(ageSeconds)
					+ wobble2 * Math.sin(2.7 * ageSeconds) / 2.7) * (0.85 + 0.3 * hash(layerIndex))
					+ layerIndex * 1.7;
		}

		double pulseAt(double ageSeconds) {
			// With wobble 1, wobble2 0 and age 0, the inner sum is 1, so the result is exactly
			// 1.0.
			return 1.0 + pulse * (0.5 - 0.5 * (wobble * Math.cos(ageSeconds)
					+ wobble2 * Math.cos(2.7 * ageSeconds)));
		}
	}

	static Recipe load(ResourceProvider provider) throws IOException {
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
				"goeticlegacy", "vfx/starfall_meteor.json");
		// A missing or unreadable resource throws its IOException directly, uncaught here.
		// try-with-resources closes the reader.
		try (BufferedReader reader = provider.m_215593_(id).m_215508_()) {
			Recipe recipe = new Gson().fromJson(reader, Recipe.class);
			validate(recipe);
			return recipe;
		} catch (JsonParseException | IllegalArgumentException e) {
			throw new IOException("Invalid meteor recipe " + id, e);
		}
	}

	static void validate(Recipe recipe) {
		// The first stage checks structure and the main scales: version 10, widthScale in (0,2],
		// segments in 8..96, nose 2 and exactly four layers.
		if (recipe == null || recipe.version != 10 || !Double.isFinite(recipe.widthScale)
				|| recipe.widthScale <= 0.0 || recipe.widthScale > 2.0
				|| recipe.headRadius <= 0.0 || recipe.tailWidth <= 0.0 || recipe.trailSeconds <= 0.0
				|| recipe.lifeScale <= 0.0 || recipe.inertiaSeconds <= 0.0
				|| recipe.segments < 8 || recipe.segments > 96 || recipe.nose != 2
				|| recipe.layers.size() != 4) {
			throw new IllegalArgumentException("Meteor recipe bounds");
		}
		finite(recipe.widthScale, recipe.headRadius, recipe.tailWidth, recipe.ballGain, recipe.tailGain,
				recipe.starScale, recipe.starGain, recipe.headFade, recipe.cut, recipe.cutSoft,
				recipe.trailSeconds, recipe.lifeScale, recipe.inertiaSeconds, recipe.haloStretch,
				recipe.armA, recipe.armC, recipe.armK, recipe.coreGain, recipe.rotation,
				recipe.wobble, recipe.wobble2, recipe.pulse);
		// This stage runs after the finiteness pass, so the comparisons here never see NaN.
		if (recipe.headFade <= 0.0F || recipe.cutSoft <= 0.0F || recipe.haloStretch <= 0.0
				|| recipe.armC <= 0.0F || recipe.armA <= 0.0F || recipe.armK <= 0.0F
				|| recipe.ballGain < 0.0F || recipe.tailGain < 0.0F || recipe.starGain < 0.0F
				|| recipe.starScale <= 0.0 || recipe.coreGain < 0.0F) {
			throw new IllegalArgumentException("Meteor profile bounds");
		}
		for (Layer layer : recipe.layers) {
			if (layer == null) {
				throw new IllegalArgumentException("Missing meteor layer");
			}
			finite(layer.hh, layer.ht, layer.k, layer.g, layer.edge, layer.plate, layer.across,
					layer.along, layer.fade, layer.bulge, layer.wob, layer.drift, layer.lag,
					layer.grain, layer.dome, layer.cpow, layer.life);
			// Fade, plate and lag must lie in [0,1), and grain and dome in [0,1].
			if (layer.life <= 0.0F || layer.hh <= 0.0 || layer.ht <= 0.0
					|| layer.fade <= 0.0F || layer.fade >= 1.0F || layer.across <= 0.0F
					|| layer.k <= 0.0 || layer.g < 0.0F || layer.along < 0.0F
					|| layer.cpow <= 0.0F || layer.plate < 0.0F || layer.plate >= 1.0F
					|| layer.lag < 0.0 || layer.lag >= 1.0
					|| layer.grain < 0.0F || layer.grain > 1.0F || layer.dome < 0.0F
					|| layer.dome > 1.0F || !List.of("C", "W", "B").contains(layer.pal)) {
				throw new IllegalArgumentException("Meteor layer bounds");
			}
		}
	}

	/**
	 * Float arguments widen to double, so one check covers both types.
	 */
	private static void finite(double... values) {
		for (double value : values) {
			if (!Double.isFinite(value)) {
				throw new IllegalArgumentException("Nonfinite meteor recipe value");
			}
		}
	}

	static double hash(int n) {
		// Returns the fractional part of a scaled sine: a repeatable value in [0,1) for each n.
		double s = Math.sin(n * 12.9898 + 78.233) * 43758.5453;
		return s - Math.floor(s);
	}

	/**
	 * A clamped smoothstep; callers keep a below b.
	 */
	static double smooth(double a, double b, double x) {
		double t = Math.max(0.0, Math.min(1.0, (x - a) / (b - a)));
		return t * t * (3.0 - 2.0 * t);
	}
}
