// Stand-in for Minecraft's net.minecraft.resources.RegistryFileCodec (host type; an entry of a registry named by its id in data).
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/** Reads an id as the holder of that entry of the registry the ops give (RegistryOps); writes the holder's id. */
public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey) {
        this.registryKey = registryKey;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey) {
        return new RegistryFileCodec<>(registryKey);
    }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<E> input) {
        return input.m_203543_().map(key -> ResourceLocation.f_135803_.encodeStart(ops, key.m_135782_()))
                .orElseGet(() -> DataResult.error(() -> "Can't write an unregistered entry of " + registryKey.m_135782_()));
    }

    @Override
    public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
        if (!(ops instanceof RegistryOps<T> registryOps)) {
            return DataResult.error(() -> "Can't access registry " + registryKey.m_135782_());
        }
        return ResourceLocation.f_135803_.parse(ops, input).flatMap(id -> registryOps.registries().m_6632_(registryKey)
                .flatMap(registry -> registry.m_203636_(ResourceKey.m_135785_(registryKey, id)))
                .<DataResult<Holder<E>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Failed to get element " + id + " of " + registryKey.m_135782_())));
    }
}
