/*
 * Buffers rift bodies for replay: the first 24 RiftWave bodies, matching two 12-tick waves, plus
 * only the latest RiftState. Once the buffer is full, further waves are dropped, and snapshot
 * returns an unmodifiable list with the state last.
 */
package com.renvivel.goeticlegacy.common.axis;

import java.util.ArrayList;
import java.util.List;

final class AxisRiftReplay {
    private final List<AxisCombatData.RiftWave> waves = new ArrayList<>();
    private AxisCombatData.RiftState state;

    void record(AxisCombatData.Body body) {
        if (body instanceof AxisCombatData.RiftWave wave && waves.size() < 24) {
            waves.add(wave);
        } else if (body instanceof AxisCombatData.RiftState current) {
            state = current;
        }
    }

    List<AxisCombatData.Body> snapshot() {
        List<AxisCombatData.Body> result = new ArrayList<>(waves);
        if (state != null) result.add(state);
        return List.copyOf(result);
    }
}
