/*
 * Gathers every school effect that applies to an owner's servants, in this order: worn curios,
 * passive books, then damage and resistance attributes. Curio and book effects share one seen set
 * of Source keys, so repeated declarations collapse, while attribute effects are appended without
 * deduplication. The returned list is immutable, and it is empty when ItemEffectQuery.available
 * rejects the owner.
 */
package com.renvivel.goeticlegacy.common.servant.effect;

import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Collects servant school effects from a player's curios, passive books and school attributes. */
public final class ServantSchoolEffectQuery {
    private ServantSchoolEffectQuery() {
    }

    /**
     * The deduplication key. Slot and index are blanked to "" and 0 unless the provider stacks by
     * slot, so one item and effect source counts once across all slots.
     */
    private record Source(Item item, ResourceLocation effect, String slot, int index) {
    }

    public static List<ServantSchoolEffect> collect(Player owner) {
        if (!ItemEffectQuery.available(owner)) return List.of();
        ArrayList<ServantSchoolEffect> result = new ArrayList<>();
        HashSet<Source> seen = new HashSet<>();
        CuriosApi.getCuriosInventory(owner).ifPresent(handler -> {
            for (Map.Entry<String, ICurioStacksHandler> entry : handler.getCurios().entrySet()) {
                IDynamicStackHandler slots = entry.getValue().getStacks();
                for (int i = 0; i < slots.getSlots(); i++) {
                    ItemStack stack = slots.getStackInSlot(i);
                    // Empty stacks, non-providers, and unavailable or disabled stacks are skipped
                    // before any effects are requested.
                    if (stack.m_41619_() || !(stack.m_41720_() instanceof SchoolAccessoryEffectProvider provider)
                            || !provider.servantSchoolEffectsAvailable(stack)
                            || !provider.schoolItemEnabled(stack)) continue;

                    boolean perStack = provider.stackServantSchoolEffectsBySlot();
                    for (ServantSchoolEffect effect : provider.servantSchoolEffects(new ItemEffectContext((ServerPlayer) owner, stack))) {
                        // With perStack, two copies of one item in slots 0 and 1 give distinct
                        // keys and both apply; without it, the second copy is dropped.
                        Source source = new Source(stack.m_41720_(), effect.source(), perStack ? entry.getKey() : "", perStack ? i : 0);
                        if (seen.add(source)) result.add(effect);
                    }
                }
            }
        });
        // A book that is also an accessory counts only if it reports its effects as available.
        for (ItemEffectContext context : ItemEffectQuery.books(owner, stack -> stack.m_41720_() instanceof SchoolBookEffectProvider book
                && book.schoolItemEnabled(stack)
                && (!(book instanceof SchoolAccessoryEffectProvider accessory) || accessory.servantSchoolEffectsAvailable(stack)))) {
            SchoolItemEffectProvider provider = (SchoolItemEffectProvider) context.stack().m_41720_();
            for (ServantSchoolEffect effect : provider.servantSchoolEffects(context)) {
                // Books use the same blank slot key, so an effect already collected from the same
                // item worn as a curio is not added again.
                Source source = new Source(context.stack().m_41720_(), effect.source(), "", 0);
                if (seen.add(source)) result.add(effect);
            }
        }
        ModAttributes.SERVANT_SCHOOL_DAMAGE_MULTIPLIERS.forEach((school, attribute) -> {
            AttributeInstance instance = owner.m_21051_(attribute.get());
            // Multiplier attributes hold 1 plus the bonus, so a value of 1.5 becomes a 0.5 DAMAGE
            // bonus. A missing attribute, or a value at or below 1, adds nothing.
            double bonus = instance == null ? 0.0 : instance.m_22135_() - 1;
            // The cap of 254 keeps 1 plus a single bonus within damage's limit of 255; NaN fails
            // isFinite and is skipped.
            if (Double.isFinite(bonus) && bonus > 0) {
                result.add(new ServantSchoolEffect(
                        attribute.getId(),
                        Set.of(school),
                        ServantSchoolEffect.Kind.DAMAGE,
                        Math.min(254, bonus)
                ));
            }
        });
        ModAttributes.SERVANT_SCHOOL_DAMAGE_REDUCTIONS.forEach((school, attribute) -> {
            AttributeInstance instance = owner.m_21051_(attribute.get());
            // Reduction attributes are read as the bonus itself and capped at 1, the same ceiling
            // that resistance applies.
            double bonus = instance == null ? 0.0 : instance.m_22135_();
            if (Double.isFinite(bonus) && bonus > 0) {
                result.add(new ServantSchoolEffect(
                        attribute.getId(),
                        Set.of(school),
                        ServantSchoolEffect.Kind.RESISTANCE,
                        Math.min(1, bonus)
                ));
            }
        });
        return List.copyOf(result);
    }
}
