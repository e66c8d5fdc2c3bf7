/*
 * Two hooks edit the stack that AddonEventHandler's onEntityHurt and onEntityDamage receive from
 * findBookInBag. In the cases each hook checks, it returns ItemStack.f_41583_ in place of the book
 * that was found, and in every other case the found stack passes through.
 */
package com.renvivel.goeticlegacy.mixin.enigmaticaddons;

import auviotre.enigmatic.addon.registries.EnigmaticAddonDamageTypes;

import com.aizistral.enigmaticlegacy.registries.EnigmaticItems;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/// Hides The Twist / The Infinitum found by `findBookInBag` from EnigmaticAddons'
/// hurt and damage handlers when the attacking player already holds the same
/// book in the main hand.
@Pseudo
@Mixin(targets = "auviotre.enigmatic.addon.handlers.AddonEventHandler", remap = false)
public abstract class GoldenBookCombatMixin {

    /**
     * Mixin passes the target's LivingHurtEvent parameter after the original value, which lets the
     * handler inspect that event's damage source.
     */
    @ModifyExpressionValue(
        method = "onEntityHurt",
        at = @At(
            value = "INVOKE",
            target = "Lauviotre/enigmatic/addon/handlers/SuperAddonHandler;findBookInBag(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/Item;)Lnet/minecraft/world/item/ItemStack;"
        ),
        remap = false
    )
    private ItemStack goetic$uniqueBookDamage(ItemStack original, LivingHurtEvent event) {
        DamageSource source = event.getSource();
        // Empty results, and sources whose m_7640_ is not a Player, come back as they were.
        if (original.m_41619_() || !(source.m_7640_() instanceof Player player)) {
            return original;
        }
        // The source qualifies when it is of type DamageTypes.f_268464_. It also qualifies when it
        // is FALSE_JUSTICE and the player is a ServerPlayer; a plain Player with FALSE_JUSTICE
        // does not.
        boolean uniqueSource = source.m_276093_(DamageTypes.f_268464_)
            || player instanceof ServerPlayer && source.m_276093_(EnigmaticAddonDamageTypes.FALSE_JUSTICE);
        // All three checks must hold. Example: THE_TWIST is in the bag and also in the main hand,
        // and the source is FALSE_JUSTICE from a ServerPlayer, so the result is empty. Under any
        // other damage type, the bag copy is returned.
        if (player.m_21205_().m_150930_(original.m_41720_())
            && (original.m_150930_(EnigmaticItems.THE_TWIST) || original.m_150930_(EnigmaticItems.THE_INFINITUM))
            && uniqueSource) {
            return ItemStack.f_41583_;
        }
        return original;
    }

    /**
     * Unlike the hurt hook, this one checks no damage type and cares only about THE_INFINITUM.
     */
    @ModifyExpressionValue(
        method = "onEntityDamage",
        at = @At(
            value = "INVOKE",
            target = "Lauviotre/enigmatic/addon/handlers/SuperAddonHandler;findBookInBag(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/Item;)Lnet/minecraft/world/item/ItemStack;"
        ),
        remap = false
    )
    private ItemStack goetic$uniqueBookLifesteal(ItemStack original, LivingDamageEvent event) {
        // The found stack must be THE_INFINITUM, the source entity a Player with
        // m_9236_().f_46443_ false, and that player's main hand also THE_INFINITUM.
        if (original.m_150930_(EnigmaticItems.THE_INFINITUM)
            && event.getSource().m_7640_() instanceof Player player
            && !player.m_9236_().f_46443_
            && player.m_21205_().m_150930_(EnigmaticItems.THE_INFINITUM)) {
            return ItemStack.f_41583_;
        }
        return original;
    }
}
