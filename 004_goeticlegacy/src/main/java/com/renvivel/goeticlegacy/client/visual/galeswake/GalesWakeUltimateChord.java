package com.renvivel.goeticlegacy.client.visual.galeswake;

/** Tracks the two-key chord: pressing both keys starts a charge, letting go of either releases it. */
public final class GalesWakeUltimateChord
{
	public enum Action
	{
		NONE, PRESS, RELEASE
	}

	private boolean owned, charging;

	public boolean owned()
	{
		return owned;
	}

	public boolean charging()
	{
		return charging;
	}

	public void cancel()
	{
		charging = false;
	}

	public void clear()
	{
		charging = false;
		owned = false;
	}

	public Action update(boolean bow, boolean stride, boolean mayPress)
	{
		// A chord held while pressing is not allowed is owned without charging, so both keys must
		// be let go before it can start again.
		if (!owned && bow && stride)
		{
			owned = true;
			charging = mayPress;
			return charging ? Action.PRESS : Action.NONE;
		}
		boolean released = charging && (!bow || !stride);
		if (released) charging = false;
		// Ownership drops only when both keys are up.
		if (!bow && !stride) owned = false;
		return released ? Action.RELEASE : Action.NONE;
	}
}
