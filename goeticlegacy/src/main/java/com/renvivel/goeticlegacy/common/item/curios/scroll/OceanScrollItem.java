/*
 * Defines the ocean scroll curio, a single-stack epic item for the non-cosmetic scroll slot.
 * Through SchoolAccessoryEffectProvider it reports abyss-school servant effects of 0.75 damage and
 * 0.25 resistance. Both lookups return the same fixed list. The tooltip shows that list plus the
 * abyss spell damage line from OceanScrollEffects.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.common.item.curios.tooltip.CurioEffectTooltip;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.servant.effect.SchoolAccessoryEffectProvider;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffect;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;

public final class OceanScrollItem extends Item implements SchoolAccessoryEffectProvider {
    public static final ResourceLocation CORRECTION = new ResourceLocation(
            "goeticlegacy",
            "ocean_scroll"
    );
    /**
     * The same list serves both effect lookups and the tooltip, so the numbers shown and the
     * numbers reported cannot differ.
     */
    private static final List<ServantSchoolEffect> SCHOOL_EFFECTS = List.of(
            new ServantSchoolEffect(
                    new ResourceLocation("goeticlegacy", "ocean_scroll/servant_damage"),
                    Set.of(ServantSchool.ABYSS),
                    ServantSchoolEffect.Kind.DAMAGE,
                    0.75D
            ),
            new ServantSchoolEffect(
                    new ResourceLocation("goeticlegacy", "ocean_scroll/servant_resistance"),
                    Set.of(ServantSchool.ABYSS),
                    ServantSchoolEffect.Kind.RESISTANCE,
                    0.25D
            )
    );

    public OceanScrollItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * Accepts only the scroll slot, never its cosmetic variant, matching the nether scroll's
     * check.
     */
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return "goeticlegacy_scroll".equals(slotContext.identifier()) && !slotContext.cosmetic();
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(ItemStack stack) {
        // Returns the shared list whatever the stack holds.
        return SCHOOL_EFFECTS;
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(
            ItemEffectContext context
    ) {
        // Ignores the context, so the reported effects do not depend on stack data or toggles.
        return SCHOOL_EFFECTS;
    }

    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        List<Component> result = CurioEffectTooltip.merge(tooltips, stack, SCHOOL_EFFECTS);
        // Appends the abyss spell line for the 0.5 bonus after the merged servant effect entries.
        return CurioEffectTooltip.spellDamageLine(result, stack, "abyss", OceanScrollEffects.SPELL_DAMAGE_BONUS);
    }
}
