/*
 * Serves as the CueSink for a playback. Each cue is looked up in a VisualSceneDefinition, and its
 * actions go in list order to an ActionSink, tagged with the trimmed source id. Completion or
 * cancellation releases the sink exactly once. After that, any further cue throws.
 */
package com.renvivel.goeticlegacy.client.visual.scene;

import java.util.Objects;

public final class VisualSceneDirector implements VisualScenePlayback.CueSink {

    private final String source;
    private final VisualSceneDefinition definition;
    private final ActionSink sink;
    private int dispatchedActions;
    private boolean released;

    public VisualSceneDirector(
            String source,
            VisualSceneDefinition definition,
            ActionSink sink) {
        this.source = requireId(source, "source");
        this.definition = Objects.requireNonNull(definition, "definition");
        this.sink = Objects.requireNonNull(sink, "sink");
    }

    @Override
    public void onCue(String cueId) {
        if (released) {
            throw new IllegalStateException("Visual scene director is already released");
        }
        // An unknown cue throws from actionsFor before any action is applied. If apply throws
        // partway through, the counter includes only the actions that returned.
        for (var action : definition.actionsFor(cueId)) {
            sink.apply(source, action);
            dispatchedActions++;
        }
    }

    @Override
    public void onComplete() {
        release("completed");
    }

    @Override
    public void onCancel(String reason) {
        release(Objects.requireNonNull(reason, "reason"));
    }

    public int dispatchedActions() {
        return dispatchedActions;
    }

    public boolean released() {
        return released;
    }

    /**
     * released is set before sink.release runs, so a release that throws is not retried. Later
     * completes or cancels are ignored, and the first reason is the one that reaches the sink.
     */
    private void release(String reason) {
        if (released) {
            return;
        }
        released = true;
        sink.release(source, reason);
    }

    private static String requireId(String value, String name) {
        var checked = Objects.requireNonNull(value, name).trim();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return checked;
    }

    public interface ActionSink {

        void apply(String source, VisualSceneAction action);

        void release(String source, String reason);
    }
}
