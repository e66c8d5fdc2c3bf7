/*
 * Decides which entities a prefab capture may include and turns them into saved tags, refusing any
 * entity whose passenger tree contains a player. save writes an entity to a tag, then strips UUID
 * entries recursively through nested Passengers, so a stored prefab carries no identities.
 * sourceTreeUuids, assignFreshUuids and discardTree work on the same tree stream of a live root
 * entity.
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
    /**
     * Registry id strings compared against the entity type's registry key; these entities are
     * captured even when capture-all is off.
     */
    private static final Set<String> DECORATIVE_IDS = Set.of(
            "minecraft:item_frame",
            "minecraft:glow_item_frame",
            "minecraft:painting",
            "minecraft:armor_stand",
            "goety:haunted_painting",
            "goety:haunted_armor_stand"
    );

    private PrefabEntityCapture() {
    }

    public static boolean effectiveCaptureAll(ServerPlayer actor) {
        // Both conditions must hold; the preference flag alone does not turn on capture-all.
        return actor.m_7500_() && StaffPreferences.flag(actor, 8);
    }

    public static boolean isCapturable(Entity entity, boolean captureAllEntities) {
        // The player check runs first, so even capture-all never takes a player or a mount
        // carrying one.
        if (hasPlayerInTree(entity)) return false;
        String id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
        return DECORATIVE_IDS.contains(id) || captureAllEntities;
    }

    public static CompoundTag save(Entity entity) {
        if (hasPlayerInTree(entity)) return null;
        CompoundTag tag = new CompoundTag();
        // A false return from the entity's own save call gives null, the same result as a tree
        // containing a player.
        if (!entity.m_20223_(tag)) return null;
        removeUuids(tag);
        return tag;
    }

    public static boolean isRootInSelection(Entity entity, AABB selection) {
        Entity vehicle = entity.m_20202_();
        // An entity counts as a root when it rides nothing, or when its vehicle's position fails
        // the selection test; riders of a vehicle inside the box are left to that vehicle's tree.
        return vehicle == null || !selection.m_82390_(vehicle.m_20182_());
    }

    public static Set<UUID> sourceTreeUuids(Entity root) {
        // A linked set keeps stream order and drops repeated ids.
        Set<UUID> ids = new LinkedHashSet<>();
        root.m_20199_().forEach(entity -> ids.add(entity.m_20148_()));
        return ids;
    }

    public static void assignFreshUuids(Entity root) {
        root.m_20199_().forEach(entity -> entity.m_20084_(UUID.randomUUID()));
    }

    public static int discardTree(Entity root) {
        List<Entity> tree = root.m_20199_().toList();
        // The whole list is checked before anything is removed, so a refused call discards
        // nothing.
        if (tree.stream().anyMatch(entity -> entity instanceof Player)) {
            throw new IllegalStateException("Prefab cannot remove an entity tree containing a player");
        }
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
        // Recursion ends at tags with no matching Passengers entry, so riders at any nesting depth
        // also lose their UUID.
        if (!tag.m_128425_("Passengers", 9)) return;
        ListTag passengers = tag.m_128437_("Passengers", 10);
        for (int i = 0; i < passengers.size(); i++) {
            removeUuids(passengers.m_128728_(i));
        }
    }
}
