/*
 * Maps cue ids to fixed, non-empty action lists. A definition is built once through Builder and
 * then read with actionsFor. Builder checks each cue as it is added, and build freezes the map
 * with Map.copyOf, so cues added to the builder afterwards do not reach a definition that was
 * already built.
 */
package com.renvivel.goeticlegacy.client.visual.scene;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class VisualSceneDefinition {

    private final Map<String, List<VisualSceneAction>> actions;

    private VisualSceneDefinition(Map<String, List<VisualSceneAction>> actions) {
        this.actions = actions;
    }

    /**
     * The lookup uses cueId exactly as given, without the trim that Builder.cue applies, so " hit"
     * will not find a cue stored as "hit". An unknown id throws instead of returning an empty
     * list.
     */
    public List<VisualSceneAction> actionsFor(String cueId) {
        var result = actions.get(Objects.requireNonNull(cueId, "cueId"));
        if (result == null) {
            throw new IllegalArgumentException("Unknown visual scene cue: " + cueId);
        }
        return result;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final Map<String, List<VisualSceneAction>> actions = new LinkedHashMap<>();

        public Builder cue(String cueId, VisualSceneAction... cueActions) {
            var checkedCue = Objects.requireNonNull(cueId, "cueId").trim();
            if (checkedCue.isEmpty()) {
                throw new IllegalArgumentException("cueId must not be blank");
            }
            // Duplicates are checked on the trimmed id, so "hit" and " hit " collide.
            if (actions.containsKey(checkedCue)) {
                throw new IllegalArgumentException("Duplicate visual scene cue: " + checkedCue);
            }
            if (cueActions.length == 0) {
                throw new IllegalArgumentException("Visual scene cue must contain at least one action");
            }
            var copy = new ArrayList<VisualSceneAction>(cueActions.length);
            for (var action : cueActions) {
                copy.add(Objects.requireNonNull(action, "cue action"));
            }
            // List.copyOf makes the stored list unmodifiable, so callers of actionsFor cannot
            // alter a cue's actions.
            actions.put(checkedCue, List.copyOf(copy));
            return this;
        }

        public VisualSceneDefinition build() {
            if (actions.isEmpty()) {
                throw new IllegalStateException("Visual scene definition is empty");
            }
            // Map.copyOf does not keep insertion order, so the LinkedHashMap order is lost here;
            // only lookup by id is supported.
            return new VisualSceneDefinition(Map.copyOf(actions));
        }
    }
}
