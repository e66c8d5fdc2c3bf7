/*
 * Built once per client with its own registries: one general world registry and two named budget
 * groups. Each group wraps a separate registry built with its own cap, so effects sent to a group
 * never share storage with the world registry.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetBackend;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/// Client-local container for the world registry and the named effect budget groups.
///
/// `tick()`, `render()` and `clear()` delegate to the world registry and then to every group.
public final class VisualRuntime {
    private final WorldVisualRegistry world;
    /**
     * Insertion order is kept, so `motion` is always ticked, rendered and cleared before
     * `staffcast`.
     */
    private final Map<String, EffectBudgetGroup> groups = new LinkedHashMap<>();

    public VisualRuntime(VisualAssetBackend backend, java.util.concurrent.Executor clientExecutor) {
        world = new WorldVisualRegistry(backend, clientExecutor);
        groups.put("motion", new EffectBudgetGroup(new WorldVisualRegistry(backend, clientExecutor, 60),
                new EffectBudgetGroup.Limits(8, 2, 12, 60, 12000, 16000)));
        groups.put("staffcast", new EffectBudgetGroup(new WorldVisualRegistry(backend, clientExecutor, 64),
                new EffectBudgetGroup.Limits(8, 7, 8, 64, 24000, 32000)));
    }

    public WorldVisualRegistry world() { return world; }

    /**
     * Only `motion` and `staffcast` exist; any other name throws instead of returning null.
     */
    public EffectBudgetGroup group(String name) {
        EffectBudgetGroup group = groups.get(name);
        if (group == null) throw new IllegalArgumentException("Unknown effect budget group: " + name);
        return group;
    }

    public void tick(Object level, long tick) { world.tick(level, tick); groups.values().forEach(group -> group.tick(level, tick)); }
    public void render(Object level, long tick, float partialTick, com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame frame) {
        world.render(level, tick, partialTick, frame);
        // Rendering goes straight to each group's registry, while ticking and clearing go through
        // the group itself.
        groups.values().forEach(group -> group.registry().render(level, tick, partialTick, frame));
    }

    /**
     * Clears the world registry and every group, but the groups themselves stay in the map, so
     * `group` still finds them afterwards.
     */
    public void clear() { world.clearAll(); groups.values().forEach(EffectBudgetGroup::clear); }
}
