package com.renvivel.goeticlegacy.common.prefab.item;

import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Finds the physical key of a blueprint, the echo item bound to its id, among what the player
 * carries: the main inventory, the offhand, and the echo slotted in a carried Void Shaping Staff.
 * Carriers are searched the same way the job runtime scans them.
 */
public final class PrefabKeyAccess {
    private PrefabKeyAccess() {
    }

    /** The first carried echo bound to the blueprint, or an empty stack. */
    public static ItemStack findKey(ServerPlayer player, UUID blueprintId) {
        if (player == null || blueprintId == null) return ItemStack.f_41583_;
        for (ItemStack carrier : player.m_150109_().f_35974_) {
            ItemStack key = keyIn(carrier, blueprintId);
            if (!key.m_41619_()) return key;
        }
        return keyIn(player.m_21206_(), blueprintId);
    }

    public static boolean hasKey(ServerPlayer player, UUID blueprintId) {
        return !findKey(player, blueprintId).m_41619_();
    }

    private static ItemStack keyIn(ItemStack carrier, UUID blueprintId) {
        ItemStack blueprint = carrier.m_41720_() instanceof PrefabBlueprintItem ? carrier
                : carrier.m_41720_() instanceof VoidShapingStaff
                ? VoidShapingStaff.BlueprintSlotHandler.getBlueprint(carrier) : ItemStack.f_41583_;
        return blueprint.m_41720_() instanceof PrefabBlueprintItem
                && blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(blueprint))
                ? blueprint : ItemStack.f_41583_;
    }
}
