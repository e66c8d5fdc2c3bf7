/*
 * Keeps a max-health modifier with a fixed UUID in step with the bonus that
 * LanternSoulEffects.healthBonus gives a servant whose attribution owner is a server player.
 * refreshOnTick lets through only entities that are already tracked or are possible servants, then
 * calls refresh. refresh adds, replaces or removes the modifier and then clamps health. A weak set
 * records which entities carry the modifier; forget and clearAll drop entries from it.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class LanternSoulHealth {
    public static final UUID MODIFIER_ID = UUID.fromString("e18b2fca-d974-4971-8679-9917fca42bef");

    /**
     * Weak keys do not keep entities alive; the isEmpty checks before each remove only skip work.
     */
    private static final Set<LivingEntity> MODIFIED = Collections.newSetFromMap(new WeakHashMap<>());

    private LanternSoulHealth() {
    }

    /**
     * Refreshes entities that already carry the modifier and entities that may be servants; all others are skipped.
     */
    public static void refreshOnTick(LivingEntity servant) {
        if (servant.m_9236_().f_46443_) {
            return;
        }
        if ((MODIFIED.isEmpty() || !MODIFIED.contains(servant)) && !GoetyServantHelper.isPossibleServant(servant)) {
            return;
        }
        refresh(servant);
    }

    public static void forget(LivingEntity entity) {
        if (!MODIFIED.isEmpty()) {
            MODIFIED.remove(entity);
        }
    }

    public static void clearAll() {
        MODIFIED.clear();
    }

    public static void refresh(LivingEntity servant) {
        if (servant.m_9236_().f_46443_) {
            return;
        }
        AttributeInstance health = servant.m_21051_(Attributes.f_22276_);
        if (health == null) {
            if (!MODIFIED.isEmpty()) {
                MODIFIED.remove(servant);
            }
            return;
        }
        AttributeModifier old = health.m_22111_(MODIFIER_ID);
        ServantAttackAttribution attribution = ServantAttackAttribution.of(servant);
        if (old == null && attribution == null) {
            if (!MODIFIED.isEmpty()) {
                MODIFIED.remove(servant);
            }
            return;
        }

        // An owner other than a server player, or no attribution at all, gives zero, so any
        // existing modifier is removed below.
        double amount = attribution != null && attribution.owner() instanceof ServerPlayer
            ? LanternSoulEffects.healthBonus(attribution) : 0.0D;

        if (old == null && amount <= 0.0D) {
            if (!MODIFIED.isEmpty()) {
                MODIFIED.remove(servant);
            }
            return;
        }

        // When the amount and operation are unchanged, the modifier stays in place and the entity
        // is only recorded.
        if (old != null
            && old.m_22218_() == amount
            && old.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) {
            MODIFIED.add(servant);
            return;
        }

        if (old != null) {
            health.m_22120_(MODIFIER_ID);
        }

        // MULTIPLY_BASE scales base health: an amount of 0.5 on a base of 20 adds 10, for a
        // maximum of 30.
        if (amount > 0.0D) {
            health.m_22125_(new AttributeModifier(
                MODIFIER_ID,
                "goeticlegacy:lantern_soul/max_health",
                amount,
                AttributeModifier.Operation.MULTIPLY_BASE));
            MODIFIED.add(servant);
        } else if (!MODIFIED.isEmpty()) {
            MODIFIED.remove(servant);
        }

        // After a bonus shrinks or goes, health can exceed the new maximum: if the maximum drops
        // from 30 to 20, health 25 becomes 20.
        if (servant.m_21223_() > servant.m_21233_()) {
            servant.m_21153_(servant.m_21233_());
        }
    }
}
