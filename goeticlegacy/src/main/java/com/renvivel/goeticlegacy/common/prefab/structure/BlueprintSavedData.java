/*
 * Keeps one server-wide table from blueprint UUID to DeployState, held in memory and written to
 * the overworld's data storage under NAME. Because get always goes through the overworld, callers
 * in any dimension share one instance. deploy, ready, retract and remove change the table and call
 * m_77762_ after each real change. The tag constructor and m_7176_ mirror each other: each entry
 * holds its UUID split into two long halves next to the state's own tag. Readers use get(UUID),
 * isDeployed or the read-only map from getAllEntries.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 蓝图部署状态的生命周期管理器。
 *
 * 内存为主存储，NBT 落盘（存放于主世界的数据存储中），Key 为 UUID。
 */
public class BlueprintSavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintSavedData.class);
    private static final String NAME = "goeticlegacy_blueprint_data";
    private static final String TAG_ENTRIES = "Entries";
    private static final String TAG_UUID_MOST = "UUIDMost";
    private static final String TAG_UUID_LEAST = "UUIDLeast";
    private static final String TAG_DATA = "Data";

    private final Map<UUID, DeployState> registry = new HashMap<>();

    public BlueprintSavedData() {
    }

    public BlueprintSavedData(CompoundTag tag) {
        // 10 = CompoundTag 类型
        ListTag entries = tag.m_128437_(TAG_ENTRIES, 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            // Rebuilds the key from the two halves that m_7176_ stores, most significant first,
            // matching the UUID(long, long) argument order.
            UUID uuid = new UUID(
                    entry.m_128454_(TAG_UUID_MOST),
                    entry.m_128454_(TAG_UUID_LEAST));
            DeployState state = DeployState.fromTag(entry.m_128469_(TAG_DATA));
            // A UUID that appears twice in the list keeps the later entry, since each entry goes
            // through put.
            registry.put(uuid, state);
        }
        LOGGER.info("[BlueprintSavedData] Loaded {} entries", registry.size());
    }

    public static BlueprintSavedData get(ServerLevel level) {
        // The overworld is resolved from the server, so a call made with a Nether or End level
        // returns the same instance as one made with the overworld.
        ServerLevel overworld = level.m_7654_().m_129783_();
        DimensionDataStorage storage = overworld.m_8895_();
        // Both constructors are handed over, so the storage can build the instance from a tag
        // saved under NAME or start it empty.
        return storage.m_164861_(
                tag -> new BlueprintSavedData(tag),
                () -> new BlueprintSavedData(),
                NAME);
    }

    public void deploy(UUID uuid, BlockPos pos, ResourceKey<Level> dim,
                       Rotation placementRot, Rotation selfRot,
                       int sizeX, int sizeY, int sizeZ,
                       String sourceType, String templateName,
                       @Nullable String displayName, @Nullable UUID ownerUUID) {
        // A whole new state replaces any previous entry, so fields from an earlier ready call,
        // such as its display name, survive only if they are passed again.
        DeployState state = new DeployState(
                PrefabBlueprintItem.BlueprintState.DEPLOYED,
                pos, dim, placementRot, selfRot,
                sizeX, sizeY, sizeZ,
                sourceType, templateName,
                displayName, ownerUUID);
        registry.put(uuid, state);
        m_77762_();
        LOGGER.debug("[BlueprintSavedData] Deploy: uuid={} pos={}", uuid, pos);
    }

    public void retract(UUID uuid) {
        // Retract edits the entry in place and keeps its size, source, template, display name and
        // owner; only the state, position, dimension and rotations are reset.
        DeployState state = registry.get(uuid);
        if (state != null) {
            state.setState(PrefabBlueprintItem.BlueprintState.READY);
            state.setDeployPos(null);
            state.setDeployDim(null);
            state.setPlacementRot(Rotation.NONE);
            state.setSelfRot(Rotation.NONE);
            m_77762_();
            LOGGER.debug("[BlueprintSavedData] Retract: uuid={}", uuid);
        } else {
            // An unknown UUID changes nothing and does not call m_77762_.
            LOGGER.warn("[BlueprintSavedData] Retract called for unknown uuid={}", uuid);
        }
    }

    public void ready(UUID uuid, String captureId, String displayName,
                      int sizeX, int sizeY, int sizeZ) {
        // Captured blueprints get sourceType "captured", an empty templateName and no owner, and
        // any earlier entry for the UUID, including its owner, is replaced.
        DeployState state = new DeployState(
                PrefabBlueprintItem.BlueprintState.READY,
                null, null, Rotation.NONE, Rotation.NONE,
                sizeX, sizeY, sizeZ,
                "captured", "",
                displayName, null);
        registry.put(uuid, state);
        m_77762_();
        LOGGER.debug("[BlueprintSavedData] Ready: uuid={} captureId={}", uuid, captureId);
    }

    @Nullable
    public DeployState get(UUID uuid) {
        return registry.get(uuid);
    }

    public void remove(UUID uuid) {
        // m_77762_ is called only when an entry really existed, so removing an unknown UUID does
        // nothing.
        if (registry.remove(uuid) != null) {
            m_77762_();
            LOGGER.debug("[BlueprintSavedData] Remove: uuid={}", uuid);
        }
    }

    public Map<UUID, DeployState> getAllEntries() {
        // The view follows later changes to the table but rejects put and remove; the DeployState
        // objects it returns are the same ones the table holds.
        return Collections.unmodifiableMap(registry);
    }

    public boolean isDeployed(UUID uuid) {
        DeployState state = registry.get(uuid);
        // Unknown UUIDs count as not deployed.
        return state != null && state.getState() == PrefabBlueprintItem.BlueprintState.DEPLOYED;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        // HashMap iteration order is unspecified, so the list order varies between saves; the tag
        // constructor does not depend on it.
        for (Map.Entry<UUID, DeployState> entry : registry.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128356_(TAG_UUID_MOST, entry.getKey().getMostSignificantBits());
            entryTag.m_128356_(TAG_UUID_LEAST, entry.getKey().getLeastSignificantBits());
            entryTag.m_128365_(TAG_DATA, entry.getValue().toTag());
            entries.add(entryTag);
        }
        tag.m_128365_(TAG_ENTRIES, entries);
        LOGGER.debug("[BlueprintSavedData] Saved {} entries", registry.size());
        return tag;
    }
}
