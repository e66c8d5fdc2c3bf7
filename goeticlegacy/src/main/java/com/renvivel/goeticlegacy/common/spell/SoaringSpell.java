/*
 * Launches the caster along their look direction and shortens the cooldown when potency exceeds a
 * movement cap. SpellResult hands completeCast a launch action and a cooldown action. completeCast
 * sums stat and enchantment potency, runs the launch with potency capped at MOVEMENT_POTENCY_CAP
 * by changing the shared SpellStat and then restoring it, and then passes the cooldown, halved per
 * level above the cap, to SEHelper for players. Potency above the cap therefore buys shorter
 * cooldowns, not more speed.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.SEHelper;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;

public class SoaringSpell extends Spell {
    /**
     * Highest total potency that still adds launch speed; each level above it halves the cooldown.
     */
    private static final int MOVEMENT_POTENCY_CAP = 3;

    @Override
    public int defaultSoulCost() {
        return Config.read(Config.FOCI.timings.soaringFocus.soulCost);
    }

    @Override
    public int defaultCastDuration() {
        return Config.read(Config.FOCI.timings.soaringFocus.castDurationTicks);
    }

    @Override
    public int defaultSpellCooldown() {
        return Config.read(Config.FOCI.timings.soaringFocus.cooldownTicks);
    }

    public SoundEvent CastingSound() {
        return ModSounds.WIND.get();
    }

    @Override
    public SpellType getSpellType() {
        return SpellType.WIND;
    }

    public List<Enchantment> acceptedEnchantments() {
        return List.of(ModEnchantments.POTENCY.get());
    }

    @Override
    public void SpellResult(ServerLevel serverLevel, LivingEntity commander, ItemStack staffStack, SpellStat spellStat) {
        int enchantmentPower = enchantmentPower(commander);
        // Launch runs before the cooldown is computed, and the cooldown is only recorded for
        // Player casters.
        completeCast(spellStat, enchantmentPower, super.spellCooldown(commander),
                () -> launchResult(serverLevel, commander, staffStack, spellStat),
                cooldown -> {
                    if (commander instanceof Player player) {
                        SEHelper.addCooldown(player, ModItems.SOARING_FOCUS.get(), cooldown);
                    }
                });
    }

    private void launchResult(ServerLevel serverLevel, LivingEntity commander, ItemStack staffStack, SpellStat spellStat) {
        // This sum matches totalPotency in withCappedMovementStats, so with the cap in force
        // potency here is exactly 3.
        int potency = spellStat.getPotency();
        if (WandUtil.enchantedFocus(commander)) {
            potency += WandUtil.getPotencyLevel(commander);
        }
        commander.f_19864_ = true;
        commander.m_6853_(false);
        Vec3 lookAngle = commander.m_20154_();
        double speed;
        if (this.rightStaff(staffStack)) {
            // Half a block per tick per potency level; right staff at capped potency 3 gives 4.0,
            // any other staff 3.0.
            speed = 2.5D + potency / 2.0D;
        } else {
            speed = 1.5D + potency / 2.0D;
        }

        // Velocity is set, not added, so any motion the caster had before is replaced by the
        // launch.
        commander.m_20334_(lookAngle.f_82479_ * speed, lookAngle.f_82480_ * speed, lookAngle.f_82481_ * speed);
        commander.f_19812_ = true;
        commander.f_19789_ = 0.0F;
        this.playSound(serverLevel, commander, 2.0F, 1.0F);
    }

    @Override
    public boolean hasCustomCooldown(LivingEntity commander, ItemStack staffStack, ItemStack focusStack, int cooldown) {
        // Reports a custom cooldown for every Player, the same casters for which SpellResult
        // records one through SEHelper.
        return commander instanceof Player;
    }

    private static int enchantmentPower(LivingEntity commander) {
        return WandUtil.enchantedFocus(commander) ? WandUtil.getPotencyLevel(commander) : 0;
    }

    /**
     * The sum is done in long and clamped to int range, so Integer.MAX_VALUE plus 1 stays
     * Integer.MAX_VALUE, not negative.
     */
    static int totalPotency(int attributePotency, int enchantmentPower) {
        return (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long)attributePotency + enchantmentPower));
    }

    static void completeCast(SpellStat spellStat, int enchantmentPower, int upstreamCooldown,
                             Runnable launch, IntConsumer cooldown) {
        int resolvedPotency = totalPotency(spellStat.getPotency(), enchantmentPower);
        withCappedMovementStats(spellStat, enchantmentPower, launch);
        cooldown.accept(reducedCooldown(upstreamCooldown, resolvedPotency));
    }

    // Runs the launch with total potency limited to the movement cap, restoring the stat afterwards.
    static void withCappedMovementStats(SpellStat spellStat, int enchantmentPower, Runnable launch) {
        int totalPotency = totalPotency(spellStat.getPotency(), enchantmentPower);
        if (totalPotency <= MOVEMENT_POTENCY_CAP) {
            launch.run();
            return;
        }
        int originalPotency = spellStat.getPotency();
        // Stat potency is set so that stat plus enchantment power equals the cap; with enchantment
        // power 2, stat potency becomes 1.
        spellStat.setPotency(MOVEMENT_POTENCY_CAP - enchantmentPower);
        try {
            launch.run();
        } finally {
            spellStat.setPotency(originalPotency);
        }
    }

    // Halves the cooldown for each potency level above the movement cap, never going below one tick.
    static int reducedCooldown(int upstreamTicks, int potencyLevel) {
        if (upstreamTicks <= 0 || potencyLevel <= MOVEMENT_POTENCY_CAP) {
            return upstreamTicks;
        }
        // Capped at 31 halvings so scalb stays within a sane range; for example 100 ticks at
        // potency 5 gives 2 excess levels and 25 ticks, and 5 ticks at potency 4 gives ceil(2.5) =
        // 3.
        int excessLevels = Math.min(potencyLevel - MOVEMENT_POTENCY_CAP, 31);
        return Math.max(1, (int)Math.ceil(Math.scalb((double)upstreamTicks, -excessLevels)));
    }
}
