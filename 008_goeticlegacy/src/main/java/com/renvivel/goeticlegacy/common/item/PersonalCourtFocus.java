/*
 * Focus item that casts a personal-court spell through the ConfiguredFocus base, and adds one line
 * to the inherited tooltip naming a rarity. On the client, the rarity comes from the locally known
 * court level via PersonalCourtSavedData.rarity. When the client also knows a requested level
 * above the current one, an "expanding" variant of that line is used instead.
 */
package com.renvivel.goeticlegacy.common.item;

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

public class PersonalCourtFocus extends ConfiguredFocus {
    public PersonalCourtFocus() {
        super(new PersonalCourtSpell());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        super.m_7373_(stack, level, tooltipComponents, isAdvanced);
        // Court levels are only read from the client-side data; otherwise the initiate rarity is shown.
        int totalLevel = -1;
        if (level != null && level.f_46443_) {
            totalLevel = ClientPersonalCourtData.level();
        }
        PrefabRarity rarity = totalLevel >= 0 ? PersonalCourtSavedData.rarity(totalLevel) : PrefabRarity.INITIATE;
        int requested = -1;
        if (level != null && level.f_46443_) {
            requested = ClientPersonalCourtData.requestedLevel();
        }
        // A request of -1, or one at or below the current level, keeps the plain key; for example,
        // level 3 with a request of 4 switches to the expanding text.
        boolean expanding = totalLevel >= 0 && requested > totalLevel;
        String translationKey = expanding
                ? "item.goeticlegacy.personal_court_focus.rarity_expanding"
                : "item.goeticlegacy.personal_court_focus.rarity";
        tooltipComponents.add(Component.m_237110_(translationKey, rarity.getDisplayName()));
    }
}
