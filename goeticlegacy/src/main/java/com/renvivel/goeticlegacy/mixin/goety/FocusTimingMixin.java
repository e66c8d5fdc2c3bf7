/*
 * Routes both cooldown-start paths of FocusCooldown through FocusCooldownResolver, so the player
 * and item can change a focus cooldown's duration. Each handler rewrites the first int argument at
 * HEAD, and the original method then continues with the resolved value.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.capabilities.soulenergy.FocusCooldown;
import com.renvivel.goeticlegacy.common.attribute.FocusCooldownResolver;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = FocusCooldown.class, remap = false)
public abstract class FocusTimingMixin {
    @ModifyVariable(
            method = "onCooldownStarted",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private int goeticlegacy$cooldown(
            int duration,
            Player player,
            Item item,
            int originalDuration
    ) {
        // The resolver gets the player, the item and the incoming duration. For example, a
        // resolver returning 80 for 100 makes the cooldown start at 80.
        int resolved = FocusCooldownResolver.resolve(player, item, duration);

        // When the value changed, a CooldownInstance with the resolved length is put into
        // cooldowns for this item before the original body runs.
        if (resolved != duration) {
            ((FocusCooldown) (Object) this).cooldowns.put(item, new FocusCooldown.CooldownInstance(resolved));
        }

        return resolved;
    }

    @ModifyVariable(
            method = "onSpecificCooldownStarted",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private int goeticlegacy$specificCooldown(
            int duration,
            Player player,
            ItemStack stack,
            int originalDuration
    ) {
        // The stack-specific path resolves by the stack's m_41720_ item, the same way as the item
        // path.
        int resolved = FocusCooldownResolver.resolve(player, stack.m_41720_(), duration);

        // The changed value is stored in cooldownsSpecific under FocusCooldown.keyOf(stack), not
        // under the item.
        if (resolved != duration) {
            ((FocusCooldown) (Object) this).cooldownsSpecific.put(
                    FocusCooldown.keyOf(stack),
                    new FocusCooldown.CooldownInstance(resolved)
            );
        }

        return resolved;
    }
}
