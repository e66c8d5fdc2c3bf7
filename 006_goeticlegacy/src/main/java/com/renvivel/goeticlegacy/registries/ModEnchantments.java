/*
 * Registers the mod's three enchantments in a deferred register under the goeticlegacy namespace;
 * each is created from its constructor reference when the registry event fires.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.enchantment.BreakingStanceEnchantment;
import com.renvivel.goeticlegacy.common.enchantment.BulwarkEnchantment;
import com.renvivel.goeticlegacy.common.enchantment.WandPowerEnchantment;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEnchantments {
    /**
     * Sits above the ENCHANTMENTS field yet works, because by the time it is called static
     * initialization has finished and the field is set.
     */
    public static void register(IEventBus bus) {
        ENCHANTMENTS.register(bus);
    }

    /**
     * Must stay above the RegistryObject fields, whose initializers run in text order and call
     * ENCHANTMENTS.register.
     */
    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "goeticlegacy");

    public static final RegistryObject<Enchantment> WAND_POWER =
            ENCHANTMENTS.register("wand_power", WandPowerEnchantment::new);

    public static final RegistryObject<Enchantment> BULWARK =
            ENCHANTMENTS.register("bulwark", BulwarkEnchantment::new);

    public static final RegistryObject<Enchantment> BREAKING_STANCE =
            ENCHANTMENTS.register("breaking_stance", BreakingStanceEnchantment::new);
}
