// Stand-in for Forge's net.minecraftforge.registries.MissingMappingsEvent (host type; lets mods remap ids a saved world names but no registry has).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;
    private final List<Mapping<?>> mappings = new ArrayList<>();

    /** The host passes the registry and the ids that were not found in it. */
    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> key, Collection<ResourceLocation> missing) {
        this.key = key;
        IForgeRegistry<?> registry = RegistryManager.find(key);
        for (ResourceLocation id : missing) {
            mappings.add(new Mapping<>(registry, id));
        }
    }

    public ResourceKey<? extends Registry<?>> getKey() {
        return key;
    }

    /** The missing ids of this registry in the given namespace. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> found = new ArrayList<>();
        if (!key.equals(registryKey)) return found;
        for (Mapping<?> mapping : mappings) {
            if (mapping.getKey().m_135827_().equals(namespace)) found.add((Mapping<T>) mapping);
        }
        return found;
    }

    /** Host: every mapping with what a mod decided. */
    public List<Mapping<?>> getAllMappings() {
        return List.copyOf(mappings);
    }

    public enum Action {
        DEFAULT,
        IGNORE,
        WARN,
        FAIL,
        REMAP
    }

    public static class Mapping<T> {
        private final IForgeRegistry<?> registry;
        private final ResourceLocation key;
        private Action action = Action.DEFAULT;
        private T target;

        Mapping(IForgeRegistry<?> registry, ResourceLocation key) {
            this.registry = registry;
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        /** Points the old id at an entry that is registered now. */
        public void remap(T target) {
            this.action = Action.REMAP;
            this.target = target;
        }

        public void ignore() {
            this.action = Action.IGNORE;
        }

        public Action getAction() {
            return action;
        }

        public T getTarget() {
            return target;
        }
    }
}
