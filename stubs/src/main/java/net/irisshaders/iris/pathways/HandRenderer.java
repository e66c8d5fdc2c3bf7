// Stand-in for net.irisshaders.iris.pathways.HandRenderer (host/library type; only what the mod uses).
package net.irisshaders.iris.pathways;

public class HandRenderer {
}
