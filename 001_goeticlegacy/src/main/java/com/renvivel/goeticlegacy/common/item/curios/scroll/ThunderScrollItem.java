/*
 * Defines the thunder scroll as a single-stack, epic curio limited to the non-cosmetic scroll
 * slot. It supplies a fixed pair of storm-school servant effects: a DAMAGE entry of 0.75 and a
 * RESISTANCE entry of 0.25. Its tooltip merges those entries and then adds a storm spell damage
 * line; the spell damage modifier itself is applied by ThunderScrollEffects.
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

public final class ThunderScrollItem extends Item implements SchoolAccessoryEffectProvider {
    /**
     * Correction key for this scroll, held alongside the rampaging scroll's key.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "thunder_scroll");

    /**
     * Both overloads return this one immutable list; List.of rejects any attempt to modify it.
     */
    private static final List<ServantSchoolEffect> SCHOOL_EFFECTS = List.of(
        new ServantSchoolEffect(
            new ResourceLocation("goeticlegacy", "thunder_scroll/servant_damage"),
            Set.of(ServantSchool.STORM),
            ServantSchoolEffect.Kind.DAMAGE,
            0.75
        ),
        new ServantSchoolEffect(
            new ResourceLocation("goeticlegacy", "thunder_scroll/servant_resistance"),
            Set.of(ServantSchool.STORM),
            ServantSchoolEffect.Kind.RESISTANCE,
            0.25
        )
    );

    public ThunderScrollItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public boolean canEquip(final SlotContext context, final ItemStack stack) {
        // Same slot rule as the rampaging scroll.
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(final ItemStack stack) {
        // The stack is ignored; every thunder scroll yields the same effects.
        return SCHOOL_EFFECTS;
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(final ItemEffectContext context) {
        // The context is ignored as well.
        return SCHOOL_EFFECTS;
    }

    @Override
    public List<Component> getAttributesTooltip(final List<Component> tooltips, final ItemStack stack) {
        // Adds the school effect lines first, then the storm spell damage line built from
        // SPELL_DAMAGE_BONUS.
        List<Component> result = CurioEffectTooltip.merge(tooltips, stack, SCHOOL_EFFECTS);
        return CurioEffectTooltip.spellDamageLine(
            result,
            stack,
            "storm",
            ThunderScrollEffects.SPELL_DAMAGE_BONUS
        );
    }
}
