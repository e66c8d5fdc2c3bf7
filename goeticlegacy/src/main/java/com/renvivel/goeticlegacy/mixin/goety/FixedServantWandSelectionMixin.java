/*
 * Changes two checks inside DarkWand.onLeftClickEntity, CallFocus.hasSummon and
 * TroopFocus.hasSummonType. Each is forced true when the clicked target is a
 * SageArcaneTowerNodeEntity or is accepted by CoreGuards.marked. Each original result is computed
 * first and kept when it is already true, so the wrapper can only turn false into true. The code
 * that reads these checks then takes the has-summon branch for such targets.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DarkWand.class)
public abstract class FixedServantWandSelectionMixin {
    @ModifyExpressionValue(method = "onLeftClickEntity", at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/items/magic/CallFocus;hasSummon(Lnet/minecraft/world/item/ItemStack;)Z"), remap = false, require = 1)
    private boolean goeticlegacy$skipCallSelection(
            boolean original,
            ItemStack wand,
            Player player,
            Entity target) {
        // Example: hasSummon returns false and the target is a tower node, so this returns true. A
        // true original stays true for any target.
        return original || goeticlegacy$isFixedServant(target);
    }

    @ModifyExpressionValue(method = "onLeftClickEntity", at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/items/magic/TroopFocus;hasSummonType(Lnet/minecraft/world/item/ItemStack;)Z"), remap = false, require = 1)
    private boolean goeticlegacy$skipTroopSelection(
            boolean original,
            ItemStack wand,
            Player player,
            Entity target) {
        // Same rule for the troop check. The target is only consulted when the original result is
        // false.
        return original || goeticlegacy$isFixedServant(target);
    }

    /**
     * One predicate serves both wrappers, with the same target test that CoreCallFocusMixin and
     * CoreTroopFocusMixin apply.
     */
    @Unique
    private static boolean goeticlegacy$isFixedServant(Entity target) {
        return target instanceof SageArcaneTowerNodeEntity
                || CoreGuards.marked(target);
    }
}
