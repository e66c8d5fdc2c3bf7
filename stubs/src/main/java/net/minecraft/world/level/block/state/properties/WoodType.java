// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.WoodType (host type; only what the mod uses).
package net.minecraft.world.level.block.state.properties;

public record WoodType(String name, BlockSetType setType) {
    public static final WoodType f_61830_ = new WoodType("oak", BlockSetType.f_271198_);
}
