/*
 * Builds the attribute sets for statue entities from a statue role. The role-only overload looks
 * up that role's definition through StatueRoleDefinitions and delegates to the definition
 * overload. Golems get a fixed set of values, with follow range read from Goety's ice golem
 * config. Every other role takes health and armor from its definition, toughness from
 * StatuePhaseTwo and flat 0.25 and 32.0 values. All roles get their attack damage from
 * attackDamage, which scales Goety config values.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.config.AttributesConfig;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;

public final class StatueAttributes {
    private StatueAttributes() {}

    public static AttributeSupplier.Builder create(StatueRole role) {
        return create(StatueRoleDefinitions.forRole(role));
    }

    public static AttributeSupplier.Builder create(StatueRoleDefinition role) {
        // The golem branch ignores the definition's own health and armor, so editing those in a
        // golem definition has no effect here.
        if (role.role() == StatueRole.GOLEM) {
            return Mob.m_21552_()
                    .m_22268_(Attributes.f_22276_, 80.0)
                    .m_22268_(Attributes.f_22284_, 16.0)
                    .m_22268_(Attributes.f_22285_, 8.0)
                    .m_22268_(Attributes.f_22279_, 0.22)
                    .m_22268_(Attributes.f_22281_, attackDamage(StatueRole.GOLEM))
                    .m_22268_(Attributes.f_22278_, 1.0)
                    .m_22268_(Attributes.f_22282_, 1.0)
                    .m_22268_(ForgeMod.STEP_HEIGHT_ADDITION.get(), 1.0)
                    .m_22268_(Attributes.f_22277_, AttributesConfig.IceGolemFollowRange.get());
        }

        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, role.maxHealth())
                .m_22268_(Attributes.f_22284_, role.armor())
                .m_22268_(Attributes.f_22285_, StatuePhaseTwo.toughness(role.role(), false))
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22281_, attackDamage(role.role()))
                // Only shield guards deal extra attack knockback.
                .m_22268_(Attributes.f_22282_,
                        role.role() == StatueRole.SHIELD_GUARD ? 1.5 : 0.0);
    }

    /**
     * Maps each role to a damage derived from Goety's configured damages; the switch covers every
     * role, so adding a role requires a new case.
     */
    public static double attackDamage(StatueRole role) {
        return switch (role) {
            // Spearmen and cavalry share 1.5 times the piker damage: a configured 6.0 gives 9.0.
            case SPEARMAN -> AttributesConfig.PikerDamage.get() * 1.5;
            case SHIELD_GUARD -> AttributesConfig.BlackguardServantDamage.get();
            case ARCHER -> 0.0;
            // 100/75 scales by 4/3: a configured 15.0 becomes 20.0.
            case GOLEM -> AttributesConfig.IceGolemDamage.get() * (100.0 / 75.0);
            case CAVALRY -> AttributesConfig.PikerDamage.get() * 1.5;
        };
    }
}
