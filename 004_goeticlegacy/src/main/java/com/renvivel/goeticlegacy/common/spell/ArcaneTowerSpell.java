/*
 * Defines a geomancy spell with no soul cost, a 10-tick cast and a 20-tick cooldown. It uses a
 * fixed casting sound and accepts no staff enchantments, so no enchantment level changes its
 * behaviour.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public class ArcaneTowerSpell extends Spell {
    public int defaultSoulCost() { return 0; }

    @Override public int defaultCastDuration() { return 10; }

    @Override public int defaultSpellCooldown() { return 20; }

    @Override public SpellType getSpellType() { return SpellType.GEOMANCY; }

    public SoundEvent CastingSound() { return SoundEvents.f_12288_; }

    public List<Enchantment> acceptedEnchantments() { return List.of(); }

    @Override public void SpellResult(ServerLevel serverLevel, LivingEntity caster, ItemStack staff, SpellStat stats) {
    }
}
