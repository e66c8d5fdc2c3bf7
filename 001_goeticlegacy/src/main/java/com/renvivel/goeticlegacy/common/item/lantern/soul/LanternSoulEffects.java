/*
 * Computes the flat damage or health bonus a servant gets from the souls its owner carries. The
 * bonus stays zero unless the servant passes m_6084_ and its attack attribution names this exact
 * owner object. After that, each active soul adds its value if it matches the servant by the
 * redstone rules, by spider type or by magic school, so several matching souls stack. damageBonus
 * and healthBonus share one loop and differ only in which value each soul contributes.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.entities.ally.spider.AbstractSpiderServant;
import com.Polarice3.Goety.common.entities.ally.spider.BroodMotherServant;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/** Servant damage and health bonuses granted by the owner's carried lantern souls. */
public final class LanternSoulEffects {
    public static final ResourceLocation DAMAGE_SOURCE = new ResourceLocation("goeticlegacy",
            "lantern_soul/brood_mother/damage");
    private static final ResourceLocation RAGNO = new ResourceLocation("goety_spillage", "ragno_servant");

    private LanternSoulEffects() {}

    /**
     * Matches either spider servant class, or any entity whose registry key equals ragno_servant;
     * that last type is matched by key rather than by class.
     */
    public static boolean isSpider(LivingEntity servant) {
        return servant instanceof AbstractSpiderServant || servant instanceof BroodMotherServant
                || RAGNO.equals(ForgeRegistries.ENTITY_TYPES.getKey(servant.m_6095_()));
    }

    public static double damageBonus(ServerPlayer owner, LivingEntity servant) { return bonus(owner, servant, false); }
    public static double healthBonus(ServerPlayer owner, LivingEntity servant) { return bonus(owner, servant, true); }

    private static double bonus(ServerPlayer owner, LivingEntity servant, boolean health) {
        // The owner is compared by reference, so a different ServerPlayer object for the same
        // player gets no bonus.
        if (!servant.m_6084_()) return 0.0; var attribution = ServantAttackAttribution.of(servant);
        if (attribution == null || attribution.owner() != owner) return 0.0;
        Set<ServantSchool> schools = ServantSchool.resolve(servant);
        double bonus = 0.0;
        for (var source : LanternSoulCarrierPolicy.active(owner)) {
            // Redstone souls are checked first. When one matches, the redstone bonus is added and
            // the school switch is skipped for that source.
            if (LanternSoulRedstoneEffects.isSoul(source.kind())
                    && LanternSoulRedstoneEffects.matches(servant)) {
                bonus += LanternSoulRedstoneEffects.bonus(health,
                        source.context().correctionEnabled(LanternSoulRedstoneEffects.CORRECTION));
                continue;
            }
            // Each remaining kind maps to one servant test, and any other kind gives nothing.
            // Example: a servant resolving to FROST and NETHER gains from both BONE_LORD and
            // WITHER_NECROMANCER when both are carried.
            boolean matches = switch (source.kind()) {
                case BROOD_MOTHER -> isSpider(servant);
                case BONE_LORD -> schools.contains(ServantSchool.FROST);
                case SKULL_LORD -> schools.contains(ServantSchool.NECROMANCY);
                case WITHER_NECROMANCER -> schools.contains(ServantSchool.NETHER);
                case WIGHT -> schools.contains(ServantSchool.ABYSS);
                case ENDERSENT -> schools.contains(ServantSchool.VOID);
                default -> false;
            };
            if (matches) {
                // The correction flag is looked up per kind and picks the corrected or uncorrected
                // value of that kind's health or damage.
                boolean corrected = source.context().correctionEnabled(source.kind().correction());
                bonus += health ? source.kind().health(corrected) : source.kind().damage(corrected);
            }
        }
        return bonus;
    }
}
