/*
 * Defines the ocean scroll curio: it fits only the non-cosmetic scroll slot and gives abyss-school
 * servants a damage effect and a resistance effect whose amounts come from the config. The effect
 * list is rebuilt on each request, so both the stack-based and the context-based queries, as well
 * as the tooltip, read current config values. The tooltip stays unchanged while config values are
 * unavailable. Otherwise it merges the servant effects into the tooltip and adds the abyss spell
 * damage line, using the same config value as OceanScrollEffects.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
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
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "ocean_scroll");

    /**
     * Both effects target only ServantSchool.ABYSS and read their amounts from config at call
     * time.
     */
    private static List<ServantSchoolEffect> schoolEffects() {
        return List.of(
                new ServantSchoolEffect(new ResourceLocation("goeticlegacy", "ocean_scroll/servant_damage"),
                        Set.of(ServantSchool.ABYSS), ServantSchoolEffect.Kind.DAMAGE,
                        Config.read(Config.SCROLLS.oceanServantDamage)),
                new ServantSchoolEffect(new ResourceLocation("goeticlegacy", "ocean_scroll/servant_resistance"),
                        Set.of(ServantSchool.ABYSS), ServantSchoolEffect.Kind.RESISTANCE,
                        Config.read(Config.SCROLLS.oceanServantResistance)));
    }

    @Override
    public boolean servantSchoolEffectsAvailable(ItemStack stack) {
        // Also gates the tooltip below, so nothing is added before config values are ready.
        return Config.valuesAvailable();
    }

    public OceanScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * Accepts only the goeticlegacy_scroll slot identifier and only when the slot is not cosmetic.
     */
    public boolean canEquip(SlotContext context, ItemStack stack) {
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(ItemStack stack) {
        return schoolEffects();
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(ItemEffectContext context) {
        return schoolEffects();
    }

    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        // While config values are unavailable, the incoming lines are returned as they are.
        if (!servantSchoolEffectsAvailable(stack)) return tooltips;
        List<Component> result = CurioEffectTooltip.merge(tooltips, stack, schoolEffects());
        return CurioEffectTooltip.spellDamageLine(result, stack, "abyss", Config.read(Config.SCROLLS.oceanSpellDamage));
    }
}
