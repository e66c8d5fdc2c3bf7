// Stand-in for net.minecraft.world.level.GameRules (host/library type; only what the mod uses).
package net.minecraft.world.level;

public class GameRules {
    public static class BooleanValue {
    }
}
