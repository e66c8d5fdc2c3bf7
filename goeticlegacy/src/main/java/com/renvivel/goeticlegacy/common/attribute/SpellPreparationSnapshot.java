/*
 * Records on an item stack's tag how many cast ticks and cast-up ticks were prepared for a spell,
 * stamped with the spell's class name and the serialized focus stack. Reads return the stored tick
 * count only while that stamp still matches the spell and the focus resolved now, and otherwise
 * fall back to the caller's upstream value. Each overload without a caster passes null to
 * WandFocusCompat.resolveFocus.
 */
package com.renvivel.goeticlegacy.common.attribute;

import com.Polarice3.Goety.api.magic.ISpell;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class SpellPreparationSnapshot {
    private static final String CAST_UP_TICKS = "goeticlegacy:cast_up_ticks";
    private static final String CAST_TICKS = "goeticlegacy:cast_ticks";
    private static final String SPELL_CLASS = "goeticlegacy:preparation_spell";
    private static final String FOCUS = "goeticlegacy:preparation_focus";

    private SpellPreparationSnapshot() {
    }

    public static void writeCast(ItemStack stack, ISpell spell, int castTicks) {
        writeCast(stack, null, spell, castTicks);
    }

    /**
     * The ticks and the identity are written together, but both tick values share one identity, so
     * the latest write decides which spell and focus both are checked against.
     */
    public static void writeCast(ItemStack stack, @Nullable LivingEntity caster, ISpell spell, int castTicks) {
        CompoundTag data = stack.m_41784_();
        data.m_128405_(CAST_TICKS, castTicks);
        writeIdentity(stack, caster, spell, data);
    }

    public static int readCast(ItemStack stack, ISpell spell, int upstreamTicks) {
        return readCast(stack, null, spell, upstreamTicks);
    }

    /**
     * With no tag, a mismatched spell or focus, or no int entry, the upstream value is returned
     * unchanged, e.g. 20 stays 20.
     */
    public static int readCast(ItemStack stack, @Nullable LivingEntity caster, ISpell spell, int upstreamTicks) {
        CompoundTag data = stack.m_41783_();
        // 3 = int tag type
        if (matches(stack, caster, spell, data) && data.m_128425_(CAST_TICKS, 3)) {
            return data.m_128451_(CAST_TICKS);
        }
        return upstreamTicks;
    }

    public static void writeCastUp(ItemStack stack, ISpell spell, int castTicks) {
        writeCastUp(stack, null, spell, castTicks);
    }

    public static void writeCastUp(ItemStack stack, @Nullable LivingEntity caster, ISpell spell, int castTicks) {
        CompoundTag data = stack.m_41784_();
        data.m_128405_(CAST_UP_TICKS, castTicks);
        writeIdentity(stack, caster, spell, data);
    }

    public static int readCastUp(ItemStack stack, ISpell spell, int upstreamTicks) {
        return readCastUp(stack, null, spell, upstreamTicks);
    }

    public static int readCastUp(ItemStack stack, @Nullable LivingEntity caster, ISpell spell, int upstreamTicks) {
        CompoundTag data = stack.m_41783_();
        if (matches(stack, caster, spell, data) && data.m_128425_(CAST_UP_TICKS, 3)) {
            return data.m_128451_(CAST_UP_TICKS);
        }
        return upstreamTicks;
    }

    public static boolean hasCastUp(ItemStack stack, ISpell spell) {
        return hasCastUp(stack, null, spell);
    }

    public static boolean hasCastUp(ItemStack stack, @Nullable LivingEntity caster, ISpell spell) {
        CompoundTag data = stack.m_41783_();
        // True only when the identity matches and a cast-up int is stored; a stored cast value
        // alone does not count.
        return matches(stack, caster, spell, data) && data.m_128425_(CAST_UP_TICKS, 3);
    }

    public static boolean hasSnapshot(ItemStack stack) {
        CompoundTag data = stack.m_41783_();
        // Checks only that a tick entry exists, without checking spell or focus.
        return data != null && (data.m_128425_(CAST_TICKS, 3)
                || data.m_128425_(CAST_UP_TICKS, 3));
    }

    public static boolean isCurrent(ItemStack stack, ISpell spell) {
        return isCurrent(stack, null, spell);
    }

    public static boolean isCurrent(ItemStack stack, @Nullable LivingEntity caster, ISpell spell) {
        // Checks identity alone, whether or not any tick value is stored.
        return matches(stack, caster, spell, stack.m_41783_());
    }

    private static void writeIdentity(ItemStack stack, @Nullable LivingEntity caster, ISpell spell, CompoundTag data) {
        // Stored by class name, so any instance of the same spell class matches.
        data.m_128359_(SPELL_CLASS, spell.getClass().getName());
        // The whole focus stack is saved as a tag, and matches compares the full tag, so any
        // change to the focus data invalidates the snapshot.
        data.m_128365_(FOCUS, WandFocusCompat.resolveFocus(stack, caster).m_41739_(new CompoundTag()));
    }

    // The snapshot is valid only for the same spell class and the same focus stack; 10 = compound tag type
    private static boolean matches(ItemStack stack, @Nullable LivingEntity caster, ISpell spell, @Nullable CompoundTag data) {
        return data != null && spell != null && data.m_128425_(FOCUS, 10)
                && data.m_128461_(SPELL_CLASS).equals(spell.getClass().getName())
                && data.m_128469_(FOCUS).equals(WandFocusCompat.resolveFocus(stack, caster).m_41739_(new CompoundTag()));
    }

    /**
     * Removes all four keys; a stack without a tag is left as is.
     */
    public static void clear(ItemStack stack) {
        CompoundTag data = stack.m_41783_();
        if (data != null) {
            data.m_128473_(CAST_TICKS);
            data.m_128473_(CAST_UP_TICKS);
            data.m_128473_(SPELL_CLASS);
            data.m_128473_(FOCUS);
        }
    }
}
