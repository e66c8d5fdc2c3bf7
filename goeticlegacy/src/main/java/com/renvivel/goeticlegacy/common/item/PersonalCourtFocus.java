package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.common.spell.PersonalCourtSpell;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * A {@link ConfiguredFocus} driven by a {@link PersonalCourtSpell}, with an extra bit of
 * tooltip content: the personal court rarity.
 */
public class PersonalCourtFocus extends ConfiguredFocus {

    public PersonalCourtFocus() {
        super(new PersonalCourtSpell());
    }

    /**
     * A null level falls to the default branch even on a client. ClientDistUtil is reached only
     * after the dist check passes.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        if (level != null && level.f_46443_ && FMLEnvironment.dist.isClient()) {
            ClientDistUtil.appendPersonalCourtRarity(tooltip);
        } else {
            // No client data here: show the default rarity.
            appendRarity(tooltip, -1, -1);
        }
    }

    /**
     * @param playerLevel    the player's level, or a negative value when unknown
     * @param requestedLevel the requested level; above {@code playerLevel} the rarity is shown as expanding
     */
    public static void appendRarity(List<Component> tooltip, int playerLevel, int requestedLevel) {
        // A negative playerLevel gives INITIATE and never the expanding key, whatever
        // requestedLevel is. With (3, 5), the rarity for 3 is shown with the expanding key; (3, 3)
        // uses the plain key.
        PrefabRarity rarity = playerLevel >= 0 ? PersonalCourtSavedData.rarity(playerLevel) : PrefabRarity.INITIATE;
        boolean expanding = playerLevel >= 0 && requestedLevel > playerLevel;
        tooltip.add(Component.m_237110_(
                expanding ? "item.goeticlegacy.personal_court_focus.rarity_expanding" : "item.goeticlegacy.personal_court_focus.rarity",
                rarity.getDisplayName()));
    }
}
