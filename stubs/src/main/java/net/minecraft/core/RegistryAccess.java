// Stand-in for net.minecraft.core.RegistryAccess (host/library type; only what the mod uses).
// The registries a world sees, found by their keys; those not held here come from BuiltInRegistries.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess f_243945_ = new RegistryAccess();

    private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

    public RegistryAccess(Registry<?>... registries) {
        for (Registry<?> registry : registries) this.registries.put(registry.m_123023_().m_135782_(), registry);
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = registries.get(key.m_135782_());
        if (registry == null && this != f_243945_) registry = BuiltInRegistries.REGISTRY.m_7745_(key.m_135782_());
        return Optional.ofNullable((Registry<E>) registry);
    }

    /** Every registry of this access: those held here, then the built-in ones it falls back to. */
    public java.util.stream.Stream<Registry<?>> registries() {
        java.util.stream.Stream<Registry<?>> builtIn = this == f_243945_ ? java.util.stream.Stream.empty()
                : BuiltInRegistries.REGISTRY.m_123024_().filter(registry -> !registries.containsKey(registry.m_123023_().m_135782_()));
        return java.util.stream.Stream.concat(registries.values().stream(), builtIn);
    }

    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    public <E> HolderLookup.RegistryLookup<E> m_255025_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_175515_(key).m_255303_();
    }
}
