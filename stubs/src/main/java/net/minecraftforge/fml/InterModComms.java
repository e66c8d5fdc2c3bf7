// Stand-in for net.minecraftforge.fml.InterModComms (host/library type; only what the mod uses).
package net.minecraftforge.fml;

public class InterModComms {
}
