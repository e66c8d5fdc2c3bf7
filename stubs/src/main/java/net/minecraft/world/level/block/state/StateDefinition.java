// Stand-in for net.minecraft.world.level.block.state.StateDefinition (host/library type; only what the mod uses).
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T0, T1> {
    }
}
