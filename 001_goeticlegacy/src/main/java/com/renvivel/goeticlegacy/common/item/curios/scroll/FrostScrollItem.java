/*
 * Frost scroll curio item: it stacks to one, fits only the real scroll slot, and supplies a fixed
 * pair of frost-school servant effects. Its tooltip lists those effects plus the player's frost
 * spell damage bonus.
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

public final class FrostScrollItem extends Item implements SchoolAccessoryEffectProvider {
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "frost_scroll");
    /**
     * Both provider overloads share this list, so the effects never depend on the stack or
     * context: frost servants get a 0.75 damage entry and a 0.25 resistance entry.
     */
    private static final List<ServantSchoolEffect> SCHOOL_EFFECTS = List.of(new ServantSchoolEffect(
            new ResourceLocation("goeticlegacy", "frost_scroll/servant_damage"),
            Set.of(ServantSchool.FROST),
            ServantSchoolEffect.Kind.DAMAGE,
            0.75D),
            new ServantSchoolEffect(
            new ResourceLocation("goeticlegacy", "frost_scroll/servant_resistance"),
            Set.of(ServantSchool.FROST),
            ServantSchoolEffect.Kind.RESISTANCE,
            0.25D));

    public FrostScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public boolean canEquip(final SlotContext context, final ItemStack stack) {
        // Cosmetic slots and any other slot id are refused.
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(final ItemStack stack) {
        return SCHOOL_EFFECTS;
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(final ItemEffectContext context) {
        return SCHOOL_EFFECTS;
    }

    @Override
    public List<Component> getAttributesTooltip(final List<Component> tooltips, final ItemStack stack) {
        // School effect lines are merged first, then the spell damage line is appended from the
        // same constant the effects class applies.
        List<Component> result = CurioEffectTooltip.merge(tooltips, stack, SCHOOL_EFFECTS);
        return CurioEffectTooltip.spellDamageLine(result, stack, "frost", FrostScrollEffects.SPELL_DAMAGE_BONUS);
    }
}
