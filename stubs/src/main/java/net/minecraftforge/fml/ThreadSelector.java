// Stand-in for Forge's net.minecraftforge.fml.ThreadSelector (host type; only what the mod uses).
package net.minecraftforge.fml;

public enum ThreadSelector {
    SYNC,
    PARALLEL
}
