/*
 * Rewrites the cooldown length passed into both FocusCooldown start methods before their bodies
 * run. Each value goes through three steps in a fixed order. First comes the smack-stone
 * adjustment. Then FocusCooldownRate.apply uses the player's FOCUS_COOLDOWN_SPEED attribute value.
 * Last comes the eruption clamp, which sees the already rate-scaled length.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.capabilities.soulenergy.FocusCooldown;
import com.renvivel.goeticlegacy.common.attribute.FocusCooldownRate;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionCasting;
import com.renvivel.goeticlegacy.common.axis.AxisSmackStoneService;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = FocusCooldown.class, remap = false)
public abstract class FocusTimingMixin {
    /**
     * When the result differs from the incoming value, the item's entry in cooldowns is also
     * replaced with a new CooldownInstance of the adjusted length. An unchanged value leaves the
     * map as it is.
     */
    @ModifyVariable(method = "onCooldownStarted", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int goeticlegacy$cooldown(int value, Player player, Item item, int original) {
        int adjusted = AxisSmackStoneService.adjustCooldown(player, item, value);
        adjusted = AxisEruptionCasting.clampCooldown(player, item,
                FocusCooldownRate.apply(adjusted, player.m_21133_((Attribute) ModAttributes.FOCUS_COOLDOWN_SPEED.get())));
        if (adjusted != value) {
            ((FocusCooldown) (Object) this).cooldowns.put(item, new FocusCooldown.CooldownInstance(adjusted));
        }
        return adjusted;
    }

    /**
     * Same pipeline for the per-stack variant. The two item-based steps use the stack's
     * m_41720_(), and a changed value is stored in cooldownsSpecific under
     * FocusCooldown.keyOf(stack).
     */
    @ModifyVariable(method = "onSpecificCooldownStarted", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int goeticlegacy$specificCooldown(int value, Player player, ItemStack stack, int original) {
        int adjusted = AxisSmackStoneService.adjustCooldown(player, stack.m_41720_(), value);
        adjusted = AxisEruptionCasting.clampCooldown(player, stack.m_41720_(),
                FocusCooldownRate.apply(adjusted, player.m_21133_((Attribute) ModAttributes.FOCUS_COOLDOWN_SPEED.get())));
        if (adjusted != value) {
            ((FocusCooldown) (Object) this).cooldownsSpecific.put(FocusCooldown.keyOf(stack),
                    new FocusCooldown.CooldownInstance(adjusted));
        }
        return adjusted;
    }
}
