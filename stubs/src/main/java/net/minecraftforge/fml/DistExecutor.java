// Stand-in for net.minecraftforge.fml.DistExecutor (host/library type; only what the mod uses).
package net.minecraftforge.fml;

public class DistExecutor {
}
