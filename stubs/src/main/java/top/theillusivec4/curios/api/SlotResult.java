// Stand-in for top.theillusivec4.curios.api.SlotResult (host/library type; only what the mod uses).
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
