// Stand-in for Forge's net.minecraftforge.registries.RegistryObject (host type; a reference to an entry filled in when it is registered).
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<T> key;
    private final ResourceKey<? extends Registry<?>> registryKey;
    private T value;

    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
        this.key = keyOf(registryKey, name);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> keyOf(ResourceKey<? extends Registry<?>> registryKey, ResourceLocation name) {
        return ResourceKey.m_135785_((ResourceKey<Registry<T>>) registryKey, name);
    }

    /** A reference to the entry with this name in the registry; it resolves once the entry is there. */
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        RegistryObject<U> object = new RegistryObject<>(name, registry.getRegistryKey());
        object.updateReference();
        return object;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey) {
        RegistryObject<U> object = new RegistryObject<>(name, registryKey);
        object.updateReference();
        return object;
    }

    /** Looks the entry up again in its registry. */
    @SuppressWarnings("unchecked")
    void updateReference() {
        value = (T) RegistryManager.find(registryKey).getValue(name);
    }

    /** The registered value; throws when it has not been registered (yet). */
    @Override
    public T get() {
        if (value == null) {
            updateReference();
        }
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + name);
        }
        return value;
    }

    public boolean isPresent() {
        if (value == null) updateReference();
        return value != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (isPresent()) consumer.accept(value);
    }

    /** The registry holder of the entry, empty while it is not registered. */
    public Optional<Holder<T>> getHolder() {
        if (!isPresent()) return Optional.empty();
        return RegistryManager.find(registryKey).getVanillaHolder(value);
    }

    public ResourceLocation getId() {
        return name;
    }

    public ResourceKey<T> getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
