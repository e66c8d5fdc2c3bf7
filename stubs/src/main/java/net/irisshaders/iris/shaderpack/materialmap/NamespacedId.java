// Stand-in for net.irisshaders.iris.shaderpack.materialmap.NamespacedId (host/library type; only what the mod uses).
package net.irisshaders.iris.shaderpack.materialmap;

public class NamespacedId {
}
