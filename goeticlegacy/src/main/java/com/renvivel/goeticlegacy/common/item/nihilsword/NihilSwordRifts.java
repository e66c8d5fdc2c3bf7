/*
 * Keeps per-level queues of delayed sword rifts that are opened on a target, pull non-player
 * targets toward the rift point while pending, and call NihilSwordCombat.closeRift once their due
 * tick arrives. open appends to the queue of the owner's level, and tick, at the end of each
 * server level tick, first runs attract on rifts not yet due and then splits off the due ones.
 * Both attract and closing resolve owner and target again by UUID and numeric id and re-run
 * canHit, so nothing captured at open time grants the hit. The event handlers below purge queue
 * entries so the static map only holds live work.
 */
package com.renvivel.goeticlegacy.common.item.nihilsword;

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
import net.minecraft.world.entity.player.Player;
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

/**
 * Server-owned delayed-close state. Pending rifts are dropped on death, logout, dimension change, level unload and server stop, and late targets must still satisfy current interaction rules.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NihilSwordRifts {
    public static final int DELAY_TICKS = 10;

    /**
     * Horizontal velocity added per tick before the resistance factor is applied.
     */
    private static final double ATTRACTION_IMPULSE = 0.025;
    /**
     * Rifts whose horizontal distance to the target's box center exceeds this apply no pull at
     * all; nothing is weakened with distance.
     */
    private static final double MAX_ATTRACTION_DISTANCE = 3.5;
    private static final double MAX_ATTRACTION_SPEED = 0.18;
    /**
     * Cap per level queue; open evicts from the head, which holds the earliest queued rift.
     */
    private static final int MAX_PENDING_PER_LEVEL = 256;
    /**
     * Keyed by level identity; an entry exists only while its deque is non-empty, because tick and
     * forget remove emptied deques and unload or server stop drop them.
     */
    private static final Map<ServerLevel, ArrayDeque<Rift>> WORLDS = new IdentityHashMap<>();

    private NihilSwordRifts() {
    }

    /**
     * ownerId and targetId pin the exact entity instances, so a different entity found under the
     * same UUID with another numeric id is ignored; due is the level's game time at which the rift
     * closes.
     */
    private record Rift(UUID owner, int ownerId, UUID target, int targetId, Vec3 center, long due, float damage, NihilSwordCombat.Snapshot snapshot) {

    }

    /**
     * Clipping keeps the closing geometry outside the current body.
     */
    static Vec3 anchor(LivingEntity target, Vec3 contact, Vec3 inward) {
        // With a unit inward vector, a contact outside the slightly inflated box is returned as
        // is; otherwise the segment is walked back from outside to find the surface point.
        AABB box = target.m_20191_();
        if (!box.m_82400_(0.001).m_82390_(contact)) {
            return contact;
        }
        // Sum of the box's three extents plus one block, longer than any straight path through the
        // box; a 0.6 by 1.8 by 0.6 box gives 4.0.
        double maximumStep = box.m_82362_() + box.m_82376_() + box.m_82385_() + 1.0;
        Vec3 exterior = contact.m_82546_(inward.m_82490_(maximumStep));
        // Clips from the exterior point to just past the contact, so the first hit is where the
        // inward ray enters the box; the result is moved a further 0.035 back outward.
        return box.m_82371_(exterior, contact.m_82549_(inward.m_82490_(0.01))).orElse(contact)
                .m_82546_(inward.m_82490_(0.035));
    }

    /**
     * Queues a rift that closes on the target after DELAY_TICKS; the oldest pending rift is dropped when the level is full.
     */
    static void open(final ServerPlayer owner, final LivingEntity target, final Vec3 center, final float damage,
                     final NihilSwordCombat.Snapshot snapshot) {
        // NaN, infinite, zero or negative damage queues nothing, as does a target failing the
        // m_6084_ check.
        if (!target.m_6084_() || !Float.isFinite(damage) || damage <= 0.0f) {
            return;
        }
        ArrayDeque<Rift> rifts = WORLDS.computeIfAbsent(owner.m_284548_(), ignored -> new ArrayDeque<>());
        // At 256 pending, the head of the deque is discarded before appending, so the size never
        // exceeds the cap.
        if (rifts.size() >= MAX_PENDING_PER_LEVEL) {
            rifts.removeFirst();
        }
        rifts.addLast(new Rift(
                owner.m_20148_(),
                owner.m_19879_(),
                target.m_20148_(),
                target.m_19879_(),
                center,
                owner.m_284548_().m_46467_() + DELAY_TICKS,
                damage,
                snapshot
        ));

    }

    /**
     * Current positive-ownership rules are checked again at close time; living state alone must not turn a stale rift into an attack.
     */
    private static boolean canHit(
            final ServerPlayer owner,
            final LivingEntity target
    ) {
        // Any one of these rejects: owner or target failing their status checks, self, a shared
        // m_20201_ value, alliance in either direction, or MobUtil allies.
        if (!owner.m_6084_() || owner.m_5833_() || !target.m_6084_() || !target.m_6097_()
                || target.m_5833_() || owner == target || owner.m_20201_() == target.m_20201_()
                || owner.m_7307_(target) || target.m_7307_(owner) || MobUtil.areAllies(owner, target)) {
            return false;
        }
        // Pets and owned summons belonging to the rift's owner are never hit.
        if (target instanceof final OwnableEntity pet && owner.m_20148_().equals(pet.m_21805_())) {
            return false;
        }
        if (target instanceof final IOwned owned && owned.getTrueOwner() != null
                && owner.m_20148_().equals(owned.getTrueOwner().m_20148_())) {
            return false;
        }
        // Non-player targets pass here; player targets also need owner.m_7099_ to allow the hit.
        return !(target instanceof final ServerPlayer targetPlayer) || owner.m_7099_(targetPlayer);
    }

    /**
     * Applies a fixed horizontal impulse toward the rift each server tick. Knockback resistance scales the force; only the horizontal speed is capped.
     */
    private static void attract(final ServerLevel level, final Rift rift) {
        Player resolvedOwner = level.m_46003_(rift.owner());
        // Player targets are never pulled, though they can still be hit when the rift closes.
        if (!(resolvedOwner instanceof final ServerPlayer owner) || owner.m_19879_() != rift.ownerId()
                || !(level.m_8791_(rift.target()) instanceof final LivingEntity target)
                || target.m_19879_() != rift.targetId() || target instanceof ServerPlayer || !canHit(owner, target)) {
            return;
        }
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 difference = new Vec3(rift.center().f_82479_ - targetCenter.f_82479_, 0.0, rift.center().f_82481_ - targetCenter.f_82481_);
        double distance = difference.m_82553_();
        // Below 0.08 the direction is too short to normalise reliably; either position failing
        // m_46805_ also skips the pull.
        if (distance < 0.08 || distance > MAX_ATTRACTION_DISTANCE
                || !level.m_46805_(BlockPos.m_274446_(rift.center()))
                || !level.m_46805_(target.m_20183_())) {
            return;
        }
        // Point of the target's box closest to the rift center, per axis clamped; the pull only
        // applies when the block trace to it misses.
        Vec3 nearest = new Vec3(
                Math.max(target.m_20191_().f_82288_, Math.min(rift.center().f_82479_, target.m_20191_().f_82291_)),
                Math.max(target.m_20191_().f_82289_, Math.min(rift.center().f_82480_, target.m_20191_().f_82292_)),
                Math.max(target.m_20191_().f_82290_, Math.min(rift.center().f_82481_, target.m_20191_().f_82293_)));
        if (level.m_45547_(new ClipContext(rift.center(), nearest, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).m_6662_() != HitResult.Type.MISS) {
            return;
        }
        double attribute = Math.max(0.0, Math.min(1.0, target.m_21133_(Attributes.f_22278_)));
        // Example: a clamped attribute value of 0.4 gives 0.025 times 0.6, or 0.015; a value of
        // 1.0 gives zero and returns.
        double acceleration = ATTRACTION_IMPULSE * (1.0 - attribute);
        if (acceleration <= 0.0) {
            return;
        }
        Vec3 pull = difference.m_82490_(1.0 / distance);
        Vec3 current = target.m_20184_();
        Vec3 horizontal = new Vec3(current.f_82479_, 0.0, current.f_82481_).m_82549_(pull.m_82490_(acceleration));
        double speed = horizontal.m_82553_();
        // Example: existing horizontal speed 0.2 plus 0.025 toward the rift gives 0.225, scaled
        // down to 0.18 with direction kept.
        if (speed > MAX_ATTRACTION_SPEED) {
            horizontal = horizontal.m_82490_(MAX_ATTRACTION_SPEED / speed);
        }
        // Vertical velocity is written back unchanged.
        target.m_20334_(horizontal.f_82479_, current.f_82480_, horizontal.f_82481_);
        target.f_19864_ = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof final ServerLevel level)) {
            return;
        }
        ArrayDeque<Rift> rifts = WORLDS.get(level);
        if (rifts == null) {
            return;
        }

        long now = level.m_46467_();
        // Attraction runs before splitting, so a rift reaching its due tick this tick closes
        // without a last pull.
        rifts.forEach(rift -> {
            if (now < rift.due()) {
                attract(level, rift);
            }
        });
        ArrayDeque<Rift> due = new ArrayDeque<>();
        int pending = rifts.size();
        // Rotates exactly the current size through the deque, keeping not-yet-due rifts in their
        // original order.
        for (int i = 0; i < pending; i++) {
            Rift rift = rifts.removeFirst();
            if (now >= rift.due()) {
                due.addLast(rift);
            } else {
                rifts.addLast(rift);
            }
        }
        if (rifts.isEmpty()) {
            WORLDS.remove(level);
        }

        for (var rift : due) {
            Player resolvedOwner = level.m_46003_(rift.owner());
            // The rift closes only if the target's box still overlaps a 1.8 by 3.4 by 1.8 box
            // centred on the rift; otherwise it is dropped silently.
            if (!(resolvedOwner instanceof final ServerPlayer owner) || owner.m_19879_() != rift.ownerId()
                    || !(level.m_8791_(rift.target()) instanceof final LivingEntity target)
                    || target.m_19879_() != rift.targetId() || !canHit(owner, target)
                    || !new AABB(rift.center(), rift.center())
                        .m_82377_(0.9, 1.7, 0.9)
                        .m_82381_(target.m_20191_())) {
                continue;
            }
            Vec3 nearest = new Vec3(
                    Math.max(target.m_20191_().f_82288_, Math.min(rift.center().f_82479_, target.m_20191_().f_82291_)),
                    Math.max(target.m_20191_().f_82289_, Math.min(rift.center().f_82480_, target.m_20191_().f_82292_)),
                    Math.max(target.m_20191_().f_82290_, Math.min(rift.center().f_82481_, target.m_20191_().f_82293_)));
            // Both positions must pass m_46805_ and no block collider may lie between the center
            // and the nearest box point.
            if (!level.m_46805_(BlockPos.m_274446_(rift.center())) || !level.m_46805_(target.m_20183_())
                    || level.m_45547_(new ClipContext(rift.center(), nearest, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, owner)).m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            NihilSwordCombat.closeRift(owner, target, rift.damage(), rift.snapshot());
        }
    }

    @SubscribeEvent
    public static void unload(final LevelEvent.Unload event) {
        if (event.getLevel() instanceof final ServerLevel level) {
            WORLDS.remove(level);
        }
    }

    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event) {
        WORLDS.clear();
    }

    /**
     * Drops every rift naming the entity as owner, target or snapshot damage target, then removes
     * emptied level entries.
     */
    private static void forget(final UUID entity) {
        WORLDS.values().forEach(rifts -> rifts.removeIf(
                rift -> rift.owner().equals(entity) || rift.target().equals(entity)
                        || rift.snapshot().damageTarget().equals(entity)
        ));
        WORLDS.values().removeIf(ArrayDeque::isEmpty);
    }

    @SubscribeEvent
    public static void death(final LivingDeathEvent event) {
        // Only acts when the dying entity's level does not have f_46443_ set.
        if (!event.getEntity().m_9236_().f_46443_) {
            forget(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        forget(event.getEntity().m_20148_());
    }
}
