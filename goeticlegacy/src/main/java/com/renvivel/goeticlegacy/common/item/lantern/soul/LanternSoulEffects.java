/*
 * Computes stacked damage and health bonuses that a player's active carrier souls give to that
 * player's servants. Each active soul is checked against the servant on its own. Redstone souls
 * use LanternSoulRedstoneEffects matching, and the other kinds match by spider type or servant
 * school. The amounts of every matching soul are summed.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.entities.ally.spider.AbstractSpiderServant;
import com.Polarice3.Goety.common.entities.ally.spider.BroodMotherServant;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/** Role matching and shared damage and health bonuses for active carrier souls. */
public final class LanternSoulEffects {
    public static final ResourceLocation DAMAGE_SOURCE =
            new ResourceLocation("goeticlegacy", "lantern_soul/brood_mother/damage");
    private static final ResourceLocation RAGNO = new ResourceLocation("goety_spillage", "ragno_servant");

    private LanternSoulEffects() {}

    public static boolean isSpider(LivingEntity servant) {
        // Matches by class, or by comparing the registry key of the entity type with RAGNO.
        return servant instanceof AbstractSpiderServant || servant instanceof BroodMotherServant
                || RAGNO.equals(ForgeRegistries.ENTITY_TYPES.getKey(servant.m_6095_()));
    }

    public static double damageBonus(ServerPlayer owner, LivingEntity servant) {
        return bonus(owner, servant, false);
    }

    public static double healthBonus(ServerPlayer owner, LivingEntity servant) {
        return bonus(owner, servant, true);
    }

    static double healthBonus(
            com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution attribution
    ) {
        // Takes the owner from the attribution itself, so no separate owner check is made; an
        // owner that is not a ServerPlayer gives 0.
        if (!(attribution.owner() instanceof ServerPlayer owner)
                || !attribution.servant().m_6084_()) return 0.0D;
        return attributedBonus(owner, attribution.servant(), true);
    }

    private static double bonus(ServerPlayer owner, LivingEntity servant, boolean health) {
        if (!servant.m_6084_()) return 0.0D;
        var attribution = ServantAttackAttribution.of(servant);
        // Ownership is compared by identity, so a servant attributed to a different player object
        // gets no bonus.
        if (attribution == null || attribution.owner() != owner) return 0.0D;
        return attributedBonus(owner, servant, health);
    }

    private static double attributedBonus(ServerPlayer owner, LivingEntity servant, boolean health) {
        // Resolved once and reused for every soul in the loop.
        var schools = ServantSchool.resolve(servant);
        double total = 0.0;
        for (var soul : LanternSoulCarrierPolicy.active(owner)) {
            // The continue skips the school switch, so a matching redstone soul adds only its
            // redstone bonus.
            if (LanternSoulRedstoneEffects.isSoul(soul.kind()) && LanternSoulRedstoneEffects.matches(servant)) {
                total += LanternSoulRedstoneEffects.bonus(health, soul.context()
                        .correctionEnabled(LanternSoulRedstoneEffects.CORRECTION));
                continue;
            }
            boolean matches = switch (soul.kind()) {
                case BROOD_MOTHER -> isSpider(servant);
                case BONE_LORD -> schools.contains(ServantSchool.FROST);
                case SKULL_LORD -> schools.contains(ServantSchool.NECROMANCY);
                case WITHER_NECROMANCER -> schools.contains(ServantSchool.NETHER);
                case WIGHT -> schools.contains(ServantSchool.ABYSS);
                case ENDERSENT -> schools.contains(ServantSchool.VOID);
                default -> false;
            };
            if (!matches) continue;
            // Each soul reads its own correction flag, so two matching souls, such as BROOD_MOTHER
            // and SKULL_LORD on a spider servant of the NECROMANCY school, can add different
            // corrected or uncorrected amounts.
            boolean corrected = soul.context().correctionEnabled(soul.kind().correction());
            total += health ? soul.kind().health(corrected) : soul.kind().damage(corrected);
        }
        return total;
    }
}
