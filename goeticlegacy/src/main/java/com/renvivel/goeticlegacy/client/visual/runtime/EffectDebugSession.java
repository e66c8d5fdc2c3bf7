/*
 * Keeps named debug effect previews, with side tables keyed by the same name for owner UUID,
 * anchor provider, cast start tick and spatial flag. `tick` must run before use: it clears
 * everything when debugging is off or the level object changed, stops previews with a failed
 * handle, drops stopped ones and trims the side tables to the surviving names. `updatePreviews`
 * ramps cast parameters by age, and `updateAnchors` moves anchored previews each frame.
 * Insertion-ordered maps keep `names()` in spawn order.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.api.VisualObjectState;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;

public final class EffectDebugSession {
    private final Map<String, EffectInstance> plays = new LinkedHashMap<>();
    /**
     * Held as a plain Object and compared by reference, so any different instance, including null,
     * counts as a level change.
     */
    private Object level;
    private final Map<String, UUID> owners = new LinkedHashMap<>();
    private final Map<String, AnchorProvider> anchors = new LinkedHashMap<>();
    private final Set<String> spatialPreviews = new HashSet<>();
    private final Map<String, Long> castPreviews = new LinkedHashMap<>();

    public void tick(Object currentLevel, boolean enabled) {
        if (!enabled || level != currentLevel) clear();
        level = currentLevel;
        // A preview with any FAILED handle has all its failures logged and is stopped. Every
        // stopped preview is then removed, whether it stopped just now or earlier.
        plays.entrySet().removeIf(entry -> {
            var play = entry.getValue();
            if (play.handles().stream()
                    .anyMatch(handle -> handle.state() == VisualObjectState.FAILED)) {
                LogUtils.getLogger().warn("VFX preview {} failed: {}",
                    entry.getKey(), play.handles().stream().flatMap(handle -> handle.failure().stream()).toList());
                play.stop();
            }
            return play.isStopped();
        });
        // After pruning, each side table keeps only names that still have a preview.
        owners.keySet().retainAll(plays.keySet());
        anchors.keySet().retainAll(plays.keySet());
        castPreviews.keySet().retainAll(plays.keySet());
        spatialPreviews.retainAll(plays.keySet());
    }

    public EffectInstance spawn(String name, WorldVisualRegistry registry, Object currentLevel,
            long tick, EffectDefinition definition, RuntimeParameters inputs, int lifetime) {
        return spawn(name, currentLevel, () -> EffectInstance.start(
            registry, currentLevel, tick, definition, inputs, lifetime));
    }

    /**
     * Ticking first frees names of previews that have already stopped, so they can be reused. A
     * null from the factory throws, and a throwing factory leaves nothing stored.
     */
    public EffectInstance spawn(String name, Object currentLevel, Supplier<EffectInstance> factory) {
        tick(currentLevel, true);
        if (plays.containsKey(name)) throw new IllegalArgumentException("Name already in use: " + name);
        var play = Objects.requireNonNull(factory.get());
        plays.put(name, play);
        return play;
    }

    public EffectInstance require(String name) {
        var play = plays.get(name);
        // A preview that has stopped but is not yet pruned is treated as unknown.
        if (play == null || play.isStopped()) throw new IllegalArgumentException("Unknown preview: " + name);
        return play;
    }

    public void stop(String name) { require(name).stop(); plays.remove(name); owners.remove(name); anchors.remove(name); castPreviews.remove(name); }
    /**
     * Dropping the cast entry stops `updatePreviews` from ramping or re-retiring it.
     */
    public void retire(String name, int ticks) { require(name).retire(ticks); castPreviews.remove(name); }
    public void spatialPreview(String name) { spatialPreviews.add(name); }
    public void castPreview(String name, long tick) { require(name); castPreviews.put(name, tick); }
    // Drives the charge parameters of cast previews by age and retires them after the hold phase.
    public void updatePreviews(long tick) {
        castPreviews.forEach((name, start) -> {
            var play = plays.get(name);
            if (play == null || play.isStopped() || play.isRetiring()) return;
            // Ages under zero count as 0. At age 30, warmup is 0.5 and intensity is already 1
            // (30/6 capped). At age 100, activeAge is 2.0. From age 140 the preview retires over 4
            // ticks (spatial) or 14, and the retiring check above skips it on later ticks.
            long age = Math.max(0L, tick - start);
            play.parameters()
                .scalar("warmup", Math.min(1F, age / 60F))
                .scalar("intensity", Math.min(1F, age / (spatialPreviews.contains(name) ? 1.5F : 6F)))
                .scalar("activeAge", Math.max(0L, age - 60L) / 20F);
            if (age >= 140L) play.retire(spatialPreviews.contains(name) ? 4 : 14);
        });
    }
    /**
     * Returns an immutable snapshot in spawn order.
     */
    public List<String> names() { return List.copyOf(plays.keySet()); }
    public void owner(String name, UUID owner) { require(name); owners.put(name, owner); }
    public void follow(String name, String mode) {
        require(name);
        // "world" removes the anchor, so the preview stays where its transform is. An unknown mode
        // throws only after the name has been checked.
        if (mode.equals("world")) anchors.remove(name);
        else anchors.put(name, switch (mode) {
            case "hand" -> PlayerAnchors.hand();
            case "view" -> PlayerAnchors.view();
            default -> throw new IllegalArgumentException("Anchor must be world, hand or view");
        });
    }

    public void updateAnchors(ClientLevel world, float partial) {
        // Anchors are only applied in the level the session was last ticked with.
        if (world == null || world != level) return;
        anchors.forEach((name, provider) -> {
            var play = plays.get(name);
            if (play == null || play.isStopped()) return;
            var owner = owners.get(name);
            // Without a recorded owner the provider receives null. An empty sample stops the
            // preview; otherwise the sample rewrites the preview's current transform.
            var sample = provider.sample(world, owner == null ? null : world.m_46003_(owner), partial);
            if (sample.isEmpty()) play.stop();
            else play.parameters().transform(sample.get().transform(play.parameters().transform()));
        });
    }

    public void clear() {
        // Each preview is stopped before the maps are emptied, and the null level makes the next
        // tick see a level change.
        plays.values().forEach(EffectInstance::stop);
        plays.clear();
        owners.clear();
        anchors.clear();
        castPreviews.clear();
        spatialPreviews.clear();
        level = null;
    }
}
