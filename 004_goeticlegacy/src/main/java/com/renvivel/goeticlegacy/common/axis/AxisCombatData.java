/*
 * Defines the immutable message types for an axis combat event stream. A Header records the
 * dimension, cast and instance an event belongs to, its position in the stream, and whether it is
 * a snapshot. There is one Body record per kind of event. AxisCombatStream builds the Header
 * itself and pairs it with a Body supplied by its callers when sending. Every record constructor
 * that takes a list copies it with List.copyOf, so a built message never changes afterwards and a
 * null element throws at construction. Helper records such as Strike, FistNode, StompPanel,
 * WallPanel and GravitySample are not Body types; they only travel nested inside one.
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

    /**
     * AxisCombatStream fills eventIndex with its current sequence and serverTick with the level's
     * m_46467_ value at send time. It sets seed to the XOR of the instance UUID's two halves, so
     * seed is identical for every message of one instance. snapshot is true only for messages sent
     * from observe to a player who has just started observing.
     */
    public record Header(ResourceLocation dimension, UUID castId, UUID instanceId, long eventIndex, long serverTick, long seed, boolean snapshot) {}

    /**
     * Because Body is sealed, a switch over it can be exhaustive. A new event record must be added
     * to this permits list, or it cannot implement Body.
     */
    public sealed interface Body permits RiftPlan, RiftWave, RiftState, FistPlan, FistImpact, StompPlan, StompCenter, StompImpact, BarrierPlan, BarrierState, BarrierClamp, Burst, RecruitPlan, RecruitSpawn, StoneSpawn, StoneSplit,
        TurretBind, TurretStateUpdate, TurretLaunch, MissileTurn, GravityPlan, GravityStage, GravityImpact, End {}

    public record EntityRef(int entityId, UUID entityUUID) {}
    public record Pose(Vec3 offset, float qx, float qy, float qz, float qw) {}
    public enum FistStage { LEFT, RIGHT, FINAL }
    public enum PanelRole { MAIN, LEFT, RIGHT }
    public enum WallState { DEPLOYING, BLOCKING, FOLDING, REMOVED }
    public enum RiftPhase { WAVE_ONE, WAVE_TWO, OPEN, CLOSING }
    public enum TurretState { EMERGING, IDLE, ENGAGED, DESCENDING }

    /**
     * Each role carries a fixed int id, and fromId(role.id()) returns that same role for every
     * constant, NONE included.
     */
    public enum ProjectileRole {
        NONE(0), SHELL(1), SHELL2(2), MISSILE(3);
        private final int id;
        ProjectileRole(int id) { this.id = id; }
        public int id() { return this.id; }
        /**
         * Any id other than 1, 2 or 3 decodes as NONE, so 0, negatives and values such as 7 all
         * give NONE.
         */
        public static ProjectileRole fromId(final int id) {
            return switch (id) {
                case 1 -> SHELL;
                case 2 -> SHELL2;
                case 3 -> MISSILE;
                default -> NONE;
            };
        }
        /**
         * A name that matches no constant, such as "LASER", makes valueOf throw
         * IllegalArgumentException, which is caught and turned into NONE. A null name passes the
         * "STONE" check and reaches valueOf, which throws NullPointerException; only
         * IllegalArgumentException is caught here.
         */
        public static ProjectileRole fromSavedName(final String name) {
            // Older saves stored the shell role as "STONE"
            if ("STONE".equals(name)) {
                return SHELL;
            }
            try {
                return ProjectileRole.valueOf(name);
            } catch (final IllegalArgumentException ignored) {
                return NONE;
            }
        }
    }

    public enum GravityMode { VISUAL_ONLY, BREAK_BLOCKS }
    public enum GravityPhase { THROWN, ANCHORING, ATTRACTING, ASSEMBLED, FALLING, IMPACT, ROLLBACK }

    /**
     * AxisCombatStream itself only produces TRACKING_LOST, when a player drops out of observation
     * or trackingLost runs; every other value reaches the stream through the reason argument of
     * end.
     */
    public enum Reason {
        COMPLETED, EXPIRED, OWNER_INVALID, DISMISSED, REPLACED, REMOVED, EXPIRED_UNLOADED, TRACKING_LOST
    }

    public record RiftPlan(Vec3 center, Vec3 forward, double majorRadius, double minorRadius, long waveOneTick, long waveTwoTick, long openTick, long expireTick) implements Body {}
    public record RiftWave(int index, long activationTick, List<Integer> hitLanes) implements Body { public RiftWave { hitLanes = List.copyOf(hitLanes); } }
    public record RiftState(RiftPhase phase, long stateTick) implements Body {}

    /**
     * A Strike is only sent as one entry of a FistNode's stages list, and those nodes in turn sit
     * inside a FistPlan.
     */
    public record Strike(FistStage stage, long activationTick, AABB impactBox, Vec3 visualStart, Vec3 visualEnd) {}
    public record FistNode(int nodeId, Vec3 center, List<Strike> stages) { public FistNode { stages = List.copyOf(stages); } }
    public record FistPlan(boolean multiFinal, Vec3 forward, List<FistNode> nodes) implements Body { public FistPlan { nodes = List.copyOf(nodes); } }
    public record FistImpact(int nodeId, FistStage stage, long activationTick, AABB impactBox) implements Body {}

    public record StompPanel(int panelId, List<Vec3> vertices, double heightMin, double heightMax, Vec3 hinge, long activationTick) { public StompPanel { vertices = List.copyOf(vertices); } }
    public record StompPlan(Vec3 origin, Vec3 forward, double centerRadius, long centerActivationTick, List<StompPanel> panels) implements Body { public StompPlan { panels = List.copyOf(panels); } }
    public record StompCenter(Vec3 center, double radius, long activationTick) implements Body {}
    public record StompImpact(long activationTick, List<Integer> panelIds) implements Body { public StompImpact { panelIds = List.copyOf(panelIds); } }

    /**
     * Both entities and collisionBoxes are copied. state and stateStartTick capture the panel's
     * WallState at the moment the plan is built.
     */
    public record WallPanel(PanelRole panelId, List<EntityRef> entities, List<AABB> collisionBoxes, Vec3 hinge, Pose restPose, Pose deployedPose, long enableTick, long disableTick, WallState state, long stateStartTick) {
        public WallPanel { entities = List.copyOf(entities); collisionBoxes = List.copyOf(collisionBoxes); }
    }
    public record BarrierPlan(boolean clamp, Vec3 cardinalForward, long startTick, List<WallPanel> panels, Vec3 center, long leftTick, long rightTick, long burstTick, double burstRadius) implements Body {
        public BarrierPlan { panels = List.copyOf(panels); }
    }
    public record BarrierState(PanelRole panelId, WallState state, long stateStartTick, boolean collisionEnabled) implements Body {}
    public record BarrierClamp(PanelRole panelId, long activationTick, AABB controlBox) implements Body {}
    public record Burst(Vec3 center, double radius, long activationTick) implements Body {}

    public record RecruitPlan(Vec3 center, Vec3 forward, List<Long> batchTicks, int expectedCount) implements Body { public RecruitPlan { batchTicks = List.copyOf(batchTicks); } }

    public record RecruitSpawn(int batch, List<EntityRef> entities) implements Body { public RecruitSpawn { entities = List.copyOf(entities); } }
    public record StoneSpawn(EntityRef entity, int generation, UUID parentUUID, double scale, long expiresAt) implements Body {}
    public record StoneSplit(UUID parentUUID, int generation, Vec3 position, List<Vec3> directions, List<EntityRef> children) implements Body { public StoneSplit { directions = List.copyOf(directions); children = List.copyOf(children); } }

    public record TurretBind(EntityRef turret, TurretState state, long stateSince, long expireAt, EntityRef target) implements Body {}
    public record TurretStateUpdate(TurretState state, long stateTick, long expireAt, EntityRef target) implements Body {}
    public record TurretLaunch(EntityRef projectile, ProjectileRole role, long launchTick, long turnTick, EntityRef target) implements Body {}
    public record MissileTurn(EntityRef projectile, long tick, Vec3 position, Vec3 incoming, Vec3 outgoing) implements Body {}

    /**
     * The block-state id is a plain int; the record stores it without checking that it is valid.
     */
    public record GravitySample(BlockPos position, int blockStateId) {}

    public record GravityPlan(EntityRef core, EntityRef sphere, Vec3 anchor, double radius, GravityMode mode, GravityPhase phase, long phaseSince, long thrownTick, long attractEndTick, long seed, List<GravitySample> visualSamples) implements Body {
        /**
         * The compact constructor below copies visualSamples but does not itself compare its size
         * to this limit.
         */
        public static final int MAX_VISUAL_SAMPLES = 160;

        public GravityPlan {
            visualSamples = List.copyOf(visualSamples);
        }
    }
    public record GravityStage(GravityPhase phase, long stageTick, EntityRef sphere, List<GravitySample> samples) implements Body {
        public GravityStage {
            samples = List.copyOf(samples);
        }
    }

    public record GravityImpact(Vec3 center, double radius, long impactTick) implements Body {}
    /**
     * AxisCombatStream.end passes its superseded flag as cancelFuture, the level's current
     * m_46467_ value as cancelFromTick, and its burstTick argument as burstEventIndex. The
     * tracking-lost End messages it builds use false, the current tick, false and 0.
     */
    public record End(Reason reason, boolean cancelFuture, long cancelFromTick, boolean burstOccurred, long burstEventIndex) implements Body {}
}
