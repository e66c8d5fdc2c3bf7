// Stand-in for net.minecraft.core.Registry (host/library type; only what the mod uses).
// A keyed store of values: each value has one id (ResourceLocation) and one holder.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    public static <T> T m_122965_(Registry<? super T> registry, ResourceLocation id, T value) {
        return registry.register(id, value);
    }

    /** Adds {@code value} under {@code id}; an id or value can only be registered once. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // Registration is accepted at any time in this stub, while the game's registries throw
        // once they are frozen after loading.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + key.m_135782_());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.m_135782_() + ": " + id);
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return value;
    }

    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        // An unregistered value gives null here, as in a plain registry, but the game's defaulted
        // registries, such as blocks and items, give the default entry's id instead.
        return holder == null ? null : holder.m_205785_().m_135782_();
    }

    public ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        // An unknown id gives null here, but the game's defaulted registries give their default
        // value instead.
        return holder == null ? null : holder.m_203334_();
    }

    public Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(m_7745_(id));
    }

    public boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Set<ResourceLocation> m_6566_() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        return byId.values().stream()
                .collect(Collectors.toMap(Holder.Reference::m_205785_, Holder.Reference::m_203334_, (a, b) -> a, LinkedHashMap::new))
                .entrySet();
    }

    public Stream<T> m_123024_() {
        return byId.values().stream().map(Holder.Reference::m_203334_);
    }

    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byId.get(entryKey.m_135782_()));
    }

    public Holder.Reference<T> m_246971_(ResourceKey<T> entryKey) {
        return m_203636_(entryKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key.m_135782_() + ": " + entryKey));
    }

    public T m_6246_(ResourceKey<T> entryKey) {
        return m_246971_(entryKey).m_203334_();
    }

    public Holder<T> m_263177_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        // An unregistered value throws here, unlike the game, which wraps it in a direct holder.
        if (holder == null) throw new IllegalStateException("Trying to wrap unregistered value " + value + " of " + key.m_135782_());
        return holder;
    }

    public HolderLookup.RegistryLookup<T> m_255303_() {
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> entryKey) {
                return m_203636_(entryKey);
            }

            @Override
            public Stream<Holder.Reference<T>> m_214062_() {
                return byId.values().stream();
            }
        };
    }

    /** Binds the tags to their entries; every entry loses the tags it had before (tags are reloaded as a whole). */
    public void bindTags(Map<net.minecraft.tags.TagKey<T>, java.util.List<Holder<T>>> tags) {
        Map<Holder.Reference<T>, Set<net.minecraft.tags.TagKey<T>>> byHolder = new IdentityHashMap<>();
        for (Holder.Reference<T> holder : byId.values()) {
            byHolder.put(holder, new java.util.HashSet<>());
        }
        tags.forEach((tag, holders) -> holders.forEach(holder -> byHolder.get(byValue.get(holder.m_203334_())).add(tag)));
        byHolder.forEach(Holder.Reference::bindTags);
    }

    @Override
    public Iterator<T> iterator() {
        return m_123024_().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
