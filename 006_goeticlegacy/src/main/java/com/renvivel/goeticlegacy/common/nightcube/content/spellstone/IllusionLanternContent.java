/*
 * Drives one spellstone effect through the NightCube content hooks: it gives the player's servants
 * armor, and it stops weak hostile mobs of one MobType from targeting. Each time the player's
 * f_19797_ is a multiple of 20, tick collects servants (only undead ones if the config says so).
 * Each Summoned servant without four filled armor slots then goes through tryEquipFullSet, which
 * pays soul energy per slot and marks the servant in its persistent data when done. The armor set
 * comes from Goety item ids, chosen by whether the Ring of the Forge is in the player's curios,
 * and appendTooltip reads the same config values the effects use.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class IllusionLanternContent implements INightCubeContent {
    
    /**
     * Items counted as free to overwrite: a servant slot holding one of these, or a stack whose
     * m_41619_ is true, gets the lantern's armor, while any other item blocks that slot.
     */
    private static final Set<Item> REPLACEABLE_ARMORS = new HashSet<>();
    
    static {
        REPLACEABLE_ARMORS.add(Items.f_42407_);
        REPLACEABLE_ARMORS.add(Items.f_42408_);
        REPLACEABLE_ARMORS.add(Items.f_42462_);
        REPLACEABLE_ARMORS.add(Items.f_42463_);
        REPLACEABLE_ARMORS.add(Items.f_42476_);
        REPLACEABLE_ARMORS.add(Items.f_42477_);
        REPLACEABLE_ARMORS.add(Items.f_42478_);
        REPLACEABLE_ARMORS.add(Items.f_42479_);
        REPLACEABLE_ARMORS.add(Items.f_42464_);
        REPLACEABLE_ARMORS.add(Items.f_42465_);
        REPLACEABLE_ARMORS.add(Items.f_42466_);
        REPLACEABLE_ARMORS.add(Items.f_42467_);
        REPLACEABLE_ARMORS.add(Items.f_42468_);
        REPLACEABLE_ARMORS.add(Items.f_42469_);
        REPLACEABLE_ARMORS.add(Items.f_42470_);
        REPLACEABLE_ARMORS.add(Items.f_42471_);
    }
    
    /**
     * Shared by the equip pass and hasFullSet, so a slot counts as filled exactly when the equip
     * pass would leave it alone.
     */
    private static boolean shouldReplaceSlot(ItemStack current) {
        if (current.m_41619_()) return true;
        return REPLACEABLE_ARMORS.contains(current.m_41720_());
    }
    
    /**
     * Checks the slot again itself before writing, so no caller can overwrite other gear through
     * it; a one-count copy of newArmor goes into the slot, then m_21409_ is called with 0.0F for
     * that slot.
     */
    private static void forceEquipArmor(Summoned servant, EquipmentSlot slot, ItemStack newArmor, Player player) {
        ItemStack current = servant.m_6844_(slot);
        if (!shouldReplaceSlot(current)) {
            return;
        }
        
        servant.m_8061_(slot, newArmor.m_255036_(1));
        servant.m_21409_(slot, 0.0F);
    }
    
    /**
     * Slots other than the four armor slots fall to f_41583_, the same fallback getStack uses for
     * a missing item.
     */
    private static ItemStack getBlackIronArmorForSlot(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> getStack("goety:black_iron_helmet");
            case CHEST -> getStack("goety:black_iron_chestplate");
            case LEGS -> getStack("goety:black_iron_leggings");
            case FEET -> getStack("goety:black_iron_boots");
            default -> ItemStack.f_41583_;
        };
    }
    
    private static ItemStack getCursedKnightArmorForSlot(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> getStack("goety:cursed_knight_helmet");
            case CHEST -> getStack("goety:cursed_knight_chestplate");
            case LEGS -> getStack("goety:cursed_knight_leggings");
            case FEET -> getStack("goety:cursed_knight_boots");
            default -> ItemStack.f_41583_;
        };
    }
    
    /**
     * Looks the id up in the Forge item registry on each call and builds a new stack, so callers
     * never share one; a null lookup gives f_41583_.
     */
    private static ItemStack getStack(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(id));
        return item != null ? new ItemStack(item) : ItemStack.f_41583_;
    }
    
    private static final ResourceLocation RING_OF_THE_FORGE_ID = ResourceLocation.fromNamespaceAndPath("goety", "ring_of_the_forge");
    
    /**
     * A null player counts as having no ring, which selects the cursed knight set.
     */
    private static boolean playerHasForgeRing(Player player) {
        if (player == null) return false;

        return InventoryQueryUtils.hasItemInCurios(player, RING_OF_THE_FORGE_ID);
    }

    /**
     * Persistent-data flag marking that a servant has been through a complete equip pass; once it
     * is set, tryEquipFullSet returns at once for that servant.
     */
    private static final String ARMOR_EQUIPPED_TAG = "goeticlegacy:illusion_lantern_armor_equipped";

    private static final Set<String> SERVANT_BLACKLIST = new HashSet<>();
    // Servant classes (by simple class name) that never receive armor
    static {
        SERVANT_BLACKLIST.add("HauntedArmorServant");
    }

    /**
     * Matches on simple class name only, so a class with that name in any package is excluded,
     * while subclasses with other names are not.
     */
    private static boolean isBlacklisted(Summoned servant) {
        String className = servant.getClass().getSimpleName();
        return SERVANT_BLACKLIST.contains(className);
    }

    /**
     * Pays armorCost for each slot it fills and checks the balance before each payment: with cost
     * 50 and three replaceable slots, the player needs 50 before each one, 150 in total. If energy
     * runs out mid-loop it returns before setting the flag, so filled slots keep their armor and
     * the rest are retried on a later pass.
     */
    private void tryEquipFullSet(Summoned servant, Player player) {
        if (isBlacklisted(servant)) return;
        if (servant.getPersistentData().m_128471_(ARMOR_EQUIPPED_TAG)) return;

        int armorCost = Config.ILLUSION_LANTERN.armorCost.get();
        // Read once, so all four slots in one pass come from the same set.
        boolean hasRing = playerHasForgeRing(player);

        EquipmentSlot[] slots = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
        };

        for (EquipmentSlot slot : slots) {
            ItemStack armor = hasRing ? getBlackIronArmorForSlot(slot) : getCursedKnightArmorForSlot(slot);
            // A failed registry lookup leaves this slot alone and costs nothing.
            if (armor.m_41619_()) continue;

            ItemStack current = servant.m_6844_(slot);
            if (!shouldReplaceSlot(current)) continue;

            if (!GoetySoulEnergyHelper.hasSoulEnergy(player, armorCost)) return;

            GoetySoulEnergyHelper.consumeSoulEnergy(player, armorCost);
            forceEquipArmor(servant, slot, armor, player);
        }

        // Set even when slots were skipped because other gear occupied them or the item lookup
        // failed, so those slots are not revisited later.
        servant.getPersistentData().m_128379_(ARMOR_EQUIPPED_TAG, true);
    }
    
    /**
     * True only when none of the four armor slots passes shouldReplaceSlot; listed items count as
     * missing, so a servant still wearing them is sent back through the equip pass.
     */
    private boolean hasFullSet(Summoned servant) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack current = servant.m_6844_(slot);
            if (shouldReplaceSlot(current)) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void tick(Player player, ItemStack stack) {
        // The rest runs only when f_19797_ is a multiple of 20, which limits servant scans and
        // soul-energy checks to one pass in twenty calls.
        if (player.f_19797_ % 20 != 0) return;

        boolean onlyUndead = Config.ILLUSION_LANTERN.onlyUndead.get();
        List<LivingEntity> servants;
        
        if (onlyUndead) {
            servants = GoetyServantHelper.getUndeadServants(player);
        } else {
            servants = GoetyServantHelper.getServants(player);
        }

        for (LivingEntity entity : servants) {
            // Servants that are not Summoned are collected but never equipped.
            if (entity instanceof Summoned servant && !hasFullSet(servant)) {
                tryEquipFullSet(servant, player);
            }
        }
    }
    /**
     * Single shared instance; register hands this same object to NightCubeContentHandler.
     */
    public static final IllusionLanternContent INSTANCE = new IllusionLanternContent();
    
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }
    
    @Override
    public boolean matches(ItemStack stack) {
        // Compares only the item's registry key, so any stack of the lantern item matches; an
        // unregistered item yields a null key and no match.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }
    
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "illusion_lantern");
    
    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }
    
    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }
    
    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }
    
    @Override
    public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
        // Acts only on attackers that implement Enemy and have MobType f_21641_, and whose
        // m_21233_ is below the player's m_21233_ times neutralHealthThreshold. For example, with
        // the player at 20 and a threshold of 0.5, an attacker at 9 loses its target while one at
        // 10 is left alone.
        LivingEntity attacker = event.getEntity();
        
        if (!(attacker instanceof Enemy)) return;
        
        if (attacker.m_6336_() != MobType.f_21641_) return;
        
        if (attacker.m_21233_() >= player.m_21233_() * Config.ILLUSION_LANTERN.neutralHealthThreshold.get().floatValue()) {
            return;
        }
        
        // A MOB_TARGET change still goes through, but with no target; any other target type is
        // cancelled outright.
        if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.MOB_TARGET) {
            event.setNewTarget(null);
        } else {
            event.setCanceled(true);
        }
    }
    
    /**
     * Nothing is reversed on removal, so armor already given to servants stays on them and the
     * equipped flag stays set.
     */
    @Override
    public void onRemoved(Player player, ItemStack stack) {
    }
    
    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The threshold is formatted to one decimal place, so 0.5 shows as 0.5 and 1.25 as 1.3;
        // the cost is shown as a plain integer.
        double threshold = Config.ILLUSION_LANTERN.neutralHealthThreshold.get();
        int armorCost = Config.ILLUSION_LANTERN.armorCost.get();
        
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
            Component.m_237115_("nightcube.spellstone.illusion_lantern.title"),
            Component.m_237119_(),
            // Undead neutrality
            Component.m_237115_("nightcube.spellstone.illusion_lantern.section_undead"),
            Component.m_237110_("nightcube.spellstone.illusion_lantern.line_undead1",
                Component.m_237113_(String.format("%.1f", threshold)).m_130940_(ChatFormatting.GOLD)),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.line_undead2"),
            Component.m_237119_(),
            // Servant armor
            Component.m_237115_("nightcube.spellstone.illusion_lantern.section_armor"),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.line_armor1"),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.line_armor2"),
            Component.m_237110_("nightcube.spellstone.illusion_lantern.line_armor3",
                Component.m_237113_(armorCost + "").m_130940_(ChatFormatting.GOLD)),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.line_armor4"),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.line_armor5")
        );
    }
}
