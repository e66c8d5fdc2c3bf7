/*
 * Drives a charged starfall cast for server players through StarfallPlayerCast, with this class
 * only passing on spell lifecycle events. canCast gates the cast, startSpell and useSpell each
 * renew the charge with the full cast duration, stopSpell cancels only on early release, and
 * SpellResult releases the charge with a potency bonus. Non-player casters fail conditionsMet.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallPlayerCast;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class StarfallSpell extends Spell {
    @Override
    public int defaultSoulCost() {
        return Config.read(Config.FOCI.starfallSoulCost);
    }

    @Override
    public int defaultCastDuration() {
        return Config.read(Config.FOCI.starfallCastTicks);
    }

    @Override
    public int defaultSpellCooldown() {
        return Config.read(Config.FOCI.starfallCooldownTicks);
    }

    @Override
    public SpellType getSpellType() {
        return SpellType.GEOMANCY;
    }

    public SoundEvent CastingSound() {
        return SoundEvents.f_11739_;
    }

    public List<Enchantment> acceptedEnchantments() {
        return List.of(ModEnchantments.POTENCY.get());
    }

    @Override
    public boolean conditionsMet(ServerLevel level, LivingEntity caster) {
        return caster instanceof ServerPlayer player && StarfallPlayerCast.canCast(level, player);
    }

    @Override
    public void startSpell(ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat stats) {
        if (caster instanceof ServerPlayer player) {
            // The charge gets the full cast duration, not the ticks left, each time it is renewed
            // here and in useSpell.
            StarfallPlayerCast.charge(level, player, castDuration(caster, staff));
        }
    }

    @Override
    public void useSpell(ServerLevel level, LivingEntity caster, ItemStack staff, int activeTicks, SpellStat stats) {
        if (caster instanceof ServerPlayer player) {
            StarfallPlayerCast.charge(level, player, castDuration(caster, staff));
        }
    }

    @Override
    public void stopSpell(ServerLevel level, LivingEntity caster, ItemStack staff, ItemStack focus,
                          int activeTicks, SpellStat stats) {
        // Cancels only when released before the cast duration, so a full-length cast goes on to
        // SpellResult and releases.
        if (caster instanceof ServerPlayer player && activeTicks < castDuration(caster, staff)) {
            StarfallPlayerCast.cancel(level, player);
        }
    }

    @Override
    public void SpellResult(ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat stats) {
        if (caster instanceof ServerPlayer player) {
            // A null stat set counts as zero potency; enchantment levels are added only when the
            // focus is enchanted.
            int potencyBonus = stats == null ? 0 : stats.getPotency();
            if (WandUtil.enchantedFocus(caster)) potencyBonus += WandUtil.getPotencyLevel(caster);
            StarfallPlayerCast.release(level, player, potencyBonus);
        }
    }
}
