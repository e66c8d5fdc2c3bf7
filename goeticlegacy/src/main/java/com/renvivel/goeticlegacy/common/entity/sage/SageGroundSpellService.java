/*
 * Plans and casts a Sage's ground spells. castQuake aims an AxisQuakingRift radial cast from the
 * Sage toward the target. castSlams chooses between two directed cores behind the Sage and a
 * scattered field of cores around the target, validates each anchor, and passes the survivors one
 * by one to AxisEarthFistService. fieldAnchors, ringAnchors and directedAnchors are placement
 * helpers that seed their own Random, so the same inputs and seed give the same layout.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.axis.AxisEarthFistService;
import com.renvivel.goeticlegacy.common.axis.AxisQuakingRift;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sage ground spells: quake rifts and earth-fist slam cores.
 */
public final class SageGroundSpellService {
    public static final double DIRECTED_THRESHOLD = 12.0D;

    private SageGroundSpellService() {
    }

    public static boolean castQuake(ServerLevel level, SageEntity sage,
                                    LivingEntity target, float damage,
                                    double length, double width,
                                    GeomancyCastContext effects) {
        if (level == null || sage == null || target == null || !target.m_6084_()) {
            return false;
        }
        final var forward = AxisCombatGeometry
            .horizontal(target.m_20182_().m_82546_(sage.m_20182_()));
        return AxisQuakingRift.castBossRadial(level, sage, sage.m_20182_(),
            forward, damage, length, width, effects);
    }

    public static boolean castSlams(ServerLevel level, SageEntity sage,
                                    LivingEntity target, Vec3 orbOrigin,
                                    GeomancyCastContext effects) {
        return castSlams(level, sage, target, orbOrigin, effects, false);
    }

    public static boolean castSlams(ServerLevel level, SageEntity sage,
                                    LivingEntity target, Vec3 orbOrigin,
                                    GeomancyCastContext effects,
                                    boolean crystal) {
        if (level == null || sage == null || target == null || !target.m_6084_()
            || sage.m_9236_() != level || target.m_9236_() != level
            || !finite(orbOrigin)) {
            return false;
        }
        final var forward = AxisCombatGeometry
            .horizontal(target.m_20182_().m_82546_(sage.m_20182_()));
        // useDirected ignores both positions: directed mode is chosen exactly when
        // GeomancyStatusService reports the target as unsupported.
        final boolean directed = useDirected(sage.m_20182_(), target.m_20182_(),
            GeomancyStatusService.supported(target));
        // Directed mode uses two cores. Otherwise the below-half count applies when m_21223_ is at
        // most half of m_21233_, and the area count applies in every other case.
        int count = directed ? 2
            : sage.m_21223_() <= sage.m_21233_() * 0.5F ? SageCombatTuning.SLAM_BELOW_HALF_CORES : SageCombatTuning.SLAM_AREA_CORES;
        final var rawAnchors = directed
            ? directedAnchors(sage.m_20182_(), forward)
            : fieldAnchors(sage.m_20182_(), target.m_20182_(), count,
            level.f_46441_.m_188505_());
        // A separate seed drives height jitter; it is keyed by the number of anchors accepted so
        // far, so skipped anchors leave no gaps in the offset sequence.
        final long heightSeed = level.f_46441_.m_188505_();
        final List<Vec3> anchors = new ArrayList<>(count);
        final List<Vec3> origins = new ArrayList<>(count);
        for (final Vec3 raw : rawAnchors) {
            Vec3 anchor;
            final Vec3 origin;
            if (directed) {
                anchor = raw;
                origin = orbOrigin;
            } else {
                final var ground = AxisCombatGeometry.ground(level, raw);
                if (ground == null) continue;
                anchor = ground.m_82520_(0.0D, hoverHeight(4.2D), 0.0D);
                origin = ground.m_82520_(0.0D, 0.35D, 0.0D);
            }
            anchor = anchor.m_82520_(0.0D, heightOffset(heightSeed, anchors.size()), 0.0D);
            final var cell = new AABB(anchor, anchor)
                .m_82400_(1.2D);
            // 4096 is a squared distance, so anchors more than 64 blocks from orbOrigin are
            // refused. A refused directed anchor fails the whole cast, while a refused field
            // anchor is simply skipped.
            if (orbOrigin.m_82557_(anchor) > 4096.0D
                || !AxisCombatGeometry.loaded(
                level, new AABB(origin, anchor)
                    .m_82400_(1.2D))
                || !level.m_6857_().m_61935_(cell)
                || !level.m_45772_(cell)) {
                if (directed) return false;
                continue;
            }
            anchors.add(anchor);
            origins.add(origin);
        }
        count = anchors.size();
        // A field cast needs at least four surviving anchors; a directed cast reaches this point
        // only when both of its anchors were accepted.
        if (!directed && count < 4) {
            return false;
        }
        if (!AxisEarthFistService.canSpawnBossCores(count)) return false;
        // The result is true if any core spawned, and |= does not short-circuit, so every core is
        // still attempted after an earlier failure.
        boolean spawned = false;
        for (int index = 0; index < anchors.size(); index++) {
            spawned |= AxisEarthFistService.castBossCore(level, sage, target,
                origins.get(index), anchors.get(index), directed, index, count,
                effects, crystal);
        }
        return spawned;
    }

    public static boolean useDirected(Vec3 caster, Vec3 target,
                                      boolean targetSupported) {
        return !targetSupported;
    }

    static List<Vec3> fieldAnchors(Vec3 caster, Vec3 target, int count,
                                   long seed) {
        // The count must lie in 4..12. The first site sits 1.5 to 2.5 blocks from the target at a
        // random angle.
        if (count < 4 || count > 12) {
            throw new IllegalArgumentException("invalid Sage field core count");
        }
        final Vec3 forward = AxisCombatGeometry.horizontal(target.m_82546_(caster));
        final Vec3 side = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        final Vec3 center = caster.m_82549_(target).m_82490_(0.5D);
        // length is the m_165924_ distance capped at 40, halved, plus 10, with a floor of 18. A
        // distance of 20 gives 20, a distance of 50 gives 30, and a distance of 4 gives 18.
        final double length = Math.max(18.0D, Math.min(40.0D,
            caster.m_82546_(target).m_165924_()) * 0.5D + 10.0D);
        final Random random = new Random(seed);
        final List<Vec3> sites = new ArrayList<>(count);
        final double aimAngle = random.nextDouble() * Math.PI * 2.0D;
        final double aimOffset = 1.5D + random.nextDouble();
        sites.add(target.m_82520_(Math.cos(aimAngle) * aimOffset, 0.0D,
            Math.sin(aimAngle) * aimOffset));
        final double start = random.nextDouble() * Math.PI * 2.0D;
        for (int index = 1; index < count; index++) {
            // Each later site gets up to 32 tries. A try is kept only if its m_165925_ value
            // against every earlier site is at least 25. After 32 failures the index is skipped,
            // so fewer than count sites may come back.
            for (int attempt = 0; attempt < 32; attempt++) {
                // Sites spread over count-3 sectors from a random start; indices 1 to 3 share
                // sector 0. Each retry adds a fixed turn of about 2.4 radians to try a new
                // direction.
                final double angle = start + Math.PI * 2.0D
                    * (Math.max(0, index - 3) + random.nextDouble())
                    / Math.max(1, count - 3)
                    + attempt * 2.399963229728653D;
                // The last two sites draw their radial factor from sqrt(0.65..1), pushing them
                // toward the outer edge, while the others use sqrt(0.2..1); the square root
                // spreads points evenly by area.
                final boolean counter = index >= count - 2;
                final double radial = counter
                    ? Math.sqrt(0.65D + random.nextDouble() * 0.35D)
                    : Math.sqrt(0.2D + random.nextDouble() * 0.8D);
                // Indices 1 and 2 ring the target at 4 to 8 blocks. Later indices fill an ellipse
                // around the midpoint, with a half-axis of length along forward and 18 sideways.
                Vec3 candidate = index <= 2
                    ? target.m_82520_(Math.cos(angle) * (4.0D + radial * 4.0D), 0.0D,
                    Math.sin(angle) * (4.0D + radial * 4.0D))
                    : center.m_82549_(forward.m_82490_(Math.cos(angle) * length * radial))
                    .m_82549_(side.m_82490_(Math.sin(angle) * 18.0D * radial));
                // Index 3 is replaced by a site behind the midpoint on the caster's side, 0.65 to
                // 1 times length back and at most 5 blocks sideways.
                if (index == 3) {
                    candidate = center.m_82546_(forward.m_82490_(length * (0.65D + random.nextDouble() * 0.35D)))
                        .m_82549_(side.m_82490_((random.nextDouble() * 2.0D - 1.0D) * 5.0D));
                }
                final Vec3 candidateSite = candidate;
                if (sites.stream().allMatch(site -> site.m_82546_(candidateSite).m_165925_() >= 25.0D)) {
                    sites.add(candidate);
                    break;
                }
            }
        }
        return List.copyOf(sites);
    }

    /**
     * For example, 3.8 gives 6.63 and 4.2 gives 7.17.
     */
    static double hoverHeight(double requestedHeight) {
        return requestedHeight * 1.35D + 1.5D;
    }

    static double heightOffset(long seed, int index) {
        // Multiplying the index into the seed gives each index its own stream. The sign follows
        // the low bit of seed ^ index, so it alternates between consecutive indices, and the
        // magnitude ranges from 1.35 to 2.025.
        final Random random = new Random(seed ^ index * -7046029254386353131L);
        final double magnitude = (1.0D + random.nextDouble() * 0.5D) * 1.35D;
        return ((seed ^ index) & 1L) == 0L ? magnitude : -magnitude;
    }

    public static List<Vec3> ringAnchors(Vec3 center, Vec3 forward, int count,
                                         long seed) {
        // Places four to six anchors in equal sectors around center. The whole ring is turned up
        // to half a turn either way from the facing, and each anchor is jittered by up to 15
        // percent of a sector.
        if (count < 4 || count > 6) {
            throw new IllegalArgumentException("Sage ring requires four to six cores");
        }
        final Vec3 facing = AxisCombatGeometry.horizontal(forward);
        double start = Math.atan2(facing.f_82481_, facing.f_82479_);
        final Random random = new Random(seed);
        start += (random.nextDouble() - 0.5D) * Math.PI * 2.0D;
        final double sector = Math.PI * 2.0D / count;
        final List<Vec3> anchors = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            final double angle = start + sector * (index + (random.nextDouble() - 0.5D) * 0.3D);
            final double min = 5.0D;
            final double max = 12.0D;
            // The radius is drawn so that anchors spread evenly over the area of the 5..12 annulus
            // instead of bunching near its inner edge.
            final double radius = Math.sqrt(min * min
                + random.nextDouble() * (max * max - min * min));
            anchors.add(center.m_82520_(Math.cos(angle) * radius, 0.0D,
                Math.sin(angle) * radius));
        }
        return List.copyOf(anchors);
    }

    public static List<Vec3> directedAnchors(Vec3 center, Vec3 forward) {
        final Vec3 facing = AxisCombatGeometry.horizontal(forward);
        final Vec3 side = new Vec3(facing.f_82481_, 0.0D, -facing.f_82479_);
        // Both anchors sit 3.8 behind center, hoverHeight(3.8) = 6.63 up, and 2.2 to either side
        // of the facing line.
        final Vec3 anchor = center
            .m_82546_(facing.m_82490_(3.8D))
            .m_82520_(0.0D, hoverHeight(3.8D), 0.0D);
        return List.of(
            anchor.m_82549_(side.m_82490_(2.2D)),
            anchor.m_82546_(side.m_82490_(2.2D)));
    }

    private static boolean finite(Vec3 vector) {
        // A null vector counts as non-finite, so castSlams rejects a missing orbOrigin.
        return vector != null && Double.isFinite(vector.f_82479_)
            && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }
}
