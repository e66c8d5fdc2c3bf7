// Stand-in for the Goety mod's com.Polarice3.Goety.utils.ServantUtil (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import com.Polarice3.Goety.init.ModMobType;
import com.Polarice3.Goety.init.ModTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServantUtil {
    private static boolean tagged(LivingEntity entity, TagKey<EntityType<?>> tag) {
        return entity.m_6095_().m_204039_(tag);
    }

    public static boolean isNecroHeal(LivingEntity entity) {
        return entity.m_6336_() == MobType.f_21641_ || tagged(entity, ModTags.EntityTypes.NECRO_HEAL);
    }

    public static boolean isNetherHeal(LivingEntity entity) {
        return entity.m_6336_() == ModMobType.NETHER || tagged(entity, ModTags.EntityTypes.NETHER_HEAL);
    }

    public static boolean isFrostHeal(LivingEntity entity) {
        return entity.m_6336_() == ModMobType.FROST || tagged(entity, ModTags.EntityTypes.FROST_HEAL);
    }

    public static boolean isAbyssHeal(LivingEntity entity) {
        return entity.m_6336_() == MobType.f_21644_ || tagged(entity, ModTags.EntityTypes.ABYSS_HEAL);
    }

    public static boolean isGeoHeal(LivingEntity entity) {
        return tagged(entity, ModTags.EntityTypes.GEO_HEAL);
    }

    public static boolean isWindHeal(LivingEntity entity) {
        return tagged(entity, ModTags.EntityTypes.WIND_HEAL);
    }

    public static boolean isStormHeal(LivingEntity entity) {
        return tagged(entity, ModTags.EntityTypes.STORM_HEAL);
    }

    public static boolean isWildHeal(LivingEntity entity) {
        return tagged(entity, ModTags.EntityTypes.WILD_HEAL);
    }

    public static boolean isVoidHeal(LivingEntity entity) {
        return tagged(entity, ModTags.EntityTypes.VOID_HEAL);
    }

    /** Mends a hurt servant by one health point. */
    public static void healServant(LivingEntity owner, Mob servant) {
        if (servant.m_6084_() && servant.m_21223_() < servant.m_21233_() && !tagged(servant, ModTags.EntityTypes.NO_HEAL_SERVANTS)) {
            servant.m_5634_(1.0F);
        }
    }

    /** Puts an armor piece on the servant; other items give back the fallback result. */
    public static InteractionResult equipServantArmor(Player player, Mob servant, ItemStack stack, InteractionResult fallback) {
        EquipmentSlot slot = Mob.m_147233_(stack);
        if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) {
            return fallback;
        }
        servant.m_8061_(slot, stack);
        return InteractionResult.SUCCESS;
    }
}
