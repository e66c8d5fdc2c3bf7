/*
 * Writes combat messages into a byte buffer, rebuilds them with range and consistency checks, and
 * hands received ones to listeners on the Forge event bus. encode writes a header, then a
 * lowercase tag naming the body kind, then that body's fields. decode reads the same fields in the
 * same order, picks the body by its tag, and rejects anything out of range, inconsistent or left
 * over. handle accepts only the server-to-client direction and posts a Received event from queued
 * work. The two halves share no state; they stay compatible only while encode's write order and
 * decode's read order match field for field.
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

/**
 * The header holds the identifiers and ticks that go with every message; the body is one of the
 * AxisCombatData.Body kinds handled in encode and decode.
 */
public record PacketAxisCombat(AxisCombatData.Header header, AxisCombatData.Body body) {
    /**
     * encode writes this first and decode rejects any other value, so changing the layout means
     * raising it on both sides together.
     */
    public static final int SCHEMA = 2;
    /**
     * Byte limit used twice: encode measures what it wrote since its starting writer index, and
     * decode checks the readable bytes before reading anything.
     */
    public static final int MAX_BYTES = 65536;

    /**
     * Posted to the Forge bus for each packet that handle accepts; listeners read the decoded
     * packet from message.
     */
    public static final class Received extends Event {
        public final PacketAxisCombat message;

        public Received(PacketAxisCombat message) {
            this.message = message;
        }
    }

    public static void handle(PacketAxisCombat message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Any direction other than PLAY_TO_CLIENT throws, so nothing is posted for such a packet.
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            throw new IllegalArgumentException("Axis combat packet is S2C only");
        }
        // The event is posted from work queued on the context rather than directly inside handle.
        context.enqueueWork(() -> MinecraftForge.EVENT_BUS.post(new Received(message)));
        // Marks the packet handled whether or not the queued work has run yet.
        context.setPacketHandled(true);
    }

    /**
     * The tag strings must match decode's case labels exactly, including stomp_panel_impact for
     * StompImpact and barrier_burst for Burst.
     */
    public static void encode(PacketAxisCombat p, FriendlyByteBuf b) {
        // Recorded so the size check at the end counts only this packet's bytes, even if the
        // buffer already held data.
        int start = b.writerIndex();
        b.m_130130_(SCHEMA);
        b.m_130085_(p.header.dimension());
        b.m_130077_(p.header.castId());
        b.m_130077_(p.header.instanceId());
        // eventIndex and serverTick are read back through time and must be non-negative there;
        // seed is read as a plain long and may hold any value.
        b.writeLong(p.header.eventIndex());
        b.writeLong(p.header.serverTick());
        b.writeLong(p.header.seed());
        b.writeBoolean(p.header.snapshot());
        AxisCombatData.Body body = p.body;
        // Branches write fields in the order the matching decode case reads them; Java evaluates
        // constructor arguments left to right, which is what keeps decode's reads in step.
        if (body instanceof AxisCombatData.RiftPlan r) {
            b.m_130070_("rift_plan"); vec(b, r.center()); vec(b, r.forward()); b.writeDouble(r.majorRadius()); b.writeDouble(r.minorRadius());
            b.writeLong(r.waveOneTick()); b.writeLong(r.waveTwoTick()); b.writeLong(r.openTick()); b.writeLong(r.expireTick());
        } else if (body instanceof AxisCombatData.RiftWave r) {
            b.m_130070_("rift_wave"); b.m_130130_(r.index()); b.writeLong(r.activationTick());
            // Lists go out as a count followed by the elements, so decode can cap the count before
            // reading any element.
            list(b, r.hitLanes(), (x, v) -> x.m_130130_(v));
        } else if (body instanceof AxisCombatData.RiftState r) {
            b.m_130070_("rift_state"); name(b, r.phase()); b.writeLong(r.stateTick());
        } else if (body instanceof AxisCombatData.FistPlan r) {
            b.m_130070_("fist_plan"); b.writeBoolean(r.multiFinal()); vec(b, r.forward());
            list(b, r.nodes(), (x, n) -> { x.m_130130_(n.nodeId()); vec(x, n.center());
                // Each node carries its own stage count; decode caps nodes at 16 and stages per
                // node at 3.
                list(x, n.stages(), (y, s) -> { name(y, s.stage()); y.writeLong(s.activationTick()); box(y, s.impactBox()); vec(y, s.visualStart()); vec(y, s.visualEnd()); });});
        } else if (body instanceof AxisCombatData.FistImpact r) {
            b.m_130070_("fist_impact"); b.m_130130_(r.nodeId()); name(b, r.stage()); b.writeLong(r.activationTick()); box(b, r.impactBox());
        } else if (body instanceof AxisCombatData.StompPlan r) {
            b.m_130070_("stomp_plan"); vec(b, r.origin()); vec(b, r.forward()); b.writeDouble(r.centerRadius()); b.writeLong(r.centerActivationTick());
            // Decode accepts only four vertices per panel, plus a height span of at most 32.
            list(b, r.panels(), (x, s) -> { x.m_130130_(s.panelId()); list(x, s.vertices(), PacketAxisCombat::vec); x.writeDouble(s.heightMin()); x.writeDouble(s.heightMax()); vec(x, s.hinge()); x.writeLong(s.activationTick()); });
        } else if (body instanceof AxisCombatData.StompCenter r) {
            b.m_130070_("stomp_center"); vec(b, r.center()); b.writeDouble(r.radius()); b.writeLong(r.activationTick());
        } else if (body instanceof AxisCombatData.StompImpact r) {
            b.m_130070_("stomp_panel_impact"); b.writeLong(r.activationTick()); list(b, r.panelIds(), (x, v) -> x.m_130130_(v));
        } else if (body instanceof AxisCombatData.BarrierPlan r) {
            b.m_130070_("barrier_plan"); b.writeBoolean(r.clamp()); vec(b, r.cardinalForward()); b.writeLong(r.startTick());
            // For decode to accept a panel, its entity list and collision box list must have equal
            // lengths, and disableTick may not precede enableTick.
            list(b, r.panels(), (x, s) -> { name(x, s.panelId()); list(x, s.entities(), (y, e) -> { y.m_130130_(e.entityId()); y.m_130077_(e.entityUUID()); }); list(x, s.collisionBoxes(), PacketAxisCombat::box); vec(x, s.hinge()); pose(x, s.restPose()); pose(x, s.deployedPose()); x.writeLong(s.enableTick()); x.writeLong(s.disableTick()); name(x, s.state()); x.writeLong(s.stateStartTick()); });
            // These fields follow the panel list on the wire, so decode reads them only after the
            // whole list.
            vec(b, r.center()); b.writeLong(r.leftTick()); b.writeLong(r.rightTick()); b.writeLong(r.burstTick()); b.writeDouble(r.burstRadius());
        } else if (body instanceof AxisCombatData.BarrierState r) {
            b.m_130070_("barrier_state"); name(b, r.panelId()); name(b, r.state()); b.writeLong(r.stateStartTick()); b.writeBoolean(r.collisionEnabled());
        } else if (body instanceof AxisCombatData.BarrierClamp r) {
            b.m_130070_("barrier_clamp"); name(b, r.panelId()); b.writeLong(r.activationTick()); box(b, r.controlBox());
        } else if (body instanceof AxisCombatData.Burst r) {
            b.m_130070_("barrier_burst"); vec(b, r.center()); b.writeDouble(r.radius()); b.writeLong(r.activationTick());
        } else if (body instanceof AxisCombatData.RecruitPlan r) {
            // Decode requires exactly three batch ticks, each strictly later than the one before.
            b.m_130070_("recruit_plan"); vec(b, r.center()); vec(b, r.forward()); list(b, r.batchTicks(), FriendlyByteBuf::writeLong); b.m_130130_(r.expectedCount());
        } else if (body instanceof AxisCombatData.RecruitSpawn r) {
            b.m_130070_("recruit_spawn"); b.m_130130_(r.batch()); list(b, r.entities(), (x, e) -> { x.m_130130_(e.entityId()); x.m_130077_(e.entityUUID()); });
        } else if (body instanceof AxisCombatData.StoneSpawn r) {
            b.m_130070_("stone_spawn"); entityRef(b, r.entity()); b.m_130130_(r.generation()); optionalUuid(b, r.parentUUID()); b.writeDouble(r.scale()); b.writeLong(r.expiresAt());
        } else if (body instanceof AxisCombatData.StoneSplit r) {
            b.m_130070_("stone_split"); b.m_130077_(r.parentUUID()); b.m_130130_(r.generation()); vec(b, r.position()); list(b, r.directions(), PacketAxisCombat::vec); list(b, r.children(), PacketAxisCombat::entityRef);
        } else if (body instanceof AxisCombatData.TurretBind r) {
            b.m_130070_("turret_bind"); entityRef(b, r.turret()); name(b, r.state()); b.writeLong(r.stateSince()); b.writeLong(r.expireAt()); optionalEntityRef(b, r.target());
        } else if (body instanceof AxisCombatData.TurretStateUpdate r) {
            b.m_130070_("turret_state"); name(b, r.state()); b.writeLong(r.stateTick()); b.writeLong(r.expireAt()); optionalEntityRef(b, r.target());
        } else if (body instanceof AxisCombatData.TurretLaunch r) {
            b.m_130070_("turret_launch"); entityRef(b, r.projectile()); name(b, r.role()); b.writeLong(r.launchTick()); b.writeLong(r.turnTick()); optionalEntityRef(b, r.target());
        } else if (body instanceof AxisCombatData.MissileTurn r) {
            b.m_130070_("missile_turn"); entityRef(b, r.projectile()); b.writeLong(r.tick()); vec(b, r.position()); vec(b, r.incoming()); vec(b, r.outgoing());
        } else if (body instanceof AxisCombatData.GravityPlan r) {
            // Checked before anything is written, using the same cap of 160 that decode applies to
            // this list.
            if (r.visualSamples().size() > 160) throw new IllegalArgumentException("Too many gravity plan samples");
            b.m_130070_("gravity_plan"); entityRef(b, r.core()); optionalEntityRef(b, r.sphere()); vec(b, r.anchor()); b.writeDouble(r.radius());
            name(b, r.mode()); name(b, r.phase()); b.writeLong(r.phaseSince()); b.writeLong(r.thrownTick());
            b.writeLong(r.attractEndTick()); b.writeLong(r.seed()); list(b, r.visualSamples(), PacketAxisCombat::gravitySample);
        } else if (body instanceof AxisCombatData.GravityStage r) {
            b.m_130070_("gravity_stage"); name(b, r.phase()); b.writeLong(r.stageTick()); optionalEntityRef(b, r.sphere()); list(b, r.samples(), PacketAxisCombat::gravitySample);
        } else if (body instanceof AxisCombatData.GravityImpact r) {
            b.m_130070_("gravity_impact"); vec(b, r.center()); b.writeDouble(r.radius()); b.writeLong(r.impactTick());
        } else if (body instanceof AxisCombatData.End r) {
            b.m_130070_("end"); name(b, r.reason()); b.writeBoolean(r.cancelFuture()); b.writeLong(r.cancelFromTick()); b.writeBoolean(r.burstOccurred()); b.writeLong(r.burstEventIndex());
        } else throw new IllegalArgumentException("Unknown Axis payload");
        // Checked after all fields are written; an oversized body throws here instead of reaching
        // the receiver's size check.
        if (b.writerIndex() - start > MAX_BYTES) throw new IllegalArgumentException("Oversized Axis packet");
    }

    /**
     * Reads schema, header, tag and body in encode's order, checking each value as it is read,
     * then requires that no bytes remain and that identities in the body pass validateIdentity.
     * Every failure throws IllegalArgumentException.
     */
    public static PacketAxisCombat decode(FriendlyByteBuf b) {
        // Because of ||, the schema value is read only when the size is within bounds.
        if (b.readableBytes() > MAX_BYTES || b.m_130242_() != SCHEMA) throw new IllegalArgumentException("Invalid Axis schema/size");
        AxisCombatData.Header h = new AxisCombatData.Header(b.m_130281_(), b.m_130259_(), b.m_130259_(), time(b), time(b), b.readLong(), b.readBoolean());
        // Zero is refused as well, so event indices start at 1.
        if (h.eventIndex() < 1) throw new IllegalArgumentException("Invalid event index");
        AxisCombatData.Body body = switch (b.m_130136_(32)) {
            // Ticks must not decrease from wave one to wave two to open to expire, and the major
            // radius must be at least the minor: ticks 10, 20, 15, 30 fail because open 15 comes
            // before wave two 20.
            case "rift_plan" -> { Vec3 c=vec(b), f=direction(b); double maj=radius(b), min=radius(b); long t1=time(b), t2=time(b), open=time(b), expire=time(b); if (maj < min || t2 < t1 || open < t2 || expire < open) throw new IllegalArgumentException("Invalid rift plan"); yield new AxisCombatData.RiftPlan(c, f, maj, min, t1, t2, open, expire); }
            // Wave index is 0 or 1, with up to 64 hit lanes, each from 0 to 63.
            case "rift_wave" -> new AxisCombatData.RiftWave(index(b,1), time(b), list(b,64,x -> index(x,63)));
            case "rift_state" -> new AxisCombatData.RiftState(enumOf(b, AxisCombatData.RiftPhase.class), time(b));
            // Up to 16 nodes with ids 0 to 15, each with up to 3 strikes; duplicate ids and strike
            // order are checked later in validateIdentity.
            case "fist_plan" -> new AxisCombatData.FistPlan(b.readBoolean(), direction(b), list(b,16,x -> new AxisCombatData.FistNode(index(x,15), vec(x), list(x,3,y -> new AxisCombatData.Strike(enumOf(y,AxisCombatData.FistStage.class), time(y), box(y), vec(y), vec(y))))));
            case "fist_impact" -> new AxisCombatData.FistImpact(index(b,15), enumOf(b,AxisCombatData.FistStage.class), time(b), box(b));
            // Each panel has an id from 0 to 5, exactly four vertices, and a height max not below
            // min and at most 32 above it: min 1 with max 40 fails on a span of 39.
            case "stomp_plan" -> new AxisCombatData.StompPlan(vec(b), direction(b), radius(b), time(b), list(b,6,x -> { int id=index(x,5); List<Vec3> vs=list(x,4,PacketAxisCombat::vec); if(vs.size()!=4) throw new IllegalArgumentException("Four panel vertices required"); double min=finite(x.readDouble()), max=finite(x.readDouble()); if (max<min || max-min>32) throw new IllegalArgumentException("Invalid panel height"); return new AxisCombatData.StompPanel(id, vs, min, max, vec(x), time(x)); }));
            case "stomp_center" -> new AxisCombatData.StompCenter(vec(b), radius(b), time(b));
            case "stomp_panel_impact" -> new AxisCombatData.StompImpact(time(b), list(b,6,x -> index(x,5)));
            // Up to 3 wall panels, each with at most 9 entity references paired one-to-one with
            // collision boxes; the center, three ticks and burst radius are read after the list.
            case "barrier_plan" -> new AxisCombatData.BarrierPlan(b.readBoolean(), direction(b), time(b), list(b,3,x -> { AxisCombatData.PanelRole id=enumOf(x,AxisCombatData.PanelRole.class); var refs=list(x,9,y -> new AxisCombatData.EntityRef(index(y,Integer.MAX_VALUE), y.m_130259_())); var boxes=list(x,9,PacketAxisCombat::box); if(refs.size()!=boxes.size()) throw new IllegalArgumentException("Wall binding mismatch"); Vec3 hinge=vec(x); var rest=pose(x); var dep=pose(x); long enable=time(x), disable=time(x); if(disable<enable) throw new IllegalArgumentException("Invalid wall interval"); return new AxisCombatData.WallPanel(id, refs, boxes, hinge, rest, dep, enable, disable, enumOf(x,AxisCombatData.WallState.class), time(x)); }), vec(b), time(b), time(b), time(b), radius(b));
            case "barrier_state" -> new AxisCombatData.BarrierState(enumOf(b,AxisCombatData.PanelRole.class), enumOf(b,AxisCombatData.WallState.class), time(b), b.readBoolean());
            case "barrier_clamp" -> new AxisCombatData.BarrierClamp(enumOf(b,AxisCombatData.PanelRole.class), time(b), box(b));
            case "barrier_burst" -> new AxisCombatData.Burst(vec(b), radius(b), time(b));
            // Exactly three strictly rising ticks: 20, 40, 60 pass while 20, 20, 60 fail.
            // expectedCount is read after this check and may be 0 to 10.
            case "recruit_plan" -> { Vec3 c=vec(b), f=direction(b); List<Long> ticks=list(b,3,PacketAxisCombat::time); if(ticks.size()!=3 || ticks.get(1)<=ticks.get(0) || ticks.get(2)<=ticks.get(1)) throw new IllegalArgumentException("Invalid recruit schedule"); yield new AxisCombatData.RecruitPlan(c,f,ticks,index(b,10)); }
            // Batch is 0 to 2, with at most 4 entity references.
            case "recruit_spawn" -> new AxisCombatData.RecruitSpawn(index(b,2), list(b,4,x -> new AxisCombatData.EntityRef(index(x,Integer.MAX_VALUE), x.m_130259_())));
            // After the finite check the scale must be above 0 and at most 4; generation is 0 to 2
            // and the parent UUID is optional.
            case "stone_spawn" -> { var e=entityRef(b); int g=index(b,2); UUID p=optionalUuid(b); double scale=finite(b.readDouble()); if(scale<=0 || scale>4) throw new IllegalArgumentException("Invalid stone scale"); yield new AxisCombatData.StoneSpawn(e,g,p,scale,time(b)); }
            // Generation must be 1 or 2 here, and there must be one direction per child, with at
            // most 3 of each.
            case "stone_split" -> { UUID p=b.m_130259_(); int g=index(b,2); Vec3 at=vec(b); var dirs=list(b,3,PacketAxisCombat::direction3); var children=list(b,3,PacketAxisCombat::entityRef); if(g<1 || dirs.size()!=children.size()) throw new IllegalArgumentException("Invalid stone split"); yield new AxisCombatData.StoneSplit(p,g,at,dirs,children); }
            case "turret_bind" -> new AxisCombatData.TurretBind(entityRef(b), enumOf(b,AxisCombatData.TurretState.class), time(b), time(b), optionalEntityRef(b));
            case "turret_state" -> new AxisCombatData.TurretStateUpdate(enumOf(b,AxisCombatData.TurretState.class), time(b), time(b), optionalEntityRef(b));
            // The turn tick may equal the launch tick but may not come before it.
            case "turret_launch" -> { var projectile=entityRef(b); var role=enumOf(b,AxisCombatData.ProjectileRole.class); long launch=time(b), turn=time(b); if(turn<launch) throw new IllegalArgumentException("Invalid turret turn tick"); yield new AxisCombatData.TurretLaunch(projectile,role,launch,turn,optionalEntityRef(b)); }
            case "missile_turn" -> new AxisCombatData.MissileTurn(entityRef(b),time(b),vec(b),direction3(b),direction3(b));
            // phaseSince and the attract end tick may not precede the thrown tick; the seed is an
            // unchecked long and up to 160 samples follow.
            case "gravity_plan" -> { var core=entityRef(b); var sphere=optionalEntityRef(b); Vec3 anchor=vec(b); double radius=radius(b); var mode=enumOf(b,AxisCombatData.GravityMode.class); var phase=enumOf(b,AxisCombatData.GravityPhase.class); long phaseSince=time(b), thrown=time(b), end=time(b); if(phaseSince<thrown || end<thrown) throw new IllegalArgumentException("Invalid gravity timeline"); yield new AxisCombatData.GravityPlan(core, sphere, anchor, radius, mode, phase, phaseSince, thrown, end, b.readLong(), list(b,160,PacketAxisCombat::gravitySample)); }
            // A stage carries at most 32 samples, fewer than the plan's 160.
            case "gravity_stage" -> new AxisCombatData.GravityStage(enumOf(b,AxisCombatData.GravityPhase.class), time(b), optionalEntityRef(b), list(b,32,PacketAxisCombat::gravitySample));
            case "gravity_impact" -> new AxisCombatData.GravityImpact(vec(b), radius(b), time(b));
            case "end" -> new AxisCombatData.End(enumOf(b,AxisCombatData.Reason.class), b.readBoolean(), time(b), b.readBoolean(), time(b));
            // An unrecognised tag rejects the packet before any body field is read.
            default -> throw new IllegalArgumentException("Unknown Axis payload type");
        };
        // The body must use up the buffer exactly; extra bytes after a complete body are rejected.
        if (b.isReadable()) throw new IllegalArgumentException("Trailing Axis payload data");
        validateIdentity(body); return new PacketAxisCombat(h, body);
    }

    /**
     * Enforces rules that span several fields: unique ids among fist nodes, stomp panels, stomp
     * impacts and barrier panels; unique and strictly increasing strikes within each fist node;
     * and a barrier forward vector lying along a single cardinal axis.
     */
    private static void validateIdentity(AxisCombatData.Body body) {
        if (body instanceof AxisCombatData.FistPlan p) {
            unique(p.nodes().stream().map(AxisCombatData.FistNode::nodeId).toList());
            for (var n : p.nodes()) { unique(n.stages().stream().map(AxisCombatData.Strike::stage).toList());
                // last starts at -1, so a first tick of 0 passes; ticks 10 then 10 fail because
                // each must be strictly greater than the one before.
                long last=-1; for (var s : n.stages()) { if (s.activationTick()<=last) throw new IllegalArgumentException("Unordered fist stages"); last=s.activationTick(); } }
        } else if (body instanceof AxisCombatData.StompPlan p) unique(p.panels().stream().map(AxisCombatData.StompPanel::panelId).toList());
        else if (body instanceof AxisCombatData.StompImpact p) unique(p.panelIds());
        else if (body instanceof AxisCombatData.BarrierPlan p) {
            unique(p.panels().stream().map(AxisCombatData.WallPanel::panelId).toList());
            // Together with direction's limit on f_82480_, one of the other two components must
            // lie within 0.001 of zero: (1,0,0) passes, while a vector with both of them at 0.7
            // fails.
            Vec3 n=p.cardinalForward(); if (Math.min(Math.abs(n.f_82479_), Math.abs(n.f_82481_)) > 0.001) throw new IllegalArgumentException("Non-cardinal barrier");
        }
    }

    /**
     * Duplicates shrink the set: ids [1, 2, 2] give a set of 2 against a list of 3, so the method
     * throws.
     */
    private static void unique(List<?> ids) { if (new HashSet<>(ids).size() != ids.size()) throw new IllegalArgumentException("Duplicate Axis identity"); }
    /**
     * The matching reader takes blockStateId through index, so only non-negative ids decode.
     */
    private static void gravitySample(FriendlyByteBuf b, AxisCombatData.GravitySample value) { b.m_130064_(value.position()); b.m_130130_(value.blockStateId()); }
    /**
     * A presence flag comes before the value; null writes only false.
     */
    private static void optionalUuid(FriendlyByteBuf b, UUID id) { b.writeBoolean(id != null); if (id != null) b.m_130077_(id); }
    private static UUID optionalUuid(FriendlyByteBuf b) { return b.readBoolean() ? b.m_130259_() : null; }
    private static AxisCombatData.GravitySample gravitySample(FriendlyByteBuf b) { return new AxisCombatData.GravitySample(b.m_130135_(), index(b, Integer.MAX_VALUE)); }
    private static <T> void list(FriendlyByteBuf b, List<T> values, BiConsumer<FriendlyByteBuf, T> write) { b.m_130130_(values.size()); for (T value : values) write.accept(b, value); }
    /**
     * The count is capped by max before the list is allocated or any element read; the result is
     * an unmodifiable copy.
     */
    private static <T> List<T> list(FriendlyByteBuf b, int max, Function<FriendlyByteBuf, T> read) { int size=index(b,max); List<T> values=new ArrayList<>(size); for(int i=0;i<size;i++) values.add(read.apply(b)); return List.copyOf(values); }
    /**
     * Accepts 0 through max inclusive; with max Integer.MAX_VALUE it rejects only negatives.
     */
    private static int index(FriendlyByteBuf b, int max) { int i=b.m_130242_(); if(i<0 || i>max) throw new IllegalArgumentException("Invalid Axis index/count"); return i; }
    /**
     * Zero is allowed; any negative tick rejects the packet.
     */
    private static long time(FriendlyByteBuf b) { long t=b.readLong(); if(t<0) throw new IllegalArgumentException("Negative Axis tick/index"); return t; }
    /**
     * Rejects NaN, infinities and magnitudes above 3.0000064E7; coordinates, radii, panel heights
     * and stone scale all pass through here.
     */
    private static double finite(double d) { if(!Double.isFinite(d) || Math.abs(d)>3.0000064E7) throw new IllegalArgumentException("Invalid Axis coordinate"); return d; }
    /**
     * Accepts 0 to 64 inclusive after the finite check, so -0.5 and 65 both fail.
     */
    private static double radius(FriendlyByteBuf b) { double r=finite(b.readDouble()); if(r<0 || r>64) throw new IllegalArgumentException("Invalid Axis radius"); return r; }
    /**
     * Three doubles in field order, which the reader below takes back in the same order.
     */
    private static void vec(FriendlyByteBuf b, Vec3 v) { b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_); }
    private static Vec3 vec(FriendlyByteBuf b) { return new Vec3(finite(b.readDouble()), finite(b.readDouble()), finite(b.readDouble())); }
    /**
     * Requires m_82556_() within 0.01 of 1 and an f_82480_ component within 0.001 of zero.
     */
    private static Vec3 direction(FriendlyByteBuf b) { Vec3 v=vec(b); if(Math.abs(v.m_82556_()-1)>0.01 || Math.abs(v.f_82480_)>0.001) throw new IllegalArgumentException("Invalid horizontal direction"); return v; }
    private static void box(FriendlyByteBuf b, AABB box) { vec(b,new Vec3(box.f_82288_,box.f_82289_,box.f_82290_)); vec(b,new Vec3(box.f_82291_,box.f_82292_,box.f_82293_)); }
    /**
     * No component of min may exceed the one in max, and max.m_82557_(min) may be at most 16384.
     */
    private static AABB box(FriendlyByteBuf b) { Vec3 min=vec(b), max=vec(b); if(min.f_82479_>max.f_82479_ || min.f_82480_>max.f_82480_ || min.f_82481_>max.f_82481_ || max.m_82557_(min)>16384) throw new IllegalArgumentException("Invalid Axis box"); return new AABB(min,max); }
    private static void pose(FriendlyByteBuf b, AxisCombatData.Pose p) { vec(b,p.offset()); b.writeFloat(p.qx()); b.writeFloat(p.qy()); b.writeFloat(p.qz()); b.writeFloat(p.qw()); }
    /**
     * The products are float arithmetic, so an overflow becomes infinity and fails the isFinite
     * test, as does NaN; (0,0,0,1) sums to 1 and passes, while (0,0,0,0.9) sums to 0.81 and fails.
     */
    private static AxisCombatData.Pose pose(FriendlyByteBuf b) { Vec3 off=vec(b); float x=b.readFloat(), y=b.readFloat(), z=b.readFloat(), w=b.readFloat(); double n=x*x+y*y+z*z+w*w; if(!Double.isFinite(n) || Math.abs(n-1)>0.01) throw new IllegalArgumentException("Invalid Axis quaternion"); return new AxisCombatData.Pose(off,x,y,z,w); }
    /**
     * Sends the constant's name, so renaming a constant changes the wire form, and a name the
     * receiving enum lacks fails in enumOf.
     */
    private static void name(FriendlyByteBuf b, Enum<?> value) { b.m_130070_(value.name()); }
    /**
     * Enum.valueOf throws IllegalArgumentException for a name the enum lacks, so unknown constants
     * fail like every other check here.
     */
    private static <E extends Enum<E>> E enumOf(FriendlyByteBuf b, Class<E> type) { return Enum.valueOf(type, b.m_130136_(32)); }
    private static void entityRef(FriendlyByteBuf b, AxisCombatData.EntityRef ref) { b.m_130130_(ref.entityId()); b.m_130077_(ref.entityUUID()); }
    /**
     * The entity id goes through index, so negative ids are rejected.
     */
    private static AxisCombatData.EntityRef entityRef(FriendlyByteBuf b) { return new AxisCombatData.EntityRef(index(b, Integer.MAX_VALUE), b.m_130259_()); }
    private static void optionalEntityRef(FriendlyByteBuf b, AxisCombatData.EntityRef ref) { b.writeBoolean(ref != null); if (ref != null) entityRef(b, ref); }
    private static AxisCombatData.EntityRef optionalEntityRef(FriendlyByteBuf b) { return b.readBoolean() ? entityRef(b) : null; }
    /**
     * Same length test as direction but with no limit on f_82480_; used for stone split directions
     * and missile turn vectors.
     */
    private static Vec3 direction3(FriendlyByteBuf b) { Vec3 v = vec(b); if(Math.abs(v.m_82556_()-1)>0.01) throw new IllegalArgumentException("Invalid 3D direction"); return v; }
}
