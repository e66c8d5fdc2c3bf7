// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry (host type; IForgeRegistry over the one store of a game Registry).
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Reads and writes the wrapped Registry, so entries are the same seen from either side. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> registry;

    ForgeRegistry(ResourceKey<Registry<V>> key, Registry<V> registry) {
        this.key = key;
        this.registry = registry;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(ResourceLocation id, V value) {
        Registry.m_122965_(registry, id, value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return registry.m_7804_(id);
    }

    @Override
    public boolean containsValue(V value) {
        return registry.m_7981_(value) != null;
    }

    @Override
    public boolean isEmpty() {
        return registry.m_6566_().isEmpty();
    }

    @Override
    public V getValue(ResourceLocation id) {
        return registry.m_7745_(id);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return registry.m_6566_();
    }

    @Override
    public Collection<V> getValues() {
        // Stream.toList() makes a fixed, read-only copy, so values registered after this call are
        // missing from a list already returned; Forge's getValues instead gives a read-only live
        // view of the registry's values.
        return registry.m_123024_().toList();
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        return registry.m_6579_();
    }

    @Override
    public Holder.Reference<V> getDelegateOrThrow(V value) {
        ResourceLocation id = registry.m_7981_(value);
        if (id == null) throw new IllegalStateException("Value not registered in " + key.m_135782_() + ": " + value);
        return registry.m_246971_(ResourceKey.m_135785_(key, id));
    }

    /** The holder of a value, typed loosely for callers that only know the value as Object. */
    @SuppressWarnings("unchecked")
    <T> Optional<Holder<T>> getVanillaHolder(Object value) {
        ResourceLocation id = registry.m_7981_((V) value);
        if (id == null) return Optional.empty();
        return registry.m_203636_(ResourceKey.m_135785_(key, id)).map(holder -> (Holder<T>) (Holder<?>) holder);
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + key.m_135782_() + "]";
    }
}
