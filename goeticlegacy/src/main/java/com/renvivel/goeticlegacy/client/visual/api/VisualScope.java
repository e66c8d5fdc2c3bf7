/*
 * Where a visual lives, WORLD or SCREEN; the builder only ever produces WORLD.
 */
package com.renvivel.goeticlegacy.client.visual.api;

public enum VisualScope {
    WORLD,
    SCREEN
}
