/*
 * Decides which entities a prefab capture takes and saves them without UUIDs. Players are never
 * taken and the listed decorative types always are. Any other entity is taken only when
 * capture-all is on, which for a player needs both m_7500_() and StaffPreferences flag 8. The tree
 * helpers walk root.m_20199_() to collect UUIDs, assign new random ones, or discard the tree.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Entity capture policy and vanilla NBT round-trip helpers for prefab structures. */
public final class PrefabEntityCapture {
    /**
     * Matched against the entity type's registry key as a string, so each entry needs its
     * namespace.
     */
    private static final Set<String> DECORATIVE_IDS = Set.of(
            "minecraft:item_frame", "minecraft:glow_item_frame", "minecraft:painting",
            "minecraft:armor_stand", "goety:haunted_painting", "goety:haunted_armor_stand");

    private PrefabEntityCapture() {
    }

    public static boolean effectiveCaptureAll(ServerPlayer player) {
        return player.m_7500_() && StaffPreferences.flag(player, 8);
    }

    public static boolean isCapturable(Entity entity, boolean captureAllEntities) {
        if (entity instanceof Player) return false;
        String id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
        return DECORATIVE_IDS.contains(id) || captureAllEntities;
    }

    public static CompoundTag save(Entity entity) {
        CompoundTag tag = new CompoundTag();
        // Returns null when m_20223_ declines to write the entity, so callers must handle null.
        if (!entity.m_20223_(tag)) return null;
        removeUuids(tag);
        return tag;
    }

    /** An entity counts as a root unless its vehicle's position lies inside the selection. */
    public static boolean isRootInSelection(Entity entity, AABB selectionWorldBox) {
        Entity vehicle = entity.m_20202_();
        // Example: a passenger whose vehicle stands outside the box counts as a root of its own.
        return vehicle == null || !selectionWorldBox.m_82390_(vehicle.m_20182_());
    }

    public static Set<UUID> sourceTreeUuids(Entity root) {
        // The LinkedHashSet keeps the order m_20199_ yields and drops repeated UUIDs.
        Set<UUID> uuids = new LinkedHashSet<>();
        root.m_20199_().forEach(entity -> uuids.add(entity.m_20148_()));
        return uuids;
    }

    public static void assignFreshUuids(Entity root) {
        root.m_20199_().forEach(entity -> entity.m_20084_(UUID.randomUUID()));
    }

    public static int discardTree(Entity root) {
        List<Entity> tree = root.m_20199_().toList();
        // Discards from the last entity m_20199_ yields back to the first; the returned count
        // includes the root.
        for (int i = tree.size() - 1; i >= 0; i--) tree.get(i).m_146870_();
        return tree.size();
    }

    private static void removeUuids(CompoundTag tag) {
        tag.m_128473_("UUID");
        // Recursion stops at a tag with no Passengers list, so every nested passenger also loses
        // its UUID.
        if (!tag.m_128425_("Passengers", 9))
            return;
        ListTag passengers = tag.m_128437_("Passengers", 10);
        for (int i = 0; i < passengers.size(); i++) removeUuids(passengers.m_128728_(i));
    }
}
