/*
 * Servant accessory whose necromancy damage and resistance bonuses depend on whether the owner's
 * scroll has its correction enabled. effects builds fixed two-entry lists for
 * ServantSchool.NECROMANCY. The context overload picks the corrected list when the owner's scroll
 * slot holds this item with its school item enabled. The stack-only overload always returns the
 * ordinary list.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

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

public final class NamelessScrollItem extends Item
    implements SchoolAccessoryEffectProvider {
    /**
     * Curio slot id shared by both scroll items and queried by every effect class in this package.
     */
    public static final String SLOT = "goeticlegacy_scroll";
    public static final ResourceLocation CORRECTION = new ResourceLocation(
        "goeticlegacy", "nameless_scroll");
    /**
     * Both effect lists reuse these ids, so ordinary and corrected entries share DAMAGE and
     * RESISTANCE.
     */
    public static final ResourceLocation DAMAGE = new ResourceLocation(
        "goeticlegacy", "nameless_scroll/servant_damage");
    public static final ResourceLocation RESISTANCE = new ResourceLocation(
        "goeticlegacy", "nameless_scroll/servant_resistance");

    /**
     * Ordinary values are 0.5 damage and 0.25 resistance; corrected values are 0.75 and 0.30.
     */
    private static final List<ServantSchoolEffect> ORDINARY = effects(0.5D,
        0.25D);
    private static final List<ServantSchoolEffect> CORRECTED = effects(0.75D,
        0.30D);

    public NamelessScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    private static List<ServantSchoolEffect> effects(double damage,
                                                     double resistance) {
        // Both effects apply to necromancy servants only.
        Set<ServantSchool> schools = Set.of(ServantSchool.NECROMANCY);
        return List.of(
            new ServantSchoolEffect(DAMAGE, schools,
                ServantSchoolEffect.Kind.DAMAGE, damage),
            new ServantSchoolEffect(RESISTANCE, schools,
                ServantSchoolEffect.Kind.RESISTANCE, resistance));
    }

    public boolean canEquip(SlotContext context, ItemStack stack) {
        return SLOT.equals(context.identifier()) && !context.cosmetic();
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(ItemStack stack) {
        // Ignores the stack, so tag state never changes this result.
        return ORDINARY;
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(
        ItemEffectContext context) {
        // Matches this exact item instance with schoolItemEnabled. No match gives an empty list
        // rather than ORDINARY, so a disabled scroll contributes nothing.
        return ItemEffectQuery
            .curio(context.owner(), SLOT,
                itemStack -> itemStack.m_41720_() == this
                    && schoolItemEnabled(itemStack))
            .map(active -> active.correctionEnabled(CORRECTION) ? CORRECTED :
                ORDINARY)
            .orElse(List.of());
    }
}
