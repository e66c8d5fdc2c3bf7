package com.renvivel.goeticlegacy.client.font.effect;

/**
 * A glow effect described by a number of passes, a radius and an alpha multiplier.
 */
public class NeonEffect {
	/** Number of offset passes. */
	public final int passes;
	/** Glow radius. */
	public final float radius;
	/** Alpha multiplier applied to tint. */
	public final float alphaMul;
	
	/**
	 * Defaults:
	 * passes = 10
	 * radius = 2f
	 * alphaMul = 0.12f
	 */
	public NeonEffect() {
		// Ten passes of radius 2 at 0.12 alpha each is the default glow strength.
		this(10, 2f, 0.12f);
	}

	/**
	 * Values are stored as given with no range check; zero passes or a zero radius are passed
	 * through unchanged.
	 */
	public NeonEffect(final int passes, final float radius, final float alphaMul) {
		this.passes = passes;
		this.radius = radius;
		this.alphaMul = alphaMul;
	}
}
