// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments (host type; the vanilla enchantments the mod names, registered under their ids).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

public final class Enchantments {
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final EquipmentSlot[] MAINHAND = {EquipmentSlot.MAINHAND};
    private static final EquipmentSlot[] ALL = EquipmentSlot.values();

    public static final Enchantment f_44965_ = register("protection",
            new ProtectionEnchantment(Enchantment.Rarity.COMMON, ProtectionEnchantment.Type.ALL, ARMOR));
    /**
     * Minecraft makes the two protection types refuse each other; this stub keeps the default
     * check, so they combine.
     */
    public static final Enchantment FIRE_PROTECTION = register("fire_protection",
            new ProtectionEnchantment(Enchantment.Rarity.UNCOMMON, ProtectionEnchantment.Type.FIRE, ARMOR));
    public static final Enchantment f_44977_ = register("sharpness",
            new VanillaEnchantment(Enchantment.Rarity.COMMON, EnchantmentCategory.WEAPON, 5, false, MAINHAND));
    public static final Enchantment f_44980_ = register("knockback",
            new VanillaEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, 2, false, MAINHAND));
    public static final Enchantment f_44981_ = register("fire_aspect",
            new VanillaEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 2, false, MAINHAND));
    public static final Enchantment f_44982_ = register("looting",
            new VanillaEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 3, false, MAINHAND));
    public static final Enchantment SWEEPING_EDGE = register("sweeping",
            new VanillaEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 3, false, MAINHAND));
    /**
     * Minecraft makes Silk Touch and Fortune refuse each other; here both keep the default check
     * and combine.
     */
    public static final Enchantment f_44985_ = register("silk_touch",
            new VanillaEnchantment(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.DIGGER, 1, false, MAINHAND));
    public static final Enchantment f_44986_ = register("unbreaking",
            new VanillaEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.BREAKABLE, 3, false, MAINHAND));
    public static final Enchantment f_44987_ = register("fortune",
            new VanillaEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.DIGGER, 3, false, MAINHAND));
    /**
     * Minecraft marks Mending and Curse of Vanishing treasure-only; here both inherit false.
     */
    public static final Enchantment f_44962_ = register("mending",
            new VanillaEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.BREAKABLE, 1, false, ALL));
    public static final Enchantment f_44963_ = register("vanishing_curse",
            new VanillaEnchantment(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.VANISHABLE, 1, true, ALL));

    private Enchantments() {
    }

    private static Enchantment register(String id, Enchantment enchantment) {
        Registry.m_122965_(BuiltInRegistries.f_256876_, ResourceLocation.fromNamespaceAndPath("minecraft", id), enchantment);
        return enchantment;
    }
}
