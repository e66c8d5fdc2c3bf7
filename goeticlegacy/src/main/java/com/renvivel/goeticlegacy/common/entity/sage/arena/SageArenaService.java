/*
 * Resolves which floating sheet island a player stands on, and summons a sage boss bound to that
 * island in the personal court level. nearby() picks the site: either the island under the player,
 * or the closest stored discovered site that covers them. summon() gathers candidate columns
 * around the player and the site center, looks for standable ground and spawns at the first valid
 * spot. It then discovers and reserves the site in SageArenaData before adding the entity, and
 * rolls that state back if a later step fails. The ISLAND_TAG persistent tag links the spawned
 * sage to its island, so admitted() and removed() can check and release the reservation.
 */
package com.renvivel.goeticlegacy.common.entity.sage.arena;

import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.event.common.AdvancementUtil;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public final class SageArenaService {
  public static final String ISLAND_TAG = "GoeticSageIsland";
  public static final int SUMMON_DISTANCE = 256;
  /**
   * Serves both as the maximum player distance from the site center for using center candidates
   * and as the radius actualSite() samples.
   */
  private static final int CENTER_FALLBACK_DISTANCE = 96;
  /**
   * Angles added to the player's facing, ordered straight ahead, then ±45°, ±90°, ±135° and
   * behind, so forward candidates are tried first.
   */
  private static final double[] LOCAL_DIRECTION_OFFSETS = {
    0.0, Math.PI / 4, -Math.PI / 4, Math.PI / 2, -Math.PI / 2, Math.PI * 3 / 4,
    -Math.PI * 3 / 4, Math.PI
  };

  private SageArenaService() {
  }

  /**
   * Returns the nearest SHEET island whose exploration top is finite at (x, z), i.e. whose
   * footprint contains the point, or null. Chunk coordinates use floor then floorDiv, so x = -0.5
   * maps to block -1 and chunk -1, not 0.
   */
  public static MegastructureField.Instance islandAt(long seed, double x, double z) {
    var field = MegastructureField.forChunk(seed, Math.floorDiv((int) Math.floor(x), 16), Math.floorDiv((int) Math.floor(z), 16));
    MegastructureField.Instance best = null;
    double bestDist2 = Double.MAX_VALUE;
    for (var island : field.instances()) {
      if (island.type() != MegastructureField.Type.SHEET || !Double.isFinite(MegastructureField.explorationTop(seed, island, x, z))) continue;
      double dx = island.x() - x;
      double dz = island.z() - z;
      double d2 = dx * dx + dz * dz;
      if (d2 < bestDist2) { bestDist2 = d2; best = island; }
    }
    return best;
  }

  /**
   * Returns null outside the personal court level or when the arena data is unhealthy. A site not
   * yet stored is built fresh and not persisted: its anchor Y is one above the island top (top
   * 63.7 gives 64), or the player's Y if the top is not finite.
   */
  public static SageArenaData.Site nearby(ServerPlayer player) {
    if (!player.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) return null;
    ServerLevel level = player.m_284548_();
    SageArenaData data = SageArenaData.get(level);
    if (!data.healthy()) return null;
    MegastructureField.Instance island = islandAt(level.m_7328_(), player.m_20185_(), player.m_20189_());
    if (island != null) {
      UUID id = SageArenaLocator.islandId(island);
      SageArenaData.Site existing = data.site(id);
      if (existing != null) return existing;
      double top = MegastructureField.explorationTop(level.m_7328_(), island, player.m_20185_(), player.m_20189_());
      int anchorY = Double.isFinite(top) ? (int) Math.floor(top) + 1 : player.m_20183_().m_123342_();
      return new SageArenaData.Site(id, new BlockPos(player.m_20183_().m_123341_(), anchorY, player.m_20183_().m_123343_()), null, false, false);
    }
    // Off any island, only discovered stored sites that cover the player qualify, and the one
    // whose center is closest wins.
    return data.sites().stream().filter(SageArenaData.Site::discovered).filter(s -> covers(player, s))
      .min(Comparator.comparingDouble(s -> s.center().m_123331_(player.m_20183_()))).orElse(null);
  }

  /**
   * True within 256 blocks horizontally of the center block's middle, or anywhere on the site's
   * own island footprint.
   */
  public static boolean covers(ServerPlayer player, SageArenaData.Site site) {
    double dx = player.m_20185_() - (site.center().m_123341_() + 0.5), dz = player.m_20189_() - (site.center().m_123343_() + 0.5);
    if (dx * dx + dz * dz <= 256.0 * 256.0) return true;
    return islandFootprint(player.m_284548_(), site, player.m_20185_(), player.m_20189_());
  }

  private static boolean islandFootprint(ServerLevel level, SageArenaData.Site site, double x, double z) {
    return findIslandForSite(level.m_7328_(), site.island(), x, z) != null;
  }

  /**
   * Matches by island UUID rather than distance, so a site is only found from a point on its own
   * island in the queried chunk's field.
   */
  private static MegastructureField.Instance findIslandForSite(long seed, UUID islandId, double x, double z) {
    var field = MegastructureField.forChunk(seed, Math.floorDiv((int) Math.floor(x), 16), Math.floorDiv((int) Math.floor(z), 16));
    for (var island : field.instances()) {
      if (island.type() == MegastructureField.Type.SHEET
          && SageArenaLocator.islandId(island).equals(islandId)
          && Double.isFinite(MegastructureField.explorationTop(seed, island, x, z))) {
        return island;
      }
    }
    return null;
  }

  /**
   * Each failure path shows a reason message and returns false, and the scroll is consumed only
   * after the entity is added.
   */
  public static boolean summon(ServerPlayer player, ItemStack scroll) {
    if (scroll.m_41619_() || !scroll.m_150930_(ModItems.GEOMANCY_RESEARCH_SCROLL.get())) return fail(player, "unavailable");
    var site = nearby(player);
    if (site == null) return fail(player, "site");
    ServerLevel level = player.m_284548_();
    SageArenaData data = SageArenaData.get(level);
    if (!data.healthy()) return fail(player, "unavailable");
    SageArenaData.Site stored = data.site(site.island());
    // A stored site with a boss already recorded blocks a second summon.
    if (stored != null && stored.boss() != null) return fail(player, "active");
    SageEntity sage = ModEntities.SAGE.get().m_20615_(level);
    if (sage == null) return fail(player, "unavailable");
    long seed = level.m_7328_();
    var island = findIslandForSite(seed, site.island(), player.m_20185_(), player.m_20189_());
    var candidates = new ArrayList<BlockPos>();
    // Yaw + 90° turns cos/sin into Minecraft's look direction: yaw 0 gives facing 90°, so ring 6
    // with delta 0 lands at offset (0, +6), straight ahead.
    double facing = Math.toRadians(player.m_146908_() + 90.0);
    // 3 rings × 8 directions gives up to 24 candidates, inner rings first.
    for (int ring : new int[] {6, 12, 18}) {
      for (double delta : LOCAL_DIRECTION_OFFSETS) {
        double angle = facing + delta;
        BlockPos point = player.m_20183_().m_7918_((int) Math.round(Math.cos(angle) * ring), 0, (int) Math.round(Math.sin(angle) * ring));
        if (admissibleSpawnColumn(level, site, island, point.m_123341_(), point.m_123343_())) candidates.add(point);
      }
    }
    // Close fallbacks three blocks out on each axis are tried only after all ring points.
    for (int[] offset : new int[][] {{3, 0}, {-3, 0}, {0, 3}, {0, -3}}) {
      BlockPos point = player.m_20183_().m_7918_(offset[0], 0, offset[1]);
      if (admissibleSpawnColumn(level, site, island, point.m_123341_(), point.m_123343_())) candidates.add(point);
    }
    BlockPos center = site.center();
    double cdx = player.m_20185_() - (center.m_123341_() + 0.5), cdz = player.m_20189_() - (center.m_123343_() + 0.5);
    // Center candidates are added last, and only when the player is within 96 blocks, the chunks
    // around the center are loaded and the center passes actualSite().
    if (cdx * cdx + cdz * cdz <= CENTER_FALLBACK_DISTANCE * CENTER_FALLBACK_DISTANCE
        && level.m_46832_(center.m_7918_(-16, 0, -16), center.m_7918_(16, 0, 16))
        && actualSite(level, center)) {
      for (int[] offset : new int[][] {{0, 0}, {8, 0}, {-8, 0}, {0, 8}, {0, -8}}) candidates.add(center.m_7918_(offset[0], 0, offset[1]));
    }
    BlockPos spawn = null;
    for (BlockPos candidate : candidates) {
      // Skips candidates whose surrounding 5×5 block area is not loaded, so ground scanning never
      // touches unloaded chunks.
      if (!level.m_46832_(candidate.m_7918_(-2, 0, -2), candidate.m_7918_(2, 0, 2))) continue;
      double expectedTop = island == null ? Double.NaN
        : MegastructureField.explorationTop(seed, island, candidate.m_123341_() + 0.5, candidate.m_123343_() + 0.5);
      BlockPos feet = findGroundNear(level, candidate, expectedTop);
      if (feet == null) continue;
      // Placed at the block middle and turned to face back toward the player, so the bounding-box
      // checks below test the real spawn pose.
      sage.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, player.m_146908_() + 180.0F, 0.0F);
      // The box must lie inside the world border and below build height, fit without collisions
      // and overlap no other entity; the first candidate passing all checks wins.
      if (level.m_6857_().m_61935_(sage.m_20191_()) && sage.m_20191_().f_82292_ < level.m_151558_()
          && AxisCombatGeometry.loaded(level, sage.m_20191_()) && level.m_45786_(sage) && level.m_45933_(sage, sage.m_20191_()).isEmpty()) {
        spawn = feet;
        break;
      }
    }
    if (spawn == null) return fail(player, "blocked");
    // Prefer the island's natural site center as the anchor; fall back to the spawn feet.
    BlockPos anchor = spawn;
    if (island != null) {
      var natural = SageArenaLocator.naturalSite(seed, island, level.m_141937_(), level.m_151558_());
      if (natural != null) anchor = natural.center();
    }
    // An already discovered site is reused; otherwise it is discovered only now, after spawn feet were found.
    if ((stored != null && stored.discovered()) || data.discover(site.island(), anchor) != null) {
      sage.getPersistentData().m_128362_(ISLAND_TAG, site.island());
      // A failed reservation means another boss claimed the island; if this call had just
      // discovered the site, that discovery is undone and storage saved again.
      if (!data.reserve(site.island(), sage.m_20148_())) {
        if (stored == null || !stored.discovered()) {
          data.rollbackUnpublished(site.island(), sage.m_20148_(), stored);
          level.m_7654_().m_129783_().m_8895_().m_78151_();
        }
        return fail(player, "active");
      }
      // Storage is saved after reserving, so the reservation is on disk before the entity joins
      // the level.
      level.m_7654_().m_129783_().m_8895_().m_78151_();
      // If the entity cannot be added, release the reservation again.
      if (!level.m_7967_(sage)) {
        // A site that was discovered before only loses the reservation; a site discovered in this
        // call is rolled back to its earlier stored state.
        if (stored != null && stored.discovered()) data.finish(site.island(), sage.m_20148_());
        else data.rollbackUnpublished(site.island(), sage.m_20148_(), stored);
        level.m_7654_().m_129783_().m_8895_().m_78151_();
        return fail(player, "unavailable");
      }
      sage.m_6710_(player);
      AdvancementUtil.award(player, "sage_summoned", "summoned");
      // Players with instant-build abilities keep the scroll.
      if (!player.m_150110_().f_35937_) scroll.m_41774_(1);
      return true;
    }
    return fail(player, "unavailable");
  }

  /** Checks that a column is away from platforms and lies on the site's island or within its radius. */
  private static boolean admissibleSpawnColumn(ServerLevel level, SageArenaData.Site site,
      MegastructureField.Instance island, int x, int z) {
    // The platform-distance check applies whether or not the island is known, with a minimum of 20
    // × 16 = 320 blocks.
    if (!SageArenaLocator.awayFromPlatforms(x, z, 20 * 16)) return false;
    if (island != null) return Double.isFinite(MegastructureField.explorationTop(level.m_7328_(), island, x + 0.5, z + 0.5));
    double dx = x + 0.5 - (site.center().m_123341_() + 0.5), dz = z + 0.5 - (site.center().m_123343_() + 0.5);
    // Without a resolved island, the column falls back to the same 256-block radius or footprint
    // test as covers().
    return dx * dx + dz * dz <= 256.0 * 256.0 || islandFootprint(level, site, x + 0.5, z + 0.5);
  }

  /**
   * Scans from 6 above to 24 below the candidate's Y first. If that fails and the island top is
   * known, it scans ±10 around one block above that top.
   */
  private static BlockPos findGroundNear(ServerLevel level, BlockPos near, double expectedTop) {
    BlockPos local = groundInRange(level, near.m_123341_(), near.m_123342_(), near.m_123343_(), 6, -24);
    if (local != null) return local;
    if (Double.isFinite(expectedTop)) {
      int surfaceY = (int) Math.floor(expectedTop) + 1;
      return groundInRange(level, near.m_123341_(), surfaceY, near.m_123343_(), 10, -10);
    }
    return null;
  }

  /**
   * Requires the 96-block radius to fit inside the world border, and 8 blocks below to 80 above
   * the center to fit within build limits. It then samples the ground on a 24-block grid inside
   * the circle.
   */
  private static boolean actualSite(ServerLevel level, BlockPos center) {
    int radius = CENTER_FALLBACK_DISTANCE;
    var border = level.m_6857_();
    if (center.m_123341_() - radius < border.m_61955_() || center.m_123341_() + radius + 1 > border.m_61957_()
        || center.m_123343_() - radius < border.m_61956_() || center.m_123343_() + radius + 1 > border.m_61958_()
        || center.m_123342_() - 8 < level.m_141937_() || center.m_123342_() + 80 >= level.m_151558_()) return false;
    // Offsets run -96..96 in steps of 24; points outside the circle are skipped, e.g. (96, 0) is
    // kept (9216 ≤ 9216) but (72, 72) is not (10368). Samples in unloaded chunks are skipped
    // rather than failing.
    for (int dx = -radius; dx <= radius; dx += 24) for (int dz = -radius; dz <= radius; dz += 24) {
      if (dx * dx + dz * dz > radius * radius || !level.m_7232_(Math.floorDiv(center.m_123341_() + dx, 16), Math.floorDiv(center.m_123343_() + dz, 16))) continue;
      BlockPos feet = ground(level, center.m_7918_(dx, 0, dz));
      // Every loaded sample needs ground within ±4 of its Y, and that ground must sit within 4
      // blocks of the center's height.
      if (feet == null || Math.abs(feet.m_123342_() - center.m_123342_()) > 4) return false;
      // Checks 17 points from 2 to 66 blocks above the feet, every 4 blocks, which must all be
      // air, so the arena has open sky.
      for (int h = 2; h <= 66; h += 4) if (!level.m_8055_(feet.m_6630_(h)).m_60795_()) return false;
    }
    return true;
  }

  private static BlockPos ground(ServerLevel level, BlockPos near) {
    return groundInRange(level, near.m_123341_(), near.m_123342_(), near.m_123343_(), 4, -4);
  }

  /**
   * Scans top-down, so the highest standable Y in range is returned. The upper bound stays 3 below
   * build height, leaving room for the two-block body.
   */
  private static BlockPos groundInRange(ServerLevel level, int x, int baseY, int z, int maxDy, int minDy) {
    for (int y = Math.min(level.m_151558_() - 3, baseY + maxDy);
        y >= Math.max(level.m_141937_() + 1, baseY + minDy); --y) {
      BlockPos feet = new BlockPos(x, y, z);
      BlockPos floor = feet.m_7495_();
      // A standable spot needs a floor with a sturdy top face, no fluid in the floor, feet or
      // head, and a collision-free 0.8-wide, two-block-tall box.
      if (level.m_8055_(floor).m_60783_(level, floor, Direction.UP) && level.m_6425_(floor).m_76178_()
          && level.m_6425_(feet).m_76178_() && level.m_6425_(feet.m_7494_()).m_76178_()
          && level.m_45772_(new AABB(feet.m_123341_() + .1, feet.m_123342_(), feet.m_123343_() + .1, feet.m_123341_() + .9, feet.m_123342_() + 2, feet.m_123343_() + .9))) {
        return feet;
      }
    }
    return null;
  }

  public static boolean linked(SageEntity sage) { return sage.getPersistentData().m_128403_(ISLAND_TAG); }

  /**
   * Unlinked sages are always admitted. Linked ones must be in the personal court level and match
   * the island's stored reservation.
   */
  public static boolean admitted(SageEntity sage, ServerLevel level) {
    return !linked(sage) || (level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)
      && SageArenaData.get(level).matches(sage.getPersistentData().m_128342_(ISLAND_TAG), sage.m_20148_()));
  }

  public static void removed(SageEntity sage, Entity.RemovalReason reason) {
    // Only removals that destroy the entity release the reservation; for example, unloading keeps
    // it.
    if (!reason.m_146965_() || !linked(sage) || !(sage.m_9236_() instanceof ServerLevel level)) return;
    UUID island = sage.getPersistentData().m_128342_(ISLAND_TAG);
    SageArenaData.get(level).finish(island, sage.m_20148_());
  }

  /**
   * Sends the translated message.goeticlegacy.sage_arena.<reason> to the action bar and returns
   * false, so callers can return it directly.
   */
  private static boolean fail(ServerPlayer player, String reason) {
    player.m_5661_(Component.m_237115_("message.goeticlegacy.sage_arena." + reason), true);
    return false;
  }
}
