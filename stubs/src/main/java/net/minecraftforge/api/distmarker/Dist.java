// Stand-in for net.minecraftforge.api.distmarker.Dist (host/library type; only what the mod uses).
package net.minecraftforge.api.distmarker;

public class Dist {
}
