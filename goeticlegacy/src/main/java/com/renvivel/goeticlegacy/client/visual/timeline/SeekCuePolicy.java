/*
 * Chooses whether a forward seek reports the cues it passes over.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

public enum SeekCuePolicy { SUPPRESS, FIRE_CROSSED }
