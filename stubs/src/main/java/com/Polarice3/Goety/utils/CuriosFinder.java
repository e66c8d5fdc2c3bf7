// Stand-in for the Goety mod's com.Polarice3.Goety.utils.CuriosFinder (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import com.Polarice3.Goety.common.items.ModItems;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.CuriosApi;

public class CuriosFinder {
    public static boolean hasCurio(LivingEntity entity, Item item) {
        return CuriosApi.getCuriosInventory(entity)
                .map(inventory -> !inventory.findCurios(stack -> stack.m_41720_() == item).isEmpty())
                .orElse(false);
    }

    public static boolean hasAmethystNecklace(LivingEntity entity) {
        return hasCurio(entity, ModItems.AMETHYST_NECKLACE.get());
    }

    public static boolean hasGeoSet(LivingEntity entity) {
        return hasAmethystNecklace(entity) && hasCurio(entity, ModItems.GEO_ROBE.get());
    }

    public static boolean hasUnholySet(LivingEntity entity) {
        return hasCurio(entity, ModItems.UNHOLY_HAT.get()) && hasCurio(entity, ModItems.UNHOLY_ROBE.get());
    }

    public static boolean hasWitchRobe(LivingEntity entity) {
        return hasCurio(entity, ModItems.WITCH_ROBE.get());
    }

    public static boolean hasFrostCrown(LivingEntity entity) {
        return hasCurio(entity, ModItems.FROST_CROWN.get());
    }

    public static boolean hasWindCrown(LivingEntity entity) {
        return hasCurio(entity, ModItems.WIND_CROWN.get());
    }

    public static boolean hasStormCrown(LivingEntity entity) {
        return hasCurio(entity, ModItems.STORM_CROWN.get());
    }

    public static boolean hasWildCrown(LivingEntity entity) {
        return hasCurio(entity, ModItems.WILD_CROWN.get());
    }

    public static boolean hasNetherCrown(LivingEntity entity) {
        return hasCurio(entity, ModItems.NETHER_CROWN.get());
    }

    public static boolean hasAbyssCrown(LivingEntity entity) {
        return hasCurio(entity, ModItems.ABYSS_CROWN.get());
    }

    public static boolean hasVoidCrown(LivingEntity entity) {
        return hasCurio(entity, ModItems.VOID_CROWN.get());
    }

    public static boolean hasUndeadCrown(LivingEntity entity) {
        return hasCurio(entity, ModItems.UNDEAD_CROWN.get());
    }
}
