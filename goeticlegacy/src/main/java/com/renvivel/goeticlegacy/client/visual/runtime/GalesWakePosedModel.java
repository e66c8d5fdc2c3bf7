/*
 * Declares a per-player boolean pose query that a model implements.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.UUID;

public interface GalesWakePosedModel {
    boolean goeticlegacy$hasGalesWakePose(UUID player);
}
