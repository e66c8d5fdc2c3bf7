/*
 * Adds, updates or removes one MULTIPLY_BASE max health modifier on a servant, sized by
 * LanternSoulEffects.healthBonus for the servant's attribution. The modifier is identified by
 * MODIFIER_ID.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Keeps a servant's lantern soul max health modifier in line with its owner's active souls. */
public final class LanternSoulHealth {
    public static final UUID MODIFIER_ID = UUID.fromString("e18b2fca-d974-4971-8679-9917fca42bef");

    private LanternSoulHealth() {}

    public static void refresh(LivingEntity servant) {
        if (servant.m_9236_().f_46443_) return;
        AttributeInstance health = servant.m_21051_(Attributes.f_22276_);
        if (health == null) return;
        var old = health.m_22111_(MODIFIER_ID);
        var attribution = ServantAttackAttribution.of(servant);
        // Nothing to do when no modifier exists and no owner can be attributed.
        if (old == null && attribution == null) return;
        double amount = attribution != null && attribution.owner() instanceof ServerPlayer
                ? LanternSoulEffects.healthBonus(attribution) : 0.0D;
        if (old == null && amount <= 0.0D) return;
        // Leaves an identical modifier in place rather than removing and re-adding it. With
        // MULTIPLY_BASE, an amount of 0.5 on a base of 20 adds 10.
        if (old != null && old.m_22218_() == amount
                && old.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) return;
        if (old != null) health.m_22120_(MODIFIER_ID);
        // A zero bonus only removes the old modifier, so no modifier with amount zero is ever
        // added.
        if (amount > 0.0D) {
            health.m_22125_(new AttributeModifier(MODIFIER_ID, "goeticlegacy:lantern_soul/max_health",
                    amount, AttributeModifier.Operation.MULTIPLY_BASE));
        }
        // When m_21223_ is above m_21233_ after the change, it is set down to m_21233_; this
        // matters when the bonus shrank or was removed.
        if (servant.m_21223_() > servant.m_21233_()) servant.m_21153_(servant.m_21233_());
    }
}
