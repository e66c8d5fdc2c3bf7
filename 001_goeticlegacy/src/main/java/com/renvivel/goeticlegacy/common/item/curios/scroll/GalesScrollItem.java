/*
 * Defines the Gales scroll curio, an epic item stackable to 64 that fits only the non-cosmetic
 * goeticlegacy_scroll slot. It supplies a fixed pair of wind-school servant modifiers and shows
 * them in its tooltip, together with the wind spell damage bonus that GalesScrollEffects applies
 * while it is worn.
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

public final class GalesScrollItem extends Item implements SchoolAccessoryEffectProvider {
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "gales_scroll");
    public static final ResourceLocation SERVANT_DAMAGE =
        new ResourceLocation("goeticlegacy", "gales_scroll/servant_damage");
    public static final ResourceLocation SERVANT_RESISTANCE =
        new ResourceLocation("goeticlegacy", "gales_scroll/servant_resistance");
    /**
     * One immutable list shared by both lookup overloads and the tooltip, so the displayed values
     * match the exposed ones: 0.75 damage and 0.25 resistance, both limited to the WIND school.
     */
    private static final List<ServantSchoolEffect> SCHOOL_EFFECTS = List.of(
        new ServantSchoolEffect(
            SERVANT_DAMAGE,
            Set.of(ServantSchool.WIND),
            ServantSchoolEffect.Kind.DAMAGE,
            0.75D
        ),
        new ServantSchoolEffect(
            SERVANT_RESISTANCE,
            Set.of(ServantSchool.WIND),
            ServantSchoolEffect.Kind.RESISTANCE,
            0.25D
        )
    );

    public GalesScrollItem() {
        super(new Properties().m_41487_(64).m_41497_(Rarity.EPIC));
    }

    public boolean canEquip(SlotContext context, ItemStack stack) {
        // Cosmetic slots are refused, so only the functional goeticlegacy_scroll slot accepts the
        // scroll.
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(ItemStack stack) {
        // Ignores the stack; every scroll exposes the same effects.
        return SCHOOL_EFFECTS;
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(ItemEffectContext context) {
        // Ignores the context and returns the same shared list as the stack overload.
        return SCHOOL_EFFECTS;
    }

    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        // School effect lines are merged first, then the wind spell damage line is built from
        // SPELL_DAMAGE_BONUS, the same constant the tick refresh applies as a modifier.
        List<Component> result = CurioEffectTooltip.merge(tooltips, stack, SCHOOL_EFFECTS);
        return CurioEffectTooltip.spellDamageLine(
            result,
            stack,
            "wind",
            GalesScrollEffects.SPELL_DAMAGE_BONUS
        );
    }
}
