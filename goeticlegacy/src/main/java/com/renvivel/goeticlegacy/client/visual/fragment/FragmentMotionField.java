package com.renvivel.goeticlegacy.client.visual.fragment;

/**
 * Continuous acceleration field sampled at each fixed simulation step.
 */
@FunctionalInterface
public interface FragmentMotionField
{
	/**
	 * Returns the acceleration for one fragment. Null is rejected by the simulation.
	 */
	FragmentVec3 acceleration(FragmentPose fragment, double simulationSeconds);
}
