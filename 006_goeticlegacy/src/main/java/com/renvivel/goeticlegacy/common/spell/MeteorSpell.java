/*
 * Configures a Goety spell entirely through constant overrides: it has no soul cost, a 10-tick
 * cast and a 20-tick cooldown, and it returns a fixed casting sound and an empty list of accepted
 * enchantments. Its result method has an empty body, so a completed cast changes nothing in the
 * level, the caster or the wand stack.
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

/**
 * Meteor placeholder spell — Geomancy, 0 soul cost, no execution.
 */
public class MeteorSpell extends Spell {

    /** Free. */
    @Override public int defaultSoulCost() { return 0; }

    /** Short cast animation. */
    @Override public int defaultCastDuration() { return 10; }

    /** Short cooldown. */
    @Override public int defaultSpellCooldown() { return 20; }

    /**
     * The category is a constant rather than a stored field, so every instance reports geomancy
     * whatever wand or spell stats it is cast with.
     */
    @Override public SpellType getSpellType() { return SpellType.GEOMANCY; }

    /** Casting sound. */
    @Override
    public SoundEvent CastingSound() { return SoundEvents.f_11874_; }

    /** No enchantments apply. */
    @Override
    public List<Enchantment> acceptedEnchantments() { return List.of(); }

    /** Placeholder — does nothing when cast. */
    @Override
    public void SpellResult(ServerLevel level, LivingEntity caster,
                            ItemStack wandStack, SpellStat spellStat) {}
}
