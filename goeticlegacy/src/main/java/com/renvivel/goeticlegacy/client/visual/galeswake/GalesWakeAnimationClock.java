package com.renvivel.goeticlegacy.client.visual.galeswake;

/**
 * Converts a game tick and partial tick into a continuous animation time.
 */
public final class GalesWakeAnimationClock
{
	private GalesWakeAnimationClock()
	{
	}

	/**
	 * Tick 100 with partial 0.25 gives 100.25.
	 */
	public static double at(long tick, float partial)
	{
		return (double) tick + partial;
	}
}
