/*
 * Snapshot of one fragment that is handed to motion fields and returned by the simulation.
 * Construction rejects a negative index and any null vector.
 */
package com.renvivel.goeticlegacy.client.visual.fragment;

import java.util.Objects;

public record FragmentPose(int index, FragmentVec3 origin, FragmentVec3 position,
	FragmentVec3 velocity, FragmentVec3 rotationRadians)
{
	public FragmentPose
	{
		if (index < 0)
			throw new IllegalArgumentException("Fragment index must be non-negative");
		Objects.requireNonNull(origin, "origin");
		Objects.requireNonNull(position, "position");
		Objects.requireNonNull(velocity, "velocity");
		Objects.requireNonNull(rotationRadians, "rotationRadians");
	}
}
