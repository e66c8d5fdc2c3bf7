// Stand-in for the Goety mod's com.Polarice3.Goety.common.magic.SummonSpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.magic;

import com.Polarice3.Goety.api.magic.ISummonSpell;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.EffectsUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

public abstract class SummonSpell extends Spell implements ISummonSpell {
    /** Ticks of summon weakness a cast leaves on the caster; none unless a spell sets one. */
    public int SummonDownDuration() {
        return 0;
    }

    public void commonResult(ServerLevel level, LivingEntity caster) {
    }

    public boolean hasSummonDown(LivingEntity caster) {
        return caster.m_21023_(GoetyEffects.SUMMON_DOWN.get());
    }

    public void SummonDown(LivingEntity caster) {
        int duration = this.SummonDownDuration();
        if (duration > 0) {
            caster.m_7292_(new MobEffectInstance(GoetyEffects.SUMMON_DOWN.get(), duration));
        }
    }

    public void SummonSap(LivingEntity caster, Mob summon) {
    }

    public void setTarget(LivingEntity caster, Mob summon) {
        if (caster instanceof Mob mob && mob.m_5448_() != null) {
            summon.m_6710_(mob.m_5448_());
        }
    }

    // Advancements are not tracked by the stand-in.
    public void summonAdvancement(LivingEntity caster, Mob summon) {
    }

    public void uponSummon(ServerLevel level, LivingEntity caster, ItemStack staff, Mob summon) {
    }

    public void buffSummon(LivingEntity caster, Mob summon, int potency) {
        if (potency > 0) {
            summon.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), EffectsUtil.infiniteEffect(), potency - 1));
        }
    }
}
