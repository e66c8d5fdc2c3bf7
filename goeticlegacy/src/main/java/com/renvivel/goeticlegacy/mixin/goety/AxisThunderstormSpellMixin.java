/*
 * When the Axis thunderstorm feature is active, replaces each use of the thunderstorm spell.
 * Nothing is spawned during the first 20 ticks of casting, and every later use places two
 * lightning traps. Each trap is centred on the caster, or on the spell's target while casting time
 * is under 40 ticks, at a random horizontal offset. Its damage and radius bonuses come from the
 * potency and radius stats plus focus enchantments.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.util.MagicLightningTrap;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.storm.ThunderstormSpell;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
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

/**
 * With the Axis Mundi enhancement, each thunderstorm use past 20 ticks of
 * casting spawns two lightning traps around the caster or its target.
 */
@Mixin(ThunderstormSpell.class)
public abstract class AxisThunderstormSpellMixin extends Spell {
    @Inject(method = "useSpell", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$enhancedTrapCount(ServerLevel level, LivingEntity caster, ItemStack staff, int castTime,
                                        SpellStat spellStat, CallbackInfo ci) {
        if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.THUNDERSTORM_METEOR)) {
            return;
        }
        // The original is cancelled even for casts under 20 ticks, so those uses produce no traps
        // at all.
        ci.cancel();
        int potency = spellStat.getPotency();
        double radius = spellStat.getRadius();
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
            radius += (double) WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster);
        }
        if (castTime < 20) {
            return;
        }
        // Two traps per use, and the target is looked up again for each one.
        for (int count = 0; count < 2; ++count) {
            BlockPos center = caster.m_20183_();
            LivingEntity target = getTarget(caster);
            // From tick 40 on, the traps always centre on the caster.
            if (castTime < 40 && target != null) {
                center = target.m_20183_();
            }
            // Offsets are drawn between -16 and 16 on X and Z; the second position is only a
            // fallback.
            BlockPos first = center.m_7918_(level.m_213780_().m_216339_(-16, 16), 0,
                    level.m_213780_().m_216339_(-16, 16));
            BlockPos second = center.m_7918_(level.m_213780_().m_216339_(-16, 16), 0,
                    level.m_213780_().m_216339_(-16, 16));
            Vec3 firstVec = Vec3.m_82539_(first);
            MagicLightningTrap trap = new MagicLightningTrap(level, firstVec.f_82479_, firstVec.f_82480_, firstVec.f_82481_);
            trap.setOwner(caster);
            trap.setDuration(40);
            // The radius grows by half the stat radius: a radius of 4 widens the trap by 2.
            trap.setDamage(trap.getDamage() + potency);
            trap.setRadius((float) (trap.radius() + radius / 2.0D));
            // If another trap already occupies the first block, this trap moves to the second
            // position, which is not checked; it is then dropped to the ground and spawned.
            if (!level.m_45976_(MagicLightningTrap.class, new AABB(first)).isEmpty()) {
                Vec3 fallback = Vec3.m_82539_(second);
                trap.m_6034_(fallback.m_7096_(), fallback.m_7098_(), fallback.m_7094_());
            }
            MobUtil.moveDownToGround(trap);
            level.m_7967_(trap);
        }
    }
}
