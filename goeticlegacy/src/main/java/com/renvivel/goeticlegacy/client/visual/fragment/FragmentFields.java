/*
 * Builds acceleration fields that the simulation samples per fragment at each step. Each factory
 * validates its arguments once and returns a lambda that captures the checked values. The
 * attractor and repulsor share one falloff, strength divided by squared distance plus squared
 * softening, and differ only in sign. compose sums any of these fields into one.
 */
package com.renvivel.goeticlegacy.client.visual.fragment;

import java.util.Arrays;
import java.util.Objects;

/**
 * Small closed family of fluid primitives. Visual content supplies the behavior; the engine owns
 * integration and determinism.
 */
public final class FragmentFields
{
	private FragmentFields()
	{
	}

	/**
	 * Ignores both the fragment and the time, so every fragment gets the same constant
	 * acceleration.
	 */
	public static FragmentMotionField directional(FragmentVec3 acceleration)
	{
		Objects.requireNonNull(acceleration, "acceleration");
		return (fragment, seconds) -> acceleration;
	}

	public static FragmentMotionField attractor(FragmentVec3 target, double strength, double softening)
	{
		// The negated strength turns radial's outward push into a pull toward target. With
		// strength 2, softening 1 and a fragment 1 unit away, the pull is 2 / (1 + 1) = 1.
		return radial(target, -positive(strength, "strength"), softening);
	}

	public static FragmentMotionField repulsor(FragmentVec3 source, double strength, double softening)
	{
		return radial(source, positive(strength, "strength"), softening);
	}

	public static FragmentMotionField towardOrigins(double strength, double softening)
	{
		double checkedStrength = positive(strength, "strength");
		double checkedSoftening = positive(softening, "softening");
		// The target is each fragment's own origin, so fragments are pulled back toward where they
		// started, using the same falloff as radial.
		return (fragment, seconds) -> accelerationToward(fragment.position(), fragment.origin(), checkedStrength, checkedSoftening);
	}

	public static FragmentMotionField vortex(FragmentVec3 center, FragmentVec3 axis, double strength)
	{
		Objects.requireNonNull(center, "center");
		FragmentVec3 checkedAxis = Objects.requireNonNull(axis, "axis");
		// A zero or near-zero axis is rejected because it gives no plane to rotate in.
		if (checkedAxis.lengthSquared() < 1.0E-12)
			throw new IllegalArgumentException("Vortex axis must not be zero");
		FragmentVec3 normalizedAxis = checkedAxis.normalized();
		double checkedStrength = positive(strength, "strength");
		return (fragment, seconds) ->
		{
			FragmentVec3 radial = fragment.position().subtract(center);
			// Removing the component along the axis leaves the offset in the rotation plane. Its
			// cross product with the axis is tangential, so the push has magnitude strength at
			// every distance.
			FragmentVec3 planar = radial.subtract(normalizedAxis.scale(radial.dot(normalizedAxis)));
			return normalizedAxis.cross(planar).normalized().scale(checkedStrength);
		};
	}

	public static FragmentMotionField noise(long seed, double strength, double frequency)
	{
		double checkedStrength = positive(strength, "strength");
		double checkedFrequency = positive(frequency, "frequency");
		return (fragment, seconds) ->
		{
			// The seed and the fragment index shift the phase, so fragments get different wave
			// patterns. Each component stays within strength.
			double phase = seed * 0.000013 + fragment.index() * 17.173;
			FragmentVec3 position = fragment.position();
			return new FragmentVec3(
				Math.sin(phase + seconds * 1.71 + position.z() * checkedFrequency),
				Math.sin(phase * 1.37 + seconds * 1.13 + position.x() * checkedFrequency),
				Math.cos(phase * 0.73 + seconds * 1.47 + position.y() * checkedFrequency)).scale(checkedStrength);
		};
	}

	public static FragmentMotionField compose(FragmentMotionField... fields)
	{
		// Null fields are rejected here rather than at sampling time. The copy keeps later edits
		// to the caller's array from changing the field.
		FragmentMotionField[] copy = Arrays.stream(fields).map(field -> Objects.requireNonNull(field, "field"))
			.toArray(FragmentMotionField[]::new);
		return (fragment, seconds) ->
		{
			FragmentVec3 result = FragmentVec3.ZERO;
			// Sums the fields in argument order; with no fields the result stays zero.
			for (FragmentMotionField field : copy)
				result = result.add(field.acceleration(fragment, seconds));
			return result;
		};
	}

	private static FragmentMotionField radial(FragmentVec3 center, double signedStrength, double softening)
	{
		Objects.requireNonNull(center, "center");
		double checkedSoftening = positive(softening, "softening");
		return (fragment, seconds) ->
		{
			FragmentVec3 outward = fragment.position().subtract(center);
			double denominator = outward.lengthSquared() + checkedSoftening * checkedSoftening;
			return outward.normalized().scale(signedStrength / denominator);
		};
	}

	private static FragmentVec3 accelerationToward(FragmentVec3 position, FragmentVec3 target,
		double strength, double softening)
	{
		FragmentVec3 direction = target.subtract(position);
		double denominator = direction.lengthSquared() + softening * softening;
		return direction.normalized().scale(strength / denominator);
	}

	private static double positive(double value, String name)
	{
		// Rejects NaN, infinities, zero and negatives.
		if (!Double.isFinite(value) || value <= 0.0)
			throw new IllegalArgumentException(name + " must be finite and positive");
		return value;
	}
}
