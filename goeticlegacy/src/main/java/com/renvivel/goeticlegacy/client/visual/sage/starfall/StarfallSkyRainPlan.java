/*
 * Returns, with no state kept, the sky-rain events live at a given time, at most one for each of
 * three channels. A per-channel generator fixes each channel's period and offset, so every call
 * agrees on cycle boundaries. A second generator, seeded by the seed, channel and cycle index,
 * sets that cycle's lifetime, size, gain and direction.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/** Deterministic scheduler for the Starfall sky-rain events. */
public final class StarfallSkyRainPlan {
	public record Event(int channel, int tier, double birth, double age, double life,
			double scale, double gain, double azimuth, double elevation, double speed) {
	}

	private StarfallSkyRainPlan() {
	}

	/**
	 * Uses three independent channels starting after 8 seconds: channels 0 and 1
	 * repeat every 6.5-9.5 seconds, channel 2 (the broad tier) every 14-21 seconds.
	 */
	public static List<Event> sample(long seed, double seconds, double trailSeconds) {
		List<Event> out = new ArrayList<>(3);
		// Non-finite or early times and a non-positive trail length all give an empty list.
		if (!Double.isFinite(seconds) || seconds < 8.0
				|| !Double.isFinite(trailSeconds) || trailSeconds <= 0.0)
			return out;
		for (int channel = 0; channel < 3; channel++) {
			boolean aurora = channel == 2;
			SplittableRandom clock = new SplittableRandom(seed + channel * -7046029254386353131L);
			double period = aurora ? 14.0 + clock.nextDouble() * 7.0 : 6.5 + clock.nextDouble() * 3.0;
			double offset = clock.nextDouble() * period;
			// For example, period 8, offset 2 and seconds 20 give cycle 1, birth 18 and age 2.
			// Before 8 + offset the cycle is negative and the channel is skipped.
			long cycle = (long) Math.floor((seconds - 8.0 - offset) / period);
			if (cycle < 0)
				continue;
			double birth = 8.0 + offset + cycle * period;
			double age = seconds - birth;
			SplittableRandom random = new SplittableRandom(seed
					^ ((channel + 1) * -3335678366873096957L)
					^ cycle * -7046029254386353131L);
			double life = aurora ? 2.1 + random.nextDouble() * 0.7 : 1.6 + random.nextDouble() * 0.6;
			// For example, life 1.8 with trail 1.5 lasts until age 2.7.
			double end = life * (1.0 + trailSeconds / 3.0);
			if (age >= end)
				continue;
			// Fades in over the first 0.2 s and out over the last 0.55 s before end.
			double fade = smooth(age / 0.2) * (1.0 - smooth((age - (end - 0.55)) / 0.55));
			// The draws happen in a fixed order: scale, gain, azimuth, elevation, speed.
			// Reordering them changes every event.
			out.add(new Event(channel, aurora ? 2 : 1, birth, age, life,
					aurora ? 0.4 + random.nextDouble() * 0.16 : 0.2 + random.nextDouble() * 0.1,
					fade * (aurora ? 0.64 + random.nextDouble() * 0.18 : 0.42 + random.nextDouble() * 0.18),
					random.nextDouble() * Math.PI * 2.0, 0.3 + random.nextDouble() * 0.98,
					0.1 + random.nextDouble() * 0.12));
		}
		return out;
	}

	private static double smooth(double value) {
		double t = Math.max(0.0, Math.min(1.0, value));
		return t * t * (3.0 - 2.0 * t);
	}
}
