/*
 * Handle to one spawned visual, exposing its id, lifecycle state, failure message, transform and
 * parameter set, and resolving node paths; it is AutoCloseable, so try-with-resources can close
 * it.
 */
package com.renvivel.goeticlegacy.client.visual.api;

import com.renvivel.goeticlegacy.client.visual.material.VisualParameterSet;
import com.renvivel.goeticlegacy.client.visual.node.VisualNodeHandle;

import java.util.Optional;
import java.util.UUID;

public interface VisualHandle extends AutoCloseable {
    UUID id();

    VisualObjectState state();

    VisualTransform transform();

    void setTransform(VisualTransform transform);

    VisualParameterSet parameters();

    Optional<String> failure();

    VisualNodeHandle requireNodePath(String path);

    boolean isClosed();

    @Override
    void close();
}
