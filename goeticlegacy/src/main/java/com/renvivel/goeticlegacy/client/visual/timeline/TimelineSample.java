/*
 * One evaluated point of a timeline: the clamped time, the root transform if the timeline has one,
 * and each named track's value.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

import java.util.Map;
import java.util.Optional;

public record TimelineSample(
        double seconds,
        Optional<TimelineTransform> rootTransform,
        Map<String, TimelineTransform> nodeTransforms,
        Map<String, Float> floatParameters,
        Map<String, TimelineVec2> vec2Parameters,
        Map<String, TimelineVec3> vec3Parameters,
        Map<String, Boolean> visibility
) {}
