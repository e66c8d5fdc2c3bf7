// Stand-in for Forge's net.minecraftforge.common.Tags (host type; only the tag keys the mod uses).
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class Tags {
    public static class Blocks {
        public static final TagKey<Block> ORES = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("forge", "ores"));
    }

    public static class Items {
        public static final TagKey<Item> INGOTS_IRON = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "ingots/iron"));
    }
}
