/*
 * Gales scroll curio item, equipped only in the non-cosmetic scroll slot, providing wind-school
 * servant damage and resistance effects whose values come from config. schoolEffects rebuilds the
 * list on every call, so current config values are always used; both effect overloads and the
 * tooltip share it. Effects are offered only once config values are available, and the tooltip
 * adds the effect lines plus a wind spell damage line matching the modifier GalesScrollEffects
 * applies.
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

public final class GalesScrollItem extends Item implements SchoolAccessoryEffectProvider {
    /**
     * The correction key GalesScrollEffects checks before adding height-based damage.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation(
            "goeticlegacy",
            "gales_scroll"
    );
    /**
     * Identifies the wind-school damage effect in the list below.
     */
    public static final ResourceLocation SERVANT_DAMAGE = new ResourceLocation(
            "goeticlegacy",
            "gales_scroll/servant_damage"
    );
    /**
     * Identifies the wind-school resistance effect in the list below.
     */
    public static final ResourceLocation SERVANT_RESISTANCE = new ResourceLocation(
            "goeticlegacy",
            "gales_scroll/servant_resistance"
    );

    /**
     * Reads config on each call, so changed values show up without recreating the item.
     */
    private static List<ServantSchoolEffect> schoolEffects() {
        return List.of(
                new ServantSchoolEffect(
                        SERVANT_DAMAGE,
                        Set.of(ServantSchool.WIND),
                        ServantSchoolEffect.Kind.DAMAGE,
                        Config.read(Config.SCROLLS.galesServantDamage)
                ),
                new ServantSchoolEffect(
                        SERVANT_RESISTANCE,
                        Set.of(ServantSchool.WIND),
                        ServantSchoolEffect.Kind.RESISTANCE,
                        Config.read(Config.SCROLLS.galesServantResistance)
                )
        );
    }

    @Override
    public boolean servantSchoolEffectsAvailable(ItemStack stack) {
        // Both the effects and the tooltip extras depend on config values being readable.
        return Config.valuesAvailable();
    }

    public GalesScrollItem() {
        // Stacks to 64, with epic rarity.
        super(new Properties().m_41487_(64).m_41497_(Rarity.EPIC));
    }

    public boolean canEquip(SlotContext context, ItemStack stack) {
        // Accepts only the scroll slot and refuses cosmetic slots.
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
        // Before config values are available, the base tooltip is returned unchanged.
        if (!servantSchoolEffectsAvailable(stack)) return tooltips;
        // Effect lines are merged first, then the wind spell damage line is appended using the
        // same config value refresh applies.
        List<Component> result = CurioEffectTooltip.merge(tooltips, stack, schoolEffects());
        return CurioEffectTooltip.spellDamageLine(
                result,
                stack,
                "wind",
                Config.read(Config.SCROLLS.galesSpellDamage)
        );
    }
}
