/*
 * Creates geomancy barrier walls and delayed bomb fields, then runs each wall through a deploy,
 * block and fold lifecycle stored in its persistent data under TAG. The cast entry points validate
 * their input and pick ground-snapped panel positions. Walls are built through spawnWalls,
 * prepare, fortify and add, while bomb fields go into BOMB_QUEUE and are drained at the end of
 * each server tick. Each wall is paired with an AxisCombatStream in STREAMS, keyed by the wall's
 * UUID, which receives plans and state changes. tick(wall) advances one wall, and the join, leave
 * and stop handlers keep the static state consistent.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.Polarice3.Goety.common.entities.neutral.TotemicBomb;
import com.Polarice3.Goety.common.entities.neutral.TotemicWall;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.BarricadeSpell;
import com.Polarice3.Goety.init.ModAttributes;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.SEHelper;
import com.Polarice3.Goety.utils.SpellExplosion;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisBarricadeService {
    /**
     * Key of the compound holding Cast, Role, Clamp, Start, End, ForwardX/Z, Revision, Potency,
     * State, StateTick, Enabled and EndReason. join and dismissOwned treat its presence as the
     * mark of a managed wall.
     */
    public static final String TAG = "AxisBarrier";
    /**
     * Boolean flag written only by spawnNativeBomb; prepareChainExplosion does nothing for bombs
     * without it.
     */
    public static final String CHAIN_BOMB_TAG = "AxisChainBomb";
    /**
     * Age units removed per folding tick, so a wall at the maximum age of 60 folds in 12 ticks.
     */
    static final int DESCENT_SPEED = 5;
    /**
     * Created lazily by stream(), removed by leave() and emptied by stopped(). Every cast requires
     * size + 40 <= 256, so casting stops once more than 216 streams exist, which leaves room for
     * the 40 panels that continuousArcSegments can return.
     */
    private static final Map<UUID, AxisCombatStream> STREAMS = new HashMap<>();
    /**
     * Bombs waiting for their due tick; only serverTick removes entries.
     */
    private static final List<ScheduledBomb> BOMB_QUEUE = new ArrayList<>();

    private AxisBarricadeService() {
    }

    /**
     * Returns false with no cooldown on any rejection. Shifting places a bomb field at the aimed
     * target or block, and otherwise an arc is built around the caster. Only players with a
     * non-empty focus get a cooldown.
     */
    public static boolean cast(final BarricadeSpell spell, final ServerLevel level, final LivingEntity caster,
            final ItemStack staff, final SpellStat stats) {
        // Refuse new casts while too many wall streams are tracked.
        if (STREAMS.size() + 40 > 256) {
            return false;
        }
        int range = stats.getRange();
        int duration = stats.getDuration();
        int potency = stats.getPotency();
        // The radius stat is truncated and negative values become 0; spawnArc turns it into an arc
        // radius of 5 + width * 0.5.
        int width = Math.max(0, (int) stats.getRadius());
        // Focus enchantment levels are added on top of the stat values before any geometry is
        // computed.
        if (WandUtil.enchantedFocus(caster)) {
            range += WandUtil.getRangeLevel(caster);
            potency += WandUtil.getPotencyLevel(caster);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster);
        }
        boolean shifting = spell.isShifting(caster);
        LivingEntity target = spell.getTarget(caster, range);
        HitResult hit = spell.rayTrace(level, caster, range, 3.0D);
        // The anchor prefers a living target, then a block hit; a miss or an entity hit gives
        // null.
        Vec3 rawAnchor = target != null ? target.m_20182_()
                : hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : null;
        // Only the bomb field needs an aimed point; the arc always centres on the caster.
        if (shifting && rawAnchor == null) {
            return false;
        }
        Vec3 anchor = AxisCombatGeometry.ground(level, shifting ? rawAnchor : caster.m_20182_());
        // The line-of-sight test applies only to shifted casts and aims half a block above the
        // grounded anchor, so a point behind a wall fails.
        if (anchor == null || shifting && !AxisCombatGeometry.visible(level, caster, caster.m_146892_(),
                anchor.m_82520_(0.0D, 0.5D, 0.0D))) {
            return false;
        }
        // Panel facing is snapped to a cardinal direction, so the arc's middle always points along
        // an axis.
        Vec3 forward = cardinalForward(caster.m_146908_());
        // One castId is shared by every panel of this cast and stored as "Cast" for its stream.
        UUID castId = UUID.randomUUID();
        long now = level.m_46467_();
        boolean accepted = shifting ? spawnBombField(level, caster, anchor, potency)
                : spawnArc(level, caster, anchor, castId, forward, now, duration, potency, width);
        if (!accepted) {
            return false;
        }
        if (caster instanceof Player player) {
            ItemStack focus = WandUtil.findFocus(caster);
            if (!focus.m_41619_()) {
                // Shifted casts add 40 ticks before the discount is applied. For example, a
                // default of 100 gives 140, and a discount of 0.8 then gives 112.
                int cooldown = Math.max(0, (int) ((spell.defaultSpellCooldown() + (shifting ? 40 : 0))
                        * ModAttributes.getCooldownDiscount(caster)));
                SEHelper.addCooldown(player, focus.m_41720_(), cooldown);
                SEHelper.sendSEUpdatePacket(player);
            }
        }
        return true;
    }

    /**
     * Convenience overload that uses the caster's own position and direction vectors as center and
     * forward.
     */
    public static boolean castBoss(ServerLevel level, LivingEntity caster, int potency, BarrierMode mode) {
        if (caster == null) {
            return false;
        }
        return castBoss(level, caster, potency, mode, caster.m_20182_(), caster.m_20154_());
    }

    public enum BarrierMode {
        WALL,
        BOMB_FIELD
    }

    /**
     * Boss overload. It rejects dead or cross-level casters, non-finite vectors and a forward
     * whose squared measure is below 1e-8, because that would give an undefined yaw.
     */
    public static boolean castBoss(ServerLevel level, LivingEntity caster, int potency, BarrierMode mode,
            Vec3 center, Vec3 forward) {
        if (level == null || caster == null || !caster.m_6084_() || caster.m_9236_() != level || mode == null
                || !finite(center) || !finite(forward) || forward.m_165925_() < 1.0E-8D) {
            return false;
        }
        if (STREAMS.size() + 40 > 256) {
            return false;
        }
        Vec3 anchor = AxisCombatGeometry.ground(level, center);
        if (anchor == null) {
            return false;
        }
        UUID castId = UUID.randomUUID();
        long now = level.m_46467_();
        // Rebuilds a yaw from the vector with atan2(-x, z). Forward (0,0,1) gives 0 degrees and
        // (-1,0,0) gives 90; cardinalForward then snaps the result.
        float bossYaw = (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
        // Boss arcs use a fixed duration of 5 and a width of 1, so the radius is 5.5.
        boolean accepted = mode == BarrierMode.BOMB_FIELD
                ? spawnBombField(level, caster, anchor, Math.max(0, potency))
                : spawnArc(level, caster, anchor, castId, cardinalForward(bossYaw), now,
                        5, Math.max(0, potency), 1);
        return accepted;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    public enum BossWallShape {
        SELF_ARC,
        TARGET_SQUARE,
        CROSS_WALL
    }

    /**
     * The compact constructor throws for any non-finite size or value outside its range: self
     * radius and cage 2 to 4, cross 2 to 8, duration 0 to 5.
     */
    public record BossWallSpec(double selfRadius, double cageHalfWidth, double crossHalfWidth, int duration) {
        public BossWallSpec {
            if (!Double.isFinite(selfRadius) || !Double.isFinite(cageHalfWidth)
                    || !Double.isFinite(crossHalfWidth) || selfRadius < 2.0D || selfRadius > 4.0D
                    || cageHalfWidth < 2.0D || cageHalfWidth > 4.0D
                    || crossHalfWidth < 2.0D || crossHalfWidth > 8.0D
                    || duration < 0 || duration > 5) {
                throw new IllegalArgumentException("Invalid Boss wall geometry");
            }
        }
    }

    /**
     * All-or-nothing: every panel position is validated before any entity is spawned, and any
     * spawn failure rolls back the whole wall.
     */
    public static boolean castBossWall(ServerLevel level, LivingEntity caster, LivingEntity target, int potency,
            BossWallShape shape, BossWallSpec spec) {
        if (level == null || caster == null || target == null || !caster.m_6084_() || caster.m_9236_() != level
                || target.m_9236_() != level || !AxisCombatGeometry.enemy(caster, target) || shape == null
                || spec == null || !GeomancyStatusService.supported(target)
                || STREAMS.size() + 40 > 256) {
            return false;
        }
        // Horizontal direction from caster to target; it orients every shape.
        Vec3 toward = AxisCombatGeometry.horizontal(target.m_20182_().m_82546_(caster.m_20182_()));
        // SELF_ARC centres on the caster and TARGET_SQUARE on the target. CROSS_WALL uses the
        // point interpolated at 0.5 between the two.
        Vec3 anchor = switch (shape) {
            case SELF_ARC -> caster.m_20182_();
            case TARGET_SQUARE -> target.m_20182_();
            case CROSS_WALL -> caster.m_20182_().m_165921_(target.m_20182_(), 0.5D);
        };
        // Arc and cage sizes are raised to half the entity's size value plus 1.75 so the ring
        // clears it. A value of 0.6 gives 2.05, which overrides a spec of 2.0.
        double requestedSize = switch (shape) {
            case SELF_ARC -> Math.max(spec.selfRadius(), caster.m_20205_() * 0.5D + 1.75D);
            case TARGET_SQUARE -> Math.max(spec.cageHalfWidth(), target.m_20205_() * 0.5D + 1.75D);
            case CROSS_WALL -> spec.crossHalfWidth();
        };
        // Enlargement can push the size past the 4.0 the spec allows for these shapes, so large
        // entities are refused here. The cross keeps its spec-checked size.
        if (shape != BossWallShape.CROSS_WALL && requestedSize > 4.0D) {
            return false;
        }
        List<Vec3> offsets = bossWallOffsets(shape, toward, requestedSize);
        List<Vec3> panelCenters = new ArrayList<>(offsets.size());
        for (Vec3 offset : offsets) {
            // Boss panels use the stricter candidate checks and must stay within 1.25 vertically
            // of the anchor.
            Vec3 panelCenter = wallCandidate(level, anchor.m_82549_(offset), true);
            // Every panel must fit, close to the anchor's height.
            if (panelCenter == null
                    || Math.abs(panelCenter.f_82480_ - anchor.f_82480_) > 1.25D) {
                return false;
            }
            panelCenters.add(panelCenter);
        }
        // minimumPanels equals the candidate count, so a single failed spawn makes spawnWalls
        // remove the rest.
        return spawnWalls(level, caster, anchor, panelCenters, UUID.randomUUID(), toward,
                level.m_46467_(), spec.duration(), Math.max(0, potency), panelCenters.size());
    }

    /**
     * Returns offsets relative to the anchor; the caller grounds each one separately.
     */
    static List<Vec3> bossWallOffsets(BossWallShape shape, Vec3 toward, double size) {
        Vec3 forward = AxisCombatGeometry.horizontal(toward);
        if (shape == BossWallShape.SELF_ARC) {
            return arcOffsets(forward, size, continuousArcSegments(size));
        }
        // Horizontal perpendicular (z, 0, -x): forward (0,0,1) gives right (1,0,0).
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        // Slot count keeps the spacing at or below 0.86; a size of 3 gives ceil(6 / 0.86) = 7.
        int perimeterSlots = (int) Math.ceil(size * 2.0D / 0.86D);
        List<Vec3> offsets = new ArrayList<>();
        if (shape == BossWallShape.CROSS_WALL) {
            // The cross uses perimeterSlots + 1 points, so both ends are included; size 3 gives 8
            // points from -3 to +3.
            for (int i = 0; i <= perimeterSlots; i++) {
                offsets.add(right.m_82490_(-size + 2.0D * size * i / perimeterSlots));
            }
            return List.copyOf(offsets);
        }
        // Walk the four edges of the square cage.
        for (int edge = 0; edge < 4; edge++) {
            // Each edge starts at its own corner and stops one slot short of the next, so every
            // corner appears once; size 3 gives 4 * 7 = 28 panels.
            for (int i = 0; i < perimeterSlots; i++) {
                double lateral = -size + 2.0D * size * i / perimeterSlots;
                offsets.add(switch (edge) {
                    case 0 -> right.m_82490_(lateral).m_82549_(forward.m_82490_(-size));
                    case 1 -> right.m_82490_(size).m_82549_(forward.m_82490_(lateral));
                    case 2 -> right.m_82490_(-lateral).m_82549_(forward.m_82490_(size));
                    default -> right.m_82490_(-size).m_82549_(forward.m_82490_(-lateral));
                });
            }
        }
        return List.copyOf(offsets);
    }

    /**
     * Unlike boss walls, missing candidates are tolerated here, down to a threshold of max(8,
     * three quarters of the desired count).
     */
    private static boolean spawnArc(final ServerLevel level, final LivingEntity owner, final Vec3 center,
            final UUID castId, final Vec3 forward, final long now, final int duration, final int potency,
            final int width) {
        // Width 0 gives radius 5, which gives 29 desired segments and a threshold of 29 * 3 / 4 =
        // 21.
        double radius = 5.0D + width * 0.5D;
        int desiredSegments = continuousArcSegments(radius);
        List<Vec3> candidates = new ArrayList<>(desiredSegments);
        List<Vec3> offsets = arcOffsets(forward, radius, desiredSegments);
        for (int i = 0; i < offsets.size(); i++) {
            Vec3 candidate = wallCandidate(level, center.m_82549_(offsets.get(i)), false);
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
        // Too few valid positions aborts before any entity exists, so nothing needs undoing.
        if (candidates.size() < Math.max(8, desiredSegments * 3 / 4)) {
            return false;
        }
        // The same threshold is passed on, so spawn failures below it also roll back the whole
        // cast.
        return spawnWalls(level, owner, center, candidates, castId, forward, now, duration, potency,
                Math.max(8, desiredSegments * 3 / 4));
    }

    /**
     * Lifetime is 300 + 60 * duration ticks, capped at 600: duration 2 ends 420 ticks after now,
     * and duration 5 or more ends at 600.
     */
    private static boolean spawnWalls(final ServerLevel level, final LivingEntity owner, final Vec3 center,
            final List<Vec3> candidates, final UUID castId, final Vec3 forward, final long now,
            final int duration, final int potency, final int minimumPanels) {
        long end = now + Math.min(600L, 300L + 60L * Math.max(0, duration));
        List<TotemicWall> created = new ArrayList<>();
        for (int i = 0; i < candidates.size(); i++) {
            TotemicWall wall = ModEntityType.TOTEMIC_WALL.get().m_20615_(level);
            if (wall == null) {
                continue;
            }
            // Panels further from the middle rise slightly later.
            int followDelay = Math.min(2, Math.abs(i - (candidates.size() - 1) / 2)
                    / 5);
            // Start is shifted by followDelay. With 21 panels the middle index is 10, so i = 0
            // gives 10 / 5 = 2 ticks and i = 7 gives 0.
            prepare(wall, owner, candidates.get(i), castId, forward, AxisCombatData.PanelRole.MAIN,
                    false, now + followDelay, end);
            // Must run after prepare, because Potency is written into the compound that prepare
            // stores.
            fortify(wall, potency);
            // Faces the panel away from the arc center: atan2(dx, dz) of its offset.
            wall.m_146922_((float) Math.toDegrees(Math.atan2(
                    candidates.get(i).f_82479_ - center.f_82479_, candidates.get(i).f_82481_ - center.f_82481_)));
            if (add(level, wall)) {
                created.add(wall);
            }
        }
        // Partial casts are undone by finishing every wall already added, so no stray panels
        // remain.
        if (created.size() < minimumPanels) {
            for (TotemicWall wall : created) {
                finish(wall, AxisCombatData.Reason.REMOVED);
            }
            return false;
        }
        return true;
    }

    /**
     * Fewer than two segments would divide by zero in the angle step below.
     */
    static List<Vec3> arcOffsets(Vec3 forward, double radius, int count) {
        if (count < 2) {
            throw new IllegalArgumentException("At least two barrier segments required");
        }
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        List<Vec3> offsets = new ArrayList<>(count);
        // Spread the segments over a 270 degree arc centred on forward.
        for (int i = 0; i < count; i++) {
            // Angles run from -135 to +135 degrees inclusive; three segments sit at -135, 0 and
            // 135.
            double lateral = Math.toRadians(-135.0D + 270.0D * i / (count - 1));
            Vec3 offset = forward.m_82490_(Math.cos(lateral) * radius)
                    .m_82549_(right.m_82490_(Math.sin(lateral) * radius));
            offsets.add(offset);
        }
        return List.copyOf(offsets);
    }

    /**
     * Segments needed to keep the spacing at or below 0.86 along a 270 degree arc, plus one
     * endpoint, clamped to 12..40. Radius 5 gives 29, radius 2 gives 12, and radii above about 7.1
     * hit 40.
     */
    static int continuousArcSegments(double radius) {
        return Math.min(40, Math.max(12,
                (int) Math.ceil(Math.toRadians(270.0D) * radius / 0.86D) + 1));
    }

    /**
     * Snaps to the ground and tests a 1 x 3.1 x 1 box above that point. The box must be loaded and
     * free of living entities, or the result is null.
     */
    private static Vec3 wallCandidate(final ServerLevel level, final Vec3 proposed,
            final boolean bossAnchor) {
        Vec3 grounded = AxisCombatGeometry.ground(level, proposed);
        if (grounded == null) {
            return null;
        }
        AABB box = new AABB(grounded.f_82479_ - 0.5D, grounded.f_82480_, grounded.f_82481_ - 0.5D,
                grounded.f_82479_ + 0.5D, grounded.f_82480_ + 3.1D,
                grounded.f_82481_ + 0.5D);
        if (!AxisCombatGeometry.loaded(level, box)
                || !AxisCombatGeometry.livingFootprintClear(level, box)) {
            return null;
        }
        // Boss panels also need the box inside the world border and vertical build limits. It must
        // pass a collision query on a box shrunk by 0.001, and one further level query on the box
        // must be false.
        if (bossAnchor && (!level.m_6857_().m_61935_(box)
                || grounded.f_82480_ < level.m_141937_()
                || box.f_82292_ > level.m_151558_()
                || !level.m_45772_(box.m_82406_(0.001D))
                || level.m_46855_(box))) {
            return null;
        }
        return grounded;
    }

    /**
     * Queues six bombs: four at distance 2 on the axes and two diagonals at distance 3. It always
     * returns true, because failures happen later in serverTick.
     */
    private static boolean spawnBombField(final ServerLevel level, final LivingEntity owner,
            final Vec3 center, final int potency) {
        BlockPos blockCenter = BlockPos.m_274446_(center);
        // A random sign mirrors the diagonals: 1 places them at (3,3) and (-3,3), and -1 at
        // (-3,-3) and (3,-3).
        int direction = level.f_46441_.m_188499_() ? 1 : -1;
        int[][] panels = {{-2, 0}, {0, -2}, {2, 0}, {0, 2}, {3 * direction, 3 * direction},
                {-3 * direction, 3 * direction}};
        long now = level.m_46467_();
        // One bomb per tick, in formation order.
        for (int i = 0; i < panels.length; i++) {
            // dueTick is now + i, so the first bomb can spawn at the end of this same tick and the
            // rest follow one per tick.
            BOMB_QUEUE.add(new ScheduledBomb(level.m_46472_(), owner.m_20148_(), blockCenter,
                    panels[i][0], panels[i][1], potency, now + i));
        }
        return true;
    }

    @SubscribeEvent
    public static void serverTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        AxisBarrierEngagement.tick(event.getServer());
        Iterator<ScheduledBomb> iterator = BOMB_QUEUE.iterator();
        while (iterator.hasNext()) {
            ScheduledBomb bomb = iterator.next();
            ServerLevel level = event.getServer().m_129880_(bomb.dimension());
            // A dimension that is no longer available drops its bombs permanently.
            if (level == null) {
                iterator.remove();
                continue;
            }
            if (level.m_46467_() < bomb.dueTick()) {
                continue;
            }
            // A missing or dead owner still dequeues the bomb, so it is lost rather than retried.
            if (level.m_8791_(bomb.owner()) instanceof LivingEntity owner && owner.m_6084_()) {
                spawnNativeBomb(level, owner, bomb);
            }
            iterator.remove();
        }
    }

    private static void spawnNativeBomb(final ServerLevel level, final LivingEntity owner,
            final ScheduledBomb bomb) {
        // The bomb is summoned one block above the offset cell. The search box spans 1
        // horizontally and 2 vertically around that cell's centre, catching the new bomb without
        // scanning widely.
        BlockPos raised = bomb.center().m_7918_(bomb.xOffset(), 1, bomb.zOffset());
        AABB nearby = new AABB(Vec3.m_82512_(raised), Vec3.m_82512_(raised))
                .m_82377_(1.0D, 2.0D, 1.0D);
        // Remember bombs already present so only the newly summoned one is tagged.
        Set<UUID> previous = new HashSet<>();
        for (TotemicBomb candidate : level.m_45976_(TotemicBomb.class, nearby)) {
            previous.add(candidate.m_20148_());
        }
        WandUtil.summonMonolith(owner, bomb.center(), ModEntityType.TOTEMIC_BOMB.get(),
                bomb.xOffset(), bomb.zOffset(), bomb.potency());
        for (TotemicBomb candidate : level.m_45976_(TotemicBomb.class, nearby)) {
            if (!previous.contains(candidate.m_20148_()) && owner.m_20148_().equals(candidate.getOwnerId())) {
                // Power grows with potency: potency 2 gives 4.8 + 0.5 = 5.3.
                candidate.setExplosionPower(4.8F + bomb.potency() / 4.0F);
                candidate.getPersistentData().m_128379_(CHAIN_BOMB_TAG, true);
            }
        }
    }

    /**
     * Acts only on flagged bombs with a resolvable owner, and only on entities in range that the
     * owner counts as enemies.
     */
    public static void prepareChainExplosion(final TotemicBomb bomb) {
        LivingEntity owner = bomb.getTrueOwner();
        if (!bomb.getPersistentData().m_128471_(CHAIN_BOMB_TAG) || owner == null) {
            return;
        }
        // Clear invulnerability frames so chained blasts all land.
        for (Entity affected : SpellExplosion.explosionRangeEntities(bomb.m_9236_(), bomb,
                bomb.m_20185_(), bomb.m_20186_(), bomb.m_20189_(), bomb.getExplosionPower())) {
            if (affected instanceof LivingEntity living && AxisCombatGeometry.enemy(owner, living)) {
                living.f_19802_ = 0;
            }
        }
    }

    /**
     * Replaces any existing TAG compound. Revision starts at 1, and a stream created later reads
     * it as its starting revision.
     */
    private static void prepare(final AbstractMonolith wall, final LivingEntity owner, final Vec3 wallCenter,
            final UUID castId, final Vec3 forward, final AxisCombatData.PanelRole role,
            final boolean clamp, final long start, final long end) {
        wall.setTrueOwner(owner);
        wall.m_146884_(wallCenter);
        wall.m_20242_(true);
        wall.setAge(0);
        wall.setActivate(false);
        CompoundTag data = new CompoundTag();
        data.m_128362_("Cast", castId);
        data.m_128359_("Role", role.name());
        data.m_128379_("Clamp", clamp);
        data.m_128356_("Start", start);
        data.m_128356_("End", end);
        data.m_128347_("ForwardX", forward.f_82479_);
        data.m_128347_("ForwardZ", forward.f_82481_);
        data.m_128356_("Revision", 1L);
        wall.getPersistentData().m_128365_(TAG, data);
        ((AxisBarrierCarrier) wall).axis$markBarrier();
        ((AxisBarrierCarrier) wall).axis$setBlocking(false);
    }

    /**
     * Health is 30 + 6p and armor is 6 + 0.5p, with negative potency treated as 0; potency 4 gives
     * 54 and 8. The last call refills health to the new maximum.
     */
    private static void fortify(final TotemicWall wall, final int potency) {
        wall.getPersistentData().m_128469_(TAG).m_128405_("Potency", Math.max(0, potency));
        AttributeInstance health = wall.m_21051_(Attributes.f_22276_);
        AttributeInstance armor = wall.m_21051_(Attributes.f_22284_);
        if (health != null) {
            health.m_22100_(30
                    + Math.max(0, potency) * 6);
        }
        if (armor != null) {
            armor.m_22100_(6.0D
                    + Math.max(0, potency) * 0.5D);
        }
        wall.m_21153_(wall.m_21233_());
    }

    /**
     * The yaw is captured before spawn finalization and restored afterwards. A removed or rejected
     * entity returns false, and in that case no stream is created.
     */
    private static boolean add(final ServerLevel level, final AbstractMonolith wall) {
        float yaw = wall.m_146908_();
        wall.m_6518_(level, level.m_6436_(wall.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        // Spawn finalization may change the rotation; restore it.
        wall.m_146922_(yaw);
        if (wall.m_213877_() || !level.m_7967_(wall)) {
            return false;
        }
        AxisCombatStream stream = stream(wall);
        // The new stream first observes the plan, then emits it, and the resulting revision is
        // saved to the tag.
        stream.observe(plan(wall));
        stream.emit(plan(wall));
        saveRevision(wall, stream);
        return true;
    }

    /**
     * Returns the unit normal of the Direction chosen for this yaw, as a Vec3.
     */
    static Vec3 cardinalForward(final float yaw) {
        return Vec3.m_82528_(Direction.m_122364_(yaw).m_122436_());
    }

    /**
     * Uses the same atan2 formula as castBoss, so a stored cardinal vector comes back unchanged.
     */
    static Vec3 forward(final CompoundTag data) {
        float yaw = (float) Math.toDegrees(Math.atan2(-data.m_128459_("ForwardX"), data.m_128459_("ForwardZ")));
        return cardinalForward(yaw);
    }

    /**
     * The stream is seeded from the stored Revision, so a wall reloaded from disk continues its
     * numbering. It covers the wall's bounding box grown by 2.0.
     */
    private static AxisCombatStream stream(final AbstractMonolith wall) {
        return STREAMS.computeIfAbsent(wall.m_20148_(), id -> {
            CompoundTag data = wall.getPersistentData().m_128469_(TAG);
            return new AxisCombatStream((ServerLevel) wall.m_9236_(), data.m_128342_("Cast"), id,
                    wall.m_20191_().m_82400_(2.0D),
                    data.m_128454_("Revision"));
        });
    }

    /**
     * Rebuilt from the tag on every call, with a missing State read as DEPLOYING. Non-clamp panels
     * move from the flat pose to standing at shieldTime = start + 6; clamp panels stay standing
     * from start.
     */
    private static AxisCombatData.BarrierPlan plan(final AbstractMonolith wall) {
        CompoundTag data = wall.getPersistentData().m_128469_(TAG);
        long start = data.m_128454_("Start");
        long shieldTime = start + 6L;
        long end = data.m_128454_("End");
        Vec3 forward = forward(data);
        Vec3 center = wall.m_20182_();
        boolean clamp = data.m_128471_("Clamp");
        AxisCombatData.WallState state = AxisCombatData.WallState.valueOf(
                data.m_128441_("State") ? data.m_128461_("State") : AxisCombatData.WallState.DEPLOYING.name());
        List<AxisCombatData.WallPanel> panels = new ArrayList<>();
        AxisCombatData.Pose standing = new AxisCombatData.Pose(Vec3.f_82478_, 0.0F, 0.0F, 0.0F, 1.0F);
        AxisCombatData.Pose flat = new AxisCombatData.Pose(
                Vec3.f_82478_, 0.70710677F, 0.0F, 0.0F, 0.70710677F);
        if (clamp) {
            panels.add(new AxisCombatData.WallPanel(AxisCombatData.PanelRole.MAIN,
                    List.of(new AxisCombatData.EntityRef(wall.m_19879_(), wall.m_20148_())),
                    List.of(wall.m_20191_()), center, standing, standing,
                    start, end, AxisCombatData.WallState.DEPLOYING, start));
        } else {
            panels.add(new AxisCombatData.WallPanel(
                    AxisCombatData.PanelRole.valueOf(data.m_128461_("Role")),
                    List.of(new AxisCombatData.EntityRef(wall.m_19879_(), wall.m_20148_())),
                    List.of(wall.m_20191_()), center, flat, standing, shieldTime, end, state,
                    data.m_128441_("StateTick") ? data.m_128454_("StateTick") : start));
        }
        return new AxisCombatData.BarrierPlan(clamp, forward, start, panels, center, shieldTime,
                start + 16L, end, 0.0D);
    }

    /**
     * The order matters: observe first, then invalid owner, clamp, folding, expiry, waiting,
     * rising and blocking. Each terminal branch returns before later steps can re-enable blocking.
     */
    public static void tick(final AbstractMonolith wall) {
        if (!(wall.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = wall.getPersistentData().m_128469_(TAG);
        ((AxisBarrierCarrier) wall).axis$markBarrier();
        AxisCombatStream stream = stream(wall);
        long now = level.m_46467_();
        long start = data.m_128454_("Start");
        long end = data.m_128454_("End");
        LivingEntity owner = wall.getTrueOwner();
        stream.observe(plan(wall));
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != level || !wall.m_6084_()) {
            finish(wall, AxisCombatData.Reason.OWNER_INVALID);
            return;
        }
        if (data.m_128471_("Clamp")) {
            finish(wall, AxisCombatData.Reason.REMOVED);
            return;
        }
        if (AxisCombatData.WallState.FOLDING.name().equals(data.m_128461_("State"))) {
            tickDescent(wall, data, stream);
            return;
        }
        if (now >= end) {
            // More than one tick late counts as unloaded expiry: with end 1000, now 1001 gives
            // EXPIRED and 1002 gives EXPIRED_UNLOADED.
            beginDescent(wall, data, stream, now > end + 1L ? AxisCombatData.Reason.EXPIRED_UNLOADED
                    : AxisCombatData.Reason.EXPIRED);
            return;
        }
        if (now < start) {
            // Delayed panels are held at age 0 and non-blocking until their start tick.
            wall.setAge(0);
            ((AxisBarrierCarrier) wall).axis$setBlocking(false);
            saveRevision(wall, stream);
            return;
        }
        // Age rises 6 per tick to a cap of 60, so the blocking threshold of 48 is reached on the
        // 8th active tick.
        if (wall.getAge() < 60) {
            wall.setAge(Math.min(60,
                    wall.getAge() + 6));
        }
        // Start blocking once the wall has risen far enough.
        if (wall.getAge() >= 48
                && (!data.m_128471_("Enabled") || !((AxisBarrierCarrier) wall).axis$isBlocking())) {
            // Runs again whenever the carrier flag is false, such as after join() clears it on
            // reload, so BLOCKING is re-emitted and the flag restored.
            data.m_128379_("Enabled", true);
            data.m_128359_("State", AxisCombatData.WallState.BLOCKING.name());
            data.m_128356_("StateTick", now);
            ((AxisBarrierCarrier) wall).axis$setBlocking(true);
            stream.emit(new AxisCombatData.BarrierState(
                    AxisCombatData.PanelRole.valueOf(data.m_128461_("Role")),
                    AxisCombatData.WallState.BLOCKING, now, true));
        } else {
            ((AxisBarrierCarrier) wall).axis$setBlocking(data.m_128471_("Enabled"));
        }
        // Saves the stream's revision into the tag after every active tick.
        saveRevision(wall, stream);
        // Engagement is scanned only on game ticks divisible by 5.
        if (wall instanceof TotemicWall activeWall && now % 5L == 0L) {
            AxisBarrierEngagement.scan(activeWall);
        }
    }

    /**
     * Releases engagement and records the reason for finish. The next tick() call sees FOLDING and
     * hands the wall to tickDescent.
     */
    private static void beginDescent(final AbstractMonolith wall, final CompoundTag data,
            final AxisCombatStream stream, final AxisCombatData.Reason reason) {
        AxisBarrierEngagement.releaseWall(wall);
        long now = wall.m_9236_().m_46467_();
        data.m_128359_("State", AxisCombatData.WallState.FOLDING.name());
        data.m_128356_("StateTick", now);
        data.m_128359_("EndReason", reason.name());
        data.m_128379_("Enabled", false);
        wall.setActivate(true);
        ((AxisBarrierCarrier) wall).axis$setBlocking(false);
        stream.emit(new AxisCombatData.BarrierState(AxisCombatData.PanelRole.valueOf(data.m_128461_("Role")),
                AxisCombatData.WallState.FOLDING, now, false));
        wall.m_5496_(ModSounds.WALL_DISAPPEAR.get(), 2.0F, 1.0F);
        saveRevision(wall, stream);
    }

    /**
     * Each call removes DESCENT_SPEED age; at 0 the wall finishes with the stored reason, or
     * EXPIRED if that name is not a valid Reason.
     */
    private static void tickDescent(final AbstractMonolith wall, final CompoundTag data,
            final AxisCombatStream stream) {
        wall.setActivate(true);
        ((AxisBarrierCarrier) wall).axis$setBlocking(false);
        wall.setAge(descendingAge(wall.getAge()));
        if (wall.getAge() <= 0) {
            AxisCombatData.Reason reason;
            try {
                reason = AxisCombatData.Reason.valueOf(data.m_128461_("EndReason"));
            } catch (IllegalArgumentException ignored) {
                reason = AxisCombatData.Reason.EXPIRED;
            }
            finish(wall, reason);
        } else {
            saveRevision(wall, stream);
        }
    }

    /**
     * Clamped at 0, so 3 becomes 0 rather than -2.
     */
    static int descendingAge(final int age) {
        return Math.max(0, age - DESCENT_SPEED);
    }

    /**
     * Keeps the tag in step with the stream so a stream rebuilt after reload resumes from the same
     * revision.
     */
    private static void saveRevision(final AbstractMonolith wall, final AxisCombatStream stream) {
        wall.getPersistentData().m_128469_(TAG).m_128356_("Revision", stream.revision());
    }

    /**
     * Also used for rollback and dismissal. A stream is updated only if one exists, and the
     * STREAMS entry itself is removed later by leave().
     */
    public static void finish(final AbstractMonolith wall, final AxisCombatData.Reason reason) {
        AxisBarrierEngagement.releaseWall(wall);
        ((AxisBarrierCarrier) wall).axis$setBlocking(false);
        AxisCombatStream stream = STREAMS.get(wall.m_20148_());
        if (stream != null) {
            CompoundTag data = wall.getPersistentData().m_128469_(TAG);
            if (!data.m_128471_("Clamp")) {
                stream.emit(new AxisCombatData.BarrierState(
                        AxisCombatData.PanelRole.valueOf(data.m_128461_("Role")),
                        AxisCombatData.WallState.FOLDING, wall.m_9236_().m_46467_(), false));
            }
            stream.end(reason, true, false, 0L);
            saveRevision(wall, stream);
        }
        wall.m_146870_();
    }

    /**
     * Matching walls are collected first and finished afterwards, so the level's entity iteration
     * is not disturbed by removals.
     */
    public static void dismissOwned(final ServerLevel level, final UUID ownerId) {
        List<TotemicWall> owned = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof TotemicWall wall
                    && wall.getPersistentData().m_128441_(TAG) && ownerId.equals(wall.getOwnerId())) {
                owned.add(wall);
            }
        }
        for (TotemicWall wall : owned) {
            finish(wall, AxisCombatData.Reason.DISMISSED);
        }
    }

    @SubscribeEvent
    public static void leave(final EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        AxisBarrierEngagement.leave(event.getEntity());
        AxisCombatStream stream = STREAMS.remove(event.getEntity().m_20148_());
        if (stream != null) {
            boolean unloaded = event.getEntity().m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK;
            if (unloaded) {
                stream.trackingLost();
            } else {
                stream.end(AxisCombatData.Reason.REMOVED, false, false, 0L);
            }
        }
    }

    @SubscribeEvent
    public static void join(final EntityJoinLevelEvent event) {
        // Reloaded barrier walls are re-marked but start non-blocking; tick() restores blocking
        // once their age is at least 48.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof AbstractMonolith wall)
                || !wall.getPersistentData().m_128441_(TAG)
                || !(wall instanceof AxisBarrierCarrier carrier)) {
            return;
        }
        carrier.axis$markBarrier();
        carrier.axis$setBlocking(false);
    }

    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event) {
        STREAMS.clear();
        BOMB_QUEUE.clear();
        AxisBarrierEngagement.clear();
    }

    /**
     * dueTick is compared with the target level's game time, and owner is looked up by UUID in
     * that dimension.
     */
    private record ScheduledBomb(ResourceKey<Level> dimension, UUID owner, BlockPos center,
            int xOffset, int zOffset, int potency, long dueTick) {
    }
}
