// Stand-in for net.minecraftforge.common.ForgeMod (host/library type; only what the mod uses).
package net.minecraftforge.common;

public class ForgeMod {
}
