/*
 * Geomancy spell that grants its caster a focus buff through GeomancyStatusService. The buff tier
 * comes from the staff level, and the buff level and duration come from potency. potency and
 * resolve are package-level helpers, and CrystalSpiritSpell reuses potency, so both spells read
 * the same potency total.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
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

/**
 * 크리스탈라이징. 시전자에게 지오맨시 포커스 버프를 부여한다.
 *
 * 스태프 등급은 버프 티어(0~2)만 정한다.
 * 잠재력 사다리 — 홀수 포인트는 레벨을 한 단계(최대 5) 올리고, 나머지
 * 포인트는 지속을 한 스텝(120틱) 늘린다. 따라서 4포인트는 레벨 3에 지속
 * 2스텝 연장이다. 지속은 2280틱과 설정된 쿨타임보다 1틱 짧은 값을 넘지 않는다.
 */
public final class CrystallizationSpell extends Spell {
    public static final int SOUL_COST = 256;
    public static final int CAST_TICKS = 40;
    public static final int COOLDOWN_TICKS = 2_400;
    public static final int BASE_DURATION_TICKS = 1_800;
    public static final int DURATION_STEP_TICKS = 6 * 20;
    public static final int MAX_DURATION_TICKS = 2_280;
    public static final int MAX_LEVEL = 5;

    @Override public int defaultSoulCost() { return Config.read(Config.FOCI.crystallizationSoulCost); }
    @Override public int defaultCastDuration() { return Config.read(Config.FOCI.crystallizationCastTicks); }
    @Override public int defaultSpellCooldown() { return Config.read(Config.FOCI.crystallizationCooldownTicks); }
    @Override public SpellType getSpellType() { return SpellType.GEOMANCY; }
    public SoundEvent CastingSound() { return SoundEvents.f_144243_; }
    public List<Enchantment> acceptedEnchantments() { return List.of(ModEnchantments.POTENCY.get()); }

    @Override
    public void SpellResult(ServerLevel level, LivingEntity caster, ItemStack wand, SpellStat stats) {
        if (!(caster instanceof Player player)) return;
        int tier = focusTier(AxisStaffEnhancement.getStaffLevel(wand));
        Resolution resolution = resolve(potency(caster, stats));
        // The sound plays only when grantFocusBuff reports success.
        if (GeomancyStatusService.grantFocusBuff(player, tier,
                resolution.level(), resolution.durationTicks())) {
            playSound(level, caster, 1.0f, 1.0f);
        }
    }

    static int focusTier(int staffTier) { return Mth.m_14045_(staffTier, 0, 2); }

    /**
     * Spell stat potency plus the focus potency level when the focus is enchanted; a negative
     * total is raised to 0.
     */
    static int potency(LivingEntity caster, SpellStat stats) {
        int level = stats.getPotency();
        if (WandUtil.enchantedFocus(caster)) level += WandUtil.getPotencyLevel(caster);
        return Math.max(0, level);
    }

    /**
     * Level starts at 1, so odd points 1, 3, 5 and 7 reach level 5, and after that every point
     * adds a step. Potency 9 gives level 5 with five steps (points 2, 4, 6, 8 and 9); potency 0
     * gives level 1 with no steps.
     */
    static Resolution resolve(int potency) {
        int level = 1;
        int durationSteps = 0;
        for (int point = 1; point <= potency; point++) {
            if (point % 2 == 1 && level < MAX_LEVEL) {
                level++;
            } else {
                durationSteps++;
            }
        }
        return new Resolution(level, duration(durationSteps));
    }

    static int duration(int steps) {
        // Five steps give 1800 + 600 = 2400 ticks, which the MAX_DURATION_TICKS cap lowers to
        // 2280; a configured cooldown of 1500 would lower any result to 1499.
        long duration = BASE_DURATION_TICKS + (long) steps * DURATION_STEP_TICKS;
        // Kept one tick below the configured cooldown and capped at MAX_DURATION_TICKS.
        return (int) Math.min(
                Config.read(Config.FOCI.crystallizationCooldownTicks) - 1L,
                Math.min(MAX_DURATION_TICKS, duration));
    }

    /**
     * Output of resolve: the buff level and the final duration in ticks after both caps.
     */
    record Resolution(int level, int durationTicks) {}
}
