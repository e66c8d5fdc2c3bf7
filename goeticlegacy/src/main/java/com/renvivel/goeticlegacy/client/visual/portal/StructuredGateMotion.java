/*
 * Time curves over an entry's `born`/`end` window that shape a gate's rise and fall, its energy
 * and its seam glow. Inputs are clamped before easing, so each curve plateaus outside its window.
 * `reveal` rises over 24 units starting 8 after birth and falls over 22 units starting 30 before
 * the end.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

public final class StructuredGateMotion {
	private StructuredGateMotion() {
	}

	private static double smooth(double x) {
		x = Math.max(0, Math.min(1, x));
		return x * x * (3 - 2 * x);
	}

	/**
	 * Position along a ramp: it speeds up over fraction a, cruises, and slows down over the last
	 * fraction d. Dividing by 1−(a+d)/2 makes haul(1) exactly 1.
	 */
	static double haul(double x, double a, double d) {
		x = Math.max(0, Math.min(1, x));
		double b = 1 - d;
		double area = x < a ? x * x / (2 * a)
			: x <= b ? x - a / 2
				: b - a / 2 + (x - b) - (x - b) * (x - b) / (2 * d);
		return area / (1 - (a + d) / 2);
	}

	public static double reveal(PortalSession.Entry e, double now) {
		if (now < e.born() || now >= e.end()) {
			return 0;
		}
		double up = haul((now - e.born() - 8) / 24, 0.18, 0.32);
		double down = 1 - haul((now - (e.end() - 30)) / 22, 0.25, 0.20);
		return Math.min(up, down);
	}

	public static double offset(PortalSession.Entry e, double now, double height) {
		// At reveal 0 the offset is −(height+0.04), dropping the shape just past its full height.
		return (reveal(e, now) - 1) * (height + 0.04);
	}

	public static float energy(PortalSession.Entry e, double now) {
		return (float) (smooth((now - e.born() - 29.6) / 5.4)
			* (1 - smooth((now - (e.end() - 30)) / 9)));
	}

	public static float seam(PortalSession.Entry e, double now) {
		double age = now - e.born();
		double close = e.end() - 30;
		// Sum of two pulses: a 0.72 pulse while opening that fades after age 31, and a 0.36 pulse
		// from 30 before the end that fades from 8 before the end.
		return (float) (smooth(age / 2.6) * (1 - smooth((age - 31) / 7)) * 0.72
			+ smooth((now - close) / 6) * (1 - smooth((now - (e.end() - 8)) / 8)) * 0.36);
	}
}
