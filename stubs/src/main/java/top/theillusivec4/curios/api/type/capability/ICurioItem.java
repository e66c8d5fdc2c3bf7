// Stand-in for top.theillusivec4.curios.api.type.capability.ICurioItem (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.type.capability;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

/** Curio behaviour of an item; every hook has a plain default that the item may override. */
public interface ICurioItem {
    default void curioTick(SlotContext slotContext, ItemStack stack) {
    }

    default void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
    }

    default void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
    }

    default boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    default boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    default boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return false;
    }

    default Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid,
            ItemStack stack) {
        return LinkedHashMultimap.create();
    }

    default List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        return tooltips;
    }
}
