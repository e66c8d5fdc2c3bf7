/*
 * Adjusts DarkWand for Axis-enhanced eruption casts. The tooltip shows AxisEruptionCasting's
 * cooldown instead of the spell's own. cannotCast adds a start check through AxisEruptionService
 * and reports refusals to players. MagicResults is wrapped so that, for players on a server level,
 * the eruption result is dispatched inside a cast attempt before the original wand logic runs.
 * Casts outside the enhancement take the original paths.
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
import com.renvivel.goeticlegacy.common.axis.AxisEruptionCasting;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionService;
import com.renvivel.goeticlegacy.common.axis.AxisOrbCasting;
import com.renvivel.goeticlegacy.common.axis.AxisTurretLedger;
import com.renvivel.goeticlegacy.config.VolcanoConfig;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DarkWand.class)
public abstract class AxisEruptionWandMixin implements IWand {

    @WrapOperation(
            method = "appendHoverText",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/Polarice3/Goety/api/magic/ISpell;spellCooldown(Lnet/minecraft/world/entity/LivingEntity;)I",
                    remap = false
            )
    )
    private int axis$tooltipCooldown(
            ISpell spell,
            LivingEntity caster,
            Operation<Integer> original,
            ItemStack staff,
            Level level,
            List<Component> tooltip,
            TooltipFlag flags
    ) {
        // The replacement cooldown comes from the caster and the focus item; other spells keep
        // spell.spellCooldown(caster).
        return AxisEruptionCasting.applies(spell, caster, staff)
                ? AxisEruptionCasting.displayedCooldown(caster, IWand.getFocus(staff).m_41720_())
                : original.call(spell, caster);
    }

    @Override
    public boolean cannotCast(LivingEntity caster, ItemStack staff, ISpell spell) {
        // Blocks first on unmet spell conditions, which are checked only on a server level with a
        // non-null spell, or on the staff's cooldown.
        if ((caster.m_9236_() instanceof ServerLevel level
                && spell != null
                && !spell.conditionsMet(level, caster))
                || isOnCooldown(caster, staff)) {
            return true;
        }
        // Client-side calls and spells the enhancement does not cover are allowed through here
        // without the start check.
        if (!(caster.m_9236_() instanceof ServerLevel level)
                || !AxisEruptionCasting.applies(spell, caster, staff)) {
            return false;
        }

        // The placement check is requested only while the caster's m_21252_ value is at most 1,
        // and it is passed to canStartCast as its last argument.
        boolean preflightPlacement = caster.m_21252_() <= 1;
        if (AxisEruptionService.canStartCast(
                (EruptionSpell) spell,
                level,
                caster,
                WandUtil.getStats(caster, spell),
                preflightPlacement
        )) {
            return false;
        }

        // A refused start shows the failure message before blocking the cast.
        axis$failure(level, caster);
        return true;
    }

    @Unique
    private static void axis$failure(ServerLevel level, LivingEntity caster) {
        // Only players are sent a message; other casters fail silently.
        if (caster instanceof Player player) {
            // With PLAYER_LIMIT 3, a ledger count of 3 picks the limit message and a count of 2
            // picks the placement message.
            boolean full = AxisTurretLedger.get(level)
                    .count(caster.m_20148_(), level.m_46467_())
                    >= VolcanoConfig.PLAYER_LIMIT.get();
            player.m_5661_(Component.m_237115_(
                            full
                                    ? "message.goeticlegacy.volcano.limit"
                                    : "message.goeticlegacy.volcano.placement"
                    ),
                    true
            );
        }
    }

    @WrapMethod(
            method = "MagicResults(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;Lcom/Polarice3/Goety/api/magic/ISpell;)V",
            remap = false
    )
    private void axis$commitBeforeCharge(
            ItemStack staff,
            Level world,
            LivingEntity caster,
            ISpell spell,
            Operation<Void> original
    ) {
        // Anything other than a player on a server level with an applicable eruption spell runs
        // the original unchanged.
        if (!(world instanceof ServerLevel level)
                || !(caster instanceof Player player)
                || !AxisEruptionCasting.applies(spell, caster, staff)) {
            original.call(staff, world, caster, spell);
            return;
        }
        IWand wand = this;
        // A null m_41783_ result or an active cooldown ends the call without running the original
        // at all.
        if (staff.m_41783_() == null || wand.isOnCooldown(caster, staff)) {
            return;
        }
        // When m_7500_ is false and the soul check fails, the original runs, so that case is left
        // to it rather than to the eruption path.
        if (!player.m_7500_()
                && !SEHelper.getSoulsAmount(player, wand.SoulUse(caster, staff))) {
            original.call(staff, world, caster, spell);
            return;
        }

        SpellStat stats = WandUtil.getStats(caster, spell);
        // try-with-resources closes the attempt even if dispatchResult throws.
        try (AxisEruptionCasting.CastAttempt attempt = AxisEruptionCasting.beginCast(
                spell, level, caster, staff)) {
            AxisEruptionCasting.dispatchResult(spell, level, caster, staff, stats);
            // The orb discharge and the original wand logic run only after a successful attempt.
            // An attempted but failed cast only shows the failure message, and when no attempt was
            // made nothing further happens.
            if (attempt.successful()) {
                AxisOrbCasting.discharged(caster, staff, spell);
                original.call(staff, world, caster, spell);
            } else if (attempt.attempted()) {
                axis$failure(level, caster);
            }
        }
    }
}
