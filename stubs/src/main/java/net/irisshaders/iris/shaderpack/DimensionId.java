// Stand-in for Iris's net.irisshaders.iris.shaderpack.DimensionId (renderer mod API; only what the mod uses).
package net.irisshaders.iris.shaderpack;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

/** Ids of the vanilla dimensions. */
public final class DimensionId {
    public static final NamespacedId OVERWORLD = new NamespacedId("minecraft", "overworld");

    private DimensionId() {
    }
}
