// Stand-in for net.minecraft.world.level.block.entity.BlockEntityType (host/library type; only what the mod uses).
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
    public static class BlockEntitySupplier<T> {
    }
    public static class Builder {
    }
}
