// Stand-in for net.minecraft.gametest.framework.GameTestHelper (host/library type; only what the mod uses).
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
