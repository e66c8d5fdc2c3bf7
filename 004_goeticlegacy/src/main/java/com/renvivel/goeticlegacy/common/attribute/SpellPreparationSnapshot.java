/*
 * Keeps prepared cast and cast-up tick counts in the given stack's tag, along with an identity:
 * the spell's class name and a serialized copy of the stack that IWand.getFocus returns for it.
 * Each write stores one timing and refreshes that identity. Each read returns the stored timing
 * only while the identity matches, and otherwise the caller's upstream value. Old timings are
 * therefore ignored after the focus or spell class changes, until clear removes all four keys.
 */
package com.renvivel.goeticlegacy.common.attribute;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.ISpell;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Stores prepared timings in the stack's tag, tied to the spell class and a copy of the current focus. */
public final class SpellPreparationSnapshot {
    private static final String CAST_UP_TICKS = "goeticlegacy:cast_up_ticks";
    private static final String CAST_TICKS = "goeticlegacy:cast_ticks";
    private static final String SPELL_CLASS = "goeticlegacy:preparation_spell";
    private static final String FOCUS = "goeticlegacy:preparation_focus";

    private SpellPreparationSnapshot() {
    }

    public static void writeCast(ItemStack focus, ISpell spell, int ticks) {
        CompoundTag tag = focus.m_41784_();
        tag.m_128405_(CAST_TICKS, ticks);
        writeIdentity(focus, spell, tag);
    }

    public static int readCast(ItemStack focus, ISpell spell, int upstream) {
        CompoundTag tag = focus.m_41783_();
        // Both checks are needed, because writeCastUp also writes the identity without storing any
        // cast value.
        return matches(focus, spell, tag) && tag.m_128425_(CAST_TICKS, 3) ? tag.m_128451_(CAST_TICKS) : upstream;
    }

    public static void writeCastUp(ItemStack focus, ISpell spell, int ticks) {
        CompoundTag tag = focus.m_41784_();
        tag.m_128405_(CAST_UP_TICKS, ticks);
        writeIdentity(focus, spell, tag);
    }

    public static int readCastUp(ItemStack focus, ISpell spell, int upstream) {
        CompoundTag tag = focus.m_41783_();
        return matches(focus, spell, tag) && tag.m_128425_(CAST_UP_TICKS, 3) ? tag.m_128451_(CAST_UP_TICKS) : upstream;
    }

    public static boolean hasCastUp(ItemStack focus, ISpell spell) {
        CompoundTag tag = focus.m_41783_();
        return matches(focus, spell, tag) && tag.m_128425_(CAST_UP_TICKS, 3);
    }

    public static boolean hasSnapshot(ItemStack focus) {
        CompoundTag tag = focus.m_41783_();
        // Unlike the readers, this ignores identity, so it is also true for stale timings that no
        // longer match.
        return tag != null && (tag.m_128425_(CAST_TICKS, 3) || tag.m_128425_(CAST_UP_TICKS, 3));
    }

    public static boolean isCurrent(ItemStack focus, ISpell spell) {
        return matches(focus, spell, focus.m_41783_());
    }

    private static void writeIdentity(ItemStack focus, ISpell spell, CompoundTag tag) {
        tag.m_128359_(SPELL_CLASS, spell.getClass().getName());
        tag.m_128365_(FOCUS, IWand.getFocus(focus).m_41739_(new CompoundTag()));
    }

    private static boolean matches(ItemStack focus, ISpell spell, CompoundTag tag) {
        // The exact class name is compared, so a subclass counts as a different spell. The whole
        // focus tag is compared, so any change to its data invalidates the snapshot.
        return tag != null && spell != null && tag.m_128425_(FOCUS, 10)
                && tag.m_128461_(SPELL_CLASS).equals(spell.getClass().getName())
                && tag.m_128469_(FOCUS).equals(IWand.getFocus(focus).m_41739_(new CompoundTag()));
    }

    public static void clear(ItemStack focus) {
        CompoundTag tag = focus.m_41783_();
        if (tag != null) {
            tag.m_128473_(CAST_TICKS);
            tag.m_128473_(CAST_UP_TICKS);
            tag.m_128473_(SPELL_CLASS);
            tag.m_128473_(FOCUS);
        }
    }
}
