// Stand-in for net.irisshaders.iris.shaderpack.DimensionId (host/library type; only what the mod uses).
package net.irisshaders.iris.shaderpack;

public class DimensionId {
}
