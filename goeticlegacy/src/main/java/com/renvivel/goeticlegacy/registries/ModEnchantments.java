/*
 * Registers four enchantments under the goeticlegacy namespace through one DeferredRegister.
 * register must be called with the mod event bus, after which each RegistryObject resolves to the
 * enchantment its constructor reference builds.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.content.enchantment.BreakingStanceEnchantment;
import com.renvivel.goeticlegacy.content.enchantment.BulwarkEnchantment;
import com.renvivel.goeticlegacy.content.enchantment.LungeEnchantment;
import com.renvivel.goeticlegacy.content.enchantment.WandPowerEnchantment;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEnchantments {

    public static void register(IEventBus bus) {
        ENCHANTMENTS.register(bus);
    }

    /**
     * Declared before the RegistryObject fields because static initializers run in textual order;
     * placed below them, their register calls would see ENCHANTMENTS still null.
     */
    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "goeticlegacy");

    /**
     * Entry ids are the strings passed here, such as goeticlegacy:wand_power, and each constructor
     * runs only when the registry event fires.
     */
    public static final RegistryObject<Enchantment> WAND_POWER =
            ENCHANTMENTS.register("wand_power", WandPowerEnchantment::new);

    public static final RegistryObject<Enchantment> BULWARK =
            ENCHANTMENTS.register("bulwark", BulwarkEnchantment::new);

    public static final RegistryObject<Enchantment> BREAKING_STANCE =
            ENCHANTMENTS.register("breaking_stance", BreakingStanceEnchantment::new);

    public static final RegistryObject<Enchantment> LUNGE =
            ENCHANTMENTS.register("lunge", LungeEnchantment::new);
}
