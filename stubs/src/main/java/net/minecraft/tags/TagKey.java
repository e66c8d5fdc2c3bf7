// Stand-in for net.minecraft.tags.TagKey (host/library type; only what the mod uses).
package net.minecraft.tags;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    /**
     * Keys stay here for good, unlike in the game's weak interner, but as there each registry and
     * id pair gives one shared object.
     */
    private static final Map<List<ResourceLocation>, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) VALUES.computeIfAbsent(List.of(registry.m_135782_(), location), k -> new TagKey<>(registry, location));
    }

    public ResourceLocation m_203868_() {
        return location;
    }

    public ResourceLocation location() {
        return m_203868_();
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.m_135782_() + " / " + location + "]";
    }
}
