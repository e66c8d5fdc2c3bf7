package com.renvivel.goeticlegacy.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Static helpers for Halo Armor checks and for classifying damage as magic.
 */
public class ArmorUtils {
    // Class names for this mod's holy/unholy armor, looked up reflectively
    private static final String HOLY_ARMOR_CLASS = "com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem";
    private static final String UNHOLY_ARMOR_CLASS = "com.renvivel.goeticlegacy.common.item.armor.UnholyArmorItem";
    
    // Also accept Goety Revelation's apocalyptium armor pieces by item ID
    private static final java.util.Set<net.minecraft.resources.ResourceLocation> HALO_ARMOR_IDS = java.util.Set.of(
        id("goety_revelation:apocalyptium_helmet"),
        id("goety_revelation:apocalyptium_chestplate"),
        id("goety_revelation:apocalyptium_leggings"),
        id("goety_revelation:apocalyptium_boots")
    );
    
    /**
     * Checks if the entity is wearing the full set of Halo Armor (HolyArmorItem, UnholyArmorItem or a listed armor ID)
     * @param entity The entity to check
     * @return true if the entity is wearing a full set of Halo Armor, false otherwise
     */
    public static boolean hasFullHaloArmor(LivingEntity entity) {
        // Only players count as wearing Halo Armor; any other entity always gets false, whatever
        // it has equipped.
        if (!(entity instanceof Player)) {
            return false;
        }
        
        Player player = (Player) entity;
        
        // Count the Halo Armor pieces across all armor slots
        int validPieces = 0;
        // Pieces may be mixed freely. For example, a holy helmet, an unholy chestplate and
        // apocalyptium leggings and boots still add up to 4.
        for (ItemStack stack : player.m_6168_()) {
            if (isHaloArmor(stack)) {
                validPieces++;
            }
        }
        
        // Only return true if exactly 4 valid pieces are found
        return validPieces == 4;
    }
    
    /**
     * Checks if an ItemStack is a piece of Halo Armor
     * @param stack The ItemStack to check
     * @return true if the ItemStack is a piece of Halo Armor, false otherwise
     */
    private static boolean isHaloArmor(ItemStack stack) {
        // An empty stack never counts, so no class or registry lookup is done for it.
        if (stack.m_41619_()) {
            return false;
        }
        
        // Check the armor classes first, then the HALO_ARMOR_IDS set
        if (matchesLocalArmorClass(stack)) {
            return true;
        }
        // Reached only when neither armor class matches, so listed item IDs are the fallback.
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return HALO_ARMOR_IDS.contains(key);
    }

    private static boolean matchesLocalArmorClass(ItemStack stack) {
        try {
            // Both classes are looked up on every call. If either is not found, the class check
            // returns false and the item ID set decides.
            Class<?> holyArmorClass = Class.forName(HOLY_ARMOR_CLASS);
            Class<?> unholyArmorClass = Class.forName(UNHOLY_ARMOR_CLASS);

            return holyArmorClass.isInstance(stack.m_41720_()) || unholyArmorClass.isInstance(stack.m_41720_());
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks if the given damage source is a magic damage type
     * @param source Damage source to check
     * @return true if it's a magic damage type, false otherwise
     */
    public static boolean isMagicDamage(DamageSource source) {
        // Damage carrying this tag is never treated as magic
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            // This tag check runs first, so a tagged source is never magic, even if its msgId is
            // listed.
            return false;
        }
        
        // A null msgId is treated as not magic.
        String msgId = source.m_19385_();
        if (msgId == null) {
            return false;
        }

        // Check direct matches
        if (MAGIC_DAMAGE_TYPES.contains(msgId)) {
            return true;
        }

        // Check string contains
        for (String magicType : MAGIC_DAMAGE_TYPES) {
            // This is a substring match, so the list also catches longer IDs. For example,
            // "wither" matches "witherSkull", "magic" matches "goety.fire_magic", and "mob"
            // matches any msgId containing "mob".
            if (msgId.contains(magicType)) {
                return true;
            }
        }

        return false;
    }

    // Set of msgId damage types that are considered magic
    private static final Set<String> MAGIC_DAMAGE_TYPES = new HashSet<>(Arrays.asList(
        // Goety
        "goety.windBlast", "goety.magicBolt", "goety.iceBouquet", "goety.acid", "goety.spike", "goety.soulLeech",
        "goety.lifeLeech", "goety.phobia", "goety.arcane", "goety.blood", "goety.corruption", "goety.eldritch",
        "goety.fire_magic", "goety.fireBreath", "goety.frost", "goety.lightning_magic", "goety.necromantic",
        "goety.shadow_flame", "goety.storm", "goety.vengeful_eye", "goety.wither_magic", "goety.witch_magic",
        "goety.death", "goety.indirectFreeze", "goety.frostBreath", "goety.swarm",
        "goety.directShock", "goety.indirectShock", "goety.shock", "goety.lightning", "goety.directDrench",
        "goety.indirectDrench",
        "goety.hellfire", "goety.voided",
        // Minecraft
        "magic", "indirectMagic", "thorns", "dragonBreath", "sonicBoom", "sonic_boom",
        "fireball", "unattributedFireball", "wither", "witherSkull", "lightningBolt", "mob",
        "explosion.player", "onFire", "inFire", "freeze",
        // Cataclysm
        "cataclysm.deathlaser", "cataclysm.lightning",
        // Twilight Forest
        "twilightforest.spiked", "twilightforest.lichBolt", "twilightforest.frozen", "twilightforest.thorns"
    ));

    /**
     * Expects "namespace:path" form, for example "goety_revelation:apocalyptium_boots".
     */
    private static ResourceLocation id(String value) {
        return new ResourceLocation(value);
    }
}
