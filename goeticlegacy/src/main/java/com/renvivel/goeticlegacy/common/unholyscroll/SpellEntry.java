package com.renvivel.goeticlegacy.common.unholyscroll;

import com.Polarice3.Goety.api.magic.SpellType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Metadata record for a spell in the scroll's slot ring.
 *
 * <p>Each filled slot in a spell scroll contains one SpellEntry.</p>
 *
 * @param spellId the spell's string identifier
 * @param focusStack the stack used as the focus stack when casting the spell
 * @param displayName the spell's cached display name
 * @param spellType the spell's cached SpellType
 */
public record SpellEntry(String spellId, ItemStack focusStack, Component displayName, SpellType spellType) {
}
