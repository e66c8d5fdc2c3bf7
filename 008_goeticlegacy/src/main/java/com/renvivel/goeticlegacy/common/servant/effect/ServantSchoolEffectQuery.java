/*
 * Gathers the servant-school effects a player has, in a fixed order: equipped curio stacks, then
 * school books found through ItemEffectQuery, then the per-school damage multiplier and reduction
 * attributes. Curio and book effects share one set of Source keys, so when a book yields a key a
 * curio already produced, the curio's effect is kept and the book's is dropped. Attribute effects
 * skip that set and are appended whenever positive. The result is an unmodifiable copy.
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

/**
 * Resolves active servant-school effects from the things that can grant them:
 * equipped curios, school books and the servant-school attributes.
 */
public final class ServantSchoolEffectQuery {
    private ServantSchoolEffectQuery() {}

    /**
     * Deduplication key for item-granted effects. When a provider does not stack by slot, slot is
     * empty and index is 0, so one item granting the same effect from two curio slots counts once;
     * stacking by slot keeps the slot id and index, so each slot counts.
     */
    private record Source(Item item, ResourceLocation effect, String slot, int index) {}

    /** Returns every school effect currently provided to the player. */
    public static List<ServantSchoolEffect> collect(Player player) {
        // Without availability the result is empty and no curio, book or attribute is read.
        if (!ItemEffectQuery.available(player)) return List.of();
        ArrayList<ServantSchoolEffect> result = new ArrayList<>();
        HashSet<Source> seen = new HashSet<>();
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            for (Map.Entry<String, ICurioStacksHandler> entry : handler.getCurios().entrySet()) {
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                for (int index = 0; index < stacks.getSlots(); index++) {
                    ItemStack stack = stacks.getStackInSlot(index);
                    if (stack.m_41619_()) continue;
                    if (!(stack.m_41720_() instanceof SchoolAccessoryEffectProvider provider)) continue;
                    if (!provider.servantSchoolEffectsAvailable(stack) || !provider.schoolItemEnabled(stack)) continue;
                    boolean bySlot = provider.stackServantSchoolEffectsBySlot();
                    for (ServantSchoolEffect effect : provider.servantSchoolEffects(
                            new ItemEffectContext((ServerPlayer) player, stack))) {
                        Source source = new Source(stack.m_41720_(), effect.source(),
                                bySlot ? entry.getKey() : "", bySlot ? index : 0);
                        if (seen.add(source)) result.add(effect);
                    }
                }
            }
        });
        // A book passes only if its item is an enabled SchoolBookEffectProvider and, if it is also
        // an accessory provider, its servant effects are available; the cast below relies on this
        // filter.
        for (ItemEffectContext context : ItemEffectQuery.books(player, stack ->
                stack.m_41720_() instanceof SchoolBookEffectProvider provider
                        && provider.schoolItemEnabled(stack)
                        && (!(provider instanceof SchoolAccessoryEffectProvider accessory)
                                || accessory.servantSchoolEffectsAvailable(stack)))) {
            SchoolItemEffectProvider provider = (SchoolItemEffectProvider) context.stack().m_41720_();
            for (ServantSchoolEffect effect : provider.servantSchoolEffects(context)) {
                // Books always use the empty slot and index 0, so a book matches a curio's key
                // only when that curio's provider does not stack by slot.
                Source source = new Source(context.stack().m_41720_(), effect.source(), "", 0);
                if (seen.add(source)) result.add(effect);
            }
        }
        ModAttributes.SERVANT_SCHOOL_DAMAGE_MULTIPLIERS.forEach((school, attribute) -> {
            AttributeInstance instance = player.m_21051_(attribute.get());
            // The multiplier counts 1 as no change, so 1.5 becomes a 0.5 damage bonus; a missing
            // instance, NaN, infinity or any value at or below 1 adds nothing, and bonuses are
            // capped at 254.
            double bonus = instance == null ? 0.0D : instance.m_22135_() - 1.0D;
            if (Double.isFinite(bonus) && bonus > 0.0D) {
                result.add(new ServantSchoolEffect(attribute.getId(), Set.of(school),
                        ServantSchoolEffect.Kind.DAMAGE, Math.min(254.0D, bonus)));
            }
        });
        ModAttributes.SERVANT_SCHOOL_DAMAGE_REDUCTIONS.forEach((school, attribute) -> {
            AttributeInstance instance = player.m_21051_(attribute.get());
            // Reductions are used as read, with no offset, and capped at 1, so 1.3 yields a
            // resistance of 1.
            double bonus = instance == null ? 0.0D : instance.m_22135_();
            if (Double.isFinite(bonus) && bonus > 0.0D) {
                result.add(new ServantSchoolEffect(attribute.getId(), Set.of(school),
                        ServantSchoolEffect.Kind.RESISTANCE, Math.min(1.0D, bonus)));
            }
        });
        return List.copyOf(result);
    }
}
