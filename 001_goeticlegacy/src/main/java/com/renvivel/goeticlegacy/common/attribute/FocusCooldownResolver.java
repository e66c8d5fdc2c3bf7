/*
 * Turns a focus's base cooldown in ticks into the cooldown actually applied, and does so only for
 * player casters. For a player, the ticks first go through the smack-stone adjustment, then
 * FocusCooldownRate scales them by the caster's focus cooldown speed attribute, and finally
 * eruption casting clamps the result. Non-players get upstreamTicks back unchanged.
 */
package com.renvivel.goeticlegacy.common.attribute;

import com.renvivel.goeticlegacy.common.axis.AxisEruptionCasting;
import com.renvivel.goeticlegacy.common.axis.AxisSmackStoneService;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public final class FocusCooldownResolver {
    private FocusCooldownResolver() {
    }

    public static int resolve(LivingEntity caster, Item focus, int upstreamTicks) {
        if (caster instanceof Player player) {
            int adjusted = AxisSmackStoneService.adjustCooldown(player, focus, upstreamTicks);
            return AxisEruptionCasting.clampCooldown(player, focus, FocusCooldownRate.apply(adjusted,
                    player.m_21133_((Attribute) ModAttributes.FOCUS_COOLDOWN_SPEED.get())));
        }
        return upstreamTicks;
    }
}
