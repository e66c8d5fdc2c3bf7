/*
 * Gives a player caster a focus buff through GeomancyStatusService. The tier comes from the staff
 * level, and the buff level and duration come from potency. resolve turns potency into these
 * values and duration caps the time. potency is also used by CrystalSpiritSpell.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusService;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class CrystallizationSpell extends Spell {
    public static final int SOUL_COST = 256, CAST_TICKS = 40, COOLDOWN_TICKS = 2400;
    /**
     * Duration is 1800 plus 120 per step, capped at 2280, so only the first four steps have any
     * effect.
     */
    public static final int BASE_DURATION_TICKS = 1800, DURATION_STEP_TICKS = 120, MAX_DURATION_TICKS = 2280;
    public static final int MAX_LEVEL = 5;

    @Override public int defaultSoulCost() { return SOUL_COST; }
    @Override public int defaultCastDuration() { return CAST_TICKS; }
    @Override public int defaultSpellCooldown() { return COOLDOWN_TICKS; }
    @Override public SpellType getSpellType() { return SpellType.GEOMANCY; }
    public SoundEvent CastingSound() { return SoundEvents.f_144243_; }
    public List<Enchantment> acceptedEnchantments() {
        return List.of(ModEnchantments.POTENCY.get());
    }

    static int focusTier(int staffLevel) { return Mth.m_14045_(staffLevel, 0, 2); }

    /**
     * The focus potency level is added only when WandUtil.enchantedFocus holds. The total is
     * floored at 0, which keeps resolve's loop from running on negative input.
     */
    static int potency(LivingEntity caster, SpellStat stats) {
        int total = stats.getPotency();
        if (WandUtil.enchantedFocus(caster)) {
            total += WandUtil.getPotencyLevel(caster);
        }
        return Math.max(0, total);
    }

    /**
     * Odd potency points raise the level until MAX_LEVEL, and every other point adds a duration
     * step. Potency 3 gives level 3 with one step and 1920 ticks. Potency 8 gives level 5 with
     * four steps and 2280 ticks. Beyond 8 every point only adds a step, which the cap ignores.
     */
    static Resolution resolve(int potency) {
        int level = 1, durationSteps = 0;
        for (int index = 1; index <= potency; ++index) {
            if (index % 2 == 1 && level < MAX_LEVEL) level++;
            else durationSteps++;
        }
        return new Resolution(level, duration(durationSteps));
    }

    static int duration(int steps) {
        // The sum is done in long so that a huge step count cannot overflow before Math.min caps
        // it.
        return (int) Math.min((long) MAX_DURATION_TICKS, (long) BASE_DURATION_TICKS + (long) steps * DURATION_STEP_TICKS);
    }

    @Override
    public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat stats) {
        if (!(caster instanceof Player player)) return;
        int tier = focusTier(AxisStaffEnhancement.getStaffLevel(staff));
        Resolution resolution = resolve(potency(caster, stats));
        // The sound plays only when grantFocusBuff reports success.
        if (GeomancyStatusService.grantFocusBuff(player, tier, resolution.level(), resolution.durationTicks())) {
            playSound(world, caster, 1.0f, 1.0f);
        }
    }

    /**
     * Pairs the buff level with its duration in ticks, as produced by resolve.
     */
    record Resolution(int level, int durationTicks) {
    }
}
