/*
 * Changes how a DarkWand shows cooldown, decides whether it can cast, and runs a cast whenever
 * AxisEruptionCasting.applies accepts the spell, caster and staff. The tooltip wrapper either
 * shows an eruption-specific cooldown or passes the stock cooldown through FocusCooldownResolver.
 * cannotCast adds a server-side AxisEruptionService.canStartCast check after the usual condition
 * and cooldown checks. The MagicResults wrapper opens a CastAttempt and dispatches the eruption
 * first. Only a successful attempt goes on to AxisOrbCasting.discharged and the wrapped
 * MagicResults. Casts that do not match, or that run off the server or from a non-player, keep the
 * original path.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.EruptionSpell;
import com.Polarice3.Goety.utils.SEHelper;
import com.Polarice3.Goety.utils.WandUtil;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.attribute.FocusCooldownResolver;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionCasting;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionService;
import com.renvivel.goeticlegacy.common.axis.AxisOrbCasting;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DarkWand.class)
public abstract class AxisEruptionWandMixin implements IWand {
    @WrapOperation(
            method = "appendHoverText",
            at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/api/magic/ISpell;spellCooldown(Lnet/minecraft/world/entity/LivingEntity;)I", remap = false))
    private int axis$tooltipCooldown(
            ISpell spell,
            LivingEntity caster,
            Operation<Integer> original,
            ItemStack staff,
            Level world,
            List<Component> tooltip,
            TooltipFlag flag) {
        // The focus is resolved from the staff for this caster before the branch, because both the
        // eruption branch and the FocusCooldownResolver branch need its Item.
        Item focus = WandFocusCompat.resolveFocus(staff, caster).m_41720_();
        // Eruption casts never call the original spellCooldown. Their displayed value comes only
        // from AxisEruptionCasting.displayedCooldown.
        if (AxisEruptionCasting.applies(spell, caster, staff)) {
            return AxisEruptionCasting.displayedCooldown(caster, focus);
        }
        // Other spells keep the stock cooldown as the base value, and FocusCooldownResolver
        // adjusts it for the caster and focus.
        return FocusCooldownResolver.resolve(
                caster,
                focus,
                original.call(spell, caster));
    }

    /**
     * Returns true to block the cast. The checks run from cheapest to most specific, so the
     * eruption pre-check runs only when the general checks pass.
     */
    public boolean cannotCast(LivingEntity caster, ItemStack staff, ISpell spell) {
        // Spell conditions count only on a ServerLevel with a non-null spell. On the client, or
        // with a null spell, this flag stays false, and only the cooldown can block at this step.
        boolean constraints = caster.m_9236_() instanceof ServerLevel level && spell != null
                && !spell.conditionsMet(level, caster);
        if (constraints || isOnCooldown(caster, staff)) {
            return true;
        }

        if (caster.m_9236_() instanceof ServerLevel level
                && AxisEruptionCasting.applies(spell, caster, staff)) {
            SpellStat stats = WandUtil.getStats(caster, spell);
            // preflightPlacement is true only while caster.m_21252_() is 0 or 1, so canStartCast
            // gets a different flag on later ticks of the same use.
            boolean preflightPlacement = caster.m_21252_() <= 1;
            if (!AxisEruptionService.canStartCast(
                    (EruptionSpell) spell, level, caster, stats, preflightPlacement)) {
                // Only players get a failure report, but any caster is blocked by the true return
                // below.
                if (caster instanceof Player player) {
                    AxisEruptionCasting.reportFailure(level, player);
                }
                return true;
            }
        }
        return false;
    }

    @WrapMethod(method = "MagicResults(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;Lcom/Polarice3/Goety/api/magic/ISpell;)V", remap = false)
    private void axis$commitBeforeCharge(
            ItemStack staff,
            Level level,
            LivingEntity caster,
            ISpell spell,
            Operation<Void> original) {
        // The eruption path runs only for a player on a ServerLevel with an applicable spell.
        // Every other case is handed unchanged to the original MagicResults.
        if (!(level instanceof ServerLevel serverLevel)
                || !(caster instanceof Player player)
                || !AxisEruptionCasting.applies(spell, caster, staff)) {
            original.call(staff, level, caster, spell);
            return;
        }

        IWand wand = (IWand) (Object) this;
        // On this path a null result from staff.m_41783_(), or an active cooldown, returns without
        // calling the original at all, so nothing is cast.
        if (staff.m_41783_() == null || wand.isOnCooldown(caster, staff)) {
            return;
        }

        // If the player's m_7500_() is false and the soul check fails, the original MagicResults
        // handles the cast and no eruption attempt is begun.
        if (!player.m_7500_() && !SEHelper.getSoulsAmount(player, wand.SoulUse(caster, staff))) {
            original.call(staff, level, caster, spell);
            return;
        }

        SpellStat stats = WandUtil.getStats(caster, spell);
        // The CastAttempt is opened in try-with-resources, so it is closed even if dispatchResult
        // throws.
        try (AxisEruptionCasting.CastAttempt attempt = AxisEruptionCasting.beginCast(
                spell, serverLevel, caster, staff)) {
            AxisEruptionCasting.dispatchResult(spell, serverLevel, caster, staff, stats);
            // The eruption is dispatched before the wrapped MagicResults runs. A failed attempt
            // never reaches the original call.
            if (attempt.successful()) {
                AxisOrbCasting.discharged(caster, staff, spell);
                original.call(staff, level, caster, spell);
            } else if (attempt.attempted()) {
                AxisEruptionCasting.reportFailure(
                        serverLevel, player);
            }
        }
    }
}
