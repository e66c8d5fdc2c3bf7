/*
 * When the Axis shotgun feature is active, replaces the smack stone spell's result with a
 * six-stone volley fired in random order. Three stones are generation-0 mothers with two splits
 * left and three are generation-1 pellets with one. Spell stats and focus enchantments set the
 * launch speed, damage bonus and burn. Each stone receives the shared cast id, a seed and an
 * expiry tick, and is reported to AxisSmackStoneService once it spawns. The service's begin call
 * runs once per cast before any stone exists, and the cast ends with a single sound.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.projectiles.SmackStone;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.axis.AxisSmackStoneService;
import com.renvivel.goeticlegacy.common.axis.AxisStoneCarrier;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Axis Mundi staff shotgun: a single cast fires six stones in shuffled order,
 * three mother stones at generation 0 and three pellets at generation 1.
 */
@Pseudo
@Mixin(targets = "com.Polarice3.Goety.common.magic.spells.geomancy.SmackStoneSpell", remap = false)
public abstract class AxisSmackStoneSpellMixin {
    /**
     * Each stone's aim is offset by a uniform amount within ±8 degrees of yaw and ±5 of pitch; the
     * speed factors scale the launch speed separately for mothers and pellets.
     */
    private static final float SPREAD_YAW = 8F;
    private static final float SPREAD_PITCH = 5F, MOTHER_SPEED = 0.9F, PELLET_SPEED = 0.74F;
    /**
     * Base lifetimes in ticks, scaled by LIFETIME_FACTOR to 125 for mothers and 80 for pellets.
     */
    private static final long MOTHER_LIFE = 50L, PELLET_LIFE = 32L;
    private static final float LAUNCH_SPEED_FACTOR = 1.5F;
    private static final double LIFETIME_FACTOR = 2.5;

    @Inject(method = "SpellResult", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void axis$cast(ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat stats, CallbackInfo ci) {
        if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.SMACK_STONE_SHOTGUN)) {
            return;
        }
        // The original spell body is skipped entirely once the feature is active.
        ci.cancel();
        float velocity = stats.getVelocity();
        int potency = stats.getPotency();
        int burning = stats.getDuration();
        if (WandUtil.enchantedFocus(caster)) {
            // Each velocity enchantment level adds a third: a stat of 1.0 with level 3 becomes
            // 2.0, then 3.0 after LAUNCH_SPEED_FACTOR.
            velocity += WandUtil.getLevels(ModEnchantments.VELOCITY.get(), caster) / 3.0F;
            potency += WandUtil.getPotencyLevel(caster);
            burning += WandUtil.getLevels(ModEnchantments.BURNING.get(), caster);
        }
        float speed = velocity * LAUNCH_SPEED_FACTOR;
        long motherLifetime = (long) (MOTHER_LIFE * LIFETIME_FACTOR);
        long pelletLifetime = (long) (PELLET_LIFE * LIFETIME_FACTOR);
        UUID castId = UUID.randomUUID();
        AxisSmackStoneService.begin(level, castId, caster.m_20182_());
        // Fisher–Yates shuffle on the level's random: the firing order changes, but there are
        // always exactly three mothers and three pellets.
        boolean[] mothers = {true, true, true, false, false, false};
        for (int index = mothers.length - 1; index > 0; --index) {
            int swap = level.f_46441_.m_188503_(index + 1);
            boolean temp = mothers[index];
            mothers[index] = mothers[swap];
            mothers[swap] = temp;
        }
        for (boolean mother : mothers) {
            SmackStone stone = new SmackStone(caster, level);
            // A mother gets 80% of the base damage and a pellet 38% (0.80 × 0.475); a base of 10
            // gives 8 and 3.8.
            float base = stone.getDamage() + potency;
            stone.setDamage(mother ? base * 0.80F : base * 0.80F * 0.475F);
            stone.setFiery(burning);
            int generation = mother ? 0 : 1;
            CompoundTag data = stone.getPersistentData();
            data.m_128362_("AxisCastId", castId);
            data.m_128405_("AxisGeneration", generation);
            ((AxisStoneCarrier) stone).axis$setGeneration(generation);
            // A pellet starts like a first-split child, at generation 1 with one split left, so it
            // bursts once into generation-2 stones.
            data.m_128405_("AxisSplitRemaining", mother ? 2 : 1);
            data.m_128356_("AxisSeed", level.f_46441_.m_188505_());
            data.m_128356_("AxisExpires", level.m_46467_() + (mother ? motherLifetime : pelletLifetime));
            float spreadYaw = (level.f_46441_.m_188501_() * 2.0F - 1.0F) * SPREAD_YAW;
            float spreadPitch = (level.f_46441_.m_188501_() * 2.0F - 1.0F) * SPREAD_PITCH;
            stone.m_37251_(caster, caster.m_146909_() + spreadPitch, caster.m_146908_() + spreadYaw, 0.0F, speed * (mother ? MOTHER_SPEED : PELLET_SPEED), 1.0F);
            if (level.m_7967_(stone)) {
                // Stones fired directly by the cast pass no parent id, while split children pass
                // their parent's UUID.
                AxisSmackStoneService.spawned(stone, null);
            }
        }
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11726_, SoundSource.PLAYERS, 1.0F, 0.62F);
    }
}
