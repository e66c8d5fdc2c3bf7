/*
 * Pairs one timeline sample with the cues that fired while reaching it.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

import java.util.List;

public record TimelineFrame(
        TimelineSample sample,
        List<TimelineCue> firedCues
) {}
