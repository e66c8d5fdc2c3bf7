/*
 * When the staff enhancement is active, replaces the thunderstorm spell's call with two lightning
 * traps. The traps land at random spots around the caster, or around its target early in the cast.
 * Each trap is owned by the caster and bound to the spell school of the current execution scope.
 * It takes its damage from config and potency, and its radius grows by half the spell radius.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.util.MagicLightningTrap;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.storm.ThunderstormSpell;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.spell.damage.SpellExecutionScope;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolCarriers;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThunderstormSpell.class)
public abstract class AxisThunderstormSpellMixin extends Spell {
	@Inject(method = "useSpell", at = @At("HEAD"), cancellable = true, remap = false)
	private void axis$enhancedTrapCount(ServerLevel worldIn, LivingEntity caster, ItemStack staff, int castTime, SpellStat spellStat, CallbackInfo ci) {
		if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.THUNDERSTORM_METEOR)) return;
		// Cancelled before the cast-time check, so with the enhancement active nothing happens at
		// all while cast time is under 20.
		ci.cancel();
		int potency = spellStat.getPotency();
		double radius = spellStat.getRadius();
		if (WandUtil.enchantedFocus(caster)) {
			potency += WandUtil.getPotencyLevel(caster);
			radius += WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster);
		}
		if (castTime < 20) return;
		// Each call past that point places two traps.
		for (int i = 0; i < 2; i++) {
			BlockPos blockPos = caster.m_20183_();
			LivingEntity target = getTarget(caster);
			// Before 40 ticks the traps center on the target if there is one; later, or without a
			// target, they center on the caster.
			if ((castTime < 40) && target != null) blockPos = target.m_20183_();
			// Both candidate spots are drawn up front, each offset from -16 to 16 blocks in x and
			// z at the center's height.
			BlockPos randomPos = blockPos.m_7918_(worldIn.m_213780_().m_216339_(-16, 16), 0, worldIn.m_213780_().m_216339_(-16, 16));
			BlockPos secondaryPos = blockPos.m_7918_(worldIn.m_213780_().m_216339_(-16, 16), 0, worldIn.m_213780_().m_216339_(-16, 16));
			Vec3 vector = Vec3.m_82539_(randomPos);
			MagicLightningTrap trap = new MagicLightningTrap(worldIn, vector.f_82479_, vector.f_82480_, vector.f_82481_);
			trap.setOwner(caster);
			SpellSchoolCarriers.bindCreated(trap, caster, SpellExecutionScope.current());
			trap.setDuration(40);
			trap.setDamage(Config.read(Config.SPELLS.thunderstormBaseDamage).floatValue() * WandUtil.damageMultiply() + potency);
			// Half the spell radius is added, so a radius of 2 plus 2 radius enchant levels adds
			// 2.
			trap.setRadius((float)(trap.radius() + radius / 2.0));
			// move to the second spot if a trap already occupies the first
			if (!worldIn.m_45976_(MagicLightningTrap.class, new AABB(randomPos)).isEmpty()) {
				Vec3 vec32 = Vec3.m_82539_(secondaryPos);
				trap.m_6034_(vec32.m_7096_(), vec32.m_7098_(), vec32.m_7094_());
			}
			MobUtil.moveDownToGround(trap);
			worldIn.m_7967_(trap);
		}
	}
}
