/*
 * Guards Prefab actions against the server config. Each guard throws IllegalStateException naming
 * the prefab_config option that disables the action, and returns normally when the action is
 * allowed. Several guards call requireEnabled first, so the master enabled switch overrides the
 * per-feature options. requireRetractionStart adds a check on the player's dimension and distance
 * from a deployed building's bounds.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/** Enforces the server config's Prefab permissions. */
public final class PrefabServerPolicy {
    private PrefabServerPolicy() {}

    public static void requireEnabled() {
        require(Config.read(Config.PREFAB_CONFIG.enabled), "enabled");
    }

    public static void requireRetraction() {
        requireEnabled();
        require(Config.read(Config.PREFAB_CONFIG.allowRetraction), "allowRetraction");
    }

    /** Requires the player in the building's dimension and within the configured range of its bounds. */
    public static void requireRetractionStart(ServerPlayer player, DeploymentRecord deployment) {
        // A null deployment is reported as a blueprint that is not DEPLOYED.
        if (deployment == null) throw new IllegalStateException("blueprint is not DEPLOYED");
        if (!player.m_284548_().m_46472_().m_135782_().equals(deployment.dimension())) {
            throw new IllegalStateException("Retraction must start in the building's dimension");
        }
        BoundingBox box = deployment.bounds();
        Vec3 position = player.m_20182_();
        // Distance to the box on each axis, with the max corner taken as max + 1.0, so a box
        // ending at block 5 spans up to 6.0 and any point inside gives 0. Example: x 8.5 with min
        // 0 and max 5 gives dx = max(0 - 8.5, 8.5 - 6.0, 0) = 2.5.
        double dx = Math.max(Math.max(box.m_162395_() - position.f_82479_, position.f_82479_ - (box.m_162399_() + 1.0)), 0);
        double dy = Math.max(Math.max(box.m_162396_() - position.f_82480_, position.f_82480_ - (box.m_162400_() + 1.0)), 0);
        double dz = Math.max(Math.max(box.m_162398_() - position.f_82481_, position.f_82481_ - (box.m_162401_() + 1.0)), 0);
        int range = Config.read(Config.PREFAB_CONFIG.retractionStartRange);
        // Squared values are compared, so no square root is needed. With dx 2.5, dy 0, dz 0 and
        // range 2, 6.25 > 4 throws. The double cast keeps range * range from overflowing int.
        if (dx * dx + dy * dy + dz * dz > (double) range * range) {
            throw new IllegalStateException(
                    "Retraction must start within " + range + " blocks of the building's boundary");
        }
    }

    public static void requireDesignCapture() {
        requireEnabled();
        require(Config.read(Config.PREFAB_CONFIG.allowDesignCapture), "allowDesignCapture");
    }

    public static void requireConstruction() {
        requireEnabled();
        require(Config.read(Config.PREFAB_CONFIG.allowConstruction), "allowConstruction");
    }

    public static void requireImport() {
        requireEnabled();
        require(Config.read(Config.PREFAB_CONFIG.allowBlueprintImport), "allowBlueprintImport");
    }

    /**
     * When includesContents is false nothing is checked, not even enabled.
     */
    public static void requireContainerContents(boolean includesContents) {
        if (includesContents) {
            require(Config.read(Config.PREFAB_CONFIG.allowContainerContents),
                    "allowContainerContents");
        }
    }

    /** Policies other than REQUIRE_EMPTY_NON_AIR also need clearing and overwriting enabled. */
    public static void requirePlacement(BlockPlacementPolicy policy) {
        requireEnabled();
        if (policy != BlockPlacementPolicy.REQUIRE_EMPTY_NON_AIR) {
            require(Config.read(Config.PREFAB_CONFIG.allowClearingAndOverwrite),
                    "allowClearingAndOverwrite");
        }
    }

    /** Skips the placement check when the stored transaction matches this operation. */
    public static void requireUnpaidPlacement(
            DeploymentOperationRecord operation, Path worldRoot) throws IOException {
        // Loads the stored transaction by the operation's settlement id, and an IOException from
        // the store reaches the caller.
        CompoundTag tx = new ConstructionTransactionStore(worldRoot)
                .load(operation.soulSettlement().settlementId());
        // When matchesOperation accepts the transaction, the placement check is skipped entirely,
        // including requireEnabled.
        if (!ReservedConstructionAdmission.matchesOperation(tx, operation)) {
            requirePlacement(operation.blockPlacementPolicy());
        }
    }

    private static void require(boolean allowed, String option) {
        if (!allowed) {
            throw new IllegalStateException(
                    "Prefab action disabled by server config: prefab_config." + option);
        }
    }
}
