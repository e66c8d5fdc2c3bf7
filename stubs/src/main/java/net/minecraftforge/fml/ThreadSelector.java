// Stand-in for net.minecraftforge.fml.ThreadSelector (host/library type; only what the mod uses).
package net.minecraftforge.fml;

public class ThreadSelector {
}
