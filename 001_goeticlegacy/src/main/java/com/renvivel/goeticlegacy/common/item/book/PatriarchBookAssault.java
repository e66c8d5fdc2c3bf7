/*
 * Summons two charging Burning Hoglins beside the player when the Patriarch book is used, aimed at
 * the living entity the player looks at. tryActivate runs its gate checks, picks a target with
 * pickTarget, then builds and checks both hoglins before adding either to the world, so the summon
 * is all or nothing. Each hoglin carries the assault tag and an expiry game time in its persistent
 * data. beforeAiStep and suppressExplosion later read these marks to end the hoglin's life and to
 * allow or cancel its explosion.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.neutral.BurningHoglin;
import com.Polarice3.Goety.utils.BlockFinder;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/** Active use of the Patriarch book: summons two charging Burning Hoglins at the player's sides against the looked-at target. */
public final class PatriarchBookAssault {
    public static final int COOLDOWN_TICKS = 400;
    public static final double TARGET_RANGE = 24.0D;
    /**
     * Serves both as the hoglin's limited life and as the offset of the stored expiry time, so the
     * two clocks start with the same 100 ticks.
     */
    public static final int LIFE_TICKS = 100;

    /**
     * Persistent-data keys; saved hoglins are recognised only while these strings stay unchanged.
     */
    private static final String TAG = "GoeticLegacyPatriarchAssault";
    private static final String EXPIRES = "GoeticLegacyPatriarchAssaultExpires";

    private PatriarchBookAssault() {}

    public static boolean tryActivate(ServerPlayer player, InteractionHand hand) {
        ItemStack book = player.m_21120_(hand);
        if (!book.m_150930_(ModItems.PATRIARCH_BOOK.get())
                || GuideBookPassiveToggleHandler.isPassiveDisabled(book)
                || PatriarchBookEffects.context(player).isEmpty()
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player
                || player.m_36335_().m_41519_(book.m_41720_())) return false;
        ServerLevel level = player.m_284548_();
        LivingEntity target = pickTarget(player);
        if (target == null) return false;

        // Holds every hoglin created so far, so the finally block can discard all of them when any
        // step fails.
        List<BurningHoglin> assault = new ArrayList<>(2);
        boolean success = false;
        try {
            for (int i = 0; i < 2; i++) {
                Vec3 requested = i == 0 ? MobUtil.getLeftPos(player, 2.0D) : MobUtil.getRightPos(player, 2.0D);
                BlockPos requestedPos = BlockPos.m_274446_(requested);
                if (!level.m_46805_(requestedPos)) return false;
                Vec3 spawn = Vec3.m_82539_(BlockFinder.findGroundBelow(level, requestedPos));

                BurningHoglin hoglin = new BurningHoglin(ModEntityType.BURNING_HOGLIN.get(), level);
                // Added before any check, so a failure later in this pass or the next still
                // discards it.
                assault.add(hoglin);
                hoglin.getPersistentData().m_128379_(TAG, true);
                // Example: at game time 1000 the stored expiry is 1100, which beforeAiStep
                // compares with the current game time.
                hoglin.getPersistentData().m_128356_(EXPIRES, player.f_8924_.m_129783_().m_46467_() + LIFE_TICKS);
                hoglin.setTrueOwner(player);
                hoglin.m_146884_(spawn);
                ForgeEventFactory.onFinalizeSpawn(
                        hoglin, level, level.m_6436_(hoglin.m_20183_()),
                        MobSpawnType.MOB_SUMMONED, null, null);
                // A finalize-spawn listener may cancel the spawn, and then neither hoglin is kept.
                if (hoglin.isSpawnCancelled()) return false;
                hoglin.setWindUpTime(0);
                hoglin.setCharging(true);
                hoglin.setLimitedLife(LIFE_TICKS);
                hoglin.m_21153_(hoglin.m_21233_());
                hoglin.m_6710_(target);
                // The spawn spot must be loaded, inside the border, free of collisions and liquid, and on solid ground
                if (hoglin.m_5448_() != target || !hoglin.m_6779_(target)
                        || !level.m_46832_(BlockPos.m_274561_(hoglin.m_20191_().f_82288_, spawn.f_82480_, hoglin.m_20191_().f_82290_),
                                BlockPos.m_274561_(hoglin.m_20191_().f_82291_, hoglin.m_20191_().f_82292_, hoglin.m_20191_().f_82293_))
                        || !level.m_6857_().m_61935_(hoglin.m_20191_())
                        || !level.m_45786_(hoglin) || level.m_46855_(hoglin.m_20191_())
                        || !level.m_8055_(hoglin.m_20183_().m_7495_()).m_60783_(level, hoglin.m_20183_().m_7495_(), Direction.UP))
                    return false;
            }

            // Reached only after both hoglins passed every check; if the second fails to join, the
            // first is discarded again by the finally block.
            for (BurningHoglin hoglin : assault) {
                if (!level.m_7967_(hoglin) || hoglin.m_213877_()) return false;
            }
            if (assault.stream().anyMatch(h -> h.m_213877_() || !h.m_6084_())) return false;
            player.m_36335_().m_41524_(book.m_41720_(), COOLDOWN_TICKS);
            success = true;
            return true;
        } finally {
            // success stays false on every early return and on any exception, so no half-built
            // pair is left behind.
            if (!success) for (BurningHoglin hoglin : assault) hoglin.m_146870_();
        }
    }

    /**
     * Casts a ray from the eyes along the look direction for TARGET_RANGE blocks, cut at the first
     * colliding block with fluids ignored, and keeps the candidate whose grown box the ray meets
     * nearest. Distances are squared: with a wall 10 blocks away bestDistance starts at 100, so a
     * mob hit at 6 blocks (36) wins and nothing past the wall can. Returns null when nothing is
     * hit or the pick fails the later checks.
     */
    @Nullable
    private static LivingEntity pickTarget(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(TARGET_RANGE));
        BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        end = blockHit.m_82450_();
        LivingEntity best = null;
        double bestDistance = eye.m_82557_(end);
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class, new AABB(eye, end).m_82400_(1.0D),
                e -> e != player && e.m_6084_() && e.m_6087_() && !e.m_5833_())) {
            AABB box = candidate.m_20191_().m_82400_(candidate.m_6143_());
            Optional<Vec3> hit = box.m_82371_(eye, end);
            // Eyes inside the box count as distance 0 and win; a box the ray misses gets infinity
            // and never replaces the best.
            double distance = box.m_82390_(eye) ? 0.0D : hit.map(eye::m_82557_).orElse(Double.POSITIVE_INFINITY);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        if (best == null || MobUtil.areAllies(player, best)
                || !player.m_6779_(best) || !player.m_142582_(best))
            return null;
        if (best instanceof Player other && (other.m_7500_() || !player.m_7099_(other)
                || !player.f_8924_.m_129799_())) return null;
        return best;
    }

    public static boolean isAssault(BurningHoglin hoglin) { return hoglin.getPersistentData().m_128471_(TAG); }

    /** Applies lifespan damage to an assault hoglin once its expiry time has passed. */
    public static void beforeAiStep(BurningHoglin hoglin) {
        // After expiry lifeSpanDamage is called on every call, since nothing clears the stored
        // time.
        if (hoglin.m_9236_().f_46443_ || !isAssault(hoglin) || hoglin.m_213877_()) return;
        long expires = hoglin.getPersistentData().m_128454_(EXPIRES);
        if (expires <= hoglin.m_20194_().m_129783_().m_46467_()) hoglin.lifeSpanDamage();
    }

    /** Whether an assault hoglin's explosion is cancelled; one whose owner is gone is discarded instead. */
    public static boolean suppressExplosion(BurningHoglin hoglin) {
        if (!isAssault(hoglin)) return false;
        if (hoglin.m_213877_()) return true;
        // The explosion proceeds only for a ServerPlayer owner passing both state checks and
        // sharing the hoglin's m_9236_; otherwise the hoglin is discarded unless f_46443_ is set,
        // and true is returned.
        if (hoglin.getTrueOwner() instanceof ServerPlayer player && player.m_6084_()
                && !player.m_213877_() && player.m_9236_() == hoglin.m_9236_()) return false;
        if (!hoglin.m_9236_().f_46443_) hoglin.m_146870_();
        return true;
    }
}
