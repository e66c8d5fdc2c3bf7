// Stand-in for the Goety mod's com.Polarice3.Goety.api.magic.ISpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.magic;

import com.Polarice3.Goety.common.magic.SpellStat;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public interface ISpell {
    int defaultSoulCost();

    int defaultCastDuration();

    int defaultSpellCooldown();

    SpellType getSpellType();

    default List<SpellType> getSpellTypes() {
        return List.of(this.getSpellType());
    }

    default SpellStat defaultStats() {
        return new SpellStat(0, 0, 0, 0.0D, 0, 0.0F);
    }

    default List<Enchantment> acceptedEnchantments() {
        return List.of();
    }

    default boolean ReduceCastTime(LivingEntity caster) {
        return false;
    }

    default boolean GeoSoulDiscount(LivingEntity caster) {
        return false;
    }

    default int SoulCalculation(LivingEntity caster) {
        return this.defaultSoulCost();
    }

    default int soulCost(LivingEntity caster) {
        return this.SoulCalculation(caster);
    }

    default int soulCost(LivingEntity caster, ItemStack staff) {
        return this.soulCost(caster);
    }

    default int castDuration(LivingEntity caster) {
        return this.ReduceCastTime(caster) ? this.defaultCastDuration() / 2 : this.defaultCastDuration();
    }

    default int castDuration(LivingEntity caster, ItemStack staff) {
        return this.castDuration(caster);
    }

    default int spellCooldown(LivingEntity caster) {
        return this.defaultSpellCooldown();
    }

    default SoundEvent CastingSound() {
        return null;
    }

    default SoundEvent CastingSound(LivingEntity caster) {
        return this.CastingSound();
    }

    default SoundEvent loopSound(LivingEntity caster) {
        return null;
    }

    default float castingVolume() {
        return 1.0F;
    }

    default float castingPitch() {
        return 1.0F;
    }

    default boolean conditionsMet(ServerLevel level, LivingEntity caster) {
        return true;
    }

    default void startSpell(ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat spellStat) {
    }

    default void useSpell(ServerLevel level, LivingEntity caster, ItemStack staff, int castTime, SpellStat spellStat) {
    }

    default void stopSpell(ServerLevel level, LivingEntity caster, ItemStack staff, ItemStack focus, int castTime, SpellStat spellStat) {
    }

    default void SpellResult(ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat spellStat) {
    }

    default boolean hasCustomCooldown(LivingEntity caster, ItemStack staff, ItemStack focus, int cooldown) {
        return false;
    }

    default void useParticle(Level level, LivingEntity caster, ItemStack staff) {
    }
}
