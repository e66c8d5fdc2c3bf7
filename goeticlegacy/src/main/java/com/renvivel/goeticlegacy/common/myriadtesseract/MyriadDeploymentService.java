/*
 * Moves owned mobs between the world and a tesseract item's slot storage. Capture serializes the
 * mob (through the cavalry adapter), stamps recovery timestamps, stores the payload in servant
 * storage, then writes a summary into the resolved row storage and commits it before discarding
 * the mob. Deployment reverses this: it resolves the slot, loads the payload, refuses while a
 * wound deadline is pending, applies elapsed healing, restores the mob, finds a collision-free
 * spot and clears the slot only once the mob is in the world. Group deploy tags each mob with
 * batch, owner, tesseract and row markers, and group recall finds mobs by those same markers and
 * captures them back. Capture and both deploy paths migrate stored data and purge projections
 * before reading storage.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.utils.BlockFinder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.cavalry.MyriadCavalryAdapter;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContainerPolicy;
import com.renvivel.goeticlegacy.common.particle.ServerParticles;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

/**
 * Captures owned servants into a Myriad Tesseract and deploys them back into
 * the world, singly or as a whole active row.
 */
public final class MyriadDeploymentService {
  /**
   * Half-width, in blocks, of the largest square ring searched around a group unit's preferred
   * spot.
   */
  public static final int GROUP_DEPLOYMENT_SEARCH_RADIUS = 6;
  /**
   * Distance, in blocks, from the center to each ring position of a group deployment.
   */
  public static final double GROUP_DEPLOYMENT_SPACING = 2.0D;
  /**
   * Duration in ticks of the effect granted on deployment from an awakened tesseract; 200 ticks is
   * ten seconds at 20 ticks per second.
   */
  private static final int EXPEDITION_DURATION = 200;
  /**
   * Source markers, written into a deployed mob's persistent data only by awakened tesseracts and
   * removed otherwise.
   */
  public static final String TAG_SOURCE_ID = "goeticlegacy.myriad_source";
  public static final String TAG_SOURCE_OWNER = "goeticlegacy.myriad_owner";
  public static final String TAG_SOURCE_ROW = "goeticlegacy.myriad_row";
  public static final String TAG_SOURCE_COLUMN = "goeticlegacy.myriad_column";
  public static final String TAG_SOURCE_OWNER_INDEX = "goeticlegacy.myriad_owner_index";
  public static final String TAG_SOURCE_LOCAL_SLOT = "goeticlegacy.myriad_local_slot";
  /**
   * Group markers written by group deployment and matched by belongsToActiveRow; clearGroupMarker
   * removes all four.
   */
  public static final String TAG_GROUP_BATCH = "goeticlegacy.myriad_group_batch";
  public static final String TAG_GROUP_OWNER = "goeticlegacy.myriad_group_owner";
  public static final String TAG_GROUP_TESSERACT = "goeticlegacy.myriad_group_tesseract";
  public static final String TAG_GROUP_ROW = "goeticlegacy.myriad_group_row";
  /**
   * Recovery keys kept inside the stored payload: when it was stored or last healed, when it may
   * deploy again, its full health, and whether it was wounded.
   */
  public static final String TAG_STORED_AT = "GLMyriadStoredAt";
  public static final String TAG_RECOVERY_UNTIL = "GLMyriadRecoveryUntil";
  public static final String TAG_MAX_HEALTH = "GLMyriadMaxHealth";
  public static final String TAG_WOUNDED = "GLMyriadWounded";

  private MyriadDeploymentService() {
  }

  /**
   * Whether the player owns the summon itself. A summon whose true owner is another mob is not
   * directly owned, even when the player is its master owner.
   */
  public static boolean isDirectOwner(Mob summon, Player player) {
    if (summon instanceof IOwned owned) {
      return owned.getTrueOwner() == player;
    }
    return ServantOwnerUtils.resolveOwner(summon) == player;
  }

  /**
   * A row of -1 means no preferred row, so the search starts at the tesseract's active row.
   */
  public static boolean capture(ServerPlayer player, ItemStack tesseract, Mob target) {
    return capture(player, tesseract, target, -1);
  }

  private static boolean capture(
    ServerPlayer player,
    ItemStack tesseract,
    Mob target,
    int preferredActiveRow) {
    // The capture root, not the target itself, is what gets serialized and discarded, so aiming at
    // one part of a mounted unit captures the whole unit.
    Mob root = MyriadCavalryAdapter.captureRoot(target);
    if (root == null) {
      return false;
    }
    if (!PhylacteryContainerPolicy.canCapture(root)) {
      return false;
    }
    // Normalize stored data first so every occupancy decision is authoritative.
    MyriadServantStorage.ensureMigrated(player.m_284548_(), tesseract);
    purgeStoredProjections(player.m_284548_(), tesseract);

    // These checks run after migration and purge, so they act on normalized storage. Each one
    // returns before anything is written.
    if (!(tesseract.m_41720_() instanceof MyriadTesseractItem)
      || !root.m_6084_()
      || !MyriadCavalryAdapter.canCapture(root)
      // Only creatures owned by the capturing player are admitted.
      || ServantOwnerUtils.resolveOwner(root) != player) {
      return false;
    }
    // Width is the number of adjacent columns the unit occupies. The destination search and the
    // fit check below both use it.
    int width = EsotericTesseractAdapter.width(root);
    MyriadAddress destination = findCaptureDestination(
      tesseract, width, preferredActiveRow);
    if (destination == null) {
      return false;
    }
    MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(
      tesseract, destination);
    if (resolved == null || !EsotericTesseractAdapter.canFit(
      resolved.storage(), resolved.localSlot(), width)) {
      // Nothing has been modified yet, so the mob is left untouched.
      return false;
    }

    // An empty encoding means nothing could be saved, so the mob is kept in the world.
    CompoundTag encoded = MyriadCavalryAdapter.serialize(root);
    if (encoded.m_128456_()) {
      return false;
    }
    // Strips group markers from the saved copy, so a stored unit never looks like part of an
    // earlier batch.
    clearGroupMarker(encoded.m_128469_("ForgeData"));
    MyriadSanctuaryPolicy.stampOrigin(root, encoded);
    long now = player.m_284548_().m_46467_();
    // Stores full health, so that later lazy healing has a cap even after the mob is gone.
    encoded.m_128350_(TAG_MAX_HEALTH, root.m_21233_());
    encoded.m_128405_("GLMyriadLocalSlot", resolved.localSlot());
    // Non-wounded capture: the normal recovery delay starts now.
    markRecovery(encoded, now, false);

    // The full payload goes to servant storage under a key. Only its summary, which references
    // that key, sits in the row storage.
    UUID payloadKey = MyriadServantStorage.put(
      player.m_284548_(), tesseract, encoded);
    CompoundTag summary = MyriadServantStorage.summary(encoded, payloadKey);
    // Write while the original mob is intact, then discard the runtime roots.
    resolved.storage().m_128365_(
      EsotericTesseractAdapter.nextKey(resolved.storage()),
      summary);
    // Commit comes before discard. If the mob were discarded first and saving then failed, the
    // unit would be lost.
    resolved.commit();
    MyriadCavalryAdapter.discard(root);
    return true;
  }

  public static MyriadAddress findCaptureDestination(ItemStack tesseract, int width) {
    return findCaptureDestination(tesseract, width, -1);
  }

  /**
   * Finds the first column that fits the given width, starting at the preferred
   * row (or the active row) and wrapping through the remaining rows.
   */
  private static MyriadAddress findCaptureDestination(
    ItemStack tesseract,
    int width,
    int preferredActiveRow) {
    // The preferred row is used only when it is non-negative and exists. Otherwise the normalized
    // active row is used.
    int activeRow = preferredActiveRow >= 0
      && MyriadStorageResolver.rowExists(tesseract, preferredActiveRow)
      ? preferredActiveRow
      : MyriadStorageResolver.normalizeActiveRow(tesseract);
    List<Integer> rows = MyriadStorageResolver.availableRows(tesseract);
    // If the active row is not among the available rows, indexOf gives -1 and the search starts
    // from the first row.
    int start = Math.max(0, rows.indexOf(activeRow));
    for (int offset = 0; offset < rows.size(); offset++) {
      // Wraps around the row list. With rows [0,1,2] and active row 1, the order tried is 1, 2, 0.
      int row = rows.get((start + offset) % rows.size());
      MyriadStorageResolver.Resolved location = MyriadStorageResolver.resolve(
        tesseract, new MyriadAddress(row, 0));
      if (location == null) {
        continue;
      }
      // Each row has eight columns.
      for (int column = 0; column < 8; column++) {
        // The resolved slot for column 0 is the row's first local slot. Column c maps to that slot
        // plus c, so all rows share one flat slot space.
        int localSlot = location.localSlot() + column;
        if (EsotericTesseractAdapter.canFit(location.storage(), localSlot, width)) {
          return new MyriadAddress(row, column);
        }
      }
    }
    return null;
  }

  /**
   * Captures every creature that this player deployed as a group from the given
   * active row of this tesseract. Creatures that cannot be captured stay
   * deployed and are counted as failed.
   */
  public static GroupRecallResult recallActiveRow(
    ServerPlayer player,
    ItemStack tesseract,
    int activeRow) {
    // Recall only acts on the tesseract's current active row. Any other row number returns zero
    // captured and zero failed.
    if (!(tesseract.m_41720_() instanceof MyriadTesseractItem)
      || activeRow != MyriadStorageResolver.normalizeActiveRow(tesseract)
      || !MyriadStorageResolver.rowExists(tesseract, activeRow)) {
      return new GroupRecallResult(0, 0);
    }
    UUID instanceId = MyriadTesseractItem.getOrCreateInstanceId(tesseract);
    List<Mob> assigned = new ArrayList<>();
    // Scans every server level. Matches are collected first and captured afterwards, so no mob is
    // discarded while a level's entities are being iterated.
    for (ServerLevel level : player.m_20194_().m_129785_()) {
      for (Entity entity : level.m_8583_()) {
        if (!(entity instanceof Mob mob) || !mob.m_6084_()) {
          continue;
        }
        CompoundTag marker = mob.getPersistentData();
        if (belongsToActiveRow(marker, player.m_20148_(), instanceId, activeRow)) {
          assigned.add(mob);
        }
      }
    }

    // Each assigned mob is counted once, as either captured or failed. Ownership is checked again
    // here because it may have changed since deployment.
    int captured = 0;
    int failed = 0;
    for (Mob creature : assigned) {
      // A failed creature remains an ordinary deployed entity.
      if (ServantOwnerUtils.resolveOwner(creature) == player
        && capture(player, tesseract, creature, activeRow)) {
        captured++;
      } else {
        failed++;
      }
    }
    // The chat summary is sent only when something failed. A fully successful recall is silent.
    if (failed > 0) {
      PacketShowPrefabMessage.sendToPlayer(
        player,
        "message.goeticlegacy.myriad.group_recall_summary",
        1,
        80,
        captured,
        failed);
    }
    return new GroupRecallResult(captured, failed);
  }

  /**
   * The batch tag only has to be present. Owner and tesseract ids must equal the given ones, and
   * the row must be stored as an int equal to activeRow.
   */
  static boolean belongsToActiveRow(
    CompoundTag marker,
    UUID owner,
    UUID instanceId,
    int activeRow) {
    if (!marker.m_128403_(TAG_GROUP_BATCH) || !marker.m_128403_(TAG_GROUP_OWNER)
      || !owner.equals(marker.m_128342_(TAG_GROUP_OWNER))
      || !marker.m_128403_(TAG_GROUP_TESSERACT)
      || !instanceId.equals(marker.m_128342_(TAG_GROUP_TESSERACT))) {
      return false;
    }
    // 3 is the int tag type.
    return marker.m_128425_(TAG_GROUP_ROW, 3)
      && activeRow == marker.m_128451_(TAG_GROUP_ROW);
  }

  /**
   * Removes only the four group keys. Source markers and other persistent data stay in place.
   */
  public static void clearGroupMarker(CompoundTag marker) {
    marker.m_128473_(TAG_GROUP_BATCH);
    marker.m_128473_(TAG_GROUP_OWNER);
    marker.m_128473_(TAG_GROUP_TESSERACT);
    marker.m_128473_(TAG_GROUP_ROW);
  }

  /**
   * Single deployment passes no expected key, no placement and no batch, and asks for a recovery
   * notice. It reports success only on DEPLOYED.
   */
  public static boolean deploy(ServerPlayer player, ItemStack tesseract, MyriadAddress address) {
    MyriadServantStorage.ensureMigrated(player.m_284548_(), tesseract);
    purgeStoredProjections(player.m_284548_(), tesseract);
    return deployStored(
      player, tesseract, address, null, null, null, true)
      == DeploymentResult.DEPLOYED;
  }

  /**
   * Deploys up to the configured number of units from the active row, placing
   * the first at the aimed block and the rest in a ring around it. Recovering
   * entries are skipped.
   */
  public static GroupDeploymentResult deployActiveRow(
    ServerPlayer player,
    ItemStack tesseract,
    int activeRow) {
    MyriadServantStorage.ensureMigrated(player.m_284548_(), tesseract);
    purgeStoredProjections(player.m_284548_(), tesseract);
    if (!(tesseract.m_41720_() instanceof MyriadTesseractItem)
      || activeRow != MyriadStorageResolver.normalizeActiveRow(tesseract)
      || !MyriadStorageResolver.rowExists(tesseract, activeRow)) {
      // A bad item, an inactive row or a missing row is reported as one invalid unit.
      return new GroupDeploymentResult(0, 0, 0, 1);
    }
    MyriadStorageResolver.Resolved firstLocation = MyriadStorageResolver.resolve(
      tesseract, new MyriadAddress(activeRow, 0));
    if (firstLocation == null) {
      return new GroupDeploymentResult(0, 0, 0, 1);
    }
    // Owner index and row start come from column 0. Each entry's start slot is turned back into an
    // address for this row.
    int ownerIndex = firstLocation.ownerIndex();
    int rowStart = firstLocation.localSlot();
    int maximumUnits = Config.read(Config.MYRIAD_TESSERACT.groupDeploymentMaxUnits);
    // Takes the row's entries in the order entriesInRow gives them, capped at the configured
    // maximum. Entries past the cap stay stored and are not counted.
    List<StoredUnit> stored = EsotericTesseractAdapter
      .entriesInRow(firstLocation.storage(), rowStart).stream()
      .limit(maximumUnits).map(entry -> new StoredUnit(
        MyriadStorageResolver.addressFor(ownerIndex, entry.start()), entry.key()))
      .toList();
    // An empty row gives all-zero counts and sends no message.
    if (stored.isEmpty()) {
      return new GroupDeploymentResult(0, 0, 0, 0);
    }
    BlockPos center = deploymentCenter(player);
    // One random batch id is shared by every unit in this call, so they all carry the same group
    // marker.
    UUID batchId = UUID.randomUUID();
    int deployed = 0;
    int recovering = 0;
    int noSpace = 0;
    int invalid = 0;
    // Index 0 goes at the center, and the rest go around it. Each unit is looked up by its key, so
    // it is found even if earlier deploys in this loop changed the row storage.
    for (int index = 0; index < stored.size(); index++) {
      StoredUnit unit = stored.get(index);
      DeploymentResult result = deployStored(
        player,
        tesseract,
        unit.address(),
        unit.key(),
        new GroupPlacement(center, index, stored.size(), activeRow),
        batchId,
        false);
      switch (result) {
        case DEPLOYED -> deployed++;
        case RECOVERING -> recovering++;
        case NO_SPACE -> noSpace++;
        case INVALID -> invalid++;
      }
    }
    // The selected column moves on only when at least one unit actually left.
    if (deployed > 0) {
      advanceSelectionAfterGroup(tesseract, activeRow);
    }
    // Group deploys pass false for recovery notices, so this one summary reports every unit that
    // did not deploy.
    if (recovering + noSpace + invalid > 0) {
      PacketShowPrefabMessage.sendToPlayer(
        player,
        "message.goeticlegacy.myriad.group_deploy_summary",
        1,
        80,
        deployed,
        recovering,
        noSpace,
        invalid);
    }
    return new GroupDeploymentResult(deployed, recovering, noSpace, invalid);
  }

  /**
   * Returns one of four outcomes and changes storage only on DEPLOYED. With a null expected key,
   * the entry covering the address's slot is used. Otherwise the entry with that key is used,
   * wherever it sits.
   */
  private static DeploymentResult deployStored(
    ServerPlayer player,
    ItemStack tesseract,
    MyriadAddress address,
    String expectedKey,
    GroupPlacement groupPlacement,
    UUID groupBatch,
    boolean notifyRecovery) {
    MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(
      tesseract, address);
    if (resolved == null) {
      return DeploymentResult.INVALID;
    }
    EsotericTesseractAdapter.Entry entry = expectedKey == null
      ? EsotericTesseractAdapter.covering(
        resolved.storage(), resolved.localSlot())
      : EsotericTesseractAdapter.entries(resolved.storage()).stream()
        .filter(candidate -> candidate.key().equals(expectedKey))
        .findFirst().orElse(null);
    if (entry == null) {
      return DeploymentResult.INVALID;
    }
    CompoundTag storedWithRuntimeId = MyriadServantStorage.get(
      player.m_284548_(), tesseract, entry.data());
    if (storedWithRuntimeId == null) {
      return DeploymentResult.INVALID;
    }
    MyriadSanctuaryPolicy.migrateOrigin(storedWithRuntimeId);
    long now = player.m_284548_().m_46467_();
    // Only wounded units are locked until their recovery deadline. Non-wounded units deploy even
    // before it.
    if (storedWithRuntimeId.m_128471_(TAG_WOUNDED)
      && storedWithRuntimeId.m_128454_(TAG_RECOVERY_UNTIL) > now) {
      if (notifyRecovery) {
        // Rounds the remaining ticks up to whole seconds. For example, 41 ticks left gives
        // (41+19)/20 = 3 and 40 ticks gives 2. The result is at least 1.
        long secondsLeft = Math.max(
          1L,
          (storedWithRuntimeId.m_128454_(TAG_RECOVERY_UNTIL) - now + 19L) / 20L);
        PacketShowPrefabMessage.sendToPlayer(
          player,
          "message.goeticlegacy.myriad.wounded_locked",
          1,
          60,
          secondsLeft);
      }
      return DeploymentResult.RECOVERING;
    }
    // Healing for the time spent in storage is written into the payload before it is restored, so
    // the mob enters the world with it.
    applyLazyRecovery(storedWithRuntimeId, now);

    MyriadCavalryAdapter.Restored restored = MyriadCavalryAdapter.restore(
      storedWithRuntimeId, player.m_284548_());
    if (restored == null) {
      return DeploymentResult.INVALID;
    }
    Mob mob = restored.root();
    // The restored mob must still belong to this player and be capturable. If not, it is discarded
    // and stays stored, since the slot has not been cleared.
    if (ServantOwnerUtils.resolveOwner(mob) != player
      || !PhylacteryContainerPolicy.canCapture(mob)) {
      restored.discard();
      return DeploymentResult.INVALID;
    }
    // Single deploys look around the aimed block or the player. Group deploys use their ring slot
    // with a square-ring search.
    BlockPos position = groupPlacement == null
      ? deploymentPosition(player, restored)
      : groupDeploymentPosition(player, restored, groupPlacement);
    if (position == null) {
      restored.discard();
      return DeploymentResult.NO_SPACE;
    }

    restored.moveTo(
      position.m_123341_() + 0.5D,
      position.m_123342_(),
      position.m_123343_() + 0.5D,
      player.m_146908_());
    // Markers are written to the restored mob's persistent data before it is added to the world.
    // Old group markers are always cleared first, so a single deploy leaves none.
    CompoundTag persistentData = mob.getPersistentData();
    clearGroupMarker(persistentData);
    if (groupBatch != null) {
      persistentData.m_128362_(TAG_GROUP_BATCH, groupBatch);
      persistentData.m_128362_(TAG_GROUP_OWNER, player.m_20148_());
      persistentData.m_128362_(
        TAG_GROUP_TESSERACT, MyriadTesseractItem.getOrCreateInstanceId(tesseract));
      persistentData.m_128405_(
        TAG_GROUP_ROW,
        groupPlacement == null ? address.globalRow() : groupPlacement.row());
    }
    // Awakened tesseracts tag the mob with its source slot and grant a
    // temporary boost to fully recovered units.
    if (MyriadAwakening.isAwakened(tesseract)) {
      // The anchor is the address of the entry's first slot, which can differ from the requested
      // address for a unit wider than one column.
      MyriadAddress anchor = MyriadStorageResolver.addressFor(
        resolved.ownerIndex(), entry.start());
      persistentData.m_128362_(
        TAG_SOURCE_ID, MyriadTesseractItem.getOrCreateInstanceId(tesseract));
      persistentData.m_128362_(TAG_SOURCE_OWNER, player.m_20148_());
      persistentData.m_128405_(
        TAG_SOURCE_ROW, anchor == null ? address.globalRow() : anchor.globalRow());
      persistentData.m_128405_(
        TAG_SOURCE_COLUMN, anchor == null ? address.column() : anchor.column());
      persistentData.m_128405_(TAG_SOURCE_OWNER_INDEX, resolved.ownerIndex());
      persistentData.m_128405_(TAG_SOURCE_LOCAL_SLOT, entry.start());
      // The boost applies only once the recovery deadline has passed, so freshly stored units
      // deploy without it.
      if (storedWithRuntimeId.m_128454_(TAG_RECOVERY_UNTIL) <= player.m_284548_().m_46467_()) {
        mob.m_7292_(new MobEffectInstance(
          MobEffects.f_19600_,
          EXPEDITION_DURATION,
          Config.read(Config.MYRIAD_TESSERACT.expeditionAmplifier),
          false,
          true));
      }
    } else {
      // Deploying from a tesseract that is not awakened removes any source markers the stored mob
      // still carried.
      persistentData.m_128473_(TAG_SOURCE_ID);
      persistentData.m_128473_(TAG_SOURCE_OWNER);
      persistentData.m_128473_(TAG_SOURCE_ROW);
      persistentData.m_128473_(TAG_SOURCE_COLUMN);
      persistentData.m_128473_(TAG_SOURCE_OWNER_INDEX);
      persistentData.m_128473_(TAG_SOURCE_LOCAL_SLOT);
    }

    // If the mob cannot enter the world, this returns before storage is touched, so the unit stays
    // in its slot.
    if (!restored.addToWorld(player.m_284548_())) {
      return DeploymentResult.NO_SPACE;
    }
    if (mob instanceof IServant servant) {
      servant.setFollowing();
    }

    // Storage is only cleared once the mob has entered the world.
    resolved.storage().m_128473_(entry.key());
    resolved.commit();
    MyriadServantStorage.remove(
      player.m_284548_(), tesseract, entry.data());
    ServerParticles.addParticlesAroundMiddleSelf(
      player.m_284548_(), ParticleTypes.f_123760_, mob);
    return DeploymentResult.DEPLOYED;
  }

  private static void purgeStoredProjections(
    ServerLevel level, ItemStack tesseract) {
    MyriadServantStorage.purgeProjections(level, tesseract);
  }

  /**
   * Returns the block just in front of the aimed face when it lies within reach. Otherwise it
   * returns the player's own block position.
   */
  private static BlockPos deploymentCenter(ServerPlayer player) {
    double reach = Math.max(
      1.0D, player.m_21133_(ForgeMod.BLOCK_REACH.get()));
    HitResult hit = player.m_19907_(reach, 1.0F, false);
    if (hit instanceof BlockHitResult blockHit
      && hit.m_6662_() == HitResult.Type.BLOCK) {
      // Moving the hit point 0.51 along the face direction crosses into the neighboring block. For
      // example, a top-face hit at y 65.0 becomes 65.51, which is block y 65.
      Vec3 offset = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
      BlockPos candidate = BlockPos.m_274446_(
        blockHit.m_82450_().m_82549_(offset.m_82490_(0.51D)));
      // Squared distance is compared against reach squared plus 4. With reach 4.5 that limit is
      // 24.25.
      if (candidate.m_123331_(player.m_20183_()) <= reach * reach + 4.0D) {
        return candidate;
      }
    }
    return player.m_20183_();
  }

  private static BlockPos groupDeploymentPosition(
    ServerPlayer player,
    MyriadCavalryAdapter.Restored mob,
    GroupPlacement placement) {
    double spacing = GROUP_DEPLOYMENT_SPACING;
    BlockPos preferred;
    if (placement.index() == 0) {
      preferred = placement.center();
    } else {
      // The center unit is excluded, so units 1 to total-1 are spread evenly around the circle.
      // With only one unit the divisor is clamped to 1.
      int orbitCount = Math.max(1, placement.total() - 1);
      // Starts at the player's yaw. With yaw 0 and five units, units 1 to 4 get 0, 90, 180 and 270
      // degrees. At spacing 2, unit 1 lands at (0,0,+2) and unit 2 at (+2,0,0) after rounding.
      double angle = Math.toRadians(player.m_146908_())
        + (2.0D * Math.PI * (placement.index() - 1)) / orbitCount;
      preferred = placement.center().m_7918_(
        (int) Math.round(Math.sin(angle) * spacing),
        0,
        (int) Math.round(Math.cos(angle) * spacing));
    }
    BlockPos selected = firstCollisionFree(player.m_284548_(), mob, preferred);
    if (selected != null) {
      return selected;
    }
    // Search square rings of growing size around the preferred spot.
    for (int ring = 1; ring <= GROUP_DEPLOYMENT_SEARCH_RADIUS; ring++) {
      for (int dx = -ring; dx <= ring; dx++) {
        for (int dz = -ring; dz <= ring; dz++) {
          if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
          BlockPos candidate = preferred.m_7918_(dx, 0, dz);
          selected = firstCollisionFree(player.m_284548_(), mob, candidate);
          if (selected != null) {
            return selected;
          }
        }
      }
    }
    return null;
  }

  /**
   * Sets the selected column to the next anchor column after the current one, wrapping to the
   * first. With anchors [0,3,5], column 3 becomes 5 and column 5 becomes 0.
   */
  private static void advanceSelectionAfterGroup(
    ItemStack tesseract, int activePage) {
    MyriadStorageResolver.Resolved location = MyriadStorageResolver.resolve(
      tesseract, new MyriadAddress(activePage, 0));
    if (location == null) return;
    List<Integer> anchors = EsotericTesseractAdapter.anchorColumns(
      location.storage(), location.localSlot());
    if (anchors.isEmpty()) return;
    int selected = MyriadTesseractItem.selectedColumn(tesseract);
    int next = anchors.stream().filter(column -> column > selected)
      .findFirst().orElse(anchors.get(0));
    tesseract.m_41784_().m_128405_("selectedColumn", next);
  }

  /**
   * An aimed block within reach is final: if nothing fits there or in its search radius, the
   * result is null without trying the player's position. The player-centered search with radius 4
   * is used only when no block is aimed at within reach.
   */
  private static BlockPos deploymentPosition(
    ServerPlayer player, MyriadCavalryAdapter.Restored mob) {
    // Prefer the aimed block face, then fall back to a radius search if the
    // restored footprint does not fit there.
    double reach = Math.max(
      1.0D, player.m_21133_(ForgeMod.BLOCK_REACH.get()));
    HitResult rawHit = player.m_19907_(reach, 1.0F, false);
    if (rawHit instanceof BlockHitResult hit
      && rawHit.m_6662_() == HitResult.Type.BLOCK) {
      Vec3 offset = Vec3.m_82528_(hit.m_82434_().m_122436_());
      BlockPos exact = BlockPos.m_274446_(
        hit.m_82450_().m_82549_(offset.m_82490_(0.51D)));
      if (exact.m_123331_(player.m_20183_()) <= reach * reach + 4.0D) {
        BlockPos selected = firstCollisionFree(player.m_284548_(), mob, exact);
        if (selected != null) return selected;
        // Every radius-search result is checked again with the same climb and bounds test, so the
        // box actually tested is the one the mob will use.
        selected = BlockFinder.SummonRadius(
          exact, mob.placementBody(), player.m_9236_(), 16, 2);
        return selected == null
          ? null : firstCollisionFree(player.m_284548_(), mob, selected);
      }
    }

    BlockPos fallback = BlockFinder.SummonRadius(
      player.m_20183_(), mob.placementBody(), player.m_9236_(), 4);
    return fallback == null
      ? null : firstCollisionFree(player.m_284548_(), mob, fallback);
  }

  /**
   * Tries the block itself, then one and two blocks above it, centering the box on the block. It
   * returns the first height that fits, or null.
   */
  private static BlockPos firstCollisionFree(
    ServerLevel level,
    MyriadCavalryAdapter.Restored mob,
    BlockPos base) {
    for (int climb = 0; climb <= 2; climb++) {
      BlockPos candidate = base.m_6630_(climb);
      double x = candidate.m_123341_() + 0.5D;
      double y = candidate.m_123342_();
      double z = candidate.m_123343_() + 0.5D;
      AABB box = mob.boundsAt(x, y, z);
      // The box must lie inside the world border and be free of collisions.
      if (level.m_6857_().m_61935_(box)
        && level.m_45756_(mob.placementBody(), box)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Pairs a unit's address with its storage key, recorded before any group deployment changes the
   * row.
   */
  private record StoredUnit(MyriadAddress address, String key) {
  }

  /**
   * The center, the unit's place in the batch, the batch size and the row to write into the group
   * marker.
   */
  private record GroupPlacement(
    BlockPos center, int index, int total, int row) {
  }

  /**
   * Counts of each outcome of a group deploy. They sum to the units attempted, except for the
   * early failure, which reports one invalid.
   */
  public record GroupDeploymentResult(
    int deployed, int recovering, int noSpace, int invalid) {
  }

  /**
   * Recall counts: mobs captured back and mobs left deployed.
   */
  public record GroupRecallResult(int recalled, int failed) {
  }

  /**
   * Outcome of one deployment attempt. Only DEPLOYED means the slot was cleared.
   */
  private enum DeploymentResult {
    DEPLOYED,
    RECOVERING,
    NO_SPACE,
    INVALID
  }

  /**
   * Sets the stored-at time, the wound flag and the recovery deadline, which is now plus the
   * configured wounded or normal ticks. A nested horse compound gets the same stamps.
   */
  public static void markRecovery(CompoundTag tag, long now, boolean wounded) {
    tag.m_128356_(TAG_STORED_AT, now);
    tag.m_128379_(TAG_WOUNDED, wounded);
    tag.m_128356_(
      TAG_RECOVERY_UNTIL,
      now + (wounded
        ? Config.read(Config.MYRIAD_TESSERACT.woundedRecoveryTicks)
        : Config.read(Config.MYRIAD_TESSERACT.normalRecoveryTicks)));
    // 10 is the compound tag type.
    if (tag.m_128425_("GLMyriadCavalryHorse", 10)) {
      // Recursing gives a mount the same deadline and wound state as its rider.
      markRecovery(tag.m_128469_("GLMyriadCavalryHorse"), now, wounded);
    }
  }

  /**
   * Heals a stored unit for the ticks since its last stamp, then restamps it to now. The nested
   * horse is handled first, by the same rule.
   */
  private static void applyLazyRecovery(CompoundTag tag, long now) {
    if (tag.m_128425_("GLMyriadCavalryHorse", 10)) {
      applyLazyRecovery(tag.m_128469_("GLMyriadCavalryHorse"), now);
    }
    long storedAt = tag.m_128454_(TAG_STORED_AT);
    // Without a stored max health the current health is used as the cap, so that unit gains
    // nothing.
    float maxHealth = tag.m_128441_(TAG_MAX_HEALTH)
      ? tag.m_128457_(TAG_MAX_HEALTH) : tag.m_128457_("Health");
    float health = tag.m_128441_("Health")
      ? tag.m_128457_("Health") : maxHealth;
    // A zero stamp skips healing, but the stamp is still set to now below.
    if (storedAt > 0L && maxHealth > 0.0F) {
      // Converts the per-second setting to per tick. At 1.0 per second, 100 ticks heal 5, so 10 of
      // 20 health becomes 15, and the result is always capped at max health.
      double perTick = Config.read(
        Config.MYRIAD_TESSERACT.recoveryPerSecond) / 20.0D;
      health = (float) Math.min(
        maxHealth,
        health + Math.max(0L, now - storedAt) * perTick);
      tag.m_128350_("Health", health);
    }
    // Restamping means that deploying again after a failure does not count the same elapsed time
    // twice.
    tag.m_128356_(TAG_STORED_AT, now);
    // The wound flag is dropped only once the deadline has passed. Until then a wounded unit stays
    // locked.
    if (tag.m_128454_(TAG_RECOVERY_UNTIL) <= now) {
      tag.m_128473_(TAG_WOUNDED);
    }
  }

}
