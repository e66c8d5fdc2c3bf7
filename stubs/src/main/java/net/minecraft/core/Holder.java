// Stand-in for net.minecraft.core.Holder (host/library type; only what the mod uses).
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    /** Forge's name for the value (IForgeHolder). */
    default T get() {
        return m_203334_();
    }

    boolean m_203565_(ResourceKey<T> key);

    /** Whether the value is in the tag (tags are bound from data; none are loaded by the stand-in host). */
    boolean m_203656_(TagKey<T> tag);

    Optional<ResourceKey<T>> m_203543_();

    default Optional<ResourceKey<T>> unwrapKey() {
        return m_203543_();
    }

    /** An entry of a registry: its key and its value. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private Set<TagKey<T>> tags = Set.of();

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203565_(ResourceKey<T> other) {
            return key == other;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        /** Sets the tags this entry is in. */
        public void bindTags(Set<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
