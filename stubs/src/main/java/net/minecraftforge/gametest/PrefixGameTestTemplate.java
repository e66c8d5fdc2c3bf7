// Stand-in for net.minecraftforge.gametest.PrefixGameTestTemplate (host/library type; only what the mod uses).
package net.minecraftforge.gametest;

public @interface PrefixGameTestTemplate {
}
