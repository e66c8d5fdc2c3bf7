// Stand-in for net.minecraft.stats.Stats (host/library type; only what the mod uses).
// The stat types and custom stats the mod names; custom stat ids are stand-in ids made from the field names.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class Stats {
    public static final StatType<Block> f_12949_ = new StatType<>("mined");
    public static final StatType<Item> f_12982_ = new StatType<>("used");
    public static final StatType<Item> ITEM_USED = f_12982_;
    public static final ResourceLocation f_12928_ = new ResourceLocation("f_12928_");
}
