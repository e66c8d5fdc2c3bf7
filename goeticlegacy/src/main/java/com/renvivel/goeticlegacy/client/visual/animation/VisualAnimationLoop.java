/*
 * Names the three loop modes a playback can request: ONCE, LOOP, HOLD.
 */
package com.renvivel.goeticlegacy.client.visual.animation;

public enum VisualAnimationLoop {
    ONCE,
    LOOP,
    HOLD
}
