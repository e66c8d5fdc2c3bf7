// Stand-in for net.minecraftforge.common.MinecraftForge (host/library type; only what the mod uses).
package net.minecraftforge.common;

public class MinecraftForge {
}
