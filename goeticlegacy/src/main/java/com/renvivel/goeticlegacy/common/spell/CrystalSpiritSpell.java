/*
 * Summons a random number of player-owned earth spirits at scattered points around the caster. The
 * staff level and a coin flip pick the count, which is then cut to the room left under the
 * per-player limit. Potency gives each spirit a capped buff level, and wearing both accessory
 * pieces enables an enhanced variant. Placement samples random points in a disc and rejects any
 * that are too close horizontally to a living spirit, including spirits just placed in the same
 * cast.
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

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;

public final class CrystalSpiritSpell extends Spell {
    public static final double SUMMON_RADIUS = 24.0D;
    public static final double MIN_SUMMON_SPACING = 10.0D;
    private static final int PLACEMENT_ATTEMPTS = 64;

    @Override
    public int defaultSoulCost() {
        return Config.read(Config.FOCI.crystalSpiritSoulCost);
    }

    @Override
    public int defaultCastDuration() {
        return Config.read(Config.FOCI.crystalSpiritCastTicks);
    }

    @Override
    public int defaultSpellCooldown() {
        return Config.read(Config.FOCI.crystalSpiritCooldownTicks);
    }

    @Override
    public SpellType getSpellType() {
        return SpellType.GEOMANCY;
    }

    public SoundEvent CastingSound() {
        return ModSounds.PREPARE_SUMMON.get();
    }

    public List<Enchantment> acceptedEnchantments() {
        return List.of(ModEnchantments.POTENCY.get());
    }

    /**
     * The staff level is clamped to 0 to 2, so level 5 uses the tier 2 count; the high roll only
     * matters for tiers 0 and 1.
     */
    public static int count(int staffLevel, boolean highRoll) {
        return switch (Mth.m_14045_(staffLevel, 0, 2)) {
            case 0 -> Config.read(highRoll ? Config.FOCI.crystalSpiritTier0HighCount
                    : Config.FOCI.crystalSpiritTier0LowCount);
            case 1 -> Config.read(highRoll ? Config.FOCI.crystalSpiritTier1HighCount
                    : Config.FOCI.crystalSpiritTier1LowCount);
            default -> Config.read(Config.FOCI.crystalSpiritTier2Count);
        };
    }

    public static int buffLevel(int potency) {
        // The sum is worked out in long so a large per-potency value cannot overflow before the
        // cap; with base 1, per-potency 2 and potency 3 it is 7, unless the max level is lower.
        long level = (long) Config.read(Config.FOCI.crystalSpiritBaseLevel)
                + (long) Config.read(Config.FOCI.crystalSpiritLevelPerPotency) * Math.max(0, potency);
        return (int) Math.min(Config.read(Config.FOCI.crystalSpiritMaxLevel), level);
    }

    @Override
    public boolean conditionsMet(ServerLevel world, LivingEntity caster) {
        if (!(caster instanceof Player player)) {
            return false;
        }
        int limit = Config.read(Config.ENTITIES.playerCrystalSpiritSummonLimit);
        // Summoning is refused once the count reaches the limit, so a limit of 0 blocks every cast
        // with the limit message.
        if (activeCount(world, player) >= limit) {
            player.m_5661_(Component.m_237115_("info.goety.summon.limit"), true);
            return false;
        }
        return super.conditionsMet(world, caster);
    }

    /**
     * Counts spirits across the whole level, not only nearby ones, and only living, non-removed
     * player spirits in the LIVE state whose owner id matches this player's UUID.
     */
    private static int activeCount(ServerLevel world, Player player) {
        int count = 0;
        for (Entity entity : world.m_8583_()) {
            if (!(entity instanceof EarthSpiritEntity spirit)) {
                continue;
            }
            if (spirit.m_6084_() && !spirit.m_213877_() && spirit.isPlayerSpirit()
                    && spirit.ownerId().filter(player.m_20148_()::equals).isPresent()
                    && spirit.lifecycleState() == EarthSpiritLifecycle.State.LIVE) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat spellStat) {
        if (!(caster instanceof Player player)) {
            return;
        }
        int staffLevel = AxisStaffEnhancement.getStaffLevel(staff);
        int count = count(staffLevel, world.f_46441_.m_188499_());
        int limit = Config.read(Config.ENTITIES.playerCrystalSpiritSummonLimit);
        // SpellResult repeats the limit test because the number of active spirits can change
        // between the check and the result.
        if (limit <= 0) {
            return;
        }
        int active = activeCount(world, player);
        // The rolled count is cut to the free room; with a limit of 5, three active and a roll of
        // 4, only 2 are summoned.
        count = Math.min(count, Math.max(0, limit - active));
        if (count <= 0) {
            return;
        }
        int buffLevel = buffLevel(CrystallizationSpell.potency(caster, spellStat));
        boolean arcaneEnhanced = SageAccessoryRules.hasLaurel(player) && SageAccessoryRules.hasRobe(player);
        // Starts from every living LIVE spirit near the player, whatever its owner, using a box 10
        // blocks wider than the summon radius so spirits just outside the disc still enforce
        // spacing.
        List<Vec3> occupied = new ArrayList<>(world.m_6443_(EarthSpiritEntity.class,
                        player.m_20191_().m_82400_(SUMMON_RADIUS + 10.0D),
                        spirit -> spirit.m_6084_() && spirit.lifecycleState() == EarthSpiritLifecycle.State.LIVE)
                .stream()
                .map(Entity::m_20182_)
                .toList());
        int summoned = 0;
        for (int i = 0; i < count; i++) {
            // Each spirit gets up to 64 random tries; if all of them are rejected or fail to
            // spawn, that spirit is dropped and the next one starts.
            for (int attempt = 0; attempt < PLACEMENT_ATTEMPTS; attempt++) {
                double angle = world.f_46441_.m_188500_() * Math.PI * 2.0D;
                // Taking the square root of a uniform sample spreads points evenly over the disc's
                // area instead of bunching them near the player.
                double radius = SUMMON_RADIUS * Math.sqrt(world.f_46441_.m_188500_());
                Vec3 candidate = player.m_20182_().m_82520_(Math.cos(angle) * radius,
                        0.3D + world.f_46441_.m_188500_(), Math.sin(angle) * radius);
                if (!separated(candidate, occupied)) {
                    continue;
                }
                EarthSpiritEntity spirit = EarthSpiritEntity.spawnForPlayer(world, player, candidate, buffLevel,
                        arcaneEnhanced);
                if (spirit == null) {
                    continue;
                }
                // Each new spirit is added to the occupied list, so later spirits in the same cast
                // keep their distance from it.
                occupied.add(spirit.m_20182_());
                ServerParticles.summonUndeadParticles(world, spirit, 181 / 255f, 101 / 255f, 239 / 255f,
                        0xB565EF, 0xE0B2FF);
                summoned++;
                break;
            }
        }
        // The sound plays only when at least one spirit was actually placed.
        if (summoned > 0) {
            world.m_5594_(null, player.m_20183_(), ModSounds.SUMMON_SPELL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Compares squared horizontal distance with the squared spacing, so no square root is needed
     * and height is ignored; points 6 and 8 apart on X and Z are exactly 10 apart and pass.
     */
    private static boolean separated(Vec3 candidate, List<Vec3> occupied) {
        for (Vec3 position : occupied) {
            double dx = candidate.f_82479_ - position.f_82479_;
            double dz = candidate.f_82481_ - position.f_82481_;
            if (dx * dx + dz * dz < MIN_SUMMON_SPACING * MIN_SUMMON_SPACING) {
                return false;
            }
        }
        return true;
    }
}
