// Stand-in for net.minecraft.gametest.framework.GameTest (host/library type; only what the mod uses).
package net.minecraft.gametest.framework;

public @interface GameTest {
}
