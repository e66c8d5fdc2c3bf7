/*
 * Lets a server player summon or dismiss arcane towers through the currently active prefab job
 * runtime. The precondition and the effect both depend on that runtime being present and belonging
 * to this server, so a cast does nothing without it. Sneaking switches the cast to dismissing the
 * player's towers. A normal cast sends the staff level and a clamped potency to the runtime's
 * player tower service, which does the placement.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.SummonSpell;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public class ArcaneTowerSpell extends SummonSpell {
    @Override
    public int defaultSoulCost() {
        return Config.read(Config.FOCI.arcaneTowerSoulCost);
    }

    @Override
    public int defaultCastDuration() {
        return Config.read(Config.FOCI.arcaneTowerCastTicks);
    }

    @Override
    public int defaultSpellCooldown() {
        return Config.read(Config.FOCI.arcaneTowerCooldownTicks);
    }

    public int SummonDownDuration() {
        return 0;
    }

    @Override
    public SpellType getSpellType() {
        return SpellType.GEOMANCY;
    }

    public SoundEvent CastingSound() {
        return SoundEvents.f_12288_;
    }

    public List<Enchantment> acceptedEnchantments() {
        return List.of(ModEnchantments.POTENCY.get());
    }

    public int summonLimit() {
        return Config.read(Config.ENTITIES.playerTowerSummonLimit);
    }

    /**
     * Only tower nodes with the CORE role match, so one tower counts once however many nodes it
     * has.
     */
    public Predicate<LivingEntity> summonPredicate() {
        return helper -> helper instanceof SageArcaneTowerNodeEntity tower
                && tower.role() == SageArcaneTowerNodeEntity.Role.CORE;
    }

    @Override
    public boolean conditionsMet(ServerLevel world, LivingEntity caster) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // Sneaking skips the capacity test so a player at the limit can still cast to dismiss,
        // while a normal cast needs used capacity below the configured limit.
        return caster instanceof ServerPlayer player && runtime != null
                && runtime.arcaneTowers().belongsTo(world.m_7654_())
                && (isShifting(caster) || runtime.arcaneTowers().players().capacityUsed(player) < this.summonLimit())
                && super.conditionsMet(world, caster);
    }

    @Override
    public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat spellStat) {
        if (!(caster instanceof ServerPlayer player)) {
            return;
        }
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // SpellResult checks the runtime again because it may have changed since conditionsMet
        // ran.
        if (runtime == null || !runtime.arcaneTowers().belongsTo(world.m_7654_())) {
            return;
        }
        if (isShifting(caster)) {
            runtime.arcaneTowers().players().dismiss(player);
            return;
        }
        // Potency from an enchanted focus adds to the spell stat, and the sum is clamped to 0 to
        // 15; for example, 14 plus 3 gives 17, which is sent as 15.
        long potency = spellStat.getPotency();
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
        }
        runtime.arcaneTowers().players().summon(player, AxisStaffEnhancement.getStaffLevel(staff), (int) Math.max(0, Math.min(15, potency)));
    }

    public void teleportServants(LivingEntity owner, Entity servant) {
    }
}
