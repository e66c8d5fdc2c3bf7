/*
 * Defines the immutable messages that describe one combat effect: a Header for ordering and
 * routing, plus one sealed Body variant per fact. The variants fall into rift, fist, stomp,
 * barrier, recruit and stone, turret and missile, and gravity groups, followed by a closing End
 * record. Plan records carry a full layout with its scheduled ticks. Smaller records carry single
 * waves, impacts, spawns or state changes, and refer back to parts of a plan by id, role or UUID.
 * Every record that holds a list copies it in its compact constructor, so later changes to the
 * caller's list do not reach the message.
 */
package com.renvivel.goeticlegacy.common.axis;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AxisCombatData {
    private AxisCombatData() {}

    public enum FistStage { LEFT, RIGHT, FINAL }

    /**
     * AxisCombatStream.send builds one Header per message. It sets eventIndex to the stream's
     * current sequence and serverTick to the level's tick. It sets seed to the XOR of instanceId's
     * two 64-bit halves, so seed is the same for every message of one instance. snapshot is true
     * only for catch-up messages sent to a newly observed player.
     */
    public record Header(
            ResourceLocation dimension, UUID castId, UUID instanceId,
            long eventIndex, long serverTick, long seed, boolean snapshot) {}

    /**
     * The permits list is closed, so a switch over Body can cover all 24 variants without a
     * default branch, and a new message type must be added here before it can implement Body.
     */
    public sealed interface Body permits
            RiftPlan, RiftWave, RiftState,
            FistPlan, FistImpact,
            StompPlan, StompCenter, StompImpact,
            BarrierPlan, BarrierState, BarrierClamp, Burst,
            RecruitPlan, RecruitSpawn, StoneSpawn, StoneSplit,
            TurretBind, TurretStateUpdate, TurretLaunch, MissileTurn,
            GravityPlan, GravityStage, GravityImpact,
            End {}

    public record RiftPlan(
            Vec3 center, Vec3 forward, double majorRadius, double minorRadius,
            long waveOneTick, long waveTwoTick, long openTick, long expireTick) implements Body {}
    public enum RiftPhase { WAVE_ONE, WAVE_TWO, OPEN, CLOSING }
    public record RiftWave(int index, long activationTick, List<Integer> hitLanes) implements Body {
        /**
         * List.copyOf returns an unmodifiable copy and throws NullPointerException for a null list
         * or any null element; every list-holding record below follows the same rule.
         */
        public RiftWave { hitLanes = List.copyOf(hitLanes); }
    }
    public record RiftState(RiftPhase phase, long stateTick) implements Body {}

    public record Strike(FistStage stage, long activationTick, AABB impactBox, Vec3 visualStart, Vec3 visualEnd) {}
    /**
     * Strike and FistNode are not Body variants; they only travel inside a FistPlan, and
     * FistImpact later names a strike by nodeId plus stage.
     */
    public record FistNode(int nodeId, Vec3 center, List<Strike> stages) {
        public FistNode { stages = List.copyOf(stages); }
    }
    public record FistPlan(boolean multiFinal, Vec3 forward, List<FistNode> nodes) implements Body {
        public FistPlan { nodes = List.copyOf(nodes); }
    }
    public record FistImpact(int nodeId, FistStage stage, long activationTick, AABB impactBox) implements Body {}

    /**
     * The vertex polygon plus the heightMin..heightMax band is the same shape of input that
     * AxisCombatGeometry.intersects takes for its polygon and Y band.
     */
    public record StompPanel(
            int panelId, List<Vec3> vertices, double heightMin, double heightMax,
            Vec3 hinge, long activationTick) {
        public StompPanel { vertices = List.copyOf(vertices); }
    }
    public record StompPlan(
            Vec3 origin, Vec3 forward, double centerRadius,
            long centerActivationTick, List<StompPanel> panels) implements Body {
        public StompPlan { panels = List.copyOf(panels); }
    }
    public record StompCenter(Vec3 center, double radius, long activationTick) implements Body {}
    /**
     * panelIds refer to StompPanel.panelId values from the plan, so one impact can fire several
     * panels at the same activationTick.
     */
    public record StompImpact(long activationTick, List<Integer> panelIds) implements Body {
        public StompImpact { panelIds = List.copyOf(panelIds); }
    }

    public record EntityRef(int entityId, UUID entityUUID) {}
    public enum PanelRole { MAIN, LEFT, RIGHT }
    public enum WallState { DEPLOYING, BLOCKING, FOLDING, REMOVED }
    public record Pose(Vec3 offset, float qx, float qy, float qz, float qw) {}
    /**
     * panelId is a PanelRole rather than an int, so BarrierState and BarrierClamp name a panel by
     * the same role value.
     */
    public record WallPanel(
            PanelRole panelId, List<EntityRef> entities, List<AABB> collisionBoxes,
            Vec3 hinge, Pose restPose, Pose deployedPose, long enableTick, long disableTick,
            WallState state, long stateStartTick) {
        public WallPanel {
            entities = List.copyOf(entities);
            collisionBoxes = List.copyOf(collisionBoxes);
        }
    }
    public record BarrierPlan(
            boolean clamp, Vec3 cardinalForward, long startTick,
            List<WallPanel> panels, Vec3 center,
            long leftTick, long rightTick, long burstTick, double burstRadius) implements Body {
        public BarrierPlan { panels = List.copyOf(panels); }
    }
    public record BarrierState(PanelRole panelId, WallState state, long stateStartTick, boolean collisionEnabled) implements Body {}
    public record BarrierClamp(PanelRole panelId, long activationTick, AABB controlBox) implements Body {}
    public record Burst(Vec3 center, double radius, long activationTick) implements Body {}

    public record RecruitPlan(Vec3 center, Vec3 forward, List<Long> batchTicks, int expectedCount) implements Body {
        public RecruitPlan { batchTicks = List.copyOf(batchTicks); }
    }
    public record RecruitSpawn(int batch, List<EntityRef> entities) implements Body {
        public RecruitSpawn { entities = List.copyOf(entities); }
    }
    /**
     * generation and parentUUID tie a stone to the StoneSplit that carries the same parentUUID,
     * whose children list holds the spawned pieces.
     */
    public record StoneSpawn(EntityRef entity, int generation, UUID parentUUID, double scale, long expiresAt) implements Body {}
    public record StoneSplit(UUID parentUUID, int generation, Vec3 position, List<Vec3> directions, List<EntityRef> children) implements Body {
        public StoneSplit {
            directions = List.copyOf(directions);
            children = List.copyOf(children);
        }
    }

    public enum TurretState { EMERGING, IDLE, ENGAGED, DESCENDING }
    /**
     * The numeric id gives each role a compact integer form, and fromId reverses it.
     */
    public enum ProjectileRole {
        NONE(0), SHELL(1), SHELL2(2), MISSILE(3);

        private final int id;

        ProjectileRole(int id) { this.id = id; }

        public int id() { return id; }

        /**
         * Any id outside 1..3 falls back to NONE instead of throwing; for example, both fromId(0)
         * and fromId(7) return NONE.
         */
        public static ProjectileRole fromId(int id) {
            return switch (id) {
                case 1 -> SHELL;
                case 2 -> SHELL2;
                case 3 -> MISSILE;
                default -> NONE;
            };
        }

        /**
         * The saved name "STONE" maps to SHELL, and any other unknown name yields NONE. A null
         * name still throws NullPointerException from valueOf, because only
         * IllegalArgumentException is caught.
         */
        public static ProjectileRole fromSavedName(String name) {
            if ("STONE".equals(name)) return SHELL;
            try {
                return valueOf(name);
            } catch (IllegalArgumentException ignored) {
                return NONE;
            }
        }
    }
    public record TurretBind(EntityRef turret, TurretState state, long stateSince, long expireAt, EntityRef target) implements Body {}
    public record TurretStateUpdate(TurretState state, long stateTick, long expireAt, EntityRef target) implements Body {}
    public record TurretLaunch(EntityRef projectile, ProjectileRole role, long launchTick, long turnTick, EntityRef target) implements Body {}
    public record MissileTurn(EntityRef projectile, long tick, Vec3 position, Vec3 incoming, Vec3 outgoing) implements Body {}

    public enum GravityMode { VISUAL_ONLY, BREAK_BLOCKS }
    public enum GravityPhase { THROWN, ANCHORING, ATTRACTING, ASSEMBLED, FALLING, IMPACT, ROLLBACK }
    public record GravitySample(BlockPos position, int blockStateId) {}
    public record GravityPlan(
            EntityRef core, EntityRef sphere, Vec3 anchor, double radius, GravityMode mode,
            GravityPhase phase, long phaseSince, long thrownTick, long attractEndTick, long seed,
            List<GravitySample> visualSamples, GravityPresentation presentation) implements Body {
        public static final int MAX_VISUAL_SAMPLES = 160;

        public GravityPlan {
            visualSamples = List.copyOf(visualSamples);
        }

        /**
         * This shorter constructor leaves presentation null.
         * AxisCombatStream.refreshGravityPresentation compares presentations with Objects.equals,
         * so a null presentation emits nothing while the stream's stored presentation is also
         * null.
         */
        public GravityPlan(
                EntityRef core, EntityRef sphere, Vec3 anchor, double radius, GravityMode mode,
                GravityPhase phase, long phaseSince, long thrownTick, long attractEndTick,
                long seed, List<GravitySample> visualSamples) {
            this(core, sphere, anchor, radius, mode, phase, phaseSince, thrownTick,
                    attractEndTick, seed, visualSamples, null);
        }
    }
    public record GravityPresentation(boolean crystal, GravityLanding landing) {}
    public record GravityLanding(Vec3 point, double centerRadius, double waveRadius, long dropTick) {}
    /**
     * samples is copied like the plan's visualSamples, so a stage message can carry its own block
     * snapshot for the phase it reports.
     */
    public record GravityStage(
            GravityPhase phase, long stageTick, EntityRef sphere,
            List<GravitySample> samples) implements Body {
        public GravityStage { samples = List.copyOf(samples); }
    }
    public record GravityImpact(Vec3 center, double radius, long impactTick) implements Body {}

    /**
     * AxisCombatStream sends TRACKING_LOST on its own, both to players who leave range and from
     * trackingLost. Every other reason reaches it only through end.
     */
    public enum Reason {
        COMPLETED, EXPIRED, OWNER_INVALID, DISMISSED,
        REPLACED, REMOVED, EXPIRED_UNLOADED, TRACKING_LOST
    }
    /**
     * AxisCombatStream fills cancelFromTick with the level's current tick at the moment it builds
     * the End. Its tracking-lost ends always use cancelFuture false, burstOccurred false and
     * burstEventIndex 0.
     */
    public record End(Reason reason, boolean cancelFuture, long cancelFromTick,
                      boolean burstOccurred, long burstEventIndex) implements Body {}
}
