// Stand-in for net.minecraftforge.fml.LogicalSide (host/library type; only what the mod uses).
package net.minecraftforge.fml;

public class LogicalSide {
}
