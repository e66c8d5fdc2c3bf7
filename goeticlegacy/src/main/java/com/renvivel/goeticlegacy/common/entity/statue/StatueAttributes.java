/*
 * Builds the attribute supplier for each statue role. The golem ignores its definition's numbers:
 * it uses fixed values, its damage from Config, and its follow range from Goety's
 * AttributesConfig. Every other role takes health and armor from its StatueRoleDefinition and
 * toughness from StatuePhaseTwo with false. Those roles share speed 0.25 and follow range 32.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.config.AttributesConfig;
import com.renvivel.goeticlegacy.Config;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;

public final class StatueAttributes {
    private StatueAttributes() {
    }

    /**
     * Looks up the role's definition through StatueRoleDefinitions, then delegates to the builder
     * below.
     */
    public static AttributeSupplier.Builder create(StatueRole role) {
        return create(StatueRoleDefinitions.forRole(role));
    }

    public static AttributeSupplier.Builder create(StatueRoleDefinition definition) {
        if (definition.role() == StatueRole.GOLEM) {
            return Mob.m_21552_()
                    .m_22268_(Attributes.f_22276_, 80.0D)
                    .m_22268_(Attributes.f_22284_, 16.0D)
                    .m_22268_(Attributes.f_22285_, 8.0D)
                    .m_22268_(Attributes.f_22279_, 0.22D)
                    .m_22268_(Attributes.f_22281_, attackDamage(StatueRole.GOLEM))
                    .m_22268_(Attributes.f_22278_, 1.0D)
                    .m_22268_(Attributes.f_22282_, 1.0D)
                    .m_22268_(ForgeMod.STEP_HEIGHT_ADDITION.get(), 1.0D)
                    .m_22268_(Attributes.f_22277_, AttributesConfig.IceGolemFollowRange.get());
        }
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, definition.maxHealth())
                .m_22268_(Attributes.f_22284_, definition.armor())
                .m_22268_(Attributes.f_22285_,
                        StatuePhaseTwo.toughness(definition.role(), false))
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22281_, attackDamage(definition.role()))
                .m_22268_(Attributes.f_22282_,
                        definition.role() == StatueRole.SHIELD_GUARD ? 1.5D : 0.0D);
    }

    /**
     * A switch expression must cover every StatueRole constant, so a new role needs a case here.
     * ARCHER returns 0.0, while StatueCombatTuning.archerDamage computes its own value from
     * config. CAVALRY reads the spearman's setting.
     */
    public static double attackDamage(StatueRole role) {
        return switch (role) {
            case SPEARMAN -> Config.read(Config.ENTITIES.statuesSpearmanDamage);
            case SHIELD_GUARD -> Config.read(Config.ENTITIES.statuesGuardDamage);
            case ARCHER -> 0.0D;
            case GOLEM -> Config.read(Config.ENTITIES.statuesGolemDamage);
            case CAVALRY -> Config.read(Config.ENTITIES.statuesSpearmanDamage);
        };
    }
}
