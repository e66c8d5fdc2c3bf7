/*
 * Starting state for one fragment: its origin, initial velocity and constant angular velocity.
 * Construction rejects a negative index and any null vector.
 */
package com.renvivel.goeticlegacy.client.visual.fragment;

import java.util.Objects;

public record FragmentSeed(int index, FragmentVec3 origin, FragmentVec3 initialVelocity,
	FragmentVec3 angularVelocity)
{
	public FragmentSeed
	{
		if (index < 0)
			throw new IllegalArgumentException("Fragment index must be non-negative");
		Objects.requireNonNull(origin, "origin");
		Objects.requireNonNull(initialVelocity, "initialVelocity");
		Objects.requireNonNull(angularVelocity, "angularVelocity");
	}
}
