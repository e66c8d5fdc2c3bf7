/*
 * Geomancy summon spell that hands arcane tower work to the active PrefabJobRuntime. A sneaking
 * cast dismisses the player's towers, and any other cast summons with the staff level and a
 * potency clamped to 0–15. Costs and timings come from Config. conditionsMet and SpellResult both
 * require a ServerPlayer, an active runtime and a tower registry whose belongsTo check accepts the
 * level's value.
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
    @Override public int defaultSoulCost() { return Config.read(Config.FOCI.arcaneTowerSoulCost); }
    @Override public int defaultCastDuration() { return Config.read(Config.FOCI.arcaneTowerCastTicks); }
    @Override public int defaultSpellCooldown() { return Config.read(Config.FOCI.arcaneTowerCooldownTicks); }
    public int SummonDownDuration() { return 0; }
    @Override public SpellType getSpellType() { return SpellType.GEOMANCY; }
    public SoundEvent CastingSound() { return SoundEvents.f_12288_; }
    public List<Enchantment> acceptedEnchantments() { return List.of(ModEnchantments.POTENCY.get()); }
    /**
     * conditionsMet compares this cap with capacityUsed, so once four are counted a non-sneaking
     * cast is refused; sneaking casts skip the cap because they only dismiss.
     */
    public int summonLimit() {
        return 4;
    }
    /**
     * Only CORE-role tower nodes count as this spell's summons; nodes with any other role are
     * ignored.
     */
    public Predicate<LivingEntity> summonPredicate() {
        return entity -> entity instanceof SageArcaneTowerNodeEntity tower
                && tower.role() == SageArcaneTowerNodeEntity.Role.CORE;
    }

    @Override
    public boolean conditionsMet(ServerLevel level, LivingEntity caster) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        return caster instanceof ServerPlayer player && runtime != null
                && runtime.arcaneTowers().belongsTo(level.m_7654_())
                && (isShifting(caster) || runtime.arcaneTowers().players().capacityUsed(player) < summonLimit())
                && super.conditionsMet(level, caster);
    }

    @Override
    public void SpellResult(
            ServerLevel level, LivingEntity caster, ItemStack wand, SpellStat stats) {
        if (!(caster instanceof ServerPlayer player)) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // SpellResult repeats the runtime and belongsTo checks itself and returns with no effect
        // if either fails.
        if (runtime == null || !runtime.arcaneTowers().belongsTo(level.m_7654_())) return;
        if (isShifting(caster)) {
            runtime.arcaneTowers().players().dismiss(player);
            return;
        }
        // Potency is summed in a long and clamped, so stat potency 12 plus an enchanted focus
        // level of 5 gives 17 and then 15, while a negative total becomes 0.
        long potency = stats.getPotency();
        if (WandUtil.enchantedFocus(caster)) potency += WandUtil.getPotencyLevel(caster);
        runtime.arcaneTowers().players().summon(player, AxisStaffEnhancement.getStaffLevel(wand),
                (int) Math.max(0, Math.min(15, potency)));
    }

    public void teleportServants(LivingEntity owner, Entity servant) {
        // Tower nodes stay where they were placed, so servant teleporting does nothing here.
    }
}
