// Stand-in for com.aizistral.enigmaticlegacy.handlers.SuperpositionHandler (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.handlers;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Plain checks on what a player carries and wears. */
public class SuperpositionHandler {
    private static final ResourceLocation CURSED_RING = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "cursed_ring");
    private static final String WORTHY_TAG = "EnigmaticWorthy";
    /** Game time at which each player's shared spellstone cooldown ends. */
    private static final Map<Player, Long> SPELLSTONE_COOLDOWNS = new WeakHashMap<>();

    public static boolean hasSpellstoneCooldown(Player player) {
        Long until = SPELLSTONE_COOLDOWNS.get(player);
        return until != null && player.m_9236_().m_46467_() < until;
    }

    public static void setSpellstoneCooldown(Player player, int ticks) {
        SPELLSTONE_COOLDOWNS.put(player, player.m_9236_().m_46467_() + ticks);
    }

    /** Whether the item is in one of the entity's equipped curio slots. */
    public static boolean hasCurio(LivingEntity entity, Item item) {
        return CuriosApi.getCuriosInventory(entity).map(inventory -> {
            IItemHandlerModifiable equipped = inventory.getEquippedCurios();
            for (int i = 0; i < equipped.getSlots(); i++) {
                if (equipped.getStackInSlot(i).m_150930_(item)) return true;
            }
            return false;
        }).orElse(false);
    }

    /** Whether the item is anywhere in the player's inventory. */
    public static boolean hasItem(Player player, Item item) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(item)) return true;
        }
        return false;
    }

    /** Whether the player wears the cursed ring as a curio. */
    public static boolean isTheCursedOne(Player player) {
        return CuriosApi.getCuriosInventory(player).map(inventory ->
                !inventory.findCurios(stack -> CURSED_RING.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))).isEmpty())
                .orElse(false);
    }

    /** Whether the player is a cursed one whose persistent data records it as worthy. */
    public static boolean isTheWorthyOne(Player player) {
        return isTheCursedOne(player) && player.getPersistentData().m_128471_(WORTHY_TAG);
    }

    /** The number of curse enchantments on the stacks the player wears: equipment slots and curios. */
    public static int getCurseAmount(Player player) {
        int curses = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            curses += countCurses(player.m_6844_(slot));
        }
        ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).resolve().orElse(null);
        if (inventory != null) {
            IItemHandlerModifiable equipped = inventory.getEquippedCurios();
            for (int i = 0; i < equipped.getSlots(); i++) {
                curses += countCurses(equipped.getStackInSlot(i));
            }
        }
        return curses;
    }

    private static int countCurses(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        int curses = 0;
        for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(stack).entrySet()) {
            if (entry.getKey() != null && entry.getKey().m_6589_() && entry.getValue() > 0) curses++;
        }
        return curses;
    }
}
