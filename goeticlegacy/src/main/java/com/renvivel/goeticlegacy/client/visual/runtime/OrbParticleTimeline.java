/*
 * Chooses the time at which to sample a mesh part, so its visible stretch of keys repeats until
 * end and then holds on its last key.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.List;

public final class OrbParticleTimeline {
    public static MeshAssembly.Pose sample(MeshAssembly.Part part, float age, float end,
                                           float progress, float shrinkTime) {
        List<MeshAssembly.Key> keys = part.keys();
        int born = 0;
        while (born < keys.size() && keys.get(born).sx() == 0f) born++;
        // born is the first key whose sx is not zero; if none exists, the part is sampled at time
        // 0.
        if (born == keys.size()) return part.sample(0f, 0.37f,
                progress, shrinkTime, false);
        // The loop spans from the key before born to the next key whose sx is not positive, or to
        // the final key.
        int start = Math.max(0, born - 1);
        int hidden = born;
        while (hidden < keys.size() - 1 && keys.get(hidden).sx() > 0f) hidden++;
        float first = keys.get(start).time();
        float last = keys.get(hidden).time();
        float aged = Math.max(0, age - first);
        int rate = Math.abs(part.name().hashCode() % 23);
        // The period is the span plus 0.016 plus up to 0.022 from the name hash. Span 0.1 to 0.5
        // with rate 4 gives 0.42, so age 0.7 falls in cycle 1 at local 0.28.
        float rebirth = last - first + 0.016f
                + rate * 0.001f;
        float cycle = (float) Math.floor(aged / rebirth);
        float localStart = first + cycle * rebirth;
        float local = age < first ? 0f : first + (age - localStart);
        // A cycle that would finish after end, or the short gap past last, holds at last; with end
        // 0.8 the example above holds at 0.5.
        if (localStart + last - first > end || local > last) local = last;
        return part.sample(local, 0.37f, progress, shrinkTime, false);
    }

    private OrbParticleTimeline() {}
}
