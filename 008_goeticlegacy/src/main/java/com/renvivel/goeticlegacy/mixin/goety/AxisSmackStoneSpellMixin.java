/*
 * When the staff enhancement is active, replaces the stone spell's result with six stones: three
 * mothers in random slots and three pellets. Each stone's persistent tag receives a cast id,
 * generation, split count, seed and expiry, which the stone's own hooks read to expire, filter
 * hits and split. The cast is opened with the stone service before any stone spawns, and each
 * spawned stone is reported to it with no parent.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.projectiles.SmackStone;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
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

@Pseudo
@Mixin(targets = "com.Polarice3.Goety.common.magic.spells.geomancy.SmackStoneSpell", remap = false)
public abstract class AxisSmackStoneSpellMixin {
	private static final float SPREAD_YAW = 8.0F;
	private static final float SPREAD_PITCH = 5.0F;
	private static final float MOTHER_SPEED = 0.9F;
	private static final float PELLET_SPEED = 0.74F;
	private static final long MOTHER_LIFE = 50;
	private static final long PELLET_LIFE = 32;
	private static final float LAUNCH_SPEED_FACTOR = 1.5F;
	private static final double LIFETIME_FACTOR = 2.5;

	@Inject(method = "SpellResult", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void axis$cast(ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat stats, CallbackInfo ci) {
		if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.SMACK_STONE_SHOTGUN)) return;
		// Cancelling here means the original cast never runs while the enhancement is active.
		ci.cancel();
		float velocity = stats.getVelocity();
		int potency = stats.getPotency();
		int burning = stats.getDuration();
		if (WandUtil.enchantedFocus(caster)) {
			// Each velocity enchant level adds a third to the launch velocity.
			velocity += WandUtil.getLevels(ModEnchantments.VELOCITY.get(), caster) / 3.0F;
			potency += WandUtil.getPotencyLevel(caster);
			burning += WandUtil.getLevels(ModEnchantments.BURNING.get(), caster);
		}
		float speed = velocity * LAUNCH_SPEED_FACTOR;
		// Lifetimes run 50 × 2.5 = 125 ticks for mothers and 32 × 2.5 = 80 for pellets, counted
		// from the cast.
		long motherLife = (long)(MOTHER_LIFE * LIFETIME_FACTOR);
		long pelletLife = (long)(PELLET_LIFE * LIFETIME_FACTOR);
		UUID castId = UUID.randomUUID();
		AxisSmackStoneService.begin(level, castId, caster.m_20182_());
		boolean[] motherPattern = { true, true, true, false, false, false };
		// shuffle which of the six stones are mothers
		for (int i = motherPattern.length - 1; i > 0; i--) {
			// Fisher–Yates swap with an index from 0 to i, so every placement of the three mothers
			// is equally likely.
			int j = level.f_46441_.m_188503_(i + 1);
			boolean old = motherPattern[i]; motherPattern[i] = motherPattern[j]; motherPattern[j] = old;
		}
		for (int index = 0; index < motherPattern.length; index++) {
			boolean mother = motherPattern[index];
			SmackStone stone = new SmackStone(caster, level);
			float base = Config.read(Config.SPELLS.smackStoneBaseDamage).floatValue() * WandUtil.damageMultiply() + potency;
			// Mothers take 80% of base, and pellets also take the 0.475 first-split factor, so a
			// base of 10 gives 8 and 3.8.
			stone.setDamage(mother ? base * 0.8F : base * 0.8F * 0.475F);
			stone.setFiery(burning);
			// Pellets start as generation 1 with one split, like a mother's first fragments;
			// mothers are generation 0 with two splits.
			int generation = mother ? 0 : 1;
			CompoundTag data = stone.getPersistentData();
			data.m_128362_("AxisCastId", castId);
			data.m_128405_("AxisGeneration", generation);
			((AxisStoneCarrier)stone).axis$setGeneration(generation);
			data.m_128405_("AxisSplitRemaining", mother ? 2 : 1);
			data.m_128356_("AxisSeed", level.f_46441_.m_188505_());
			data.m_128356_("AxisExpires", level.m_46467_() + (mother ? motherLife : pelletLife));
			// Random offsets of up to ±8° in yaw and ±5° in pitch from the caster's facing.
			float yaw = (level.f_46441_.m_188501_() * 2.0F - 1.0F) * SPREAD_YAW;
			float pitch = (level.f_46441_.m_188501_() * 2.0F - 1.0F) * SPREAD_PITCH;
			// Mothers launch at 0.9 and pellets at 0.74 of velocity × 1.5.
			stone.m_37251_(caster, caster.m_146909_() + pitch, caster.m_146908_() + yaw, 0.0F, speed * (mother ? MOTHER_SPEED : PELLET_SPEED), 1.0F);
			if (level.m_7967_(stone)) AxisSmackStoneService.spawned(stone, null);
		}
		level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11726_, SoundSource.PLAYERS, 1.0F, 0.62F);
	}
}
