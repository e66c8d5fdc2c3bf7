/*
 * Immutable record bundling a spell's id, its focus item stack, display name and Goety spell type.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.Polarice3.Goety.api.magic.SpellType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public record SpellEntry(String spellId, ItemStack focusStack, Component displayName, SpellType spellType) {}
