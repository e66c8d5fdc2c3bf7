/*
 * Declares the nameless scroll, a curio for the dedicated scroll slot that grants necromancy
 * servants two bonuses, one damage and one resistance, with amounts read from config. There are
 * two value sets, plain and corrected. The context-based query picks the corrected set when the
 * carrier found in the slot has CORRECTION enabled, while the stack-only query always returns the
 * plain set. SLOT and CORRECTION are also read by the handlers that apply this scroll's other
 * effects.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.SchoolAccessoryEffectProvider;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffect;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;

public final class NamelessScrollItem extends Item implements SchoolAccessoryEffectProvider {
    public static final String SLOT = "goeticlegacy_scroll";
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "nameless_scroll");
    public static final ResourceLocation DAMAGE = new ResourceLocation("goeticlegacy", "nameless_scroll/servant_damage");
    public static final ResourceLocation RESISTANCE = new ResourceLocation("goeticlegacy", "nameless_scroll/servant_resistance");

    /**
     * Config is read on every call, so changed values apply on the next query without rebuilding
     * anything.
     */
    private static List<ServantSchoolEffect> effects(boolean corrected) {
        return effects(Config.read(corrected
                        ? Config.SCROLLS.namelessCorrectedServantDamage
                        : Config.SCROLLS.namelessServantDamage),
                Config.read(corrected
                        ? Config.SCROLLS.namelessCorrectedServantResistance
                        : Config.SCROLLS.namelessServantResistance));
    }

    public NamelessScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * Both effects are limited to the necromancy school; the separate DAMAGE and RESISTANCE ids
     * keep the two effects distinct.
     */
    private static List<ServantSchoolEffect> effects(double damage, double resistance) {
        Set<ServantSchool> schools = Set.of(ServantSchool.NECROMANCY);
        return List.of(
                new ServantSchoolEffect(DAMAGE, schools, ServantSchoolEffect.Kind.DAMAGE, damage),
                new ServantSchoolEffect(RESISTANCE, schools, ServantSchoolEffect.Kind.RESISTANCE, resistance));
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        return SLOT.equals(context.identifier()) && !context.cosmetic();
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(ItemStack stack) {
        return effects(false);
    }

    /**
     * Looks in the owner's scroll slot for this exact item with its school effects enabled. When
     * none is found the result is an empty list, so an unworn or disabled scroll adds nothing.
     */
    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(ItemEffectContext context) {
        return ItemEffectQuery.curio(context.owner(), SLOT,
                        stack -> stack.m_41720_() == this && schoolItemEnabled(stack))
                .map(carrier -> carrier.correctionEnabled(CORRECTION) ? effects(true) : effects(false))
                .orElse(List.of());
    }
}
