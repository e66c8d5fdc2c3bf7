// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.LootItemFunction (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot.functions;

import java.util.function.BiFunction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** Changes a stack a loot entry made. */
public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
}
