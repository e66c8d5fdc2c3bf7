/*
 * Provides a magic focus bound to a PersonalCourtSpell. Its tooltip adds a rarity line and, when
 * an expansion is pending, a line naming the requested rarity. Both levels come from client-side
 * data and are read only when the level is client-side. Otherwise the rarity falls back to
 * INITIATE and no pending line appears.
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

        // The value -1 marks that no client data applies, as with a null level or a server-side
        // call.
        int playerLevel = level != null && level.f_46443_ ? ClientPersonalCourtData.level() : -1;
        PrefabRarity rarity = playerLevel >= 0 ? PersonalCourtSavedData.rarity(playerLevel) : PrefabRarity.INITIATE;
        tooltip.add(Component.m_237110_("item.goeticlegacy.personal_court_focus.rarity", new Object[]{rarity.getDisplayName()}));

        int requestedLevel = level != null && level.f_46443_ ? ClientPersonalCourtData.requestedLevel() : -1;
        // Shown only when the requested level is above the current one. For example, requested 3
        // over current 2 names the rarity of level 3.
        if (playerLevel >= 0 && requestedLevel > playerLevel) {
            tooltip.add(Component.m_237110_("item.goeticlegacy.personal_court_focus.expansion_pending", new Object[]{PersonalCourtSavedData.rarity(requestedLevel).getDisplayName()}));
        }
    }
}
