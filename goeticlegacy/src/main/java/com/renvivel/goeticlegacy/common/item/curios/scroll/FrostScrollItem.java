/*
 * Scroll item that stacks to one and fits only a non-cosmetic "goeticlegacy_scroll" slot. It
 * offers two servant school effects for FROST servants, extra damage and resistance, with amounts
 * read from config. Its attribute tooltip merges those effects and adds a frost spell-damage line
 * from the same config value that FrostScrollEffects applies as a modifier.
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

public final class FrostScrollItem extends Item implements SchoolAccessoryEffectProvider {
    public static final ResourceLocation CORRECTION =
            new ResourceLocation("goeticlegacy", "frost_scroll");

    /**
     * The list is built anew on each call, so a config change shows up on the next query without
     * caching.
     */
    private static List<ServantSchoolEffect> schoolEffects() {
        return List.of(
                new ServantSchoolEffect(
                        new ResourceLocation("goeticlegacy", "frost_scroll/servant_damage"),
                        Set.of(ServantSchool.FROST),
                        ServantSchoolEffect.Kind.DAMAGE,
                        Config.read(Config.SCROLLS.frostServantDamage)),
                new ServantSchoolEffect(
                        new ResourceLocation("goeticlegacy", "frost_scroll/servant_resistance"),
                        Set.of(ServantSchool.FROST),
                        ServantSchoolEffect.Kind.RESISTANCE,
                        Config.read(Config.SCROLLS.frostServantResistance)));
    }

    @Override
    public boolean servantSchoolEffectsAvailable(ItemStack stack) {
        return Config.valuesAvailable();
    }

    public FrostScrollItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * Cosmetic slots are rejected, so a cosmetic copy cannot be equipped.
     */
    public boolean canEquip(SlotContext context, ItemStack stack) {
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }

    /**
     * Neither overload reads its argument, so every stack and context gets the same two effects.
     */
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
        // When config values are not ready, the incoming tooltip list comes back unchanged.
        if (!servantSchoolEffectsAvailable(stack)) {
            return tooltips;
        }
        List<Component> result = CurioEffectTooltip.merge(tooltips, stack, schoolEffects());
        return CurioEffectTooltip.spellDamageLine(result, stack, "frost", Config.read(Config.SCROLLS.frostSpellDamage));
    }
}
