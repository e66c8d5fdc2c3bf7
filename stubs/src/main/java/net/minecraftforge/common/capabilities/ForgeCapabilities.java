// Stand-in for net.minecraftforge.common.capabilities.ForgeCapabilities (host/library type; only what the mod uses).
package net.minecraftforge.common.capabilities;

public class ForgeCapabilities {
}
