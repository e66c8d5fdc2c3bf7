/*
 * Builds a sorted list of the spell behind every registered MagicFocus item. Each entry holds the
 * spell class name, a stack of the item, that stack's display name and the spell's type. rebuild
 * clears and refills the list, and getAllSpells returns nothing until rebuild has run.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.items.magic.MagicFocus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 遍历所有 MagicFocus 物品，缓存法术信息（法术类、法术名、类型）
 */
public class UnholyScrollSpellCacheManager {
    private static final List<SpellEntry> ALL_SPELLS = new ArrayList<>();

    public static void rebuild() {
        ALL_SPELLS.clear();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof MagicFocus focusItem) {
                ISpell spell = focusItem.getSpell();
                if (spell == null) continue;
                SpellType type = spell.getSpellType();
                // A null type is stored as NONE, so the sort below can always call getBaseName.
                if (type == null) type = SpellType.NONE;
                ItemStack stack = new ItemStack(item);
                ALL_SPELLS.add(new SpellEntry(
                    spell.getClass().getName(),
                    stack,
                    stack.m_41786_(),
                    type
                ));
            }
        }
        // Sorts by the type's base name ignoring case, so spells of one type sit together, then by
        // display name within a type.
        ALL_SPELLS.sort((a, b) -> {
            // 首先按类型分组，将相同类型的法术排列在一起
            int typeComp = a.spellType().getBaseName().compareToIgnoreCase(b.spellType().getBaseName());
            if (typeComp != 0) return typeComp;
            // 然后按字母顺序排列
            return a.displayName().getString().compareToIgnoreCase(b.displayName().getString());
        });
    }

    public static List<SpellEntry> getAllSpells() {
        // A read-only view of the live list, so a later rebuild shows through to anyone holding
        // it.
        return Collections.unmodifiableList(ALL_SPELLS);
    }
}
