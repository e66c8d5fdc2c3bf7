// Stand-in for Minecraft's net.minecraft.world.item.EnchantedBookItem (host type; only what the mod uses).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

/**
 * Unlike Minecraft, where addEnchantment is public, this stub makes it private, so outside code
 * can only get a book with stored enchantments through m_41161_, one enchantment per book.
 */
public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    /** Adds the enchantment to the book's "StoredEnchantments", keeping the higher level of a repeat. */
    private static void addEnchantment(ItemStack stack, EnchantmentInstance instance) {
        CompoundTag root = stack.m_41784_();
        if (!root.m_128425_("StoredEnchantments", Tag.TAG_LIST)) root.m_128365_("StoredEnchantments", new ListTag());
        ListTag list = root.m_128437_("StoredEnchantments", Tag.TAG_COMPOUND);
        ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(instance.f_44947_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (String.valueOf(id).equals(entry.m_128461_("id"))) {
                if (entry.m_128451_("lvl") < instance.f_44948_) entry.m_128376_("lvl", (short) instance.f_44948_);
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", String.valueOf(id));
        entry.m_128376_("lvl", (short) instance.f_44948_);
        list.add(entry);
    }

    public static ItemStack m_41161_(EnchantmentInstance instance) {
        ItemStack stack = new ItemStack(Items.ENCHANTED_BOOK);
        addEnchantment(stack, instance);
        return stack;
    }
}
