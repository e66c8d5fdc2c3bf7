/*
 * Drives the Quaking Echoes wave from a static list of live casts shared by schedule and the
 * server tick. Outside code calls schedule once per game tick with distances 1, 2, 3 and so on.
 * Each call moves the cast's seven grounded lanes one step forward, records them as a Step and
 * hits them at once with wave 0. onServerTick then replays every recorded step as wave 1 and wave
 * 2. A cast is dropped when its owner is gone, once it has been idle for 22 ticks, or when the
 * server stops.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.util.ModFallingBlock;
import com.Polarice3.Goety.utils.MobUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Quaking Echoes — a 7-lane ground wave that advances one block per scheduled stage.
 * Each step is hit again 10 ticks later and once more, taller and harder, 20 ticks later.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisQuakingEchoes {
    /**
     * All live casts across dimensions, capped at 128 by schedule and emptied on server stop.
     */
    private static final List<Cast> CASTS = new ArrayList<>();

    private AxisQuakingEchoes() {}

    /**
     * Stage a wave. {@code distance == 1} opens a new cast; any later distance must
     * continue the caster's cast from the previous game tick, otherwise nothing happens
     * and {@code false} is returned.
     */
    public static boolean schedule(ServerLevel level, LivingEntity caster, int distance,
            float damage) {
        long now = level.m_46467_();
        // A call continues a cast only if it has the same dimension and owner, its last distance
        // was exactly one less, and its last call was exactly the previous tick. For example,
        // after distance 4 at tick 200, only distance 5 at tick 201 continues it.
        Cast cast = CASTS.stream().filter(c -> c.dimension.equals(level.m_46472_())
                && c.owner.equals(caster.m_20148_()) && c.lastDistance == distance - 1
                && c.lastTick == now - 1).findFirst().orElse(null);
        if (cast == null) {
            // A mismatched or late call can't start a new chain unless it is distance 1, so a
            // missed tick ends the wave's growth.
            if (distance != 1 || CASTS.size() >= 128) return false;
            cast = new Cast(level, caster, damage);
            CASTS.add(cast);
        }
        // These are updated even past the range cap, so the cast keeps matching later calls and
        // isn't removed early.
        cast.lastDistance = distance;
        cast.lastTick = now;

        // past the maximum range the chain stays alive but no longer advances
        if (distance > 128) { return true; }

        var nodes = new ArrayList<Vec3>();
        for (int i = 0; i < cast.lanes.length; i++) {
            // A lane that once found no ground stays null and is never moved again, so the wave
            // can narrow but never widen.
            if (cast.lanes[i] == null) continue;
            var moved = cast.lanes[i].m_82549_(cast.forward);
            var ground = ground(level, moved);
            // The lane position is snapped to the ground found, letting lanes follow slopes up or
            // down by up to one block per step.
            cast.lanes[i] = ground;
            if (ground != null) nodes.add(ground);
        }
        if (!nodes.isEmpty()) {
            // The step is kept so the tick handler can replay these exact nodes for the later
            // echoes.
            cast.steps.add(new Step(now, List.copyOf(nodes)));
            hit(level, caster, cast, nodes, 0);
        }
        return true;
    }

    private static Vec3 ground(ServerLevel level, Vec3 top) {
        // Probe from one block above down to two below for a solid, dry surface
        // within a block of the current height that leaves room to stand.
        for (int dy = 1; dy >= -2; dy--) {
            // Four probes from dy = 1 down to dy = -2. The first that qualifies wins, so the
            // highest usable surface is preferred.
            var pos = BlockPos.m_274561_(top.f_82479_, top.f_82480_ + dy - 0.01, top.f_82481_);
            // Stops the whole search if the block, or the block two above it, fails the m_46805_
            // check.
            if (!level.m_46805_(pos) || !level.m_46805_(pos.m_6630_(2))) return null;
            var shape = level.m_8055_(pos).m_60812_(level, pos);
            // Skips blocks with an empty collision shape and blocks whose block above holds fluid,
            // so the wave won't run under water.
            if (shape.m_83281_() || !level.m_6425_(pos.m_7494_()).m_76178_()) continue;
            // Standing height is the block's y plus the top of its collision shape, so for example
            // a slab at y 64 with shape top 0.5 gives 64.5.
            double y = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            // Rejects surfaces more than about one block above or below the lane's current height.
            if (Math.abs(y - top.f_82480_) > 1.01) continue;
            // A 0.4-wide, 1.79-tall column above the surface must be free of collisions for the
            // node to be used.
            var body = new AABB(top.f_82479_ - 0.20, y + 0.01, top.f_82481_ - 0.20,
                    top.f_82479_ + 0.20, y + 1.80, top.f_82481_ + 0.20);
            if (level.m_45772_(body)) return new Vec3(top.f_82479_, y, top.f_82481_);
        }
        return null;
    }

    private static void hit(ServerLevel level, LivingEntity caster, Cast cast,
            List<Vec3> nodes, int wave) {
        // The wave number becomes the event phase, which the visuals use to scale the quake
        // effect.
        AxisEffectEvent.emit(level, AxisEffectEvent.Kind.QUAKE_STEP, cast.id, wave, nodes);
        for (int i = 0; i < nodes.size(); i++) {
            var node = nodes.get(i);
            if (!level.m_46805_(BlockPos.m_274446_(node))) continue;
            var support = BlockPos.m_274561_(node.f_82479_, node.f_82480_ - 0.05, node.f_82481_);
            var state = level.m_8055_(support);
            // Which nodes throw a falling block depends on the wave. With 7 nodes, wave 0 lifts
            // indices 0, 2, 4 and 6, wave 1 lifts 1 and 4, and wave 2 lifts all seven.
            boolean lift = wave == 2 || (wave == 0 && (i & 1) == 0)
                    || (wave == 1 && i % 3 == 1);
            // Lifting needs a block that fails both the m_60795_ and m_155947_ checks and holds no
            // fluid.
            if (lift && !state.m_60795_() && !state.m_155947_() && state.m_60819_().m_76178_()) {
                float speed = wave == 2 ? 0.48F : wave == 1 ? 0.32F : 0.22F;
                level.m_7967_(new ModFallingBlock(level, node.m_82520_(0, 0.05, 0),
                        state, speed));
            }
            // The final wave reaches three blocks above the node instead of two.
            int headroom = wave == 2 ? 3 : 2;
            var box = new AABB(node.f_82479_ - 0.65, node.f_82480_ - 0.20, node.f_82481_ - 0.65,
                    node.f_82479_ + 0.65, node.f_82480_ + headroom, node.f_82481_ + 0.65);
            var eye = node.m_82520_(0, 0.20, 0);
            for (var target : level.m_45976_(LivingEntity.class, box)) {
                // Each target counts at most once per wave in this cast, as tracked by hits by
                // wave and UUID, even if it stands in several node boxes or steps.
                if (target == caster || !target.m_6084_() || MobUtil.areAllies(caster, target)
                        || cast.hits.contains(wave, target.m_20148_())) continue;
                // A line from just above the node to the centre of the target's box must meet no
                // block collider, so walls shield targets.
                if (level.m_45547_(new ClipContext(eye, target.m_20191_().m_82399_(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster))
                        .m_6662_() != HitResult.Type.MISS) continue;
                // The target is admitted before damage is applied, so it counts for this wave even
                // if the damage call returns false.
                cast.hits.admit(wave, target.m_20148_());
                var previous = target.m_20184_();
                if (target.m_6469_(caster.m_269291_().m_269333_(caster),
                        cast.damage * (wave == 2 ? 1F : 0.70F))) {
                    // Velocity from before the hit is restored, so the damage's own knockback is
                    // replaced by the push below.
                    target.m_20256_(previous);
                    double push = wave == 2 ? 0.60 : 0.06;
                    // Pushes along the cast's forward direction: 0.06 horizontally for waves 0 and
                    // 1, or 0.60 plus 0.45 upward for wave 2.
                    MobUtil.push(target, cast.forward.f_82479_ * push, wave == 2 ? 0.45 : 0,
                            cast.forward.f_82481_ * push);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        var iterator = CASTS.iterator();
        while (iterator.hasNext()) {
            var echo = iterator.next();
            var level = event.getServer().m_129880_(echo.dimension);
            if (level == null || !(level.m_8791_(echo.owner) instanceof LivingEntity caster)
                    || !caster.m_6084_()) {
                // the caster is gone or dead: drop the echo
                iterator.remove();
                continue;
            }
            long now = level.m_46467_();
            for (var step : echo.steps) {
                // The flags make each echo fire once per step. Using >= means an echo skipped for
                // a tick still fires late instead of being lost.
                if (!step.second && now >= step.tick + 10L) {
                    hit(level, caster, echo, step.nodes, 1);
                    step.second = true;
                }
                if (!step.third && now >= step.tick + 20L) {
                    hit(level, caster, echo, step.nodes, 2);
                    step.third = true;
                }
            }
            // The last step is stored at lastTick and gets its third hit at lastTick + 20. Removal
            // waits until now exceeds lastTick + 21: with lastTick 100 the last echo fires at 120
            // and the cast is removed at 122.
            if (now > echo.lastTick + 21L) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CASTS.clear();
    }

    /**
     * State of one wave: its direction, damage and lanes are fixed when it is created, while
     * lastDistance, lastTick and steps change as schedule continues it.
     */
    private static final class Cast {
        /**
         * A per-cast id passed with every effect event so listeners can tell casts apart.
         */
        final UUID id = UUID.randomUUID();
        final ResourceKey<Level> dimension;
        final UUID owner;
        final Vec3 forward;
        final float damage;
        /**
         * Current grounded position of each of the 7 lanes. A null entry marks a lane that has
         * stopped.
         */
        final Vec3[] lanes = new Vec3[7];
        final AxisWaveHits hits = new AxisWaveHits();
        final List<Step> steps = new ArrayList<>();
        int lastDistance;
        long lastTick;

        Cast(ServerLevel level, LivingEntity caster, float damage) {
            this.dimension = level.m_46472_();
            this.owner = caster.m_20148_();
            this.damage = damage;
            double yaw = Math.toRadians(caster.m_146908_());
            // Unit vector on the ground plane from the caster's yaw; for example yaw 0 gives (0,
            // 0, 1).
            forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            // The horizontal vector at right angles to forward.
            var right = new Vec3(forward.f_82481_, 0, -forward.f_82479_);
            for (int i = 0; i < lanes.length; i++) {
                // Lanes start at offsets -3 to 3 blocks across the caster's position, each snapped
                // to the ground and left null where none is found.
                lanes[i] = ground(level, caster.m_20182_().m_82549_(right.m_82490_(i - 3.0)));
            }
        }
    }

    /**
     * One advance of the wave: the tick it was staged and its node positions, plus flags for
     * whether its second and third hits have fired.
     */
    private static final class Step {
        final long tick;
        final List<Vec3> nodes;
        boolean second;
        boolean third;

        Step(long tick, List<Vec3> nodes) {
            this.tick = tick;
            this.nodes = nodes;
        }
    }
}
