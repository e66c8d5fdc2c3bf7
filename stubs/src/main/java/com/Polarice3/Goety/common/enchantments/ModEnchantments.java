// Stand-in for the Goety mod's com.Polarice3.Goety.common.enchantments.ModEnchantments (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.enchantments;

import com.Polarice3.Goety.Goety;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEnchantments {
    public static final DeferredRegister<Enchantment> ENCHANTMENTS = DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, Goety.MOD_ID);

    public static final RegistryObject<Enchantment> POTENCY = ENCHANTMENTS.register("potency", () -> new FocusEnchantments(Enchantment.Rarity.UNCOMMON, 5));
    public static final RegistryObject<Enchantment> RADIUS = ENCHANTMENTS.register("radius", () -> new FocusEnchantments(Enchantment.Rarity.UNCOMMON, 3));
    public static final RegistryObject<Enchantment> DURATION = ENCHANTMENTS.register("duration", () -> new FocusEnchantments(Enchantment.Rarity.UNCOMMON, 3));
    public static final RegistryObject<Enchantment> VELOCITY = ENCHANTMENTS.register("velocity", () -> new FocusEnchantments(Enchantment.Rarity.UNCOMMON, 3));
    public static final RegistryObject<Enchantment> BURNING = ENCHANTMENTS.register("burning", () -> new FocusEnchantments(Enchantment.Rarity.UNCOMMON, 3));
    public static final RegistryObject<Enchantment> RANGE = ENCHANTMENTS.register("range", () -> new FocusEnchantments(Enchantment.Rarity.UNCOMMON, 3));
}
