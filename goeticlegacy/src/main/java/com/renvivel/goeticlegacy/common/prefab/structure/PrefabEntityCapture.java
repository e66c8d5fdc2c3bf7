/*
 * Decides which entities a prefab capture may take and prepares their saved NBT. Every check walks
 * the stream from m_20199_ and refuses any tree containing a Player, so players are never saved or
 * discarded here. Decorative types are always capturable, while other types are capturable only
 * when the actor's capture-all setting is on. Saved tags have their UUID keys removed down through
 * Passengers, and assignFreshUuids and sourceTreeUuids handle identity for a tree.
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

public final class PrefabEntityCapture {
    private static final Set<String> DECORATIVE_IDS = Set.of(
            "minecraft:item_frame",
            "minecraft:glow_item_frame",
            "minecraft:painting",
            "minecraft:armor_stand",
            "goety:haunted_painting",
            "goetyawaken:ominous_painting",
            "goety:haunted_armor_stand");

    private PrefabEntityCapture() {
    }

    public static boolean effectiveCaptureAll(ServerPlayer actor) {
        // Both conditions must hold: m_7500_ on the actor and staff preference flag 8.
        return actor.m_7500_() && StaffPreferences.flag(actor, 8);
    }

    public static boolean isCapturable(Entity entity, boolean captureAllEntities) {
        if (hasPlayerInTree(entity)) {
            return false;
        }
        String id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
        return isCapturableTypeId(id, captureAllEntities);
    }

    static boolean isCapturableTypeId(String id, boolean captureAllEntities) {
        return DECORATIVE_IDS.contains(id) || captureAllEntities;
    }

    public static CompoundTag save(Entity entity) {
        if (hasPlayerInTree(entity)) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        // A false result from m_20223_ yields null and no tag, the same as a tree containing a
        // player, so callers must handle null.
        if (!entity.m_20223_(tag)) {
            return null;
        }
        removeUuids(tag);
        return tag;
    }

    public static boolean isRootInSelection(Entity entity, AABB selection) {
        Entity vehicle = entity.m_20202_();
        // True when the entity has no vehicle or when its vehicle's position lies outside the
        // selection, so an entity whose vehicle sits inside the box is not treated as a root of
        // its own.
        return vehicle == null || !selection.m_82390_(vehicle.m_20182_());
    }

    public static Set<UUID> sourceTreeUuids(Entity root) {
        Set<UUID> ids = new LinkedHashSet<>();
        root.m_20199_().forEach(entity -> ids.add(entity.m_20148_()));
        return ids;
    }

    public static void assignFreshUuids(Entity root) {
        root.m_20199_().forEach(entity -> entity.m_20084_(UUID.randomUUID()));
    }

    public static int discardTree(Entity root) {
        List<Entity> tree = root.m_20199_().toList();
        // The player check runs over the whole list before anything is removed, so a tree
        // containing a player is left fully intact.
        if (tree.stream().anyMatch(entity -> entity instanceof Player)) {
            throw new IllegalStateException("Prefab cannot remove an entity tree containing a player");
        }
        // Entities are removed from the end of the list backward; the returned count is the full
        // tree size, root included.
        for (int i = tree.size() - 1; i >= 0; i--) {
            tree.get(i).m_146870_();
        }
        return tree.size();
    }

    private static boolean hasPlayerInTree(Entity root) {
        return root.m_20199_().anyMatch(entity -> entity instanceof Player);
    }

    private static void removeUuids(CompoundTag tag) {
        tag.m_128473_("UUID");
        // NBT type ids: 9 = list, 10 = compound
        if (!tag.m_128425_("Passengers", 9)) {
            return;
        }
        ListTag passengers = tag.m_128437_("Passengers", 10);
        for (int i = 0; i < passengers.size(); i++) {
            removeUuids(passengers.m_128728_(i));
        }
    }
}
