/*
 * Keeps one MULTIPLY_BASE modifier under MODIFIER_ID on a servant's attribute. It matches the
 * bonus that LanternSoulEffects.healthBonus gives for the owning player. refresh reads the
 * existing modifier and works out the new value, and it changes the attribute only when the two
 * differ.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Lantern soul max-health modifier for servants. */
public final class LanternSoulHealth {
    public static final UUID MODIFIER_ID = UUID.fromString("e18b2fca-d974-4971-8679-9917fca42bef");

    private LanternSoulHealth() {}

    public static void refresh(LivingEntity servant) {
        if (servant.m_9236_().f_46443_) return;
        AttributeInstance instance = servant.m_21051_(Attributes.f_22276_);
        if (instance == null) return;
        AttributeModifier old = instance.m_22111_(MODIFIER_ID);
        ServantAttackAttribution attribution = ServantAttackAttribution.of(servant);
        // With no modifier to remove and no owner to ask for a bonus, there is nothing to do.
        if (old == null && attribution == null) return;
        // An owner that is not a ServerPlayer gives 0.0, which removes any earlier modifier below.
        double value = attribution != null && attribution.owner() instanceof ServerPlayer player
            ? LanternSoulEffects.healthBonus(player, servant)
            : 0.0;
        if (old == null && value <= 0.0) return;
        // An exact match on both value and operation means the attribute is already current.
        if (old != null && old.m_22218_() == value && old.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) return;

        if (old != null) instance.m_22120_(MODIFIER_ID);
        // MULTIPLY_BASE adds value times the base: a base of 20 with value 0.25 gives +5.
        if (value > 0.0) {
            instance.m_22125_(new AttributeModifier(MODIFIER_ID, "goeticlegacy:lantern_soul/max_health",
                value, AttributeModifier.Operation.MULTIPLY_BASE));
        }
        // This runs after the swap, so a lowered bonus cannot leave the first reading above the
        // recomputed second one.
        if (servant.m_21223_() > servant.m_21233_()) servant.m_21153_(servant.m_21233_());
    }
}
