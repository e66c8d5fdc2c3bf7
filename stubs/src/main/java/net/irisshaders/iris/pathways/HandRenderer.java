// Stand-in for Iris's net.irisshaders.iris.pathways.HandRenderer (renderer mod API; only what the mod uses).
package net.irisshaders.iris.pathways;

/** Draws the first-person hand in the shader mod's passes. */
public class HandRenderer {
}
