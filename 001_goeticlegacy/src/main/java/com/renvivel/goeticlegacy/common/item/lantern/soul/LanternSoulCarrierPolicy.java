/*
 * Chooses which soul lanterns a player currently has in effect, returning at most two. Each stack
 * from the curios lantern slot and from both hands goes through candidate. A stack qualifies only
 * if it is a single DarkAlloyLanternItem whose vessel id belongs to exactly one stack among the
 * phylactery-accessible ones, and LanternSoulData yields a kind at the current m_46467_ value.
 * select then keeps the first slot lantern plus the first hand lantern that differs from it in
 * both kind and vessel. The battle aura and apostle title classes query active on demand.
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

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

/** Selects the active soul lanterns from the lantern slot and the hands. */
public final class LanternSoulCarrierPolicy {
    public static final String SLOT = "lantern";

    private LanternSoulCarrierPolicy() {}

    public static List<ActiveSoul> active(ServerPlayer player) {
        // With ItemEffectQuery unavailable, no lantern counts, not even one held in hand.
        if (!ItemEffectQuery.available(player)) return List.of();
        var accessible = PhylacteryCarrierPolicy.accessibleVessels(player);
        var slotCandidates = new ArrayList<ActiveSoul>();
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            var equipped = inventory.getCurios().get(SLOT);
            // If the player has no lantern slot type, slotCandidates stays empty and the hands are
            // still considered.
            if (equipped == null) return;
            var stacks = equipped.getStacks();
            for (int index = 0; index < stacks.getSlots(); index++) {
                var active = candidate(player, stacks.getStackInSlot(index), accessible);
                if (active != null) slotCandidates.add(active);
            }
        });
        var handCandidates = new ArrayList<ActiveSoul>();
        // The m_21205_ stack is tried before the m_21206_ stack, so when both qualify and neither
        // duplicates the slot lantern, the first one wins.
        for (var stack : List.of(player.m_21205_(), player.m_21206_())) {
            var active = candidate(player, stack, accessible);
            if (active != null) handCandidates.add(active);
        }
        // Example: slot holds CRONE and the hands hold CRONE then MINISTER. The hand CRONE matches
        // the slot kind and is skipped, and MINISTER is added, giving [CRONE, MINISTER].
        return select(slotCandidates, handCandidates, (slot, hand) ->
            slot.kind() == hand.kind() || slot.vesselId().equals(hand.vesselId()));
    }

    /**
     * Only slot.get(0) is used, and the loop stops after the first non-duplicate hand, so the
     * result holds at most two entries. With an empty slot list, the first hand is taken
     * unconditionally because nothing is selected yet. List.copyOf returns an unmodifiable list.
     */
    static <T> List<T> select(List<T> slot, List<T> hands, BiPredicate<T, T> duplicate) {
        var result = new ArrayList<T>(2);
        if (!slot.isEmpty()) result.add(slot.get(0));
        for (var hand : hands) {
            if (result.stream().anyMatch(selected -> duplicate.test(selected, hand))) continue;
            result.add(hand);
            break;
        }
        return List.copyOf(result);
    }

    private static @Nullable ActiveSoul candidate(
        ServerPlayer player, ItemStack stack, List<ItemStack> accessible
    ) {
        if (!isSoulCarrier(stack)) return null;
        var vessel = LanternSoulData.vesselId(stack.m_41783_());
        // A missing vessel id or one that is not unique disqualifies the stack before its soul
        // data is read.
        if (vessel == null || !unique(accessible, stack, vessel)) return null;
        return LanternSoulData.read(stack.m_41783_(), player.m_9236_().m_46467_())
            .map(kind -> new ActiveSoul(
                kind, vessel, new ItemEffectContext(player, stack)
            )).orElse(null);
    }

    public static boolean isSoulCarrier(ItemStack stack) {
        // The m_41613_ value must be exactly 1, so a stacked pile of lanterns never qualifies.
        return stack.m_41613_() == 1 && stack.m_41720_() instanceof DarkAlloyLanternItem;
    }

    public static boolean unique(List<ItemStack> accessible, ItemStack target, UUID vessel) {
        ItemStack match = null;
        int count = 0;
        for (var stack : accessible) {
            if (vessel.equals(LanternSoulData.vesselId(stack.m_41783_()))) {
                match = stack;
                count++;
            }
        }
        // The match is by reference. If two accessible stacks share the id, count is 2 and the
        // result is false. If the only match is a different object with equal contents, or target
        // is not among accessible at all, the result is also false.
        return count == 1 && match == target;
    }

    public record ActiveSoul(LanternSoulKind kind, UUID vesselId, ItemEffectContext context) {}
}
