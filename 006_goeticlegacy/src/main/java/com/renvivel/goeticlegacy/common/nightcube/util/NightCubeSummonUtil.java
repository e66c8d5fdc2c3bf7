package com.renvivel.goeticlegacy.common.nightcube.util;

import com.renvivel.goeticlegacy.Config;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Marks entities summoned through the NightCube casting system.
 *
 * Cast logic calls {@link #push(LivingEntity)} before firing a spell and
 * {@link #pop()} after. While a caster is tracked,
 * {@link #matchesCurrentCaster(Entity)} tells whether an entity is owned by
 * that caster, and {@link #mark(Entity)} tags it; the tag is read back with
 * {@link #isNightCubeSummoned(Entity)}.
 */
public final class NightCubeSummonUtil {

    /**
     * Persistent-data boolean key on summoned entities; it is saved with the entity, so marks
     * outlast the cast that made them.
     */
    public static final String TAG = "GoeticLegacyNightCubeSummoned";

    /**
     * Stack so nested casts are safe; each push is paired with a pop.
     */
    private static final ThreadLocal<Deque<LivingEntity>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * AABB radius (horizontal and vertical) used to count how many
     * NightCube-summoned livings are currently alive around a player.
     */
    private static final double LIVING_SEARCH_RADIUS = 64.0D;

    private NightCubeSummonUtil() {
    }

    public static void push(LivingEntity caster) {
        STACK.get().push(caster);
    }

    public static void pop() {
        Deque<LivingEntity> dq = STACK.get();
        if (!dq.isEmpty())
            dq.pop();
        // Removing the empty deque drops the thread-local value so idle threads keep no reference
        // to the last caster.
        if (dq.isEmpty())
            STACK.remove();
    }

    /**
     * Returns the caster currently being tracked, or null if no NightCube cast
     * is in progress.
     */
    @Nullable
    public static LivingEntity currentCaster() {
        Deque<LivingEntity> dq = STACK.get();
        return dq.isEmpty() ? null : dq.peek();
    }

    public static void mark(Entity entity) {
        entity.getPersistentData().m_128379_(TAG, true);
    }

    public static boolean isNightCubeSummoned(@Nullable Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(TAG);
    }

    public static boolean matchesCurrentCaster(Entity entity) {
        LivingEntity expected = currentCaster();
        if (expected == null)
            return false;

        // Vanilla OwnableEntity (tamed animals, etc.)
        if (entity instanceof OwnableEntity ownable) {
            // A matching vanilla owner returns at once; otherwise the reflective check below still
            // runs.
            Entity owner = ownable.m_269323_();
            if (owner == expected)
                return true;
        }

        // Duck-typed getOwner() fallback
        try {
            // Reflection covers entity types with a public getOwner that do not implement
            // OwnableEntity; owners are compared by identity.
            Method m = entity.getClass().getMethod("getOwner");
            Object owner = m.invoke(entity);
            return owner == expected;
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Counts entities currently alive in the player's surrounding volume that
     * carry {@link #TAG}, regardless of which caster summoned them.
     */
    public static int countMarkedLivingsAround(Player player) {
        Level level = player.m_9236_();
        if (level == null)
            return 0;
        // The box grows by 64 blocks on every side of the player's bounding box, about a 129-block
        // cube.
        AABB bb = player.m_20191_().m_82400_(LIVING_SEARCH_RADIUS);
        List<LivingEntity> nearby = level.m_6443_(
                LivingEntity.class, bb, EntitySelector.f_20403_);
        int count = 0;
        for (LivingEntity e : nearby) {
            if (e == player)
                continue; // the summoning player is not a summon
            // Marks from any caster count, so other players' summons nearby also use up this
            // player's allowance.
            if (isNightCubeSummoned(e))
                count++;
        }
        return count;
    }

    /**
     * Whether this player has reached / exceeded the configured NightCube
     * living-summon cap. Returns false when {@code maxSummonedLivingsPerPlayer}
     * is 0 or negative (unlimited).
     */
    public static boolean isLivingOverLimit(Player player) {
        int max = Config.NIGHT_CUBE.maxSummonedLivingsPerPlayer.get();
        if (max <= 0)
            return false; // unlimited
        // The count includes the cap itself, so with a cap of 3 the fourth summon is refused when
        // three already exist.
        return countMarkedLivingsAround(player) >= max;
    }

    /**
     * Central tagging gateway for player-owned NightCube summons. If the owning
     * player has reached {@code maxSummonedLivingsPerPlayer}, a living entity is
     * discarded instead of being tagged.
     */
    public static void markWithLivingLimitCheck(Entity entity, @Nullable Player owner) {
        // Only living entities are removed at the cap; non-living summons and summons with no
        // owner are always marked.
        if (entity instanceof LivingEntity living && owner != null && isLivingOverLimit(owner)) {
            // The entity is discarded and returned untagged, so it never adds to the count.
            living.m_146870_();
            return;
        }
        mark(entity);
    }
}
