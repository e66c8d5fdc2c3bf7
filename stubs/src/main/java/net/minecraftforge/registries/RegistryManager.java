// Stand-in for Forge's net.minecraftforge.registries.RegistryManager (host type; finds or makes the registry for a key and fires RegisterEvents).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegistryManager {
    private static final Map<ResourceLocation, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();
    /** Registries filled first, as their entries are used by the others. */
    private static final List<String> FIRST = List.of("minecraft:block", "minecraft:fluid", "minecraft:item");

    private RegistryManager() {
    }

    /**
     * The registry for the key: a game registry in BuiltInRegistries.REGISTRY when there is one,
     * otherwise one made here (a registry only Forge or another mod would own).
     */
    @SuppressWarnings("unchecked")
    public static <V> ForgeRegistry<V> get(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) find(key);
    }

    /** The same as {@link #get} for a key whose value type is not known. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized ForgeRegistry<?> find(ResourceKey<? extends Registry<?>> key) {
        ResourceLocation name = key.m_135782_();
        ForgeRegistry<?> found = REGISTRIES.get(name);
        if (found == null) {
            ResourceKey registryKey = key;
            Registry<?> vanilla = BuiltInRegistries.REGISTRY.m_7745_(name);
            found = new ForgeRegistry(registryKey, vanilla != null ? vanilla : new Registry(registryKey));
            REGISTRIES.put(name, found);
        }
        return found;
    }

    /** Host: the keys of every registry known so far, blocks, fluids and items first. */
    public static synchronized List<ResourceKey<? extends Registry<?>>> getRegistryKeys() {
        for (Registry<?> vanilla : BuiltInRegistries.REGISTRY) {
            find(vanilla.m_123023_());
        }
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>();
        for (String first : FIRST) {
            ForgeRegistry<?> registry = REGISTRIES.get(new ResourceLocation(first));
            if (registry != null) keys.add(registry.getRegistryKey());
        }
        for (ForgeRegistry<?> registry : REGISTRIES.values()) {
            if (!FIRST.contains(registry.getRegistryName().toString())) keys.add(registry.getRegistryKey());
        }
        return keys;
    }

    /** Host: posts a RegisterEvent for every registry on the bus, in {@link #getRegistryKeys()} order. */
    public static List<ResourceKey<? extends Registry<?>>> postRegisterEvents(IEventBus modBus) {
        List<ResourceKey<? extends Registry<?>>> keys = getRegistryKeys();
        for (ResourceKey<? extends Registry<?>> key : keys) {
            modBus.post(new RegisterEvent(key));
        }
        return keys;
    }
}
