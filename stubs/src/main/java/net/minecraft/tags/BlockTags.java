// Stand-in for net.minecraft.tags.BlockTags (host/library type; only what the mod uses).
// Tag keys the mod names, and the tools' mineable tags; the ids of SRG-named fields are stand-in ids made from the
// field names, except the tags that data fills (data/minecraft/tags/blocks), which have the game's ids.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13035_ = create("f_13035_");
    public static final TagKey<Block> f_13037_ = create("f_13037_");
    public static final TagKey<Block> f_13040_ = create("f_13040_");
    public static final TagKey<Block> f_13041_ = create("f_13041_");
    public static final TagKey<Block> f_13076_ = create("f_13076_");
    public static final TagKey<Block> f_13082_ = create("climbable");
    public static final TagKey<Block> f_144280_ = create("mineable/axe");
    public static final TagKey<Block> f_144281_ = create("mineable/hoe");
    public static final TagKey<Block> f_144282_ = create("mineable/pickaxe");
    public static final TagKey<Block> f_144283_ = create("mineable/shovel");
    public static final TagKey<Block> f_13104_ = create("f_13104_");
    public static final TagKey<Block> f_13106_ = create("f_13106_");
    public static final TagKey<Block> f_278411_ = create("f_278411_");
    public static final TagKey<Block> LEAVES = f_13035_;
    public static final TagKey<Block> LOGS = f_13106_;

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name));
    }
}
