// Stand-in for net.minecraftforge.common.ForgeHooks (host/library type; only what the mod uses).
package net.minecraftforge.common;

public class ForgeHooks {
}
