// Stand-in for net.minecraft.world.entity.ai.control.MoveControl (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.control;

public class MoveControl {
    public static class Operation {
    }
}
