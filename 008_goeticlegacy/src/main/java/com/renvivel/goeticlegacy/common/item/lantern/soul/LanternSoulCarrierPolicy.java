/*
 * Works out which lantern souls a server player currently has active, from stacks in the Curios
 * lantern slot and the two hand stacks. active returns an empty list early when effects are
 * unavailable or no stack is a carrier. Otherwise it turns each carrier into a candidate when its
 * vessel id matches exactly one stack from PhylacteryCarrierPolicy.accessibleVessels and
 * LanternSoulData.read yields a kind for the current game time. select then keeps at most one slot
 * soul and one hand soul.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.common.item.DarkAlloyLanternItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class LanternSoulCarrierPolicy {
    public static final String SLOT = "lantern";

    public record ActiveSoul(LanternSoulKind kind, UUID vesselId, ItemEffectContext context) {}

    private LanternSoulCarrierPolicy() {
    }

    /**
     * Returns an immutable list of zero to two souls; a slot soul, when present, always comes
     * first.
     */
    public static List<ActiveSoul> active(ServerPlayer player) {
        if (!ItemEffectQuery.available(player)) return List.of();
        // This scan runs before the accessible vessel list is built, so players holding no carrier
        // skip that work.
        if (!hasPotentialCarrier(player)) return List.of();

        var accessible = PhylacteryCarrierPolicy.accessibleVessels(player);
        var slotCandidates = new ArrayList<ActiveSoul>();
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> {
            ICurioStacksHandler stacks = curios.getCurios().get(SLOT);
            // A player whose Curios inventory has no lantern slot gets no slot candidates but can
            // still have hand candidates.
            if (stacks == null) return;
            IDynamicStackHandler handler = stacks.getStacks();
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ActiveSoul candidate = candidate(player, handler.getStackInSlot(slot), accessible);
                if (candidate != null) {
                    slotCandidates.add(candidate);
                }
            }
        });

        var handCandidates = new ArrayList<ActiveSoul>();
        for (ItemStack stack : List.of(player.m_21205_(), player.m_21206_())) {
            ActiveSoul candidate = candidate(player, stack, accessible);
            if (candidate != null) {
                handCandidates.add(candidate);
            }
        }
        // A hand soul is dropped when it shares the slot soul's kind or vessel id, so one lantern
        // seen twice, or two souls of one kind, never both count.
        return select(slotCandidates, handCandidates,
                (slot, hand) -> slot.kind() == hand.kind()
                        || slot.vesselId().equals(hand.vesselId()));
    }

    private static boolean hasPotentialCarrier(ServerPlayer player) {
        return isSoulCarrier(player.m_21205_()) || isSoulCarrier(player.m_21206_())
                || CuriosApi.getCuriosInventory(player).resolve()
                .map(inventory -> inventory.getCurios().get(SLOT))
                .map(slots -> {
                    IDynamicStackHandler stacks = slots.getStacks();
                    for (int slot = 0; slot < stacks.getSlots(); slot++) {
                        if (isSoulCarrier(stacks.getStackInSlot(slot))) return true;
                    }
                    return false;
                })
                .orElse(false);
    }

    // At most one soul from the lantern slot, plus the first hand soul not already covered by it.
    static <T> List<T> select(List<T> slotCandidates, List<T> handCandidates,
                              BiPredicate<T, T> coveredByHead) {
        var active = new ArrayList<T>(2);
        if (!slotCandidates.isEmpty()) {
            active.add(slotCandidates.get(0));
        }
        for (T hand : handCandidates) {
            // Example: with slot [A] and hand [B, C], where B shares A's kind, B is skipped, C is
            // added and the loop stops, giving [A, C]. With no slot candidates the first hand
            // candidate is always taken.
            if (active.stream().anyMatch(head -> coveredByHead.test(head, hand))) continue;
            active.add(hand);
            break;
        }
        return List.copyOf(active);
    }

    private static ActiveSoul candidate(ServerPlayer player, ItemStack stack,
                                        List<ItemStack> accessible) {
        if (!isSoulCarrier(stack)) return null;
        UUID id = LanternSoulData.vesselId(stack.m_41783_());
        // A lantern whose id is missing, or whose id is shared with another accessible stack,
        // gives no soul.
        if (id == null || !unique(accessible, stack, id)) return null;
        return LanternSoulData.read(stack.m_41783_(), player.m_9236_().m_46467_())
                .map(kind -> new ActiveSoul(kind, id, new ItemEffectContext(player, stack)))
                .orElse(null);
    }

    public static boolean isSoulCarrier(ItemStack stack) {
        // A stack holding more than one lantern is not a carrier.
        return stack.m_41613_() == 1 && stack.m_41720_() instanceof DarkAlloyLanternItem;
    }

    public static boolean unique(List<ItemStack> accessible, ItemStack candidate, UUID id) {
        ItemStack match = null;
        int count = 0;
        for (ItemStack stack : accessible) {
            if (id.equals(LanternSoulData.vesselId(stack.m_41783_()))) {
                match = stack;
                count++;
            }
        }
        // The check compares references, so the candidate must be the very instance in the
        // accessible list. Two stacks sharing the id, or a copy of the stack, give false.
        return count == 1 && match == candidate;
    }
}
