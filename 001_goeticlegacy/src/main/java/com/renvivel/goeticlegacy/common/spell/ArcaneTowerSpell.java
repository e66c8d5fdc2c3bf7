/*
 * Sets up a geomancy summon spell that hands all of its work to the arcane tower player manager of
 * the active PrefabJobRuntime. conditionsMet allows a cast only for a server player, with a
 * runtime present whose arcaneTowers().belongsTo accepts world.m_7654_(), and only while the
 * player is shifting or has used less than summonLimit of capacity. SpellResult checks the player
 * and runtime again, then a shifting cast dismisses the player's towers and any other cast summons
 * them.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.SummonSpell;
import com.Polarice3.Goety.utils.WandUtil;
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
        return 256;
    }

    @Override
    public int defaultCastDuration() {
        return 10;
    }

    @Override
    public int defaultSpellCooldown() {
        // 30 * 60 gives a cooldown of 1800, in the same units as the cast duration of 10.
        return 30 * 60;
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

    /**
     * Four is compared against capacityUsed in conditionsMet. A shifting cast skips this check, so
     * a player at full capacity can still dismiss.
     */
    public int summonLimit() {
        return 4;
    }

    /**
     * Only tower nodes whose role is CORE match, so nodes with any other role are not matched by
     * this predicate.
     */
    public Predicate<LivingEntity> summonPredicate() {
        return entity -> entity instanceof SageArcaneTowerNodeEntity tower
                && tower.role() == SageArcaneTowerNodeEntity.Role.CORE;
    }

    @Override
    public boolean conditionsMet(ServerLevel world, LivingEntity caster) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // The runtime null check comes before any use of arcaneTowers(). super.conditionsMet runs
        // last, only after every tower-specific check has passed.
        return caster instanceof ServerPlayer player
                && runtime != null
                && runtime.arcaneTowers().belongsTo(world.m_7654_())
                && (isShifting(caster) || runtime.arcaneTowers().players().capacityUsed(player) < summonLimit())
                && super.conditionsMet(world, caster);
    }

    @Override
    public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat stats) {
        if (!(caster instanceof ServerPlayer player)) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // The runtime is fetched again here rather than carried over from conditionsMet, so a null
        // or non-matching runtime simply ends the cast with no effect.
        if (runtime == null || !runtime.arcaneTowers().belongsTo(world.m_7654_())) return;
        if (isShifting(caster)) {
            runtime.arcaneTowers().players().dismiss(player);
            return;
        }
        long potency = stats.getPotency();
        if (WandUtil.enchantedFocus(caster)) potency += WandUtil.getPotencyLevel(caster);
        // Potency is clamped to 0..15 before the int cast. For example, stat potency 12 plus focus
        // level 5 gives 17, which is passed as 15, and a negative total is passed as 0.
        runtime.arcaneTowers().players().summon(player, AxisStaffEnhancement.getStaffLevel(staff), (int) Math.max(0L, Math.min(15L, potency)));
    }

    /**
     * The body is empty, so calls made for this spell's summons do nothing.
     */
    public void teleportServants(LivingEntity player, Entity entity) {
    }
}
