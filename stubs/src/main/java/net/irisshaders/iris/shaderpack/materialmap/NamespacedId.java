// Stand-in for Iris's net.irisshaders.iris.shaderpack.materialmap.NamespacedId (renderer mod API; only what the mod uses).
package net.irisshaders.iris.shaderpack.materialmap;

import java.util.Objects;

/** A namespace and a name, as the shader mod keys its id maps. */
public class NamespacedId {
    private final String namespace;
    private final String name;

    public NamespacedId(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedId other && namespace.equals(other.namespace) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, name);
    }

    @Override
    public String toString() {
        return namespace + ":" + name;
    }
}
