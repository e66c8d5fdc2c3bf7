// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry (host type; a registry seen through Forge's interface).
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    void register(ResourceLocation key, V value);

    boolean containsKey(ResourceLocation key);

    boolean containsValue(V value);

    boolean isEmpty();

    /** The value under the key, or null. */
    V getValue(ResourceLocation key);

    /** The key of the value, or null when it is not registered. */
    ResourceLocation getKey(V value);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();

    Set<Map.Entry<ResourceKey<V>, V>> getEntries();

    /** The registry holder of a registered value; throws when it is not registered. */
    Holder.Reference<V> getDelegateOrThrow(V value);
}
