/*
 * Geomancy spell that scatters earth spirits around the caster. count sets how many from the staff
 * level and a random roll, buffLevel turns potency into the spirits' buff level, and the arcane
 * flag is set only when the player has both the laurel and the robe. Each spirit gets up to
 * PLACEMENT_ATTEMPTS random points in a disc of SUMMON_RADIUS. A point is used only if it is at
 * least MIN_SUMMON_SPACING away horizontally from nearby live spirits and from spirits placed
 * earlier in this cast.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritLifecycle;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.common.particle.ServerParticles;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;

public final class CrystalSpiritSpell extends Spell {
    public static final double SUMMON_RADIUS = 24.0D;
    public static final double MIN_SUMMON_SPACING = 10.0D;
    private static final int PLACEMENT_ATTEMPTS = 64;

    @Override public int defaultSoulCost() { return Config.read(Config.FOCI.crystalSpiritSoulCost); }
    @Override public int defaultCastDuration() { return Config.read(Config.FOCI.crystalSpiritCastTicks); }
    @Override public int defaultSpellCooldown() { return Config.read(Config.FOCI.crystalSpiritCooldownTicks); }
    @Override public SpellType getSpellType() { return SpellType.GEOMANCY; }
    public SoundEvent CastingSound() { return ModSounds.PREPARE_SUMMON.get(); }
    public List<Enchantment> acceptedEnchantments() { return List.of(ModEnchantments.POTENCY.get()); }
    /**
     * Cases 0 and 1 pick the high or low configured count by highRoll; the default case reads a
     * single tier-2 count that ignores the roll.
     */
    public static int count(int tier, boolean highRoll) {
        return switch (Mth.m_14045_(tier, 0, 2)) {
            case 0 -> Config.read(highRoll
                    ? Config.FOCI.crystalSpiritTier0HighCount : Config.FOCI.crystalSpiritTier0LowCount);
            case 1 -> Config.read(highRoll
                    ? Config.FOCI.crystalSpiritTier1HighCount : Config.FOCI.crystalSpiritTier1LowCount);
            default -> Config.read(Config.FOCI.crystalSpiritTier2Count);
        };
    }

    /**
     * Computed in a long so a large potency cannot overflow before the cap; negative potency
     * counts as 0. With a base of 1, 2 per potency and a maximum of 5, potency 3 gives 7 and
     * returns 5.
     */
    public static int buffLevel(int potency) {
        long level = Config.read(Config.FOCI.crystalSpiritBaseLevel)
                + (long) Config.read(Config.FOCI.crystalSpiritLevelPerPotency) * Math.max(0, potency);
        return (int) Math.min(Config.read(Config.FOCI.crystalSpiritMaxLevel), level);
    }

    @Override
    public void SpellResult(ServerLevel level, LivingEntity caster, ItemStack wand, SpellStat stats) {
        if (!(caster instanceof Player player)) return;
        int tier = AxisStaffEnhancement.getStaffLevel(wand);
        int count = count(tier, level.f_46441_.m_188499_());
        int buff = buffLevel(CrystallizationSpell.potency(caster, stats));
        boolean arcane = SageAccessoryRules.hasLaurel(player) && SageAccessoryRules.hasRobe(player);
        // Seeds the spacing list with live spirits within SUMMON_RADIUS plus MIN_SUMMON_SPACING of
        // the player's box, because a candidate up to 24 blocks out can still come within 10
        // blocks of a spirit 34 blocks away.
        List<Vec3> selected = new ArrayList<>(level.m_6443_(EarthSpiritEntity.class,
                player.m_20191_().m_82400_(SUMMON_RADIUS + MIN_SUMMON_SPACING),
                spirit -> spirit.m_6084_() && spirit.lifecycleState() == EarthSpiritLifecycle.State.LIVE)
                .stream().map(spirit -> spirit.m_20182_()).toList());
        int summoned = 0;
        for (int i = 0; i < count; i++) {
            for (int attempt = 0; attempt < PLACEMENT_ATTEMPTS; attempt++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
                // Taking the square root of the random value spreads points evenly over the disc's
                // area rather than crowding the centre; the height offset lies between 0.3 and 1.3
                // blocks.
                double radius = SUMMON_RADIUS * Math.sqrt(level.f_46441_.m_188500_());
                Vec3 position = player.m_20182_().m_82520_(Math.cos(angle) * radius,
                        0.3D + level.f_46441_.m_188500_(), Math.sin(angle) * radius);
                if (!separated(position, selected)) continue;
                EarthSpiritEntity spirit = EarthSpiritEntity.spawnForPlayer(
                        level, player, position, buff, arcane);
                if (spirit != null) {
                    // The spawned spirit's actual position is recorded, not the candidate. A null
                    // spawn moves on to the next attempt, and after 64 failed attempts that spirit
                    // is skipped.
                    selected.add(spirit.m_20182_());
                    ServerParticles.summonUndeadParticles(level, spirit,
                            0.70980394f, 0.39607844f, 0.9372549f, 0xB565EF, 0xE0B2FF);
                    summoned++;
                    break;
                }
            }
        }
        // The summon sound plays once per cast, and only if at least one spirit spawned.
        if (summoned > 0) level.m_5594_(null, player.m_20183_(),
                ModSounds.SUMMON_SPELL.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    private static boolean separated(Vec3 candidate, List<Vec3> selected) {
        for (Vec3 occupied : selected) {
            double dx = candidate.f_82479_ - occupied.f_82479_;
            double dz = candidate.f_82481_ - occupied.f_82481_;
            // Only squared horizontal distance is compared: dx 6 and dz 7 give 85, which is under
            // 100, so the candidate is rejected whatever its height.
            if (dx * dx + dz * dz < MIN_SUMMON_SPACING * MIN_SUMMON_SPACING) return false;
        }
        return true;
    }
}
