/*
 * Answers two combat questions: whether a player wears a full set of halo armor, and whether a
 * damage source counts as magic. Armor matches by class, looked up by name through reflection, or
 * by registry id. Magic damage is judged by the source's type name against a fixed set of names,
 * many with other mods' prefixes, and substring matches are also accepted.
 */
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

public class ArmorUtils {
    private static final String HOLY_ARMOR_CLASS =
            "com.renvivel.goeticlegacy.content.item.armor.HolyArmorItem";

    private static final String UNHOLY_ARMOR_CLASS =
            "com.renvivel.goeticlegacy.content.item.armor.UnholyArmorItem";

    private static final Set<ResourceLocation> HALO_ARMOR_IDS = Set.of();

    /**
     * Non-players always give false. Exactly 4 stacks from m_6168_ must match. For example, three
     * halo pieces plus one other helmet counts 3 and fails.
     */
    public static boolean hasFullHaloArmor(LivingEntity entity) {
        if (entity instanceof Player player) {
            int haloPieces = 0;
            for (ItemStack armor : player.m_6168_()) {
                if (isHaloArmor(armor)) {
                    haloPieces++;
                }
            }
            return haloPieces == 4;
        }
        return false;
    }

    /**
     * Stacks for which m_41619_ holds are rejected first. A stack passes if its item is an
     * instance of either armor class, or failing that, if its registry id is in HALO_ARMOR_IDS.
     */
    private static boolean isHaloArmor(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        if (matchesLocalArmorClass(stack)) {
            return true;
        }

        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return HALO_ARMOR_IDS.contains(id);
    }

    /**
     * Class.forName runs on every call. If either class cannot be found, the whole check returns
     * false, even when the other class exists.
     */
    private static boolean matchesLocalArmorClass(ItemStack stack) {
        // The armor classes are resolved by name at runtime
        try {
            Class<?> holyClass = Class.forName(HOLY_ARMOR_CLASS);
            Class<?> unholyClass = Class.forName(UNHOLY_ARMOR_CLASS);
            return holyClass.isInstance(stack.m_41720_()) || unholyClass.isInstance(stack.m_41720_());
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation(path);
    }

    /**
     * Sources carrying the tag DamageTypeTags.f_268738_ are rejected before any name check.
     * Otherwise a null name gives false. The name is then tried as an exact member, then by
     * substring, so "goety.magicBolt_extra" matches through "goety.magicBolt".
     */
    public static boolean isMagicDamage(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }

        String damageTypeName = source.m_19385_();
        if (damageTypeName == null) {
            return false;
        }
        if (MAGIC_DAMAGE_TYPES.contains(damageTypeName)) {
            return true;
        }

        // Also accept damage ids that contain one of the known keys
        for (String magic : MAGIC_DAMAGE_TYPES) {
            if (damageTypeName.contains(magic)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only isMagicDamage reads this set. Static initialisation finishes before any static method
     * can run, so the set is never null there despite being declared below it. Matching is
     * case-sensitive on plain strings.
     */
    private static final Set<String> MAGIC_DAMAGE_TYPES = new HashSet<>(Arrays.asList(
            "goety.windBlast", "goety.magicBolt", "goety.iceBouquet",
            "goety.acid", "goety.spike", "goety.soulLeech",
            "goety.lifeLeech", "goety.phobia", "goety.arcane",
            "goety.blood", "goety.corruption", "goety.eldritch",
            "goety.fire_magic", "goety.fireBreath", "goety.frost",
            "goety.lightning_magic", "goety.necromantic", "goety.shadow_flame",
            "goety.storm", "goety.vengeful_eye", "goety.wither_magic",
            "goety.witch_magic", "goety.death", "goety.indirectFreeze",
            "goety.frostBreath", "goety.swarm", "goety.directShock",
            "goety.indirectShock", "goety.shock", "goety.lightning",
            "goety.directDrench", "goety.indirectDrench", "goety.hellfire",
            "goety.voided", "magic", "indirectMagic", "thorns",
            "dragonBreath", "sonicBoom", "sonic_boom", "fireball",
            "unattributedFireball", "wither", "witherSkull",
            "lightningBolt", "mob", "explosion.player", "onFire", "inFire", "freeze",
            "cataclysm.deathlaser", "cataclysm.lightning",
            "twilightforest.spiked", "twilightforest.lichBolt",
            "twilightforest.frozen", "twilightforest.thorns"
    ));

}
