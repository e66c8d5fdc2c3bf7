/*
 * Adds one rarity line to the tooltip of a focus built on PersonalCourtSpell. The rarity comes
 * from the court level cached in ClientPersonalCourtData. A pending higher requested level
 * switches the line to an expanding variant.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.magic.MagicFocus;
import com.renvivel.goeticlegacy.client.personalcourt.ClientPersonalCourtData;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.common.spell.PersonalCourtSpell;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class PersonalCourtFocus extends MagicFocus {
    public PersonalCourtFocus() {
        super(new PersonalCourtSpell());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // -1 means no known level. The cache is read only when a level exists and its f_46443_
        // flag is set, so a null level falls back to INITIATE.
        int level0 = level != null && level.f_46443_ ? ClientPersonalCourtData.level() : -1;
        PrefabRarity rarity = level0 >= 0 ? PersonalCourtSavedData.rarity(level0) : PrefabRarity.INITIATE;
        int requested = level != null && level.f_46443_ ? ClientPersonalCourtData.requestedLevel() : -1;
        // Expanding needs a known level and a higher requested level. For example, level0 2 with
        // requested 3 gives true, while requested 2 or -1 gives false.
        boolean expanding = level0 >= 0 && requested > level0;
        // Only the translation key changes, through the _expanding suffix. The rarity display name
        // is the single argument in both cases.
        tooltip.add(Component.m_237110_("item.goeticlegacy.personal_court_focus.rarity" + (expanding ? "_expanding" : ""), rarity.getDisplayName()));
    }
}
