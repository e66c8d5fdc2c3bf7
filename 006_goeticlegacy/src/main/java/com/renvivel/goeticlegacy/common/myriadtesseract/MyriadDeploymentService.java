/*
 * Moves owned mobs between the world and NBT storage inside a Myriad Tesseract item, addressed by
 * row and column. capture serializes a living mob the player owns into the first free slot found
 * by findCaptureDestination, stamps recovery times with markRecovery, commits the storage and then
 * removes the mob. deploy and deployActiveRow both go through deployStored. deployStored blocks
 * wounded units that are still recovering and heals units for the time they spent stored. It then
 * rebuilds the mob, places it near the player's look target and deletes the stored entry only
 * after the mob is in the level. Group deployment spreads units around one shared center and then
 * moves the selected column forward.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.utils.BlockFinder;
import com.Polarice3.Goety.utils.ServerParticleUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

public final class MyriadDeploymentService {
    /**
     * Persistent-data keys written on a deployed mob when the item is awakened, linking it back to
     * its source item, owner and storage position; they are removed when the item is not awakened.
     */
    public static final String TAG_SOURCE_ID = "goeticlegacy.myriad_source";
    public static final String TAG_SOURCE_OWNER = "goeticlegacy.myriad_owner";
    public static final String TAG_SOURCE_ROW = "goeticlegacy.myriad_row";
    public static final String TAG_SOURCE_COLUMN = "goeticlegacy.myriad_column";
    public static final String TAG_SOURCE_OWNER_INDEX = "goeticlegacy.myriad_owner_index";
    public static final String TAG_SOURCE_LOCAL_SLOT = "goeticlegacy.myriad_local_slot";
    /**
     * Keys inside the stored mob NBT that drive recovery: when it was stored, when its recovery
     * lock ends, its maximum health and the wounded flag.
     */
    public static final String TAG_STORED_AT = "GLMyriadStoredAt";
    public static final String TAG_RECOVERY_UNTIL = "GLMyriadRecoveryUntil";
    public static final String TAG_MAX_HEALTH = "GLMyriadMaxHealth";
    public static final String TAG_WOUNDED = "GLMyriadWounded";

    /**
     * Outcome of one deployStored call; deployActiveRow counts these into a GroupDeploymentResult.
     */
    private enum DeploymentResult { DEPLOYED, RECOVERING, NO_SPACE, INVALID }
    private record StoredUnit(MyriadAddress address, String key) {}
    public record GroupDeploymentResult(int deployed, int recovering, int noSpace, int invalid) {}
    /**
     * Index 0 goes to the center and the others are spread on a ring, as computed in
     * groupDeploymentPosition.
     */
    private record GroupPlacement(BlockPos center, int index, int total) {}

    private MyriadDeploymentService() {}

    public static boolean capture(ServerPlayer player, ItemStack myriad, Mob mob) {
        // Only a living mob whose resolved owner is this player can be captured, and only into a
        // Myriad Tesseract stack.
        if (!(myriad.m_41720_() instanceof MyriadTesseractItem) || !mob.m_6084_() || !mob.m_6072_() || ServantOwnerUtils.resolveOwner(mob) != player) {
            return false;
        }
        int width = EsotericTesseractAdapter.width(mob);
        // width is how many slots the mob takes, so the destination must have room for all of
        // them.
        MyriadAddress free = findCaptureDestination(myriad, width);
        if (free == null) {
            return false;
        }
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(myriad, free);
        // Fit is checked again against the resolved storage for the chosen address before anything
        // is written.
        if (resolved == null || !EsotericTesseractAdapter.canFit(resolved.storage(), resolved.localSlot(), width)) {
            return false;
        }
        CompoundTag data = EsotericTesseractAdapter.serialize(mob);
        // An empty serialization stores nothing and leaves the mob in the world.
        if (data.m_128456_()) {
            return false;
        }
        MyriadSanctuaryPolicy.stampOrigin(mob, data);
        // now is the level's game time in ticks; markRecovery stamps it and sets the recovery end
        // to now plus normalRecoveryTicks, because a capture is never marked wounded.
        long now = player.m_284548_().m_46467_();
        data.m_128350_(TAG_MAX_HEALTH, mob.m_21233_());
        data.m_128405_("GLMyriadLocalSlot", resolved.localSlot());
        markRecovery(data, now, false);
        // The unit is stored under a fresh key and committed, and the mob is removed only after
        // that. A failure at any earlier step leaves the mob alive and the item unchanged.
        resolved.storage().m_128365_(EsotericTesseractAdapter.nextKey(resolved.storage()), data);
        resolved.commit();
        mob.m_146870_();
        return true;
    }

    /**
     * Scans rows from the active row, wrapping around, and within each row columns 0 to 7; returns
     * the first address where width slots fit. With rows [0, 2, 5] and active row 2, the order
     * tried is 2, 5, 0. An active row that is not in the list gives indexOf -1, which is clamped
     * so the scan starts at the first row. Returns null when no row has room or there are no rows.
     */
    public static MyriadAddress findCaptureDestination(ItemStack myriad, int width) {
        int activeRow = MyriadStorageResolver.normalizeActiveRow(myriad);
        List<Integer> rows = MyriadStorageResolver.availableRows(myriad);
        int activeIndex = Math.max(0, rows.indexOf(activeRow));
        for (int i = 0; i < rows.size(); i++) {
            int row = rows.get((activeIndex + i) % rows.size());
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(myriad, new MyriadAddress(row, 0));
            if (resolved == null) {
                continue;
            }
            for (int column = 0; column < 8; column++) {
                // Column c maps to the local slot of the row's column 0 plus c.
                int slot = resolved.localSlot() + column;
                if (EsotericTesseractAdapter.canFit(resolved.storage(), slot, width)) {
                    return new MyriadAddress(row, column);
                }
            }
        }
        return null;
    }

    /**
     * Single-unit deploy: uses the entry covering the address, places it by the player's look
     * target and reports the remaining lock time if it is still recovering. Returns true only for
     * DEPLOYED.
     */
    public static boolean deploy(ServerPlayer player, ItemStack myriad, MyriadAddress address) {
        return deployStored(player, myriad, address, null, null, true) == DeploymentResult.DEPLOYED;
    }

    public static GroupDeploymentResult deployActiveRow(ServerPlayer player, ItemStack myriad, int row) {
        // Only the currently active row can be group deployed; any other row counts as one invalid
        // result.
        if (!(myriad.m_41720_() instanceof MyriadTesseractItem) || row != MyriadStorageResolver.normalizeActiveRow(myriad) || !MyriadStorageResolver.rowExists(myriad, row)) {
            return new GroupDeploymentResult(0, 0, 0, 1);
        }
        MyriadStorageResolver.Resolved representative = MyriadStorageResolver.resolve(myriad, new MyriadAddress(row, 0));
        if (representative == null) {
            return new GroupDeploymentResult(0, 0, 0, 1);
        }
        int start = representative.localSlot();
        int end = start + 8;
        int ownerIndex = representative.ownerIndex();
        int limit = Config.MYRIAD_TESSERACT.groupDeploymentMaxUnits.get();
        // Keeps entries that overlap the eight-slot window [start, start+8), so a wide unit
        // beginning before the row still counts. They are sorted by start slot and capped at
        // groupDeploymentMaxUnits. Each keeps its key so that deployStored finds that exact entry.
        List<StoredUnit> units = EsotericTesseractAdapter.entries(representative.storage()).stream()
                .filter(entry -> entry.start() < end && entry.start() + entry.width() > start)
                .sorted(Comparator.comparingInt(EsotericTesseractAdapter.Entry::start))
                .limit(limit)
                .map(entry -> new StoredUnit(MyriadStorageResolver.addressFor(ownerIndex, entry.start()), entry.key()))
                .toList();
        if (units.isEmpty()) {
            return new GroupDeploymentResult(0, 0, 0, 0);
        }
        // The center is computed once, so every unit of the group is placed on the same ring while
        // mobs spawn one by one.
        BlockPos center = deploymentCenter(player);
        int deployed = 0;
        int recovering = 0;
        int noSpace = 0;
        int invalid = 0;
        for (int i = 0; i < units.size(); i++) {
            StoredUnit unit = units.get(i);
            DeploymentResult result = deployStored(
                    player,
                    myriad,
                    unit.address(),
                    unit.key(),
                    new GroupPlacement(center, i, units.size()),
                    false
            );
            switch (result) {
                case DEPLOYED -> deployed++;
                case RECOVERING -> recovering++;
                case NO_SPACE -> noSpace++;
                case INVALID -> invalid++;
            }
        }
        // The selection moves on only if at least one unit left storage.
        if (deployed > 0) {
            advanceSelectionAfterGroup(myriad, row);
        }
        PacketShowPrefabMessage.sendToPlayer(
                player,
                "message.goeticlegacy.myriad.group_deploy_summary",
                1,
                80,
                deployed,
                recovering,
                noSpace,
                invalid
        );
        return new GroupDeploymentResult(deployed, recovering, noSpace, invalid);
    }

    /**
     * With expectedKey null, the entry covering the address's local slot is used; otherwise the
     * entry with that key is used, whatever slot it starts at. Any INVALID, RECOVERING or NO_SPACE
     * return leaves the stored entry in place.
     */
    private static DeploymentResult deployStored(
            ServerPlayer player,
            ItemStack myriad,
            MyriadAddress address,
            String expectedKey,
            GroupPlacement groupPlacement,
            boolean notifyRecovery
    ) {
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(myriad, address);
        if (resolved == null) {
            return DeploymentResult.INVALID;
        }
        EsotericTesseractAdapter.Entry entry = expectedKey == null
                ? EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot())
                : EsotericTesseractAdapter.entries(resolved.storage()).stream()
                .filter(candidate -> candidate.key().equals(expectedKey))
                .findFirst()
                .orElse(null);
        if (entry == null) {
            return DeploymentResult.INVALID;
        }
        CompoundTag data = entry.data().m_6426_();
        MyriadSanctuaryPolicy.migrateOrigin(data);
        long now = player.m_284548_().m_46467_();
        // A wounded unit whose recovery end is still ahead cannot leave. Seconds are rounded up
        // from ticks: 45 ticks left gives (45 + 19) / 20 = 3, and the result is never below 1.
        if (data.m_128471_(TAG_WOUNDED) && data.m_128454_(TAG_RECOVERY_UNTIL) > now) {
            if (notifyRecovery) {
                long seconds = Math.max(1L, (data.m_128454_(TAG_RECOVERY_UNTIL) - now + 19L) / 20L);
                PacketShowPrefabMessage.sendToPlayer(player, "message.goeticlegacy.myriad.wounded_locked", 1, 60, seconds);
            }
            return DeploymentResult.RECOVERING;
        }
        // Healing is written into the data before the mob is rebuilt, so it spawns with its
        // recovered health.
        applyLazyRecovery(data, now);
        Mob mob = EsotericTesseractAdapter.deserialize(data, player.m_284548_());
        // A mob that fails to rebuild, or that now resolves to a different owner, is discarded and
        // its entry kept.
        if (mob == null || ServantOwnerUtils.resolveOwner(mob) != player) {
            if (mob != null) {
                mob.m_146870_();
            }
            return DeploymentResult.INVALID;
        }
        BlockPos pos = groupPlacement == null
                ? deploymentPosition(player, mob)
                : groupDeploymentPosition(player, mob, groupPlacement);
        if (pos == null) {
            mob.m_146870_();
            return DeploymentResult.NO_SPACE;
        }
        // Centers the mob on the block, facing the player's yaw with zero pitch.
        mob.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
        if (MyriadAwakening.isAwakened(myriad)) {
            CompoundTag persistent = mob.getPersistentData();
            persistent.m_128362_(TAG_SOURCE_ID, MyriadTesseractItem.getOrCreateInstanceId(myriad));
            persistent.m_128362_(TAG_SOURCE_OWNER, player.m_20148_());
            persistent.m_128405_(TAG_SOURCE_ROW, address.globalRow());
            persistent.m_128405_(TAG_SOURCE_COLUMN, address.column());
            persistent.m_128405_(TAG_SOURCE_OWNER_INDEX, resolved.ownerIndex());
            persistent.m_128405_(TAG_SOURCE_LOCAL_SLOT, resolved.localSlot());
            // The expedition effect is granted only once the recovery end has passed;
            // applyLazyRecovery does not move that end.
            if (data.m_128454_(TAG_RECOVERY_UNTIL) <= player.m_284548_().m_46467_()) {
                mob.m_7292_(new MobEffectInstance(
                        MobEffects.f_19600_,
                        Config.MYRIAD_TESSERACT.expeditionDuration.get(),
                        Config.MYRIAD_TESSERACT.expeditionAmplifier.get(),
                        false,
                        true
                ));
            }
        } else {
            CompoundTag persistent = mob.getPersistentData();
            persistent.m_128473_(TAG_SOURCE_ID);
            persistent.m_128473_(TAG_SOURCE_OWNER);
            persistent.m_128473_(TAG_SOURCE_ROW);
            persistent.m_128473_(TAG_SOURCE_COLUMN);
            persistent.m_128473_(TAG_SOURCE_OWNER_INDEX);
            persistent.m_128473_(TAG_SOURCE_LOCAL_SLOT);
        }
        // If the level rejects the entity, it is discarded and the entry kept, counted as
        // NO_SPACE.
        if (!player.m_284548_().m_7967_(mob)) {
            mob.m_146870_();
            return DeploymentResult.NO_SPACE;
        }
        if (mob instanceof IServant servant) {
            servant.setFollowing();
        }
        // The entry is removed and committed only after the mob exists in the world. A failed
        // placement therefore neither loses nor duplicates the unit.
        resolved.storage().m_128473_(entry.key());
        resolved.commit();
        ServerParticleUtil.addParticlesAroundMiddleSelf(player.m_284548_(), ParticleTypes.f_123760_, mob);
        return DeploymentResult.DEPLOYED;
    }

    /**
     * Traces the player's view up to block reach, which is at least 1. On a block hit, the center
     * is the block just outside the hit face, found by moving the hit point 0.51 along the face
     * normal. Falls back to the player's own position if no block is hit, or if that block's
     * squared distance exceeds reach squared plus 4.
     */
    private static BlockPos deploymentCenter(ServerPlayer player) {
        double blockReach = Math.max(1.0D, player.m_21133_(ForgeMod.BLOCK_REACH.get()));
        HitResult hit = player.m_19907_(blockReach, 1.0F, false);
        if (!(hit instanceof BlockHitResult blockHit) || hit.m_6662_() != HitResult.Type.BLOCK) {
            return player.m_20183_();
        }
        Vec3 outward = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
        BlockPos center = BlockPos.m_274446_(blockHit.m_82450_().m_82549_(outward.m_82490_(0.51D)));
        if (center.m_123331_(player.m_20183_()) > blockReach * blockReach + 4.0D) {
            return player.m_20183_();
        }
        return center;
    }

    /**
     * Index 0 is tried at the center. Index i of 1 or more goes on a circle of radius spacing at
     * angle yaw + 2π(i-1)/(total-1). With total 5, spacing 3 and yaw 0, indices 1 to 4 land at
     * offsets (0, 3), (3, 0), (0, -3) and (-3, 0).
     */
    private static BlockPos groupDeploymentPosition(ServerPlayer player, Mob mob, GroupPlacement groupPlacement) {
        double spacing = Config.MYRIAD_TESSERACT.groupDeploymentSpacing.get();
        BlockPos preferred = groupPlacement.center();
        if (groupPlacement.index() > 0) {
            int outer = groupPlacement.total() - 1;
            double angle = Math.toRadians(player.m_146908_()) + Math.PI * 2.0D
                    * (groupPlacement.index() - 1) / Math.max(1, outer);
            int x = (int) Math.round(Math.sin(angle) * spacing);
            int z = (int) Math.round(Math.cos(angle) * spacing);
            preferred = groupPlacement.center().m_7918_(x, 0, z);
        }
        BlockPos exact = firstCollisionFree(player.m_284548_(), mob, preferred);
        if (exact != null) {
            return exact;
        }

        // If the preferred spot is blocked, the search walks square rings of growing distance up
        // to groupDeploymentSearchRadius, testing only each ring's border cells. It returns null
        // when every cell, and the two blocks above each one, are blocked.
        int radius = Config.MYRIAD_TESSERACT.groupDeploymentSearchRadius.get();
        for (int distance = 1; distance <= radius; distance++) {
            for (int x = -distance; x <= distance; x++) {
                for (int z = -distance; z <= distance; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != distance) {
                        continue;
                    }
                    BlockPos pos = firstCollisionFree(player.m_284548_(), mob, preferred.m_7918_(x, 0, z));
                    if (pos != null) {
                        return pos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves selectedColumn to the next column in the row where an entry still starts, wrapping to
     * the lowest. With starts at columns 1 and 6, a selection of 3 becomes 6 and a selection of 6
     * becomes 1. Entries starting before the row are ignored, unlike the overlap filter in
     * deployActiveRow.
     */
    private static void advanceSelectionAfterGroup(ItemStack myriad, int row) {
        MyriadStorageResolver.Resolved representative = MyriadStorageResolver.resolve(myriad, new MyriadAddress(row, 0));
        if (representative == null) {
            return;
        }
        int start = representative.localSlot();
        int end = start + 8;
        int selected = MyriadTesseractItem.selectedColumn(myriad);
        List<Integer> columns = new ArrayList<>();
        for (EsotericTesseractAdapter.Entry entry : EsotericTesseractAdapter.entries(representative.storage())) {
            if (entry.start() >= start && entry.start() < end) {
                columns.add(entry.start() - start);
            }
        }
        if (columns.isEmpty()) {
            return;
        }
        columns.sort(Integer::compareTo);
        int next = columns.stream().filter(column -> column > selected).findFirst().orElse(columns.get(0));
        myriad.m_41784_().m_128405_("selectedColumn", next);
    }

    /**
     * Tries the block just outside the clicked face, as deploymentCenter does, and then a
     * summon-radius search around it. When there is no block hit or it is out of range, the search
     * is made around the player instead.
     */
    private static BlockPos deploymentPosition(ServerPlayer player, Mob mob) {
        double blockReach = Math.max(1.0D, player.m_21133_(ForgeMod.BLOCK_REACH.get()));
        HitResult hit = player.m_19907_(blockReach, 1.0F, false);
        if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) {
            Vec3 outward = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
            BlockPos clicked = BlockPos.m_274446_(blockHit.m_82450_().m_82549_(outward.m_82490_(0.51D)));
            if (clicked.m_123331_(player.m_20183_()) <= blockReach * blockReach + 4.0D) {
                BlockPos exact = firstCollisionFree(player.m_284548_(), mob, clicked);
                if (exact != null) {
                    return exact;
                }
                BlockPos nearby = BlockFinder.SummonRadius(clicked, mob, player.m_9236_(), 16, 2);
                return nearby;
            }
        }
        return BlockFinder.SummonRadius(player.m_20183_(), mob, player.m_9236_(), 4);
    }

    /**
     * Tries base and up to two blocks above it, returning the first position that passes the
     * world-border check and the level's collision test for the mob's box centered on that block.
     */
    private static BlockPos firstCollisionFree(ServerLevel level, Mob mob, BlockPos base) {
        for (int offset = 0; offset <= 2; offset++) {
            BlockPos pos = base.m_6630_(offset);
            double x = pos.m_123341_() + 0.5D;
            double y = pos.m_123342_();
            double z = pos.m_123343_() + 0.5D;
            AABB box = mob.m_6972_(mob.m_20089_()).m_20384_(x, y, z);
            if (level.m_6857_().m_61937_(pos) && level.m_45756_(mob, box)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Stamps the storage time and the recovery end: with now 1000 and a duration of 200, recovery
     * ends at 1200. Wounded units use woundedRecoveryTicks and others use normalRecoveryTicks.
     */
    public static void markRecovery(CompoundTag data, long now, boolean wounded) {
        data.m_128356_(TAG_STORED_AT, now);
        data.m_128379_(TAG_WOUNDED, wounded);
        long duration = wounded ? Config.MYRIAD_TESSERACT.woundedRecoveryTicks.get() : Config.MYRIAD_TESSERACT.normalRecoveryTicks.get();
        data.m_128356_(TAG_RECOVERY_UNTIL, now + duration);
    }

    /**
     * Heals recoveryPerSecond / 20 per stored tick, capped at max health, then resets the stored
     * time to now so the same interval is never counted twice. With max 10, health 4, 2 per second
     * and 60 ticks stored, health becomes 4 + 60 × 0.1 = 10. Missing max health falls back to
     * Health, and missing Health counts as full. Nothing heals when the stored time is 0.
     */
    private static void applyLazyRecovery(CompoundTag data, long now) {
        long storedAt = data.m_128454_(TAG_STORED_AT);
        float maxHealth = data.m_128441_(TAG_MAX_HEALTH) ? data.m_128457_(TAG_MAX_HEALTH) : data.m_128457_("Health");
        float health = data.m_128441_("Health") ? data.m_128457_("Health") : maxHealth;
        if (storedAt > 0L && maxHealth > 0.0F) {
            double perTick = Config.MYRIAD_TESSERACT.recoveryPerSecond.get() / 20.0D;
            long elapsed = Math.max(0L, now - storedAt);
            health = Math.min(maxHealth, (float) (health + elapsed * perTick));
            data.m_128350_("Health", health);
        }
        data.m_128356_(TAG_STORED_AT, now);
        // The wounded flag is cleared only once the recovery end has passed.
        if (data.m_128454_(TAG_RECOVERY_UNTIL) <= now) {
            data.m_128473_(TAG_WOUNDED);
        }
    }
}
