/*
 * Computes the cooldown delay a focus registers once all of a player's modifiers are applied.
 * Non-player casters get the upstream delay back unchanged. For players, the smack-stone
 * adjustment runs first. Its result is then scaled by the rate from effectiveCooldownSpeed, and
 * AxisEruptionCasting clamps the scaled value last.
 */
package com.renvivel.goeticlegacy.common.attribute;

import com.renvivel.goeticlegacy.common.axis.AxisEruptionCasting;
import com.renvivel.goeticlegacy.common.axis.AxisSmackStoneService;
import com.renvivel.goeticlegacy.common.cards.GoldenCardKind;
import com.renvivel.goeticlegacy.common.cards.GoldenCardQuery;
import com.renvivel.goeticlegacy.common.cards.GoldenCardRules;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/// Final focus cooldown resolver applying player-specific modifiers.
public final class FocusCooldownResolver {
    private FocusCooldownResolver() {
    }

    /// Returns the delay to register after every focus-specific modifier.
    public static int resolve(LivingEntity caster, Item focus, int upstream) {
        // Only players carry the attribute and card checks, so any other caster skips every step.
        if (!(caster instanceof Player player)) {
            return upstream;
        }
        int selected = AxisSmackStoneService.adjustCooldown(player, focus, upstream);
        double multiplier = effectiveCooldownSpeed(player);
        // The clamp runs last so it sees the fully adjusted and rate-scaled value.
        return AxisEruptionCasting.clampCooldown(player, focus, FocusCooldownRate.apply(selected, multiplier));
    }

    /**
     * Starts from the player's FOCUS_COOLDOWN_SPEED attribute value. Holding the Eternity card
     * multiplies it further.
     */
    public static double effectiveCooldownSpeed(Player player) {
        double multiplier = player.m_21133_(ModAttributes.FOCUS_COOLDOWN_SPEED.get());
        if (GoldenCardQuery.has(player, GoldenCardKind.ETERNITY, true)) {
            double reduction = GoldenCardRules.eternityFocusCooldownReduction();
            if (reduction > 0.0D) {
                // If the attribute is 1.0 and the amount works out to 0.25, the multiplier becomes
                // 1.25. A reduction of zero or less leaves it unchanged.
                multiplier *= 1 + GoldenCardRules.focusCooldownSpeedMultiplierAmount(reduction);
            }
        }
        return multiplier;
    }
}
