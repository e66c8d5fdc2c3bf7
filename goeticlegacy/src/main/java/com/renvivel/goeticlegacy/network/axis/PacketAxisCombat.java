/*
 * Turns one combat message, a header plus one of many body variants, into bytes and reads it back
 * with strict checks, for delivery from server to client only. encode writes a schema number, the
 * header fields, a string type tag, and then that variant's fields through small paired writer and
 * reader helpers. decode reads the same sequence back, checking ranges, counts and tick orderings
 * as it goes. It then rejects leftover bytes and runs the identity checks in validateIdentity. The
 * format carries no field names, so every writer and its matching reader must keep the same field
 * order.
 */
package com.renvivel.goeticlegacy.network.axis;

import com.renvivel.goeticlegacy.common.axis.AxisCombatData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketAxisCombat(AxisCombatData.Header header,
                               AxisCombatData.Body body) {
    /**
     * Written first and compared first by decode, so any change to a field layout on either side
     * needs this number changed on both.
     */
    public static final int SCHEMA = 3;
    /**
     * Bounds both directions: encode measures only the bytes it added itself, and decode checks
     * the readable bytes before reading anything.
     */
    public static final int MAX_BYTES = 64 * 1024;
    /**
     * Limit that finite applies to every double read back, whether it is a coordinate, radius,
     * height or scale.
     */
    private static final double MAX_COORD = 30_000_064.0;

    /**
     * Carries a decoded packet to listeners on the Forge event bus; the field is final and set
     * once in the constructor.
     */
    public static final class Received extends Event {
        public final PacketAxisCombat message;

        public Received(PacketAxisCombat message) {
            this.message = message;
        }
    }

    /**
     * Any direction other than PLAY_TO_CLIENT throws before work is queued. Posting inside
     * enqueueWork moves listener code off the network thread onto the context's work queue, and
     * the packet is marked handled straight away.
     */
    public static void handle(PacketAxisCombat message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            throw new IllegalArgumentException("Axis combat packet is S2C only");
        }
        context.enqueueWork(() -> MinecraftForge.EVENT_BUS.post(new Received(message)));
        context.setPacketHandled(true);
    }

    /**
     * Records the starting writer index so the size check covers only this packet, even if the
     * buffer already holds other data. Each branch writes its type tag and then its fields in
     * exactly the order decode reads them.
     */
    public static void encode(PacketAxisCombat packet, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(SCHEMA);
        // Header order must match decode's Header constructor call: dimension, two UUIDs, two
        // ticks, seed, then the snapshot flag. eventIndex and serverTick are read back through
        // time, so they must be non-negative, and eventIndex must also be at least 1.
        buffer.m_130085_(packet.header.dimension());
        buffer.m_130077_(packet.header.castId());
        buffer.m_130077_(packet.header.instanceId());
        buffer.writeLong(packet.header.eventIndex());
        buffer.writeLong(packet.header.serverTick());
        buffer.writeLong(packet.header.seed());
        buffer.writeBoolean(packet.header.snapshot());
        AxisCombatData.Body b = packet.body;
        // Tags must match decode's switch cases exactly. Some differ from their class names:
        // StompImpact uses "stomp_panel_impact" and Burst uses "barrier_burst".
        if (b instanceof AxisCombatData.RiftPlan x) {
            buffer.m_130070_("rift_plan");
            vec(buffer, x.center());
            vec(buffer, x.forward());
            buffer.writeDouble(x.majorRadius());
            buffer.writeDouble(x.minorRadius());
            buffer.writeLong(x.waveOneTick());
            buffer.writeLong(x.waveTwoTick());
            buffer.writeLong(x.openTick());
            buffer.writeLong(x.expireTick());
        } else if (b instanceof AxisCombatData.RiftWave x) {
            buffer.m_130070_("rift_wave");
            buffer.m_130130_(x.index());
            buffer.writeLong(x.activationTick());
            // Each list is a count followed by its elements; decode accepts at most 64 lanes here,
            // each lane between 0 and 63.
            list(buffer, x.hitLanes(), (p, v) -> p.m_130130_(v));
        } else if (b instanceof AxisCombatData.RiftState x) {
            buffer.m_130070_("rift_state");
            name(buffer, x.phase());
            buffer.writeLong(x.stateTick());
        } else if (b instanceof AxisCombatData.FistPlan x) {
            buffer.m_130070_("fist_plan");
            buffer.writeBoolean(x.multiFinal());
            vec(buffer, x.forward());
            // Nested lists: decode accepts up to 16 nodes with ids 0 to 15, and up to 3 strikes
            // per node. Within a node, stages must be distinct and their activation ticks strictly
            // increasing.
            list(buffer, x.nodes(), (p, node) -> {
                p.m_130130_(node.nodeId());
                vec(p, node.center());
                list(p, node.stages(), (q, s) -> {
                    name(q, s.stage());
                    q.writeLong(s.activationTick());
                    box(q, s.impactBox());
                    vec(q, s.visualStart());
                    vec(q, s.visualEnd());
                });
            });
        } else if (b instanceof AxisCombatData.FistImpact x) {
            buffer.m_130070_("fist_impact");
            buffer.m_130130_(x.nodeId());
            name(buffer, x.stage());
            buffer.writeLong(x.activationTick());
            box(buffer, x.impactBox());
        } else if (b instanceof AxisCombatData.StompPlan x) {
            buffer.m_130070_("stomp_plan");
            vec(buffer, x.origin());
            vec(buffer, x.forward());
            buffer.writeDouble(x.centerRadius());
            buffer.writeLong(x.centerActivationTick());
            // Decode caps this list at 6 panels with ids 0 to 5. It requires exactly four vertices
            // per panel and heightMax at least heightMin, with a span of no more than 32.
            list(buffer, x.panels(), (p, panel) -> {
                p.m_130130_(panel.panelId());
                list(p, panel.vertices(), (q, v) -> vec(q, v));
                p.writeDouble(panel.heightMin());
                p.writeDouble(panel.heightMax());
                vec(p, panel.hinge());
                p.writeLong(panel.activationTick());
            });
        } else if (b instanceof AxisCombatData.StompCenter x) {
            buffer.m_130070_("stomp_center");
            vec(buffer, x.center());
            buffer.writeDouble(x.radius());
            buffer.writeLong(x.activationTick());
        } else if (b instanceof AxisCombatData.StompImpact x) {
            buffer.m_130070_("stomp_panel_impact");
            buffer.writeLong(x.activationTick());
            list(buffer, x.panelIds(), (p, v) -> p.m_130130_(v));
        } else if (b instanceof AxisCombatData.BarrierPlan x) {
            buffer.m_130070_("barrier_plan");
            buffer.writeBoolean(x.clamp());
            vec(buffer, x.cardinalForward());
            buffer.writeLong(x.startTick());
            // Decode accepts up to 3 panels, whose role names must be distinct. Each panel needs
            // equal-length entity and box lists of at most 9, and a disableTick not before its
            // enableTick.
            list(buffer, x.panels(), (p, panel) -> {
                name(p, panel.panelId());
                list(p, panel.entities(), (q, r) -> {
                    q.m_130130_(r.entityId());
                    q.m_130077_(r.entityUUID());
                });
                list(p, panel.collisionBoxes(), (q, v) -> box(q, v));
                vec(p, panel.hinge());
                pose(p, panel.restPose());
                pose(p, panel.deployedPose());
                p.writeLong(panel.enableTick());
                p.writeLong(panel.disableTick());
                name(p, panel.state());
                p.writeLong(panel.stateStartTick());
            });
            // These trailing fields come after the panel list, matching decode's closing vec,
            // three time reads and radius.
            vec(buffer, x.center());
            buffer.writeLong(x.leftTick());
            buffer.writeLong(x.rightTick());
            buffer.writeLong(x.burstTick());
            buffer.writeDouble(x.burstRadius());
        } else if (b instanceof AxisCombatData.BarrierState x) {
            buffer.m_130070_("barrier_state");
            name(buffer, x.panelId());
            name(buffer, x.state());
            buffer.writeLong(x.stateStartTick());
            buffer.writeBoolean(x.collisionEnabled());
        } else if (b instanceof AxisCombatData.BarrierClamp x) {
            buffer.m_130070_("barrier_clamp");
            name(buffer, x.panelId());
            buffer.writeLong(x.activationTick());
            box(buffer, x.controlBox());
        } else if (b instanceof AxisCombatData.Burst x) {
            buffer.m_130070_("barrier_burst");
            vec(buffer, x.center());
            buffer.writeDouble(x.radius());
            buffer.writeLong(x.activationTick());
        } else if (b instanceof AxisCombatData.RecruitPlan x) {
            buffer.m_130070_("recruit_plan");
            vec(buffer, x.center());
            vec(buffer, x.forward());
            // Decode demands exactly three batch ticks in strictly increasing order.
            list(buffer, x.batchTicks(), (p, v) -> p.writeLong(v));
            buffer.m_130130_(x.expectedCount());
        } else if (b instanceof AxisCombatData.RecruitSpawn x) {
            buffer.m_130070_("recruit_spawn");
            buffer.m_130130_(x.batch());
            list(buffer, x.entities(), (p, r) -> {
                p.m_130130_(r.entityId());
                p.m_130077_(r.entityUUID());
            });
        } else if (b instanceof AxisCombatData.StoneSpawn x) {
            buffer.m_130070_("stone_spawn");
            entityRef(buffer, x.entity());
            buffer.m_130130_(x.generation());
            // Optional values are a presence boolean followed by the value only when present.
            optionalUuid(buffer, x.parentUUID());
            buffer.writeDouble(x.scale());
            buffer.writeLong(x.expiresAt());
        } else if (b instanceof AxisCombatData.StoneSplit x) {
            buffer.m_130070_("stone_split");
            buffer.m_130077_(x.parentUUID());
            buffer.m_130130_(x.generation());
            vec(buffer, x.position());
            list(buffer, x.directions(), (p, v) -> vec(p, v));
            list(buffer, x.children(), PacketAxisCombat::entityRef);
        } else if (b instanceof AxisCombatData.TurretBind x) {
            buffer.m_130070_("turret_bind");
            entityRef(buffer, x.turret());
            name(buffer, x.state());
            buffer.writeLong(x.stateSince());
            buffer.writeLong(x.expireAt());
            optionalEntityRef(buffer, x.target());
        } else if (b instanceof AxisCombatData.TurretStateUpdate x) {
            buffer.m_130070_("turret_state");
            name(buffer, x.state());
            buffer.writeLong(x.stateTick());
            buffer.writeLong(x.expireAt());
            optionalEntityRef(buffer, x.target());
        } else if (b instanceof AxisCombatData.TurretLaunch x) {
            buffer.m_130070_("turret_launch");
            entityRef(buffer, x.projectile());
            name(buffer, x.role());
            buffer.writeLong(x.launchTick());
            buffer.writeLong(x.turnTick());
            optionalEntityRef(buffer, x.target());
        } else if (b instanceof AxisCombatData.MissileTurn x) {
            buffer.m_130070_("missile_turn");
            entityRef(buffer, x.projectile());
            buffer.writeLong(x.tick());
            vec(buffer, x.position());
            vec(buffer, x.incoming());
            vec(buffer, x.outgoing());
        } else if (b instanceof AxisCombatData.GravityPlan x) {
            // The only count check done while writing; it matches decode's limit of 160 samples.
            if (x.visualSamples().size() > 160) throw new IllegalArgumentException("Too many gravity plan samples");
            buffer.m_130070_("gravity_plan");
            entityRef(buffer, x.core());
            optionalEntityRef(buffer, x.sphere());
            vec(buffer, x.anchor());
            buffer.writeDouble(x.radius());
            name(buffer, x.mode());
            name(buffer, x.phase());
            buffer.writeLong(x.phaseSince());
            buffer.writeLong(x.thrownTick());
            buffer.writeLong(x.attractEndTick());
            buffer.writeLong(x.seed());
            list(buffer, x.visualSamples(), (p, s) -> gravitySample(p, s));
            // Two nested presence flags, for presentation and then landing, so a presentation may
            // be sent without a landing.
            buffer.writeBoolean(x.presentation() != null);
            if (x.presentation() != null) {
                buffer.writeBoolean(x.presentation().crystal());
                AxisCombatData.GravityLanding landing = x.presentation().landing();
                buffer.writeBoolean(landing != null);
                if (landing != null) {
                    vec(buffer, landing.point());
                    buffer.writeDouble(landing.centerRadius());
                    buffer.writeDouble(landing.waveRadius());
                    buffer.writeLong(landing.dropTick());
                }
            }
        } else if (b instanceof AxisCombatData.GravityStage x) {
            buffer.m_130070_("gravity_stage");
            name(buffer, x.phase());
            buffer.writeLong(x.stageTick());
            optionalEntityRef(buffer, x.sphere());
            list(buffer, x.samples(), (p, s) -> gravitySample(p, s));
        } else if (b instanceof AxisCombatData.GravityImpact x) {
            buffer.m_130070_("gravity_impact");
            vec(buffer, x.center());
            buffer.writeDouble(x.radius());
            buffer.writeLong(x.impactTick());
        } else if (b instanceof AxisCombatData.End x) {
            buffer.m_130070_("end");
            name(buffer, x.reason());
            buffer.writeBoolean(x.cancelFuture());
            buffer.writeLong(x.cancelFromTick());
            buffer.writeBoolean(x.burstOccurred());
            buffer.writeLong(x.burstEventIndex());
        } else {
            // Any body type without a branch here cannot be sent.
            throw new IllegalArgumentException("Unknown Axis payload");
        }
        // Checked after writing, so an oversized packet throws only once its bytes are already in
        // the buffer.
        if (buffer.writerIndex() - start > MAX_BYTES) throw new IllegalArgumentException("Oversized Axis packet");
    }

    /**
     * The size is rejected before any read, and the schema number must match before the header is
     * touched.
     */
    public static PacketAxisCombat decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_BYTES || buffer.m_130242_() != SCHEMA)
            throw new IllegalArgumentException("Invalid Axis schema/size");
        // Java evaluates constructor arguments left to right, so these reads consume the header in
        // the order encode wrote it.
        AxisCombatData.Header header = new AxisCombatData.Header(buffer.m_130281_(), buffer.m_130259_(),
                buffer.m_130259_(), time(buffer), time(buffer), buffer.readLong(), buffer.readBoolean());
        if (header.eventIndex() < 1) throw new IllegalArgumentException("Invalid event index");
        // The tag is read with a limit of 32; any tag without a case falls to the default and
        // throws.
        AxisCombatData.Body body = switch (buffer.m_130136_(32)) {
            case "rift_plan" -> {
                Vec3 c = vec(buffer), f = direction(buffer);
                double major = radius(buffer), minor = radius(buffer);
                long w1 = time(buffer), w2 = time(buffer), open = time(buffer), expire = time(buffer);
                // Requires major at least minor and w1 ≤ w2 ≤ open ≤ expire. For example, ticks
                // 10, 20, 20, 30 pass, but open at 15 with w2 at 20 fails.
                if (major < minor || w2 < w1 || open < w2 || expire < open)
                    throw new IllegalArgumentException("Invalid rift plan");
                yield new AxisCombatData.RiftPlan(c, f, major, minor, w1, w2, open, expire);
            }
            case "rift_wave" ->
                    new AxisCombatData.RiftWave(index(buffer, 1), time(buffer), list(buffer, 64, p -> index(p, 63)));
            // en throws IllegalArgumentException when the name matches no constant, so unknown
            // phases abort the decode.
            case "rift_state" -> new AxisCombatData.RiftState(en(buffer, AxisCombatData.RiftPhase.class), time(buffer));
            case "fist_plan" -> new AxisCombatData.FistPlan(buffer.readBoolean(), direction(buffer),
                    list(buffer, 16, p -> new AxisCombatData.FistNode(index(p, 15), vec(p),
                            list(p, 3, q -> new AxisCombatData.Strike(en(q, AxisCombatData.FistStage.class),
                                    time(q), box(q), vec(q), vec(q))))));
            case "fist_impact" -> new AxisCombatData.FistImpact(index(buffer, 15),
                    en(buffer, AxisCombatData.FistStage.class), time(buffer), box(buffer));
            case "stomp_plan" -> new AxisCombatData.StompPlan(vec(buffer), direction(buffer), radius(buffer),
                    time(buffer), list(buffer, 6, p -> {
                int id = index(p, 5);
                // The list reader allows 0 to 4 entries, so the following check is what makes
                // exactly four mandatory.
                List<Vec3> vertices = list(p, 4, PacketAxisCombat::vec);
                if (vertices.size() != 4) throw new IllegalArgumentException("Four panel vertices required");
                double min = finite(p.readDouble()), max = finite(p.readDouble());
                // For example, min 2 and max 40 give a span of 38 and are rejected; min 2 and max
                // 30 pass.
                if (max < min || max - min > 32) throw new IllegalArgumentException("Invalid panel height");
                return new AxisCombatData.StompPanel(id, vertices, min, max, vec(p), time(p));
            }));
            case "stomp_center" -> new AxisCombatData.StompCenter(vec(buffer), radius(buffer), time(buffer));
            case "stomp_panel_impact" ->
                    new AxisCombatData.StompImpact(time(buffer), list(buffer, 6, p -> index(p, 5)));
            case "barrier_plan" ->
                    new AxisCombatData.BarrierPlan(buffer.readBoolean(), direction(buffer), time(buffer),
                            list(buffer, 3, p -> {
                                AxisCombatData.PanelRole role = en(p, AxisCombatData.PanelRole.class);
                                List<AxisCombatData.EntityRef> entities =
                                        list(p, 9, q -> new AxisCombatData.EntityRef(index(q, Integer.MAX_VALUE), q.m_130259_()));
                                List<AABB> boxes = list(p, 9, PacketAxisCombat::box);
                                // Entities and collision boxes are paired by position, so their
                                // counts must agree.
                                if (entities.size() != boxes.size())
                                    throw new IllegalArgumentException("Wall binding mismatch");
                                Vec3 hinge = vec(p);
                                AxisCombatData.Pose rest = pose(p), deployed = pose(p);
                                long enabled = time(p), disabled = time(p);
                                if (disabled < enabled) throw new IllegalArgumentException("Invalid wall interval");
                                return new AxisCombatData.WallPanel(role, entities, boxes, hinge, rest, deployed,
                                        enabled, disabled, en(p, AxisCombatData.WallState.class), time(p));
                            }), vec(buffer), time(buffer), time(buffer), time(buffer), radius(buffer));
            case "barrier_state" ->
                    new AxisCombatData.BarrierState(en(buffer, AxisCombatData.PanelRole.class),
                            en(buffer, AxisCombatData.WallState.class), time(buffer), buffer.readBoolean());
            case "barrier_clamp" -> new AxisCombatData.BarrierClamp(en(buffer, AxisCombatData.PanelRole.class),
                    time(buffer), box(buffer));
            case "barrier_burst" -> new AxisCombatData.Burst(vec(buffer), radius(buffer), time(buffer));
            case "recruit_plan" -> {
                Vec3 c = vec(buffer), f = direction(buffer);
                List<Long> batches = list(buffer, 3, PacketAxisCombat::time);
                // Exactly three ticks, each strictly after the previous one. For example, [10, 20,
                // 30] passes, while [10, 20, 20] is rejected.
                if (batches.size() != 3 || batches.get(1) <= batches.get(0) || batches.get(2) <= batches.get(1))
                    throw new IllegalArgumentException("Invalid recruit schedule");
                // The expected count may range from 0 to 10.
                yield new AxisCombatData.RecruitPlan(c, f, batches, index(buffer, 10));
            }
            case "recruit_spawn" -> new AxisCombatData.RecruitSpawn(index(buffer, 2),
                    list(buffer, 4, p -> new AxisCombatData.EntityRef(index(p, Integer.MAX_VALUE), p.m_130259_())));
            case "stone_spawn" -> {
                AxisCombatData.EntityRef entity = entityRef(buffer);
                int generation = index(buffer, 2);
                UUID parent = optionalUuid(buffer);
                double scale = finite(buffer.readDouble());
                // Scale must be greater than 0 and no more than 4; for example, 0 and 4.5 both
                // fail.
                if (scale <= 0 || scale > 4)
                    throw new IllegalArgumentException("Invalid stone scale");
                yield new AxisCombatData.StoneSpawn(entity, generation, parent, scale, time(buffer));
            }
            case "stone_split" -> {
                UUID parent = buffer.m_130259_();
                int generation = index(buffer, 2);
                Vec3 origin = vec(buffer);
                // Split directions must be unit length in three dimensions, with no horizontal
                // restriction.
                List<Vec3> directions = list(buffer, 3, PacketAxisCombat::direction3);
                List<AxisCombatData.EntityRef> children = list(buffer, 3, PacketAxisCombat::entityRef);
                // Generation 0 is rejected here although index allows it, and each direction must
                // pair with one child.
                if (generation < 1 || directions.size() != children.size())
                    throw new IllegalArgumentException("Invalid stone split");
                yield new AxisCombatData.StoneSplit(parent, generation, origin, directions, children);
            }
            case "turret_bind" -> new AxisCombatData.TurretBind(entityRef(buffer),
                    en(buffer, AxisCombatData.TurretState.class), time(buffer), time(buffer), optionalEntityRef(buffer));
            case "turret_state" -> new AxisCombatData.TurretStateUpdate(en(buffer, AxisCombatData.TurretState.class),
                    time(buffer), time(buffer), optionalEntityRef(buffer));
            case "turret_launch" -> {
                AxisCombatData.EntityRef projectile = entityRef(buffer);
                AxisCombatData.ProjectileRole role = en(buffer, AxisCombatData.ProjectileRole.class);
                long launch = time(buffer);
                long turn = time(buffer);
                // A turn tick equal to the launch tick is allowed; an earlier one is rejected.
                if (turn < launch) throw new IllegalArgumentException("Invalid turret turn tick");
                yield new AxisCombatData.TurretLaunch(projectile, role, launch, turn,
                        optionalEntityRef(buffer));
            }
            case "missile_turn" -> new AxisCombatData.MissileTurn(entityRef(buffer), time(buffer),
                    vec(buffer), direction3(buffer), direction3(buffer));
            case "gravity_plan" -> {
                AxisCombatData.EntityRef core = entityRef(buffer);
                AxisCombatData.EntityRef sphere = optionalEntityRef(buffer);
                Vec3 anchor = vec(buffer);
                double radius = radius(buffer);
                AxisCombatData.GravityMode mode = en(buffer, AxisCombatData.GravityMode.class);
                AxisCombatData.GravityPhase phase = en(buffer, AxisCombatData.GravityPhase.class);
                long phaseSince = time(buffer);
                long thrown = time(buffer);
                long end = time(buffer);
                // Both phaseSince and end must be at or after the thrown tick; for example, thrown
                // 100 with end 90 fails.
                if (phaseSince < thrown || end < thrown) throw new IllegalArgumentException("Invalid gravity timeline");
                long seed = buffer.readLong();
                List<AxisCombatData.GravitySample> samples = list(buffer, 160, PacketAxisCombat::gravitySample);
                AxisCombatData.GravityPresentation presentation = null;
                if (buffer.readBoolean()) {
                    boolean crystal = buffer.readBoolean();
                    AxisCombatData.GravityLanding landing = null;
                    if (buffer.readBoolean()) {
                        Vec3 point = vec(buffer);
                        double centerRadius = radius(buffer);
                        double waveRadius = radius(buffer);
                        long dropTick = time(buffer);
                        // Both landing radii must be greater than 0 and no more than 8. A dropTick
                        // of 0 skips the ordering test; any other value must not precede thrown.
                        // With thrown at 100, dropTick 50 fails and dropTick 0 passes.
                        if (centerRadius <= 0 || waveRadius <= 0 || centerRadius > 8 || waveRadius > 8
                                || dropTick != 0 && dropTick < thrown)
                            throw new IllegalArgumentException("Invalid gravity landing");
                        landing = new AxisCombatData.GravityLanding(point, centerRadius, waveRadius, dropTick);
                    }
                    presentation = new AxisCombatData.GravityPresentation(crystal, landing);
                }
                yield new AxisCombatData.GravityPlan(core, sphere, anchor, radius, mode, phase,
                        phaseSince, thrown, end, seed, samples, presentation);
            }
            case "gravity_stage" -> new AxisCombatData.GravityStage(en(buffer, AxisCombatData.GravityPhase.class),
                    time(buffer), optionalEntityRef(buffer), list(buffer, 32, PacketAxisCombat::gravitySample));
            case "gravity_impact" -> new AxisCombatData.GravityImpact(vec(buffer), radius(buffer), time(buffer));
            case "end" -> new AxisCombatData.End(en(buffer, AxisCombatData.Reason.class),
                    buffer.readBoolean(), time(buffer), buffer.readBoolean(), time(buffer));
            default -> throw new IllegalArgumentException("Unknown Axis payload type");
        };
        // Every written byte must be consumed, so a writer that adds a field without its reader
        // fails here.
        if (buffer.isReadable()) throw new IllegalArgumentException("Trailing Axis payload data");
        // Cross-element checks run only after the whole body has parsed.
        validateIdentity(body);
        return new PacketAxisCombat(header, body);
    }

    /**
     * Only four body types get identity checks; all others pass through unchanged.
     */
    private static void validateIdentity(AxisCombatData.Body body) {
        if (body instanceof AxisCombatData.FistPlan x) {
            unique(x.nodes().stream().map(AxisCombatData.FistNode::nodeId).toList());
            for (AxisCombatData.FistNode n : x.nodes()) {
                unique(n.stages().stream().map(AxisCombatData.Strike::stage).toList());
                // Starting at -1 lets a first strike at tick 0 pass, since time already forbids
                // negative ticks.
                long last = -1;
                for (AxisCombatData.Strike s : n.stages()) {
                    if (s.activationTick() <= last) throw new IllegalArgumentException("Unordered fist stages");
                    last = s.activationTick();
                }
            }
        } else if (body instanceof AxisCombatData.StompPlan x) {
            unique(x.panels().stream().map(AxisCombatData.StompPanel::panelId).toList());
        } else if (body instanceof AxisCombatData.StompImpact x) {
            unique(x.panelIds());
        } else if (body instanceof AxisCombatData.BarrierPlan x) {
            unique(x.panels().stream().map(AxisCombatData.WallPanel::panelId).toList());
            Vec3 f = x.cardinalForward();
            // The smaller of the first and third components must be near zero. So (1, 0, 0)
            // passes, while (0.707, 0, 0.707) is rejected.
            if (Math.min(Math.abs(f.f_82479_), Math.abs(f.f_82481_)) > 1.0e-3)
                throw new IllegalArgumentException("Non-cardinal barrier");
        }
    }

    /**
     * Depends on the elements' equals and hashCode. For example, [1, 2, 2] gives a set of 2
     * against a list of 3, so it throws.
     */
    private static void unique(List<?> ids) {
        if (new HashSet<>(ids).size() != ids.size())
            throw new IllegalArgumentException("Duplicate Axis identity");
    }

    /**
     * Writes the position and then the block state id; the reader pairs m_130135_ with a
     * non-negative index read.
     */
    private static void gravitySample(FriendlyByteBuf buffer, AxisCombatData.GravitySample sample) {
        buffer.m_130064_(sample.position());
        buffer.m_130130_(sample.blockStateId());
    }

    /**
     * A presence flag is followed by the UUID only when one exists, so null round-trips as null.
     */
    private static void optionalUuid(FriendlyByteBuf buffer, UUID id) {
        buffer.writeBoolean(id != null);
        if (id != null) buffer.m_130077_(id);
    }

    private static UUID optionalUuid(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.m_130259_() : null;
    }

    private static AxisCombatData.GravitySample gravitySample(FriendlyByteBuf buffer) {
        return new AxisCombatData.GravitySample(buffer.m_130135_(), index(buffer, Integer.MAX_VALUE));
    }

    /**
     * Writes the count first; the reader uses it to know how many elements follow.
     */
    private static <T> void list(FriendlyByteBuf b, List<T> values, BiConsumer<FriendlyByteBuf, T> write) {
        b.m_130130_(values.size());
        for (T v : values) write.accept(b, v);
    }

    /**
     * The count is checked against max before allocating, which bounds the list's capacity. The
     * result is an unmodifiable copy.
     */
    private static <T> List<T> list(FriendlyByteBuf b, int max, Function<FriendlyByteBuf, T> read) {
        int n = index(b, max);
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(read.apply(b));
        return List.copyOf(out);
    }

    /**
     * Serves both counts and ids: anything below 0 or above max throws, so max is inclusive.
     */
    private static int index(FriendlyByteBuf b, int max) {
        int v = b.m_130242_();
        if (v < 0 || v > max) throw new IllegalArgumentException("Invalid Axis index/count");
        return v;
    }

    /**
     * Ticks and event indices may be zero but never negative.
     */
    private static long time(FriendlyByteBuf b) {
        long v = b.readLong();
        if (v < 0) throw new IllegalArgumentException("Negative Axis tick/index");
        return v;
    }

    /**
     * NaN, infinities and magnitudes beyond MAX_COORD all throw.
     */
    private static double finite(double v) {
        if (!Double.isFinite(v) || Math.abs(v) > MAX_COORD)
            throw new IllegalArgumentException("Invalid Axis coordinate");
        return v;
    }

    /**
     * Radii must lie between 0 and 64 inclusive, after the finite check.
     */
    private static double radius(FriendlyByteBuf b) {
        double v = finite(b.readDouble());
        if (v < 0 || v > 64) throw new IllegalArgumentException("Invalid Axis radius");
        return v;
    }

    /**
     * Writes the components in the same order the Vec3 constructor takes them in the reader.
     */
    private static void vec(FriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.f_82479_);
        b.writeDouble(v.f_82480_);
        b.writeDouble(v.f_82481_);
    }

    private static Vec3 vec(FriendlyByteBuf b) {
        return new Vec3(finite(b.readDouble()), finite(b.readDouble()), finite(b.readDouble()));
    }

    /**
     * m_82556_ must be within 0.01 of 1, and the second component within 0.001 of zero.
     */
    private static Vec3 direction(FriendlyByteBuf b) {
        Vec3 v = vec(b);
        if (Math.abs(v.m_82556_() - 1) > 0.01 || Math.abs(v.f_82480_) > 0.001)
            throw new IllegalArgumentException("Invalid horizontal direction");
        return v;
    }

    /**
     * Writes the min-corner fields first and then the max-corner fields, as two vectors.
     */
    private static void box(FriendlyByteBuf b, AABB box) {
        vec(b, new Vec3(box.f_82288_, box.f_82289_, box.f_82290_));
        vec(b, new Vec3(box.f_82291_, box.f_82292_, box.f_82293_));
    }

    private static AABB box(FriendlyByteBuf b) {
        Vec3 min = vec(b), max = vec(b);
        // Each min component must not exceed its max, and max.m_82557_(min) may be at most 16,384.
        if (min.f_82479_ > max.f_82479_ || min.f_82480_ > max.f_82480_ || min.f_82481_ > max.f_82481_
                || max.m_82557_(min) > 16_384)
            throw new IllegalArgumentException("Invalid Axis box");
        return new AABB(min, max);
    }

    /**
     * The offset vector is followed by four quaternion floats, in x, y, z, w order.
     */
    private static void pose(FriendlyByteBuf b, AxisCombatData.Pose p) {
        vec(b, p.offset());
        b.writeFloat(p.qx());
        b.writeFloat(p.qy());
        b.writeFloat(p.qz());
        b.writeFloat(p.qw());
    }

    private static AxisCombatData.Pose pose(FriendlyByteBuf b) {
        Vec3 offset = vec(b);
        float x = b.readFloat(), y = b.readFloat(), z = b.readFloat(), w = b.readFloat();
        // The sum of squares must be finite and within 0.01 of 1. For example, (0, 0, 0, 1) gives
        // 1 and passes, while (0, 0, 0, 0.9) gives 0.81 and fails.
        double n = x * x + y * y + z * z + w * w;
        if (!Double.isFinite(n) || Math.abs(n - 1) > 0.01)
            throw new IllegalArgumentException("Invalid Axis quaternion");
        return new AxisCombatData.Pose(offset, x, y, z, w);
    }

    /**
     * Sends the constant's name, so renaming an enum constant changes what the reader will accept.
     */
    private static void name(FriendlyByteBuf b, Enum<?> value) {
        b.m_130070_(value.name());
    }

    private static <E extends Enum<E>> E en(FriendlyByteBuf b, Class<E> type) {
        // Names longer than 32 or without a matching constant make decoding throw.
        return Enum.valueOf(type, b.m_130136_(32));
    }

    /**
     * Writes the id and then the UUID; the reader requires the id to be non-negative.
     */
    private static void entityRef(FriendlyByteBuf b, AxisCombatData.EntityRef ref) {
        b.m_130130_(ref.entityId());
        b.m_130077_(ref.entityUUID());
    }

    private static AxisCombatData.EntityRef entityRef(FriendlyByteBuf b) {
        return new AxisCombatData.EntityRef(index(b, Integer.MAX_VALUE), b.m_130259_());
    }

    /**
     * The presence flag lets turret targets and gravity spheres be absent, in which case they are
     * read back as null.
     */
    private static void optionalEntityRef(FriendlyByteBuf b, AxisCombatData.EntityRef ref) {
        b.writeBoolean(ref != null);
        if (ref != null) entityRef(b, ref);
    }

    private static AxisCombatData.EntityRef optionalEntityRef(FriendlyByteBuf b) {
        return b.readBoolean() ? entityRef(b) : null;
    }

    /**
     * Same unit-length test as direction, but with no constraint on the second component.
     */
    private static Vec3 direction3(FriendlyByteBuf b) {
        Vec3 v = vec(b);
        if (Math.abs(v.m_82556_() - 1) > 0.01) throw new IllegalArgumentException("Invalid 3D direction");
        return v;
    }
}
