/*
 * Immutable keyframed animation of fixed length, assembled through its builder. The builder
 * collects named transform, parameter and visibility tracks plus timed cues, and rejects blank or
 * duplicate names. Build copies the maps into unmodifiable views that keep insertion order, and
 * sorts the cues by time. Sampling clamps a time into the duration and evaluates every track at
 * it. cuesBetween reports the cues inside a time window once each, recording them in a set of
 * fired ids that the caller owns.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class VisualTimeline {
    private final double durationSeconds;
    /**
     * Null when the builder never set a root track; sample then reports an empty Optional.
     */
    private final TimelineTrack<TimelineTransform> rootTransform;
    private final Map<String, TimelineTrack<TimelineTransform>> nodeTransforms;
    private final Map<String, TimelineTrack<Float>> floatParameters;
    private final Map<String, TimelineTrack<TimelineVec2>> vec2Parameters;
    private final Map<String, TimelineTrack<TimelineVec3>> vec3Parameters;
    private final Map<String, TimelineStepTrack<Boolean>> visibility;
    /**
     * Sorted by ascending time; cues that share a time keep the order they were added in, because
     * sorting an ordered stream is stable.
     */
    private final List<TimelineCue> cues;

    private VisualTimeline(Builder builder) {
        this.durationSeconds = builder.durationSeconds;
        this.rootTransform = builder.rootTransform;
        this.nodeTransforms = immutable(builder.nodeTransforms);
        this.floatParameters = immutable(builder.floatParameters);
        this.vec2Parameters = immutable(builder.vec2Parameters);
        this.vec3Parameters = immutable(builder.vec3Parameters);
        this.visibility = immutable(builder.visibility);
        this.cues = builder.cues.stream()
                .sorted(Comparator.comparingDouble(TimelineCue::seconds))
                .toList();
    }

    /**
     * Copies into a LinkedHashMap first, so later builder calls do not show through and sampling
     * follows insertion order.
     */
    private static <T> Map<String, T> immutable(Map<String, T> values) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static Builder builder(double durationSeconds) {
        return new Builder(durationSeconds);
    }

    public double durationSeconds() { return durationSeconds; }

    public TimelineSample sample(double seconds) {
        if (!Double.isFinite(seconds)) {
            throw new IllegalArgumentException("Sample time must be finite");
        }
        // Example with a 2 s duration: sampling 5 gives the values at 2, and sampling -1 gives the
        // values at 0.
        double clamped = Math.max(0.0d, Math.min(durationSeconds, seconds));
        return new TimelineSample(
                clamped,
                Optional.ofNullable(rootTransform).map(track -> track.sample(clamped)),
                sampleMap(nodeTransforms, clamped),
                sampleMap(floatParameters, clamped),
                sampleMap(vec2Parameters, clamped),
                sampleMap(vec3Parameters, clamped),
                sampleSteps(visibility, clamped)
        );
    }

    /**
     * Returns cues with exclusiveStart < time <= inclusiveEnd, so two consecutive windows that
     * share an endpoint never both report a cue. A cue is included only if its id is newly added
     * to fired; the set is mutated, so every later call with the same set skips that cue. Example
     * with cues at 0.5 and 1.0: the window (0.5, 1.0] returns only the 1.0 cue.
     */
    List<TimelineCue> cuesBetween(
            double exclusiveStart, double inclusiveEnd, Set<String> fired) {
        // An inverted window yields nothing and leaves fired unchanged.
        if (inclusiveEnd < exclusiveStart) return List.of();
        List<TimelineCue> result = new ArrayList<>();
        for (TimelineCue cue : cues) {
            if (cue.seconds() > exclusiveStart && cue.seconds() <= inclusiveEnd
                    && fired.add(cue.id())) {
                result.add(cue);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Both helpers sample each track at the same time and return an unmodifiable map in the
     * tracks' insertion order; they differ only in track type.
     */
    private static <T> Map<String, T> sampleMap(
            Map<String, TimelineTrack<T>> tracks, double seconds) {
        Map<String, T> result = new LinkedHashMap<>();
        tracks.forEach((name, track) -> result.put(name, track.sample(seconds)));
        return Collections.unmodifiableMap(result);
    }

    private static <T> Map<String, T> sampleSteps(
            Map<String, TimelineStepTrack<T>> tracks, double seconds) {
        Map<String, T> result = new LinkedHashMap<>();
        tracks.forEach((name, track) -> result.put(name, track.sample(seconds)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Mutable collector for tracks and cues; each build call produces an independent timeline from
     * a snapshot of the current contents.
     */
    public static final class Builder {
        private final double durationSeconds;
        private TimelineTrack<TimelineTransform> rootTransform;
        private final Map<String, TimelineTrack<TimelineTransform>> nodeTransforms = new LinkedHashMap<>();
        private final Map<String, TimelineTrack<Float>> floatParameters = new LinkedHashMap<>();
        private final Map<String, TimelineTrack<TimelineVec2>> vec2Parameters = new LinkedHashMap<>();
        private final Map<String, TimelineTrack<TimelineVec3>> vec3Parameters = new LinkedHashMap<>();
        private final Map<String, TimelineStepTrack<Boolean>> visibility = new LinkedHashMap<>();
        private final List<TimelineCue> cues = new ArrayList<>();

        /**
         * The duration must be finite and above zero; it bounds cue times and the range that
         * sample clamps into.
         */
        private Builder(double durationSeconds) {
            if (!Double.isFinite(durationSeconds) || durationSeconds <= 0.0d) {
                throw new IllegalArgumentException(
                        "Timeline duration must be finite and positive");
            }
            this.durationSeconds = durationSeconds;
        }

        /**
         * Unlike the named tracks, a second call replaces the earlier root track instead of
         * failing.
         */
        public Builder rootTransform(TimelineTrack<TimelineTransform> track) {
            this.rootTransform = Objects.requireNonNull(track, "track");
            return this;
        }

        public Builder nodeTransform(
                String path, TimelineTrack<TimelineTransform> track) {
            putUnique(nodeTransforms, path, track, "node transform");
            return this;
        }

        public Builder floatParameter(String name, TimelineTrack<Float> track) {
            putUnique(floatParameters, name, track, "float parameter");
            return this;
        }

        public Builder vec2Parameter(
                String name, TimelineTrack<TimelineVec2> track) {
            putUnique(vec2Parameters, name, track, "vec2 parameter");
            return this;
        }

        public Builder vec3Parameter(
                String name, TimelineTrack<TimelineVec3> track) {
            putUnique(vec3Parameters, name, track, "vec3 parameter");
            return this;
        }

        public Builder visibility(
                String nodePath, TimelineStepTrack<Boolean> track) {
            putUnique(visibility, nodePath, track, "visibility");
            return this;
        }

        /**
         * The duplicate check runs before TimelineCue validates the id and time; a cue exactly at
         * the duration is accepted, and any cue beyond it is rejected.
         */
        public Builder cue(double seconds, String id) {
            if (cues.stream().anyMatch(cue -> cue.id().equals(id))) {
                throw new IllegalArgumentException("Duplicate cue id: " + id);
            }
            var cue = new TimelineCue(id, seconds);
            if (seconds > durationSeconds) {
                throw new IllegalArgumentException("Cue exceeds timeline duration: " + id);
            }
            cues.add(cue);
            return this;
        }

        public VisualTimeline build() { return new VisualTimeline(this); }

        /**
         * putIfAbsent inserts only when the name is free, so a duplicate leaves the first track in
         * place before the exception is thrown.
         */
        private static <T> void putUnique(
                Map<String, T> target, String name, T value, String kind) {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(value, "value");
            if (name.isBlank()) throw new IllegalArgumentException(kind + " name is blank");
            if (target.putIfAbsent(name, value) != null) {
                throw new IllegalArgumentException("Duplicate " + kind + ": " + name);
            }
        }
    }
}
