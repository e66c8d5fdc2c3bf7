// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.ModItems (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.blocks.ModBlocks;
import com.Polarice3.Goety.common.items.brew.BrewItem;
import com.Polarice3.Goety.common.items.curios.MagicCrownItem;
import com.Polarice3.Goety.common.items.magic.DarkStaff;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.Polarice3.Goety.common.items.magic.EsotericTesseract;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, Goety.MOD_ID);

    public static final RegistryObject<Item> DARK_ALLOY_INGOT = ITEMS.register("dark_alloy_ingot", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> VOID_BOTTLE = ITEMS.register("void_bottle", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> AMETHYST_NECKLACE = ITEMS.register("amethyst_necklace", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> GEO_ROBE = ITEMS.register("geo_robe", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> UNHOLY_HAT = ITEMS.register("unholy_hat", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> UNHOLY_ROBE = ITEMS.register("unholy_robe", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> WITCH_ROBE = ITEMS.register("witch_robe", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FROST_CROWN = ITEMS.register("frost_crown", () -> new MagicCrownItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> WIND_CROWN = ITEMS.register("wind_crown", () -> new MagicCrownItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> STORM_CROWN = ITEMS.register("storm_crown", () -> new MagicCrownItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> WILD_CROWN = ITEMS.register("wild_crown", () -> new MagicCrownItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> NETHER_CROWN = ITEMS.register("nether_crown", () -> new MagicCrownItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ABYSS_CROWN = ITEMS.register("abyss_crown", () -> new MagicCrownItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> VOID_CROWN = ITEMS.register("void_crown", () -> new MagicCrownItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> UNDEAD_CROWN = ITEMS.register("undead_crown", () -> new MagicCrownItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MALEFIC_HELM = ITEMS.register("malefic_helm", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> GAS_BREW = ITEMS.register("gas_brew", () -> new BrewItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ESOTERIC_TESSERACT = ITEMS.register("esoteric_tesseract", () -> new EsotericTesseract(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> DARK_WAND = ITEMS.register("dark_wand", DarkWand::new);
    public static final RegistryObject<Item> STORM_STAFF = ITEMS.register("storm_staff", () -> new DarkStaff(DarkWand.wandProperties(), 0.0D, SpellType.STORM));
    public static final RegistryObject<Item> VOID_STAFF = ITEMS.register("void_staff", () -> new DarkStaff(DarkWand.wandProperties(), 0.0D, SpellType.VOID));
    public static final RegistryObject<Item> WIND_STAFF = ITEMS.register("wind_staff", () -> new DarkStaff(DarkWand.wandProperties(), 0.0D, SpellType.WIND));
    public static final RegistryObject<Item> DARK_ALTAR = ITEMS.register("dark_altar", () -> new BlockItem(ModBlocks.DARK_ALTAR.get(), new Item.Properties()));
}
