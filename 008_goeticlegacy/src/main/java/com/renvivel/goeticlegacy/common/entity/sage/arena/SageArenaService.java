/*
 * Decides whether a player stands at a discovered Sage arena in the personal court level and, when
 * they use the geomancy research scroll there, places and spawns a Sage bound to that site's
 * island. A site is reachable within 256 blocks of its center or anywhere over its sheet island's
 * footprint, and the nearest reachable site wins. Summoning tries spots around the site center
 * first, then rings around the player, and tests each for footing and free space. It reserves the
 * island in SageArenaData before spawning and releases the reservation if the spawn fails. The
 * island id stored on the Sage is read back later to decide whether the Sage may stay in a level
 * and to release the reservation when it is removed.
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
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

public final class SageArenaService {
    /**
     * Persistent-data key holding the island UUID a summoned Sage is bound to; its presence alone
     * is what linked tests.
     */
    public static final String ISLAND_TAG = "GoeticSageIsland";
    /**
     * Horizontal radius in blocks around a site center; covers compares it squared, so 256 becomes
     * 65536.
     */
    public static final int SUMMON_DISTANCE = 256;
    private SageArenaService() {}

    /**
     * Returns null outside the personal court level or when no discovered site covers the player;
     * among several covering sites it picks the one whose center is nearest the player's block
     * position by squared distance.
     */
    public static SageArenaData.Site nearby(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) return null;
        return SageArenaData.get(player.m_284548_()).sites().stream()
                .filter(SageArenaData.Site::discovered)
                .filter(site -> covers(player, site))
                .min(Comparator.comparingDouble(site -> site.center().m_123331_(player.m_20183_())))
                .orElse(null);
    }

    public static boolean covers(ServerPlayer player, SageArenaData.Site site) {
        // Distances are measured from the middle of the center block, hence the +0.5; a player 200
        // blocks east and 150 south gives 40000 + 22500 = 62500, within 65536, so the island test
        // is skipped.
        double dx = player.m_20185_() - (site.center().m_123341_() + 0.5);
        double dz = player.m_20189_() - (site.center().m_123343_() + 0.5);
        if (dx * dx + dz * dz <= (double) SUMMON_DISTANCE * SUMMON_DISTANCE) return true;
        return islandFootprint(player.m_284548_(), site, player.m_20185_(), player.m_20189_());
    }

    /**
     * Rebuilds the megastructure layout of the chunk holding x,z from the world seed, so no stored
     * island shape is needed; floorDiv keeps negative coordinates in the right chunk, so x = -1
     * maps to chunk -1, not 0.
     */
    private static boolean islandFootprint(ServerLevel level, SageArenaData.Site site, double x, double z) {
        long seed = level.m_7328_();
        MegastructureField field = MegastructureField.forChunk(seed,
                Math.floorDiv((int) Math.floor(x), 16),
                Math.floorDiv((int) Math.floor(z), 16));
        // A point qualifies only for a SHEET instance whose derived island id equals the site's,
        // and only where explorationTop gives a finite height at that exact x,z.
        for (MegastructureField.Instance island : field.instances()) {
            if (island.type() == MegastructureField.Type.SHEET
                    && SageArenaLocator.islandId(island).equals(site.island())
                    && Double.isFinite(MegastructureField.explorationTop(seed, island, x, z))) return true;
        }
        return false;
    }

    /**
     * Returns true only when a Sage was spawned; each failure sends a message keyed by its reason
     * and returns before the scroll is consumed.
     */
    public static boolean summon(ServerPlayer player, ItemStack scroll) {
        if (scroll.m_41619_() || !scroll.m_150930_(ModItems.GEOMANCY_RESEARCH_SCROLL.get())) return fail(player, "unavailable");
        SageArenaData.Site site = nearby(player);
        if (site == null) return fail(player, "site");
        ServerLevel level = player.m_284548_();
        SageArenaData data = SageArenaData.get(level);
        if (!data.healthy()) return fail(player, "unavailable");
        // A site that already records a boss has a Sage, so a second one is refused.
        if (site.boss() != null) return fail(player, "active");
        BlockPos center = site.center();
        // The 33-block square around the center must be loaded before actualSite samples it;
        // otherwise the center candidates are dropped and only spots around the player remain.
        boolean centerLoaded = level.m_46832_(
                center.m_7918_(-16, 0, -16),
                center.m_7918_(16, 0, 16));
        boolean centerClear = centerLoaded && actualSite(level, center);
        // The entity is created early so its bounding box can be tested at each candidate; it is
        // only added to the level after a spot is found and the island is reserved.
        SageEntity sage = ModEntities.SAGE.get().m_20615_(level);
        if (sage == null) return fail(player, "unavailable");
        BlockPos spawn = null;
        ArrayList<BlockPos> candidates = new ArrayList<>();
        // Center candidates come first, in the order center, then 8 blocks to +x, -x, +z and -z,
        // so a clear arena is preferred over the player's surroundings.
        if (centerClear) for (int[] step : new int[][]{{0, 0}, {8, 0}, {-8, 0}, {0, 8}, {0, -8}}) {
            candidates.add(center.m_7918_(step[0], 0, step[1]));
        }
        // Rings at radius 8 and 16, eight directions 45 degrees apart; at radius 8 the diagonal
        // rounds cos 45° × 8 ≈ 5.66 to an offset of 6,6. Ring points must be away from platforms
        // and over this site's island.
        for (int radius : new int[]{8, 16}) for (int direction = 0; direction < 8; direction++) {
            double angle = direction * Math.PI / 4.0D;
            BlockPos point = player.m_20183_().m_7918_((int) Math.round(Math.cos(angle) * radius), 0,
                    (int) Math.round(Math.sin(angle) * radius));
            if (SageArenaLocator.awayFromPlatforms(point.m_123341_(), point.m_123343_())
                    && islandFootprint(level, site, point.m_123341_() + 0.5D, point.m_123343_() + 0.5D)) {
                candidates.add(point);
            }
        }
        // The first passing candidate wins; it needs loaded blocks within 2, footing within 4
        // blocks vertically, and a Sage box inside the world border, below the top of the level,
        // loaded for AxisCombatGeometry, unobstructed and overlapping no entity.
        for (BlockPos candidate : candidates) {
            if (!level.m_46832_(candidate.m_7918_(-2, 0, -2), candidate.m_7918_(2, 0, 2)))
                continue;
            BlockPos feet = ground(level, candidate);
            if (feet == null) continue;
            sage.m_7678_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D,
                    player.m_146908_() + 180.0F, 0.0F);
            if (!level.m_6857_().m_61935_(sage.m_20191_())
                    || sage.m_20191_().f_82292_ >= level.m_151558_()
                    || !AxisCombatGeometry.loaded(level, sage.m_20191_())
                    || !level.m_45786_(sage)
                    || !level.m_45933_(sage, sage.m_20191_()).isEmpty()) continue;
            spawn = feet;
            break;
        }
        if (spawn == null) return fail(player, "blocked");
        sage.getPersistentData().m_128362_(ISLAND_TAG, site.island());
        // The reservation is keyed by island and the Sage's UUID; a failed reservation is reported
        // as active.
        if (!data.reserve(site.island(), sage.m_20148_())) return fail(player, "active");
        level.m_7654_().m_129783_().m_8895_().m_78151_();
        // On a failed spawn the reservation is released with the same UUID so the site is not left
        // blocked.
        if (!level.m_7967_(sage)) {
            data.finish(site.island(), sage.m_20148_());
            return fail(player, "unavailable");
        }
        sage.m_6710_(player);
        AdvancementUtil.award(player, "sage_summoned", "summoned");
        if (!player.m_150110_().f_35937_) scroll.m_41774_(1);
        return true;
    }

    /**
     * Accepts the center only if a 96-block disc fits inside the world border and the level's
     * vertical range (8 below, 80 above), and each loaded sample point has footing within 4 blocks
     * of the center's height and air above.
     */
    private static boolean actualSite(ServerLevel level, BlockPos center) {
        int radius = 96;
        WorldBorder border = level.m_6857_();
        if (center.m_123341_() - radius < border.m_61955_()
                || center.m_123341_() + radius + 1 > border.m_61957_()
                || center.m_123343_() - radius < border.m_61956_()
                || center.m_123343_() + radius + 1 > border.m_61958_()
                || center.m_123342_() - 8 < level.m_141937_()
                || center.m_123342_() + 80 >= level.m_151558_()) {
            return false;
        }
        // dx and dz each take nine values from -96 to 96 in steps of 24; corner points such as
        // 96,96 lie outside the circle and are skipped.
        for (int dx = -radius; dx <= radius; dx += 24) {
            for (int dz = -radius; dz <= radius; dz += 24) {
                if (dx * dx + dz * dz > radius * radius) continue;
                // Unloaded sample points are skipped rather than treated as obstructed
                if (!level.m_7232_(Math.floorDiv(center.m_123341_() + dx, 16),
                        Math.floorDiv(center.m_123343_() + dz, 16))) {
                    continue;
                }
                BlockPos feet = ground(level, center.m_7918_(dx, 0, dz));
                if (feet == null || Math.abs(feet.m_123342_() - center.m_123342_()) > 4) return false;
                // Air is sampled every 4 blocks from 2 to 66 above the feet, 17 checks per sample
                // point.
                for (int h = 2; h <= 66; h += 4) {
                    if (!level.m_8055_(feet.m_6630_(h)).m_60795_()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Scans from 4 blocks above near down to 4 below and returns the highest feet position whose
     * floor passes the upward-face check, whose fluid checks pass at floor, feet and head, and
     * whose 0.8 × 2 block box has no collision; null if none of the nine heights fit.
     */
    private static BlockPos ground(ServerLevel level, BlockPos near) {
        for (int dy = 4; dy >= -4; dy--) {
            BlockPos feet = near.m_7918_(0, dy, 0);
            BlockPos floor = feet.m_7495_();
            if (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
                    || !level.m_6425_(floor).m_76178_()
                    || !level.m_6425_(feet).m_76178_()
                    || !level.m_6425_(feet.m_7494_()).m_76178_()) {
                continue;
            }
            if (level.m_45772_(new AABB(feet.m_123341_() + 0.1D, feet.m_123342_(),
                    feet.m_123343_() + 0.1D, feet.m_123341_() + 0.9D, feet.m_123342_() + 2.0D,
                    feet.m_123343_() + 0.9D))) return feet;
        }
        return null;
    }

    public static boolean linked(SageEntity sage) {
        return sage.getPersistentData().m_128403_(ISLAND_TAG);
    }

    /**
     * An untagged Sage is always admitted; a linked one only in the personal court level and only
     * while the arena data still matches its island to its UUID (&& binds tighter than ||).
     */
    public static boolean admitted(SageEntity sage, ServerLevel level) {
        return !linked(sage)
                || level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)
                && SageArenaData.get(level).matches(sage.getPersistentData().m_128342_(ISLAND_TAG),
                        sage.m_20148_());
    }

    /**
     * Only a linked Sage in a server level whose removal reason passes the check releases its
     * reservation; other removals keep it.
     */
    public static void removed(SageEntity sage, Entity.RemovalReason reason) {
        if (reason.m_146965_() && linked(sage) && sage.m_9236_() instanceof ServerLevel level) {
            UUID island = sage.getPersistentData().m_128342_(ISLAND_TAG);
            SageArenaData.get(level).finish(island, sage.m_20148_());
        }
    }

    /**
     * Always returns false so callers can return it directly; reason is appended to the
     * translation key.
     */
    private static boolean fail(ServerPlayer player, String reason) {
        player.m_5661_(Component.m_237115_(
                "message.goeticlegacy.sage_arena." + reason), true);
        return false;
    }
}
