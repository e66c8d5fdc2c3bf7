package com.renvivel.goeticlegacy.client.visual.fragment;

/**
 * Supplies the motion field in effect at a given simulation time.
 */
@FunctionalInterface
public interface FragmentFieldProgram
{
	/**
	 * Called once per fixed simulation step with that step's midpoint time; a null result makes
	 * the step throw.
	 */
	FragmentMotionField fieldAt(double simulationSeconds);
}
