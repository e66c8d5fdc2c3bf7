/*
 * Fits a player's summoned servants with armor for the illusion lantern spellstone.
 * tryEquipFullSet picks a black iron set when the player has the forge ring in Curios and a cursed
 * knight set otherwise. It pays armorCost soul energy for each slot it fills and passes each piece
 * to forceEquipArmor, which tags it with LANTERN_ARMOR_TAG. Two flags carry state:
 * ARMOR_EQUIPPED_TAG in the servant's persistent data stops repeat fitting, and LANTERN_ARMOR_TAG
 * on each stack lets hasLanternArmorTag and reinforceDropChance recognise lantern pieces. The
 * tick, hurt, removal and tooltip hooks have empty bodies.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class IllusionLanternContent implements INightCubeContent {

    /**
     * A slot holding any of these sixteen items counts as free, so lantern armor may overwrite it;
     * any other item blocks that slot.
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

    private static final ResourceLocation RING_OF_THE_FORGE_ID = ResourceLocation.fromNamespaceAndPath("goety", "ring_of_the_forge");

    /**
     * Set in the servant's persistent data once fitting finishes; while it is true,
     * tryEquipFullSet returns at once.
     */
    private static final String ARMOR_EQUIPPED_TAG = "goeticlegacy:illusion_lantern_armor_equipped";
    /**
     * Boolean key written into each fitted stack's tag and read back by hasLanternArmorTag.
     */
    public static final String LANTERN_ARMOR_TAG = "goeticlegacy:illusion_lantern_armor";

    /**
     * Entries are compared with the simple runtime class name, so subclasses are not covered.
     */
    private static final Set<String> SERVANT_BLACKLIST = new HashSet<>();
    static {
        SERVANT_BLACKLIST.add("HauntedArmorServant");
    }

    public static final IllusionLanternContent INSTANCE = new IllusionLanternContent();
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "illusion_lantern");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "illusion_lantern"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    private static boolean shouldReplaceSlot(ItemStack current) {
        // An empty slot can always be filled; otherwise only items in the listed set may be
        // overwritten.
        if (current.m_41619_()) return true;
        return REPLACEABLE_ARMORS.contains(current.m_41720_());
    }

    public static boolean hasLanternArmorTag(ItemStack stack) {
        // Checks that the stack is not empty and has a tag before reading the flag, so stacks
        // without a tag report false.
        return !stack.m_41619_() && stack.m_41783_() != null && stack.m_41783_().m_128471_(LANTERN_ARMOR_TAG);
    }

    private static void forceEquipArmor(Summoned servant, EquipmentSlot slot, ItemStack newArmor, Player player) {
        ItemStack current = servant.m_6844_(slot);
        // Checks the slot again, so a direct call cannot overwrite gear outside the replaceable
        // set.
        if (!shouldReplaceSlot(current)) return;

        // The flag is written to the one-count stack derived from newArmor before that stack goes
        // into the slot.
        ItemStack armor = newArmor.m_255036_(1);
        CompoundTag tag = armor.m_41784_();
        tag.m_128379_(LANTERN_ARMOR_TAG, true);
        servant.m_8061_(slot, armor);
        // Sets the slot's float to zero, the same value reinforceDropChance sets again for tagged
        // pieces.
        servant.m_21409_(slot, 0.0f);
    }

    public static void migrateLegacyArmor(Summoned servant) {
    }

    private static void reinforceDropChance(Summoned servant) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Only slots holding a tagged lantern piece are touched; other gear keeps its own
            // value.
            if (!hasLanternArmorTag(servant.m_6844_(slot))) continue;
            servant.m_21409_(slot, 0.0f);
        }
    }

    private static ItemStack getBlackIronArmorForSlot(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> getStack("goety:black_iron_helmet");
            case CHEST -> getStack("goety:black_iron_chestplate");
            case LEGS -> getStack("goety:black_iron_leggings");
            case FEET -> getStack("goety:black_iron_boots");
            // Slots that are not armor slots yield an empty stack, which tryEquipFullSet skips.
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

    private static ItemStack getStack(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(id));
        // An id that is not registered gives an empty stack, so that slot is left unfilled and
        // nothing is charged for it.
        return item != null ? new ItemStack(item) : ItemStack.f_41583_;
    }

    private static boolean playerHasForgeRing(Player player) {
        // A null player counts as having no ring, which selects the cursed knight set.
        if (player == null) return false;
        return InventoryQueryUtils.hasItemInCurios(player, RING_OF_THE_FORGE_ID);
    }

    private static boolean isBlacklisted(Summoned servant) {
        String className = servant.getClass().getSimpleName();
        return SERVANT_BLACKLIST.contains(className);
    }

    private void tryEquipFullSet(Summoned servant, Player player) {
        if (isBlacklisted(servant)) return;
        if (servant.getPersistentData().m_128471_(ARMOR_EQUIPPED_TAG)) return;

        int armorCost = Config.ILLUSION_LANTERN.armorCost.get();
        boolean hasRing = playerHasForgeRing(player);

        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // The ring is checked once before the loop, so all four pieces come from the same set.
            ItemStack armor = hasRing ? getBlackIronArmorForSlot(slot) : getCursedKnightArmorForSlot(slot);
            if (armor.m_41619_()) continue;

            ItemStack current = servant.m_6844_(slot);
            // Occupied slots holding gear outside the replaceable set are skipped at no cost;
            // energy is paid only for slots that are filled.
            if (!shouldReplaceSlot(current)) continue;

            // Stop without marking the servant, so the remaining slots can be filled later
            if (!GoetySoulEnergyHelper.hasSoulEnergy(player, armorCost)) return;
            // Energy is checked and spent per slot. With armorCost 50 and energy for only two
            // payments, HEAD and CHEST are filled and the check at LEGS returns. A later call
            // skips the now-filled slots and tries LEGS and FEET again.
            GoetySoulEnergyHelper.consumeSoulEnergy(player, armorCost);

            forceEquipArmor(servant, slot, armor, player);
        }

        // Reached only when no energy check failed, even if every slot was skipped. So a servant
        // whose four slots are all blocked is marked and never tried again.
        servant.getPersistentData().m_128379_(ARMOR_EQUIPPED_TAG, true);
    }

    private boolean hasFullSet(Summoned servant) {
        // True only when all four armor slots hold something outside the replaceable set; the
        // lantern's own pieces count as filled.
        return !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.HEAD))
                && !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.CHEST))
                && !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.LEGS))
                && !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.FEET));
    }

    @Override
    public void tick(Player player, ItemStack stack) { }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) { }

    @Override
    public void onRemoved(Player player, ItemStack stack) { }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) { }
}
