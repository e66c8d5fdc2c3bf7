/*
 * Queues delayed rift strikes for each server level, pulls each pending target toward its rift's
 * center while it waits, and hands each due rift to VoidSwordCombat.closeRift once the owner and
 * target still check out. open appends to a per-level deque. On the end phase of every level tick,
 * tick first attracts the rifts that are not yet due, then splits due rifts from pending ones,
 * then revalidates and closes the due ones. All state lives in the static WORLDS map. Level
 * unload, server stop, living deaths, logouts and dimension changes prune that map.
 */
package com.renvivel.goeticlegacy.common.item.voidsword;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.MobUtil;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Centralised delay queue for rift traction and closing strikes. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class VoidSwordRifts {
    /**
     * open adds this to the level's game time to get the due tick. A rift opened at time 1000 is
     * pulled on end-of-tick passes while time is below 1010, and closes on the first pass at or
     * after 1010.
     */
    public static final int DELAY_TICKS = 10;
    /**
     * When a level already holds this many rifts, open drops the oldest one before adding, so the
     * deque never grows past 256.
     */
    private static final int MAX_PENDING_PER_LEVEL = 256;
    /**
     * The per-tick pull is ATTRACTION_IMPULSE scaled by one minus the target's clamped resistance.
     * Targets farther than 3.5 blocks horizontally get no pull, and the resulting horizontal speed
     * is capped at 0.18.
     */
    private static final double ATTRACTION_IMPULSE = 0.025D, MAX_ATTRACTION_DISTANCE = 3.5D,
            MAX_ATTRACTION_SPEED = 0.18D;
    /**
     * The map is keyed by identity. An entry goes away when its deque empties in tick or forget,
     * or on level unload or server stop.
     */
    private static final Map<ServerLevel, ArrayDeque<Rift>> WORLDS = new IdentityHashMap<>();

    private VoidSwordRifts() {}

    /** A queued strike carries stable identifiers, plain coordinates and the combat snapshot. */
    private record Rift(UUID owner, int ownerId, UUID target, int targetId, Vec3 center, long due, float damage,
    VoidSwordCombat.Snapshot snapshot) {}

    /**
     * If point lies outside the target box inflated by 0.001, it is returned unchanged. Otherwise
     * the box is clipped along a segment from h units behind point (against toIncoming) to 0.01
     * ahead. The resulting surface point, or point itself when the clip misses, is then moved back
     * 0.035 along toIncoming.
     */
    static Vec3 anchor(LivingEntity target, Vec3 point, Vec3 toIncoming) {
        AABB box = target.m_20191_();
        if (!box.m_82400_(0.001D).m_82390_(point)) return point;
        // For a 0.6 by 1.8 by 0.6 box, h is 0.6 + 1.8 + 0.6 + 1 = 4.0, so the clip starts 4 times
        // toIncoming behind point.
        double h = box.m_82362_() + box.m_82376_() + box.m_82385_() + 1D;
        return box.m_82371_(point.m_82546_(toIncoming.m_82490_(h)), point.m_82549_(toIncoming.m_82490_(.01D))).orElse(point)
                .m_82546_(toIncoming.m_82490_(.035D));
    }

    /**
     * Both the UUID and the numeric id are stored, so later lookups can confirm the entity found
     * by UUID is still the same instance. Damage that is NaN, infinite, zero or negative is
     * rejected.
     */
    static void open(ServerPlayer owner, LivingEntity target, Vec3 center, float damage, VoidSwordCombat.Snapshot snapshot) {
        if (!target.m_6084_() || !Float.isFinite(damage) || damage <= 0F) return;
        ArrayDeque<Rift> pending = WORLDS.computeIfAbsent(owner.m_284548_(), ignored -> new ArrayDeque<>());
        if (pending.size() >= MAX_PENDING_PER_LEVEL) pending.removeFirst();
        pending.addLast(new Rift(owner.m_20148_(), owner.m_19879_(), target.m_20148_(), target.m_19879_(), center,
                owner.m_284548_().m_46467_() + DELAY_TICKS, damage, snapshot));
    }

    /**
     * Returns false for self-targeting, a shared m_20201_ result, either side's ally check, Goety
     * allies, the owner's own ownable pets and Goety minions whose true owner is the owner. Player
     * targets pass only when owner.m_7099_ allows it.
     */
    private static boolean canHit(ServerPlayer owner, LivingEntity target) {
        if (!owner.m_6084_() || owner.m_5833_() || !target.m_6084_() || !target.m_6097_() || target.m_5833_()
                || owner == target || owner.m_20201_() == target.m_20201_() || owner.m_7307_(target)
                || target.m_7307_(owner) || MobUtil.areAllies(owner, target)) return false;
        if (target instanceof OwnableEntity pet && owner.m_20148_().equals(pet.m_21805_())) return false;
        if (target instanceof IOwned owned && owned.getTrueOwner() != null
                && owner.m_20148_().equals(owned.getTrueOwner().m_20148_())) return false;
        return !(target instanceof ServerPlayer targetPlayer) || owner.m_7099_(targetPlayer);
    }

    /**
     * Uses the same identity checks as closing. Player targets are never pulled, although they can
     * still be struck when due.
     */
    private static void attract(ServerLevel level, Rift rift) {
        if (!(level.m_46003_(rift.owner()) instanceof ServerPlayer owner) || owner.m_19879_() != rift.ownerId() ||
                !(level.m_8791_(rift.target()) instanceof LivingEntity target) || target.m_19879_() != rift.targetId() ||
                target instanceof ServerPlayer || !canHit(owner, target)) return;
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 vector = new Vec3(rift.center().f_82479_-targetCenter.f_82479_, 0D, rift.center().f_82481_-targetCenter.f_82481_);
        double distance = vector.m_82553_();
        // Below 0.08 the pull is skipped, which also keeps the later division by distance away
        // from near-zero values. It is also skipped beyond 3.5, or when either block position
        // fails the level's m_46805_ check.
        if (distance < .08D || distance > MAX_ATTRACTION_DISTANCE || !level.m_46805_(BlockPos.m_274446_(rift.center())) ||
                !level.m_46805_(target.m_20183_())) return;
        // Each coordinate of the rift center is clamped into the target box to get the box point
        // nearest the rift. The block clip from the center must miss for the pull to apply.
        Vec3 nearestTarget = new Vec3(Math.max(target.m_20191_().f_82288_, Math.min(rift.center().f_82479_, target.m_20191_().f_82291_)),
                Math.max(target.m_20191_().f_82289_, Math.min(rift.center().f_82480_, target.m_20191_().f_82292_)),
                Math.max(target.m_20191_().f_82290_, Math.min(rift.center().f_82481_, target.m_20191_().f_82293_)));
        if (level.m_45547_(new ClipContext(rift.center(), nearestTarget, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).m_6662_() != HitResult.Type.MISS) return;
        // With a resistance of 0.4, the impulse is 0.025 × 0.6 = 0.015. A resistance of 1 gives 0,
        // and the method returns.
        double resistance = Math.max(0D, Math.min(1D, target.m_21133_(Attributes.f_22278_)));
        double impulse = ATTRACTION_IMPULSE * (1D - resistance);
        if (impulse <= 0D) return;
        Vec3 direction = vector.m_82490_(1D / distance);
        Vec3 velocity = target.m_20184_();
        Vec3 lateral = new Vec3(velocity.f_82479_, 0D, velocity.f_82481_).m_82549_(direction.m_82490_(impulse));
        double horizontalSpeed = lateral.m_82553_();
        // A lateral velocity of (0.3, 0, 0.4) has length 0.5, so it is scaled by 0.36 to (0.108,
        // 0, 0.144).
        if (horizontalSpeed > MAX_ATTRACTION_SPEED) lateral = lateral.m_82490_(MAX_ATTRACTION_SPEED/horizontalSpeed);
        // Only capped horizontal momentum is added; vertical velocity is kept as it was.
        target.m_20334_(lateral.f_82479_, velocity.f_82480_, lateral.f_82481_);
        // Sets the target's f_19864_ flag after its motion is replaced.
        target.f_19864_ = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs only in the end phase and only for server levels.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        ArrayDeque<Rift> pending = WORLDS.get(level);
        if (pending == null) return;
        long now = level.m_46467_();
        // Pull targets for the entire delay, then close on the due tick.
        pending.forEach(rift -> { if (now < rift.due()) attract(level, rift); });
        // Rotates exactly the original number of entries through the deque once. Not-due rifts
        // keep their order and due ones are collected in queue order.
        ArrayDeque<Rift> due = new ArrayDeque<>();
        for (int i=pending.size(); i-->0;) {
            Rift rift = pending.removeFirst();
            if (now >= rift.due()) due.addLast(rift);
            else pending.addLast(rift);
        }
        // Frees the map entry. A later open creates a fresh deque.
        if (pending.isEmpty()) WORLDS.remove(level);

        // Due rifts have already been removed from the queue, so a rift that fails any check below
        // is dropped, not retried.
        for (Rift rift : due) {
            if (!(level.m_46003_(rift.owner()) instanceof ServerPlayer owner) || owner.m_19879_() != rift.ownerId()
                    || !(level.m_8791_(rift.target()) instanceof LivingEntity target) || target.m_19879_() != rift.targetId()
                    || !canHit(owner, target)) continue;
            // The target must still be within the closing volume around the rift.
            AABB closing = new AABB(rift.center(), rift.center()).m_82377_(0.9D, 1.7D, 0.9D);
            if (!closing.m_82381_(target.m_20191_())) continue;
            // Skip closures whose line to the nearest target point is blocked.
            Vec3 nearestTarget = new Vec3(Math.max(target.m_20191_().f_82288_, Math.min(rift.center().f_82479_, target.m_20191_().f_82291_)),
                    Math.max(target.m_20191_().f_82289_, Math.min(rift.center().f_82480_, target.m_20191_().f_82292_)),
                    Math.max(target.m_20191_().f_82290_, Math.min(rift.center().f_82481_, target.m_20191_().f_82293_)));
            // Repeats the chunk and line-of-blocks checks from attract before striking.
            if (!level.m_46805_(BlockPos.m_274446_(rift.center())) || !level.m_46805_(target.m_20183_()) ||
                    level.m_45547_(new ClipContext(rift.center(), nearestTarget, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner)).m_6662_() != HitResult.Type.MISS) continue;
            // Queued damage and the snapshot taken at open time are passed through unchanged.
            VoidSwordCombat.closeRift(owner, target, rift.damage(), rift.snapshot());
        }
    }

    @SubscribeEvent public static void unload(LevelEvent.Unload event) { if (event.getLevel() instanceof ServerLevel level) WORLDS.remove(level); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { WORLDS.clear(); }

    /** Drops every queued rift that involves the given entity. */
    private static void forget(UUID entity) {
        // Matches the entity as owner, as target or as the snapshot's damage target, in every
        // level. Deques left empty are then removed.
        WORLDS.values().forEach(pending -> pending.removeIf(rift -> rift.owner().equals(entity) ||
                rift.target().equals(entity) || rift.snapshot().damageTarget().equals(entity)));
        WORLDS.values().removeIf(ArrayDeque::isEmpty);
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) {
        // Skipped when the dying entity's level has its f_46443_ flag set.
        if (!event.getEntity().m_9236_().f_46443_) forget(event.getEntity().m_20148_());
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { forget(event.getEntity().m_20148_()); }
    /**
     * The player's rifts are dropped, so none keep running in the level that was left.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { forget(event.getEntity().m_20148_()); }
}
