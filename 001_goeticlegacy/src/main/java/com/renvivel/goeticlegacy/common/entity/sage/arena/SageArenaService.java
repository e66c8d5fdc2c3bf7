/*
 * Runs the player-facing side of Sage arenas in the personal court level. summon takes a research
 * scroll, finds the nearest discovered site within SUMMON_DISTANCE, checks the saved state and the
 * real blocks, places a Sage on clear ground, reserves the site for the Sage's UUID, saves, and
 * only then adds the Sage to the level. The Sage carries its island in persistent data, which
 * admitted uses to let it run only while the saved reservation still names it, and removed uses to
 * free the site. Each refusal sends the player a translated message keyed by a short reason.
 */
package com.renvivel.goeticlegacy.common.entity.sage.arena;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.event.common.AdvancementUtil;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

public final class SageArenaService {
    /**
     * Key in the Sage's persistent data holding its island UUID; its presence is what makes a Sage
     * linked.
     */
    public static final String ISLAND_TAG = "GoeticSageIsland";
    public static final int SUMMON_DISTANCE = 256;
    private SageArenaService() {}

    /**
     * Null outside the court level; the range test is horizontal to the block center, but the pick
     * among matches uses full 3D squared distance to the player's block.
     */
    public static SageArenaData.Site nearby(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) return null;
        return SageArenaData.get(player.m_284548_()).sites().stream()
                .filter(SageArenaData.Site::discovered)
                .filter(s -> {
                    double dx = player.m_20185_() - (s.center().m_123341_() + 0.5);
                    double dz = player.m_20189_() - (s.center().m_123343_() + 0.5);
                    return dx * dx + dz * dz <= (double) SUMMON_DISTANCE * SUMMON_DISTANCE;
                })
                .min(Comparator.comparingDouble(s -> s.center().m_123331_(player.m_20183_())))
                .orElse(null);
    }

    public static boolean summon(ServerPlayer player, ItemStack scroll) {
        // The order decides which message the player sees: item, site, saved state, active boss,
        // loaded chunks, terrain, then placement.
        if (scroll.m_41619_() || !scroll.m_150930_((Item) ModItems.GEOMANCY_RESEARCH_SCROLL.get()))
            return fail(player, "unavailable");
        SageArenaData.Site site = nearby(player);
        if (site == null) return fail(player, "site");
        ServerLevel level = player.m_284548_();
        SageArenaData data = SageArenaData.get(level);
        if (!data.healthy()) return fail(player, "unavailable");
        if (site.boss() != null) return fail(player, "active");
        BlockPos center = site.center();
        // The 33 by 33 block square around the center must be loaded before any block is read.
        if (!level.m_46832_(center.m_7918_(-16, 0, -16), center.m_7918_(16, 0, 16)))
            return fail(player, "chunks");
        if (!actualSite(level, center)) {
            // A failed terrain check marks the site blocked so locate skips this island
            // afterwards.
            data.blocked(site.island());
            return fail(player, "blocked");
        }

        SageEntity sage = (SageEntity) ((EntityType<?>) ModEntities.SAGE.get()).m_20615_(level);
        if (sage == null) return fail(player, "unavailable");
        BlockPos spawn = null;
        // Tries the center first, then 8 blocks out on each axis, keeping the first ground spot
        // where the Sage fits.
        for (int[] offset : new int[][]{{0, 0}, {8, 0}, {-8, 0}, {0, 8}, {0, -8}}) {
            BlockPos feet = ground(level, center.m_7918_(offset[0], 0, offset[1]));
            if (feet == null) continue;
            // Yaw is the player's plus 180 so the Sage faces the player.
            sage.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5,
                    player.m_146908_() + 180, 0);
            if (level.m_45786_(sage) && level.m_45933_(sage, sage.m_20191_()).isEmpty()) {
                spawn = feet;
                break;
            }
        }
        if (spawn == null) return fail(player, "blocked");
        // Tagged before the Sage is added so admitted and removed can find its island from its
        // first tick.
        sage.getPersistentData().m_128362_(ISLAND_TAG, site.island());
        // Reserving fails if another boss took the site since the earlier check; the created Sage
        // is never added then.
        if (!data.reserve(site.island(), sage.m_20148_())) return fail(player, "active");
        // Write the saved data right away so the reservation is stored before the Sage joins the level.
        level.m_7654_().m_129783_().m_8895_().m_78151_();
        if (!level.m_7967_(sage)) {
            // If adding fails, the reservation is freed so the site is not left held by a Sage
            // that never joined the level.
            data.finish(site.island(), sage.m_20148_());
            return fail(player, "unavailable");
        }
        sage.m_6710_(player);
        AdvancementUtil.award(player, "sage_summoned", "summoned");
        // The scroll is used up only after the Sage is in the level, and not when the player's
        // abilities have f_35937_ set.
        if (!player.m_150110_().f_35937_) scroll.m_41774_(1);
        return true;
    }

    /**
     * Checks the arena around the site center: it must lie inside the world border
     * and height limits, and every sampled point in a loaded chunk needs standing
     * ground near the center's height with open air above it.
     */
    private static boolean actualSite(ServerLevel level, BlockPos center) {
        int radius = SageArenaLocator.CLEAR_RADIUS;
        WorldBorder border = level.m_6857_();
        // The square of CLEAR_RADIUS around the center must fit inside the border, with 8 blocks
        // below center y above the minimum height and 80 blocks of headroom below the height
        // limit.
        if (center.m_123341_() - radius < border.m_61955_() || center.m_123341_() + radius + 1 > border.m_61957_()
                || center.m_123343_() - radius < border.m_61956_() || center.m_123343_() + radius + 1 > border.m_61958_()
                || center.m_123342_() - 8 < level.m_141937_()
                || center.m_123342_() + 80 >= level.m_151558_())
            return false;
        for (int dx = -radius; dx <= radius; dx += 24)
            for (int dz = -radius; dz <= radius; dz += 24) {
                if (dx * dx + dz * dz > radius * radius) continue;
                // Points in unloaded chunks are skipped rather than failing, so only loaded
                // terrain is judged.
                if (!level.m_7232_(Math.floorDiv(center.m_123341_() + dx, 16),
                        Math.floorDiv(center.m_123343_() + dz, 16))) continue;
                BlockPos feet = ground(level, center.m_7918_(dx, 0, dz));
                // Ground must be found within 4 blocks above or below center y.
                if (feet == null || Math.abs(feet.m_123342_() - center.m_123342_()) > 4) return false;
                // Seventeen heights from 2 to 66 above the feet must all be air.
                for (int h = 2; h <= 66; h += 4)
                    if (!level.m_8055_(feet.m_6630_(h)).m_60795_()) return false;
            }
        return true;
    }

    private static BlockPos ground(ServerLevel level, BlockPos near) {
        // Scans downward from 4 above, so the highest standing spot in the 9-block span wins.
        for (int dy = 4; dy >= -4; dy--) {
            BlockPos feet = near.m_7918_(0, dy, 0);
            BlockPos floor = feet.m_7495_();
            // Needs a floor with a sturdy top, no fluid in the floor, feet or head block, and a
            // 0.8 by 2 by 0.8 box at the feet free of collisions.
            if (level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
                    && level.m_6425_(floor).m_76178_()
                    && level.m_6425_(feet).m_76178_()
                    && level.m_6425_(feet.m_7494_()).m_76178_()
                    && level.m_45772_(new AABB(feet.m_123341_() + 0.1, feet.m_123342_(),
                    feet.m_123343_() + 0.1, feet.m_123341_() + 0.9, feet.m_123342_() + 2,
                    feet.m_123343_() + 0.9))) return feet;
        }
        return null;
    }

    public static boolean linked(SageEntity sage) {
        return sage.getPersistentData().m_128403_(ISLAND_TAG);
    }

    /** A linked Sage may run only inside its persisted, currently assigned island. */
    public static boolean admitted(SageEntity sage, ServerLevel level) {
        // Unlinked Sages are always admitted; && binds tighter than ||, so a linked one also needs
        // the court level and a matching reservation.
        return !linked(sage) || level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)
                && SageArenaData.get(level).matches(sage.getPersistentData().m_128342_(ISLAND_TAG), sage.m_20148_());
    }

    public static void removed(SageEntity sage, Entity.RemovalReason reason) {
        // Only removal reasons that pass m_146965_ free the site; other removals keep the island
        // reserved for this Sage.
        if (reason.m_146965_() && linked(sage) && sage.m_9236_() instanceof ServerLevel level) {
            UUID island = sage.getPersistentData().m_128342_(ISLAND_TAG);
            SageArenaData.get(level).finish(island, sage.m_20148_());
        }
    }

    private static boolean fail(ServerPlayer player, String reason) {
        // The true flag shows the message in the action bar rather than in chat.
        player.m_5661_(Component.m_237115_("message.goeticlegacy.sage_arena." + reason), true);
        return false;
    }
}
