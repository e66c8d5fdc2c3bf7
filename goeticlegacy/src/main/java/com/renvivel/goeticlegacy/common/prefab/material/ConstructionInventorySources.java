/*
 * Finds item stacks in containers within RADIUS of an anchor that match a bill's requirements,
 * then re-checks those stacks and removes them. inspect builds a Plan of Slot reservations plus a
 * map of the counts it could not cover. validatePlan and extract later call validateSlot, which
 * demands the same block entity, claim permission, container checks, slot bounds, count and
 * unchanged item data, and throws IOException otherwise. accessibleContainer is the shared access
 * test, also used by ConstructionRangeService. extractable limits WorldlyContainer slots to those
 * that can be pulled from some face.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Validates and consumes only inventories the actor is allowed to use. */
public final class ConstructionInventorySources {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConstructionInventorySources.class);
    /**
     * Half-width of the cube searched around an anchor; 4 gives a 9x9x9 scan.
     */
    public static final int RADIUS = 4;

    /**
     * before is a copy of the stack taken during inspection, used later to detect changes; count
     * is how many items this slot contributes.
     */
    public record Slot(BlockPos position, Container container, int slot, ItemStack before, int count) {}
    public record Plan(List<Slot> slots, Map<String, Integer> missing) {
        /**
         * Copies the inputs so that a Plan cannot be changed through the lists or maps passed in.
         */
        public Plan { slots = List.copyOf(slots); missing = Map.copyOf(missing); }
    }

    private ConstructionInventorySources() {}

    public static Plan inspect(ServerPlayer player, BlockPos anchor, BoundingBox target, ConstructionMaterials.Bill bill) {
        var requirements = bill.requirements();
        // remaining[i] holds the still-needed count for requirements.get(i) and is decremented as
        // slots are reserved.
        int[] remaining = requirements.stream().mapToInt(ConstructionItemRequirement::count).toArray();
        var slots = new ArrayList<Slot>();
        for (BlockPos cursor : BlockPos.m_121940_(anchor.m_7918_(-RADIUS, -RADIUS, -RADIUS), anchor.m_7918_(RADIUS, RADIUS, RADIUS))) {
            BlockPos pos = cursor.m_7949_();
            BaseContainerBlockEntity container = accessibleContainer(player, pos);
            if (container == null) continue;
            // A usable container inside the target box aborts the whole inspection instead of
            // being skipped.
            if (target != null && target.m_71051_(pos))
                throw new IllegalArgumentException("Construction overlaps a material container: " + pos.m_123344_());
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                ItemStack stack = container.m_8020_(slot);
                // Empty stacks, and slots a WorldlyContainer does not let items be pulled from,
                // are skipped.
                if (!extractable(container, slot, stack) || stack.m_41619_()) continue;
                // Matching uses the whole serialized stack minus Count, so stacks of the same item
                // with different tags count as different materials.
                CompoundTag serialized = stack.m_41739_(new CompoundTag());
                for (int index = 0; index < requirements.size(); index++) {
                    if (remaining[index] <= 0 || !requirements.get(index).matches(serialized)) continue;
                    // Each stack serves at most one requirement, then the loop breaks. For
                    // example, a stack of 10 against a remaining 6 reserves 6 and leaves 4
                    // unreserved.
                    int take = Math.min(remaining[index], stack.m_41613_());
                    slots.add(new Slot(pos, container, slot, stack.m_41777_(), take));
                    remaining[index] -= take;
                    break;
                }
            }
        }
        var missing = new TreeMap<String, Integer>();
        // Uncovered counts are summed per item id, so distinct exact identities sharing an id show
        // up as one missing entry; addExact throws on int overflow.
        for (int index = 0; index < requirements.size(); index++)
            if (remaining[index] > 0) missing.merge(requirements.get(index).itemId(), remaining[index], Math::addExact);
        return new Plan(slots, missing);
    }

    /**
     * Returns the container at the position if the player may access and use it, otherwise null.
     */
    public static BaseContainerBlockEntity accessibleContainer(ServerPlayer player, BlockPos pos) {
        // Returns null for unloaded positions and for block entities that are not
        // BaseContainerBlockEntity, then requires the claim decision plus both m_7525_ and m_6542_
        // to pass for this player.
        var level = player.m_284548_();
        if (!level.m_46805_(pos) || !(level.m_7702_(pos) instanceof BaseContainerBlockEntity container)) return null;
        if (!PrefabClaimProtection.checkContainerAccess(player, level, pos).allowed()
            || !container.m_7525_(player) || !container.m_6542_(player)) return null;
        return container;
    }

    /** Revalidates all selected sources. */
    public static void validatePlan(ServerPlayer player, Plan plan) throws IOException {
        // Stops at the first failing slot by letting its IOException propagate.
        for (Slot slot : plan.slots()) validateSlot(player, slot);
    }

    /**
     * Revalidates the slot first, then checks that the removed stack has the planned count and the
     * same data as before, ignoring Count; m_6596_ is called only when both match.
     */
    public static ItemStack extract(ServerPlayer player, Slot slot) throws IOException {
        validateSlot(player, slot);
        var removed = slot.container().m_7407_(slot.slot(), slot.count());
        if (removed.m_41613_() != slot.count() || !ConstructionItemRequirement.sameData(
                removed.m_41739_(new CompoundTag()), slot.before().m_41739_(new CompoundTag())))
            throw new IOException("Source inventory extraction mismatch");
        slot.container().m_6596_();
        return removed;
    }

    private static void validateSlot(ServerPlayer player, Slot slot) throws IOException {
        var level = player.m_284548_();
        // Compared by identity, so a replaced block entity at the same position fails even if it
        // holds the same items.
        if (!level.m_46805_(slot.position()) || level.m_7702_(slot.position()) != slot.container())
            throw new IOException("Material source changed at " + slot.position().m_123344_());
        PrefabClaimProtection.Decision decision = PrefabClaimProtection.checkContainerAccess(player, level, slot.position());
        // A denial is logged with the player UUID and the decision's provider and detail before
        // throwing.
        if (!decision.allowed()) {
            LOGGER.warn("Prefab material source denied: player={}, position={}, provider={}, detail={}",
                player.m_20148_(), slot.position(), decision.provider(), decision.detail());
            throw new IOException("Material source is no longer accessible at " + slot.position().m_123344_());
        }
        if (!(slot.container() instanceof BaseContainerBlockEntity container)
                || !container.m_7525_(player) || !container.m_6542_(player)
                || slot.slot() < 0 || slot.slot() >= container.m_6643_())
            throw new IOException("Material source is no longer accessible at " + slot.position().m_123344_());
        ItemStack current = container.m_8020_(slot.slot());
        // Compares the full serialized tags with Count included, so any change in stack size since
        // inspection fails, not only a drop below count.
        if (slot.count() <= 0 || slot.count() > current.m_41613_()
                || !current.m_41739_(new CompoundTag()).equals(slot.before().m_41739_(new CompoundTag()))
                || !extractable(container, slot.slot(), current))
            throw new IOException("Source inventory changed during extraction");
    }

    private static boolean extractable(Container container, int slot, ItemStack stack) {
        // Plain containers allow extraction from every slot; a sided one needs some face that both
        // lists the slot in m_7071_ and accepts it through m_7157_.
        if (!(container instanceof WorldlyContainer sided)) return true;
        for (Direction face : Direction.values())
            if (Arrays.stream(sided.m_7071_(face)).anyMatch(value -> value == slot)
                    && sided.m_7157_(slot, stack, face)) return true;
        return false;
    }
}
