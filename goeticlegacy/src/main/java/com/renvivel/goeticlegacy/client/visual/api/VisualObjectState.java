/*
 * Lifecycle states a visual handle can report: PENDING, ACTIVE, FAILED, CLOSED.
 */
package com.renvivel.goeticlegacy.client.visual.api;

public enum VisualObjectState {
    PENDING,
    ACTIVE,
    FAILED,
    CLOSED
}
