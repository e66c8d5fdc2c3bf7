/*
 * Turns every active generic lantern soul into flat bonuses to max health, attack damage, armor
 * and toughness. refresh adds up each soul's stored snapshot stats scaled by ratios that depend on
 * whether correction is enabled. It then writes each total as one addition modifier under a fixed
 * id. Calling refresh again replaces those modifiers rather than stacking them, and current health
 * is clamped when the maximum drops.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class LanternSoulGenericEffects {
    public static final ResourceLocation CAPTURE_SIGNAL =
        new ResourceLocation("goeticlegacy", "generic_soul_captured");

    private static final UUID HEALTH =
        UUID.fromString("7b41421e-5c8c-42f5-a4bc-4e468158b8da");
    private static final UUID DAMAGE =
        UUID.fromString("594cc92b-4585-45be-846f-31c05cbab7da");
    private static final UUID ARMOR =
        UUID.fromString("84023d16-caa3-4b3d-86ec-bcbd8dd05375");
    private static final UUID TOUGHNESS =
        UUID.fromString("15b90a47-f352-4805-bcd4-935a21473ef9");

    private LanternSoulGenericEffects() { }

    public static void refresh(ServerPlayer player) {
        // Returns before reading souls or touching attributes when this server check fails.
        if (!player.f_8924_.m_18695_()) return;
        double health = 0, damage = 0, armor = 0, toughness = 0;
        for (LanternSoulCarrierPolicy.ActiveSoul soul
            : LanternSoulCarrierPolicy.active(player)) {
            if (soul.kind() != LanternSoulKind.GENERIC) continue;
            LanternSoulGenericSnapshot snapshot =
                LanternSoulGenericSnapshot.read(
                    soul.context().stack().m_41783_().m_128469_("LanternSoul")
                ).orElse(null);
            // A generic soul without a readable snapshot adds nothing.
            if (snapshot == null) continue;
            boolean corrected =
                soul.context().correctionEnabled(LanternSoulKind.GENERIC.correction());
            double healthRatio = LanternSoulGenericSnapshot.healthRatio(corrected);
            double combatRatio = LanternSoulGenericSnapshot.combatRatio(corrected);
            // Two souls storing 20 and 10 health with a ratio of 0.5 give a 15-point bonus.
            health += snapshot.health() * healthRatio;
            damage += snapshot.damage() * combatRatio;
            armor += snapshot.armor() * combatRatio;
            toughness += snapshot.toughness() * combatRatio;
        }
        boolean healthChanged =
            update(player.m_21051_(Attributes.f_22276_), HEALTH, health, true);
        update(player.m_21051_(Attributes.f_22281_), DAMAGE, damage, false);
        update(player.m_21051_(Attributes.f_22284_), ARMOR, armor, false);
        update(player.m_21051_(Attributes.f_22285_), TOUGHNESS, toughness, false);
        // Only the health result is kept, because only a lower maximum can leave current health
        // above it.
        if (healthChanged && player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    // Returns whether the modifier on the attribute was changed.
    private static boolean update(
        AttributeInstance attribute, UUID id, double amount, boolean saveForHealthLoad
    ) {
        // Returns true whenever it went past the early exits, even if a non-positive amount only
        // removed the old modifier.
        if (attribute == null) return false;
        AttributeModifier old = attribute.m_22111_(id);
        if (old == null && amount == 0) return false;
        // An identical positive addition modifier is left in place, so unchanged totals cause no
        // remove-and-add churn.
        if (amount > 0 && old != null && old.m_22218_() == amount
            && old.m_22217_() == AttributeModifier.Operation.ADDITION) return false;
        if (old != null) attribute.m_22120_(id);
        if (amount > 0) {
            AttributeModifier modifier = new AttributeModifier(
                id, "goeticlegacy:lantern_soul/generic", amount,
                AttributeModifier.Operation.ADDITION
            );
            // Health uses the add method selected by saveForHealthLoad, the other three attributes
            // the plain one.
            if (saveForHealthLoad) attribute.m_22125_(modifier);
            else attribute.m_22118_(modifier);
        }
        return true;
    }
}
