/*
 * Client-side hit effects for the Nihil sword: each hit receipt is filtered, de-duplicated and
 * turned into a short-lived Rift record, and can also start a body impulse stored in the struck
 * entity's persistent data. Renderers read these through rifts, age, position and body. A private
 * tick counter, advanced once per unpaused client tick, stamps every receipt and rift, and prune
 * expires them against it. The whole state belongs to one client level: ensureWorld, logout and
 * unload call clear when that level changes, which also wipes NihilSwordBladeTrail.
 */
package com.renvivel.goeticlegacy.client.visual.nihilswordcombat;

import com.renvivel.goeticlegacy.api.event.NihilSwordHitVisualEvent;
import com.renvivel.goeticlegacy.client.visual.nihildomain.NihilDomainSounds;
import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilDeathVisuals;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilSwordCombatVisuals {
    /**
     * Key of the compound in each living entity's persistent data that holds the current body
     * impulse (start tick, seed, critical flag).
     */
    private static final String IMPULSE = "goeticlegacy_nihil_sword_impulse";
    /**
     * Cap on live rifts; when full, the oldest rift is dropped before a new one is added.
     */
    private static final int MAX_RIFTS = 32;
    /**
     * Cap on remembered event ids; the map keeps insertion order, so its first key is the oldest
     * and is the one evicted.
     */
    private static final int MAX_RECEIPTS = 256;
    /**
     * Rift lifetime in counter ticks; prune drops a rift once ticks minus born reaches this.
     */
    public static final int RIFT_TICKS = 14;

    /**
     * One frame of the body impulse: strength in 0..1 (scaled to 0.12 for non-critical hits), a
     * shader clock, and whether any impulse is active.
     */
    public record BodyFrame(float strength, float clock, boolean present) {
        public static final BodyFrame NONE = new BodyFrame(0.0F, 0.0F, false);
    }

    /**
     * A rift: world hit point, optional offset from the target for ranged hits, unit direction,
     * target id and UUID, counter tick of birth, visual seed and the ranged flag.
     */
    public record Rift(Vec3 position, Vec3 offset, Vec3 direction, int targetId,
            UUID targetUuid, long born, int seed, boolean ranged) {
    }

    /**
     * Event id to the counter tick it arrived at, used to ignore a receipt delivered more than
     * once within 40 ticks.
     */
    private static final LinkedHashMap<UUID, Long> RECEIPTS = new LinkedHashMap<>();
    private static final ArrayDeque<Rift> RIFTS = new ArrayDeque<>();
    /**
     * Level the state belongs to; ensureWorld compares it with the client's current level.
     */
    private static ClientLevel world;
    /**
     * Client tick counter for this level, reset to 0 by clear.
     */
    private static long ticks;

    private NihilSwordCombatVisuals() {
    }

    /**
     * Unpacks the hit receipt and hands its fields to receiveHit.
     */
    @SubscribeEvent
    public static void hit(NihilSwordHitVisualEvent event) {
        var receipt = event.receipt();
        receiveHit(receipt.dimension(), receipt.eventId(), receipt.targetId(),
                receipt.targetUuid(), receipt.hitPosition(), receipt.attackDirection(),
                receipt.critical(), receipt.ranged(), receipt.visualSeed());
    }

    public static void receiveHit(ResourceLocation dimension, UUID eventId, int targetId,
            UUID targetUuid, Vec3 hitPosition, Vec3 rawDirection, boolean critical,
            boolean ranged, int visualSeed) {
        var minecraft = Minecraft.m_91087_();
        // Receipts for another dimension, without ids, or with a NaN or infinite position or
        // direction are ignored.
        if (minecraft.f_91073_ == null || dimension == null
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(dimension)
                || eventId == null || targetUuid == null
                || !finite(hitPosition) || !finite(rawDirection)) {
            return;
        }
        ensureWorld();
        // Squared distance from the camera; 16,384 is 128 squared, so hits more than 128 blocks
        // away make no effect.
        if (minecraft.f_91063_.m_109153_().m_90583_()
                .m_82557_(hitPosition) > 16_384.0) {
            return;
        }
        Entity target = world.m_6815_(targetId);
        // A loaded entity with that id but a different UUID is another entity, so the receipt is
        // dropped; a null target is still allowed.
        if (target != null && !target.m_20148_().equals(targetUuid)) {
            return;
        }
        // Pruning first lets an id older than 40 ticks be accepted again.
        prune();
        if (RECEIPTS.containsKey(eventId)) {
            return;
        }
        if (RECEIPTS.size() >= MAX_RECEIPTS) {
            RECEIPTS.remove(RECEIPTS.keySet().iterator().next());
        }
        RECEIPTS.put(eventId, ticks);
        NihilDomainSounds.attack(target, hitPosition);

        // A near-zero direction cannot be normalized, so it falls back to +Z.
        Vec3 normal = rawDirection.m_82556_() < 1.0E-10
                ? new Vec3(0.0, 0.0, 1.0)
                : rawDirection.m_82541_();
        if (ranged && target != null) {
            // Scatter a ranged hit inside the target's box, seeded by the visual seed.
            var box = target.m_20191_();
            // Only a hit already within 0.15 of the box is scattered. Each axis moves by up to
            // half of min(cap, box size times factor); for a 0.6-wide box, x moves by up to half
            // of min(0.50, 0.42), about 0.21, then is clamped 0.001 inside the box.
            if (box.m_82400_(0.15).m_82390_(hitPosition)) {
                hitPosition = new Vec3(
                        Mth.m_14008_(hitPosition.f_82479_ + (random(visualSeed + 11) - 0.5)
                                * Math.min(0.50, box.m_82362_() * 0.7),
                                box.f_82288_ + 0.001, box.f_82291_ - 0.001),
                        Mth.m_14008_(hitPosition.f_82480_ + (random(visualSeed + 23) - 0.5)
                                * Math.min(0.60, box.m_82376_() * 0.35),
                                box.f_82289_ + 0.001, box.f_82292_ - 0.001),
                        Mth.m_14008_(hitPosition.f_82481_ + (random(visualSeed + 37) - 0.5)
                                * Math.min(0.50, box.m_82385_() * 0.7),
                                box.f_82290_ + 0.001, box.f_82293_ - 0.001));
            }
        }
        // A point inside the box is moved to the face the attack came through: a segment from a
        // full box diagonal behind the point, along the reverse direction, to 0.01 past it is
        // clipped against the box, and the entry point is pulled back 0.035 so the rift sits just
        // outside the surface. For a 0.6 x 1.8 x 0.6 box the segment starts 4.0 back.
        if (target != null && target.m_20191_().m_82400_(0.001).m_82390_(hitPosition)) {
            var box = target.m_20191_();
            double diagonal = box.m_82362_() + box.m_82376_() + box.m_82385_() + 1.0;
            hitPosition = box.m_82371_(
                    hitPosition.m_82546_(normal.m_82490_(diagonal)),
                    hitPosition.m_82549_(normal.m_82490_(0.01))).orElse(hitPosition)
                    .m_82546_(normal.m_82490_(0.035));
        }
        // Ranged rifts store their offset from the target's position so position can make them
        // follow the target; melee rifts keep a fixed world point.
        Vec3 offset = ranged && target != null ? hitPosition.m_82546_(target.m_20182_()) : null;
        if (RIFTS.size() >= MAX_RIFTS) {
            RIFTS.removeFirst();
        }
        RIFTS.addLast(new Rift(hitPosition, offset, normal, targetId, targetUuid,
                ticks, visualSeed, ranged));

        if (target instanceof LivingEntity living && living.m_6084_()
                && !NihilDeathVisuals.latched(living)) {
            // Reuses the entity's existing impulse compound when there is one.
            CompoundTag data = living.getPersistentData().m_128469_(IMPULSE);
            float current = body(living, 0.0F).strength();
            // Non-critical frames are scaled to at most 0.12, so a non-critical hit restarts any
            // non-critical impulse but cannot cut short a critical one that is still above 0.12.
            if (critical || current <= 0.12F) {
                data.m_128405_("start", living.f_19797_);
                data.m_128405_("seed", visualSeed);
                data.m_128379_("critical", critical);
                living.getPersistentData().m_128365_(IMPULSE, data);
            }
        }
    }

    public static BodyFrame body(LivingEntity entity, float partialTick) {
        // Returns NONE on the server side, for dead entities and for ones whose death visual is
        // latched.
        if (!entity.m_9236_().f_46443_ || !entity.m_6084_() || NihilDeathVisuals.latched(entity)) {
            return BodyFrame.NONE;
        }
        CompoundTag root = entity.getPersistentData();
        CompoundTag data = root.m_128469_(IMPULSE);
        if (!data.m_128441_("start")) {
            return BodyFrame.NONE;
        }
        // Age in seconds: 20 ticks per second with the partial tick added. Past 0.48 s (under 10
        // ticks), or if the tick count went backwards, the tag is removed so later calls return
        // NONE at once.
        float age = (entity.f_19797_ - data.m_128451_("start") + partialTick) / 20.0F;
        if (age < 0.0F || age >= 0.48F) {
            root.m_128473_(IMPULSE);
            return BodyFrame.NONE;
        }
        // Opening flash, main swell, then a weaker after-pulse.
        float strength = Math.max(1.0F - smooth(0.025F, 0.10F, age),
                Math.max(smooth(0.08F, 0.10F, age) * (1.0F - smooth(0.21F, 0.29F, age)),
                0.66F * smooth(0.32F, 0.34F, age) * (1.0F - smooth(0.40F, 0.48F, age))));
        // The low 10 bits of the seed shift the clock by up to 1023 times 0.618, so hits with
        // different seeds start at different points of the shader animation.
        return new BodyFrame(strength * (data.m_128471_("critical") ? 1.0F : 0.12F),
                age + (data.m_128451_("seed") & 1023) * 0.618F, true);
    }

    /**
     * Hermite smoothstep: 0 at or below edge0, 1 at or above edge1, and 3t² − 2t³ between them.
     */
    static float smooth(float edge0, float edge1, float value) {
        float t = Math.max(0.0F, Math.min(1.0F, (value - edge0) / (edge1 - edge0)));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Mixes the bits of the seed, then takes the top 24 bits over 2^24, giving a float in [0, 1).
     */
    static float random(int seed) {
        seed ^= seed >>> 16;
        seed *= 0x7feb352d;
        seed ^= seed >>> 15;
        seed *= 0x846ca68b;
        seed ^= seed >>> 16;
        return (seed >>> 8) / 16_777_216.0F;
    }

    /**
     * One finite check on the squared length rejects null, NaN or infinite parts, and values so
     * large that squaring them overflows.
     */
    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.m_82556_());
    }

    /**
     * Brings the level up to date and drops expired rifts, then returns an unmodifiable copy so
     * callers can iterate while hits keep arriving.
     */
    public static List<Rift> rifts() {
        ensureWorld();
        prune();
        return List.copyOf(RIFTS);
    }

    /**
     * Seconds since the rift was born, with the partial tick; it stays below 14 ticks, 0.7 s, plus
     * the partial tick while the rift is alive.
     */
    public static float age(Rift rift, float partialTick) {
        return (ticks - rift.born() + partialTick) / 20.0F;
    }

    public static Vec3 position(Rift rift, float partialTick) {
        var level = Minecraft.m_91087_().f_91073_;
        Entity target = level == null ? null : level.m_6815_(rift.targetId());
        // Follows the target only if it is still loaded, not removed and the same UUID, and the
        // rift has an offset; otherwise the stored world point is used.
        if (target != null && !target.m_213877_() && target.m_20148_().equals(rift.targetUuid())
                && rift.offset() != null) {
            return target.m_20318_(partialTick).m_82549_(rift.offset());
        }
        return rift.position();
    }

    private static void prune() {
        // Rifts are appended with counter ticks that never decrease, so expired rifts are all at
        // the front and the loop can stop at the first live one.
        RECEIPTS.entrySet().removeIf(entry -> ticks - entry.getValue() >= 40L);
        while (!RIFTS.isEmpty() && ticks - RIFTS.peekFirst().born() >= RIFT_TICKS) {
            RIFTS.removeFirst();
        }
    }

    private static void ensureWorld() {
        // Any change of client level, including to null, drops all state from the old level before
        // the new one is tracked.
        if (world != Minecraft.m_91087_().f_91073_) {
            clear();
            world = Minecraft.m_91087_().f_91073_;
        }
    }

    public static void clear() {
        if (world != null) {
            // Removes impulse tags from the entities of the old level so no body impulse outlives
            // the reset.
            for (Entity entity : world.m_104735_()) {
                entity.getPersistentData().m_128473_(IMPULSE);
            }
        }
        RIFTS.clear();
        RECEIPTS.clear();
        world = null;
        // The counter restarts, so born and receipt stamps from before clear must not be compared
        // with it afterwards; the collections are emptied here for that reason.
        ticks = 0L;
        NihilSwordBladeTrail.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at its END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ensureWorld();
        // While the game is paused the counter stops, so rifts and receipts do not age.
        if (world == null || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        ticks++;
        prune();
        NihilSwordBladeTrail.prune();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Other levels unloading leave the state alone.
        if (event.getLevel() == world) {
            clear();
        }
    }
}
