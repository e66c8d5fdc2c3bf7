/*
 * Adds eruption rules to DarkWand in three places: the tooltip cooldown, the cast gate, and
 * MagicResults. The tooltip cooldown comes from AxisEruptionCasting when an eruption applies;
 * otherwise the spell's own cooldown is passed through FocusCooldownResolver. cannotCast adds a
 * server-side placement check to the usual spell-condition and cooldown checks, and a refusal
 * sends the player a message. MagicResults is left alone for other spells, non-players and
 * non-server worlds. For a player's eruption, it runs the original only after the eruption cast
 * succeeds.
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
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.attribute.FocusCooldownResolver;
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
    @WrapOperation(method = "appendHoverText", at = @At(value = "INVOKE",
            target = "Lcom/Polarice3/Goety/api/magic/ISpell;spellCooldown(Lnet/minecraft/world/entity/LivingEntity;)I", remap = false))
    private int axis$tooltipCooldown(ISpell spell, LivingEntity sourceIn, Operation<Integer> original,
                                     ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
        // The eruption cooldown shown here bypasses FocusCooldownResolver entirely. Both branches
        // get the focus item from IWand.getFocus.
        if (AxisEruptionCasting.applies(spell, sourceIn, stack)) return AxisEruptionCasting.displayedCooldown(sourceIn, IWand.getFocus(stack).m_41720_());
        return FocusCooldownResolver.resolve(sourceIn, IWand.getFocus(stack).m_41720_(), original.call(spell, sourceIn));
    }

    /**
     * Returns true (cast blocked) in these cases: the spell's conditions fail on a server, the
     * wand is on cooldown, or an applicable eruption cannot start. The eruption check runs only on
     * a ServerLevel, so clients never run it.
     */
    public boolean cannotCast(LivingEntity caster, ItemStack staff, ISpell spell) {
        boolean upstream = caster.m_9236_() instanceof ServerLevel level && spell != null && !spell.conditionsMet(level, caster);
        if (upstream || isOnCooldown(caster, staff)) return true;
        if (caster.m_9236_() instanceof ServerLevel level && AxisEruptionCasting.applies(spell, caster, staff)) {
            // preflightPlacement is true only while m_21252_ is 0 or 1; a value of 2 or more
            // passes false.
            boolean preflightPlacement = caster.m_21252_() <= 1;
            if (!AxisEruptionService.canStartCast((EruptionSpell) spell, level, caster,
                    WandUtil.getStats(caster, spell), preflightPlacement)) {
                // The failure message is sent before returning true, so the player learns why the
                // cast was refused.
                axis$failure(level, caster);
                return true;
            }
        }
        return false;
    }

    @Unique
    private static void axis$failure(ServerLevel level, LivingEntity caster) {
        if (caster instanceof Player player) {
            boolean full = AxisTurretLedger.get(level).count(caster.m_20148_(), level.m_46467_())
                    >= Config.read(VolcanoConfig.PLAYER_LIMIT);
            player.m_5661_(Component.m_237115_(full
                    ? "message.goeticlegacy.volcano.limit" : "message.goeticlegacy.volcano.placement"), true);
        }
    }

    @WrapMethod(method = "MagicResults(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;Lcom/Polarice3/Goety/api/magic/ISpell;)V", remap = false)
    private void axis$commitBeforeCharge(ItemStack staff, Level world, LivingEntity caster, ISpell spell,
                                         Operation<Void> original) {
        // Any case that isn't a player casting an applicable eruption on a server runs the
        // original MagicResults unchanged.
        if (!(world instanceof ServerLevel level) || !(caster instanceof Player player) ||
                !AxisEruptionCasting.applies(spell, caster, staff)) {
            original.call(staff, world, caster, spell);
            return;
        }
        IWand wand = (IWand) this;
        // A staff with a null m_41783_, or a wand on cooldown, returns here without calling the
        // original, so nothing happens.
        if (staff.m_41783_() == null || wand.isOnCooldown(caster, staff)) return;
        // When m_7500_ is false and getSoulsAmount rejects the SoulUse cost, the cast goes to the
        // original unchanged and no eruption is attempted.
        if (!player.m_7500_() && !SEHelper.getSoulsAmount(player, wand.SoulUse(caster, staff))) {
            original.call(staff, world, caster, spell);
            return;
        }
        SpellStat stats = WandUtil.getStats(caster, spell);
        // try-with-resources closes the attempt on every path, even if dispatchResult throws.
        try (AxisEruptionCasting.CastAttempt attempt = AxisEruptionCasting.beginCast(spell, level, caster, staff)) {
            AxisEruptionCasting.dispatchResult(spell, level, caster, staff, stats);
            // The original runs only after a successful attempt, and AxisOrbCasting.discharged
            // runs just before it. An attempt that was made but failed shows the failure message.
            // If neither flag is set, nothing further happens.
            if (attempt.successful()) {
                AxisOrbCasting.discharged(caster, staff, spell);
                original.call(staff, world, caster, spell);
            } else if (attempt.attempted()) {
                axis$failure(level, caster);
            }
        }
    }
}
