// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper (host type; reads and writes enchantments in stack NBT, only what the mod uses).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    private static String listKey(ItemStack stack) {
        return stack.m_150930_(Items.ENCHANTED_BOOK) ? "StoredEnchantments" : "Enchantments";
    }

    private static Map<Enchantment, Integer> read(ListTag list) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            Enchantment enchantment = id == null ? null : BuiltInRegistries.f_256876_.m_7745_(id);
            // Levels go in unclamped here; Minecraft clamps each read level to 0..255.
            if (enchantment != null) result.put(enchantment, entry.m_128451_("lvl"));
        }
        return result;
    }

    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return new LinkedHashMap<>();
        return read(tag.m_128437_(listKey(stack), Tag.TAG_COMPOUND));
    }

    public static Map<Enchantment, Integer> getEnchantments(ItemStack stack) {
        return m_44831_(stack);
    }

    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            // Entries at level 0 or below are dropped here; Minecraft writes them as given.
            if (entry.getKey() == null || entry.getValue() <= 0) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("id", String.valueOf(BuiltInRegistries.f_256876_.m_7981_(entry.getKey())));
            tag.m_128376_("lvl", (short) (int) entry.getValue());
            list.add(tag);
        }
        // On an enchanted book this replaces or removes StoredEnchantments; Minecraft adds each
        // entry to the book's existing list and never removes it.
        if (list.isEmpty()) stack.m_41749_(listKey(stack));
        else stack.m_41700_(listKey(stack), list);
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) return 0;
        // For an enchanted book this reads StoredEnchantments, whereas Minecraft reads only the
        // Enchantments list and so gives 0 for a book.
        Integer level = m_44831_(stack).get(enchantment);
        return level == null ? 0 : level;
    }

    /** Highest level of the enchantment over the entity's items in the enchantment's slots. */
    public static int m_44836_(Enchantment enchantment, LivingEntity entity) {
        int best = 0;
        for (ItemStack stack : enchantment.m_44684_(entity).values()) best = Math.max(best, m_44843_(enchantment, stack));
        return best;
    }

    public static float m_44833_(ItemStack stack, MobType mobType) {
        float bonus = 0.0F;
        for (Map.Entry<Enchantment, Integer> entry : m_44831_(stack).entrySet()) {
            bonus += entry.getKey().m_7335_(entry.getValue(), mobType);
        }
        return bonus;
    }

    /** The damage protection of the enchantments on the stacks against the source, summed. */
    public static int getDamageProtection(Iterable<ItemStack> stacks, DamageSource source) {
        int protection = 0;
        for (ItemStack stack : stacks) {
            for (Map.Entry<Enchantment, Integer> entry : m_44831_(stack).entrySet()) {
                protection += entry.getKey().getDamageProtection(entry.getValue(), source);
            }
        }
        return protection;
    }

    /** The knockback bonus: the Knockback level of the entity's weapon. */
    public static int m_44894_(LivingEntity entity) {
        return m_44836_(Enchantments.f_44980_, entity);
    }

    public static int m_44914_(LivingEntity entity) {
        return m_44836_(Enchantments.f_44981_, entity);
    }

    /** After-hurt enchantment effects (thorns and the like); none in this stand-in. */
    public static void m_44823_(LivingEntity target, Entity attacker) {
    }

    /** After-attack enchantment effects (bane slowness and the like); none in this stand-in. */
    public static void m_44896_(LivingEntity attacker, Entity target) {
    }
}
