/*
 * Places barricade spells on the server, either as a ring of totemic wall entities around the
 * caster or, when the caster sneaks, as a staggered field of totemic bombs around a visible aimed
 * point. cast picks the mode and applies the cooldown. Arc walls get a persistent compound under
 * TAG, are spawned through add, and are then driven by tick through waiting, rising, blocking and
 * descending until finish discards them. Each wall has an AxisCombatStream in STREAMS that
 * receives its plan and state changes until leave removes it. Bombs wait in BOMB_QUEUE until
 * serverTick spawns them on their due tick, and stopped clears both static collections.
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
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.BarrierPlan;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.BarrierState;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.EntityRef;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.PanelRole;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.Pose;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.Reason;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.WallPanel;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.WallState;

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
     * Key of the compound in each wall's persistent data that holds its cast id, role, timing,
     * facing, state, potency and revision.
     */
    public static final String TAG = "AxisBarrier";
    /**
     * Persistent-data flag set on bombs spawned by this service; prepareChainExplosion acts only
     * on bombs that carry it.
     */
    public static final String CHAIN_BOMB_TAG = "AxisChainBomb";
    /** Age lost per tick while the wall descends. */
    static final int DESCENT_SPEED = 5;
    /**
     * One stream per wall, keyed by the wall entity's UUID; stream creates it on first use, and
     * only leave or stopped removes it.
     */
    private static final Map<UUID, AxisCombatStream> STREAMS = new HashMap<>();
    /**
     * Bombs waiting for their due tick; an entry is removed once it has been handled or once its
     * dimension is gone.
     */
    private static final List<ScheduledBomb> BOMB_QUEUE = new ArrayList<>();

    private AxisBarricadeService() {
    }

    public static boolean cast(BarricadeSpell spell, ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat stats) {
        // Refuses the cast once more than 216 streams exist, which leaves room for the up to 40
        // walls one arc can add.
        if (STREAMS.size() + 40 > 256) return false;
        int range = stats.getRange();
        int duration = stats.getDuration();
        int potency = stats.getPotency();
        // The spell radius is truncated to a whole number and kept non-negative; each point of it
        // widens the ring by half a block.
        int arc = Math.max(0, (int) stats.getRadius());
        if (WandUtil.enchantedFocus(caster)) {
            range += WandUtil.getRangeLevel(caster);
            potency += WandUtil.getPotencyLevel(caster);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster);
        }
        boolean sneaking = spell.isShifting(caster);
        LivingEntity targetEntity = spell.getTarget(caster, range);
        HitResult hit = spell.rayTrace(level, caster, range, 3.0D);
        // An entity target takes priority over the block hit; a miss, or a hit that is not a
        // block, leaves no point.
        Vec3 desired = targetEntity != null ? targetEntity.position()
                : hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : null;
        // Sneaking places bombs at the aimed point, so without such a point there is nothing to
        // place.
        if (sneaking && desired == null) return false;
        // For a sneaking cast the ground must also be in the caster's line of sight, tested half a
        // block above it; an arc cast only needs ground under the caster.
        Vec3 ground = AxisCombatGeometry.ground(level, sneaking ? desired : caster.position());
        if (ground == null || sneaking
                && !AxisCombatGeometry.visible(level, caster, caster.getEyePosition(), ground.add(0, 0.5, 0))) {
            return false;
        }
        // The caster's yaw snaps to one of the four horizontal directions, so the arc always opens
        // along a block axis.
        Direction facing = Direction.fromYRot(caster.getYRot());
        Vec3 forward = Vec3.atLowerCornerOf(facing.getNormal());
        UUID cast = UUID.randomUUID();
        long now = level.getGameTime();
        // No cooldown is charged when placement fails, because the cooldown below runs only after
        // a successful placement.
        boolean placed = sneaking
                ? spawnBombField(level, caster, ground, potency)
                : spawnArc(level, caster, cast, forward, now, duration, potency, arc);
        if (!placed) return false;
        if (caster instanceof Player player) {
            ItemStack focus = WandUtil.findFocus(caster);
            if (!focus.isEmpty()) {
                // Bomb fields cost 40 ticks more than the spell's default, and the total is scaled
                // by the discount and truncated; for example, a default of 100 with a 0.8 discount
                // gives 112 for bombs and 80 for an arc.
                int cooldown = Math.max(0, (int) ((spell.defaultSpellCooldown() + (sneaking ? 40 : 0))
                        * ModAttributes.getCooldownDiscount(caster)));
                SEHelper.addCooldown(player, focus.getItem(), cooldown);
                SEHelper.sendSEUpdatePacket(player);
            }
        }
        return true;
    }

    private static boolean spawnArc(ServerLevel level, LivingEntity caster, UUID cast, Vec3 forward,
            long now, int duration, int potency, int arc) {
        // The ring is centred on the ground below the caster, looked up again here rather than
        // taken from cast.
        Vec3 center = AxisCombatGeometry.ground(level, caster.position());
        if (center == null) return false;
        // Radius 5 grows by half a block per arc point; for example, arc 4 gives 7.
        double radius = 5.0 + arc * 0.5D;
        int totalSegments = continuousArcSegments(radius);
        List<Vec3> slots = new ArrayList<>(totalSegments);
        List<Vec3> relativeSlots = arcOffsets(forward, radius, totalSegments);
        // Lifetime is 300 ticks plus 60 per duration point, capped at 600, so duration 0 gives 300
        // and duration 5 or more gives 600.
        long lifetime = Math.min(600, 300 + 60L * Math.max(0, duration));
        for (int i = 0; i < relativeSlots.size(); i++) {
            Vec3 slot = wallCandidate(level, center.add(relativeSlots.get(i)));
            if (slot != null) slots.add(slot);
        }
        // At least three quarters of the segments, and never fewer than 8, must find usable
        // ground; for example, 29 segments need 21 slots. A sparser ring is refused.
        if (slots.size() < Math.max(8, totalSegments * 3 / 4)) return false;
        long endTick = now + lifetime;
        List<TotemicWall> accepted = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            TotemicWall wall = ModEntityType.TOTEMIC_WALL.get().create(level);
            if (wall == null) continue;
            // This is the distance from the middle slot in slot order: middle walls start at once
            // and outer ones up to two ticks later. For example, with 29 slots, slot 0 is 14 away,
            // so it starts 2 ticks late.
            int center_distance = Math.abs(i - (slots.size() - 1) / 2);
            long start = now + Math.min(2, center_distance / 5);
            prepare(wall, caster, slots.get(i), cast, forward, PanelRole.MAIN, false, start, endTick);
            fortify(wall, potency);
            // Yaw is the atan2 of the wall's x and z offsets from the centre, so each wall's
            // rotation follows its place around the ring.
            wall.setYRot((float) Math.toDegrees(Math.atan2(slots.get(i).x - center.x, slots.get(i).z - center.z)));
            if (add(level, wall)) {
                accepted.add(wall);
            }
        }
        // Walls can still be lost when they are created or added. If too few remain, every
        // accepted wall is finished, so a failed cast leaves no walls behind.
        if (accepted.size() < Math.max(8, totalSegments * 3 / 4)) {
            for (TotemicWall wall : accepted) finish(wall, Reason.REMOVED);
            return false;
        }
        return true;
    }

    /** Offsets spread evenly over a 270-degree arc centred on the forward direction. */
    static List<Vec3> arcOffsets(Vec3 forward, double radius, int segments) {
        if (segments < 2) throw new IllegalArgumentException("At least two barrier segments required");
        // Right is forward turned a quarter turn about the vertical; for example, forward (0,0,1)
        // gives right (1,0,0).
        Vec3 right = new Vec3(forward.z, 0, -forward.x);
        List<Vec3> result = new ArrayList<>(segments);
        for (int i = 0; i < segments; i++) {
            // Angles run from -135 to +135 degrees, so the first and last segments sit on the arc
            // ends and the 90 degrees behind stay open. The division by segments - 1 is why at
            // least two segments are required.
            double degrees = -135.0D + 270.0D * i / (segments - 1);
            double radians = Math.toRadians(degrees);
            result.add(forward.scale(Math.cos(radians) * radius)
                    .add(right.scale(Math.sin(radians) * radius)));
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(result);
    }

    /** Enough segments that neighbours along the arc stay at most 0.86 blocks apart, kept between 12 and 40. */
    static int continuousArcSegments(double radius) {
        // Arc length is 3π/2 times the radius, and the +1 turns gaps into posts; for example,
        // radius 5 gives ceil(23.56 / 0.86) = 28 gaps, so 29 segments.
        double radians = Math.toRadians(270.0D);
        int chains = (int) Math.ceil(radians * radius / 0.86);
        // The floor of 12 also meets arcOffsets' need for at least two segments; the cap of 40
        // applies from a radius of about 7.2.
        return Math.min(40, Math.max(12, chains + 1));
    }

    private static Vec3 wallCandidate(ServerLevel level, Vec3 horizontal) {
        Vec3 ground = AxisCombatGeometry.ground(level, horizontal);
        if (ground == null) return null;
        // A block-wide column 3.1 blocks tall above the ground point must lie in loaded chunks, or
        // the slot is skipped.
        AABB collision = new AABB(
                ground.x - 0.5, ground.y, ground.z - 0.5, ground.x + 0.5, ground.y + 3.1, ground.z + 0.5);
        if (!AxisCombatGeometry.loaded(level, collision)) return null;
        return ground;
    }

    private static boolean spawnBombField(ServerLevel level, LivingEntity caster, Vec3 center, int potency) {
        BlockPos target = BlockPos.containing(center);
        // A random sign picks which side the two outer diagonal bombs fall on.
        int side = level.random.nextBoolean() ? 1 : -1;
        // Four cells sit two blocks out on each axis, plus two diagonal cells three blocks out;
        // for example, with side 1 the diagonals are (3,3) and (-3,3), both on the positive z
        // side.
        int[][] cells = {{-2, 0}, {0, -2}, {2, 0}, {0, 2}, {3 * side, 3 * side}, {-3 * side, 3 * side}};
        long now = level.getGameTime();
        for (int i = 0; i < cells.length; i++)
            BOMB_QUEUE.add(new ScheduledBomb(level.dimension(), caster.getUUID(), target,
                    cells[i][0], cells[i][1], potency, now + i));
        // This only queues the bombs, so it always reports success; owner and dimension are
        // checked later, when each bomb is due.
        return true;
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase.
        if (event.phase != TickEvent.Phase.END || BOMB_QUEUE.isEmpty()) return;
        Iterator<ScheduledBomb> iterator = BOMB_QUEUE.iterator();
        while (iterator.hasNext()) {
            ScheduledBomb scheduled = iterator.next();
            ServerLevel level = event.getServer().getLevel(scheduled.dimension());
            // A dimension that no longer resolves can never serve this entry, so the entry is
            // dropped.
            if (level == null) {
                iterator.remove();
                continue;
            }
            // Each entry is compared against the game time of its own dimension.
            if (level.getGameTime() < scheduled.dueTick()) continue;
            // A dead or unloaded owner drops the bomb without spawning it.
            if (level.getEntity(scheduled.owner()) instanceof LivingEntity owner && owner.isAlive()) {
                spawnNativeBomb(level, owner, scheduled);
            }
            iterator.remove();
        }
    }

    private static void spawnNativeBomb(ServerLevel level, LivingEntity owner, ScheduledBomb scheduled) {
        // The bomb cell is one block above the target block, shifted by the cell offset.
        BlockPos position = scheduled.center().offset(scheduled.xOffset(), 1, scheduled.zOffset());
        // A search box 2 by 4 by 2 blocks around the centre of that cell.
        AABB area = new AABB(Vec3.atCenterOf(position),
                Vec3.atCenterOf(position)).inflate(1.0D, 2.0D, 1.0D);
        // Bombs already present are recorded first, so only the bombs this summon adds get the
        // chain flag.
        Set<UUID> existing = new HashSet<>();
        for (TotemicBomb bomb : level.getEntitiesOfClass(TotemicBomb.class, area)) {
            existing.add(bomb.getUUID());
        }
        WandUtil.summonMonolith(owner, scheduled.center(), ModEntityType.TOTEMIC_BOMB.get(),
                scheduled.xOffset(), scheduled.zOffset(), scheduled.potency());
        for (TotemicBomb bomb : level.getEntitiesOfClass(TotemicBomb.class, area)) {
            // New bombs are also filtered by owner, so another caster's bomb that appears here is
            // not tagged.
            if (!existing.contains(bomb.getUUID()) && owner.getUUID().equals(bomb.getOwnerId()))
                bomb.getPersistentData().putBoolean(CHAIN_BOMB_TAG, true);
        }
    }

    /** Clears hurt immunity of enemies in blast range so each chained bomb can damage them. */
    public static void prepareChainExplosion(TotemicBomb bomb) {
        LivingEntity owner = bomb.getTrueOwner();
        // Untagged bombs, and tagged bombs whose owner cannot be resolved, explode without any
        // reset.
        if (!bomb.getPersistentData().getBoolean(CHAIN_BOMB_TAG) || owner == null) return;
        for (Entity entity : SpellExplosion.explosionRangeEntities(
                bomb.level(), bomb, bomb.getX(), bomb.getY(), bomb.getZ(), bomb.getExplosionPower())) {
            // Only the owner's enemies, as judged by AxisCombatGeometry.enemy, have their hurt
            // cooldown cleared; everyone else keeps theirs.
            if (entity instanceof LivingEntity target && AxisCombatGeometry.enemy(owner, target)) {
                target.invulnerableTime = 0;
            }
        }
    }

    /**
     * Writes a barrier entity's spawn-time state: owner, position, no gravity, age 0 and inactive.
     * It also stores the TAG compound that plan, tick and finish read back, with the revision
     * starting at 1 and the carrier marked but not blocking.
     */
    private static void prepare(AbstractMonolith entity, LivingEntity caster, Vec3 position, UUID cast,
            Vec3 forward, PanelRole role, boolean clamp, long start, long end) {
        entity.setTrueOwner(caster);
        entity.setPos(position);
        entity.setNoGravity(true);
        entity.setAge(0);
        entity.setActivate(false);
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Cast", cast);
        tag.putString("Role", role.name());
        tag.putBoolean("Clamp", clamp);
        tag.putLong("Start", start);
        tag.putLong("End", end);
        tag.putDouble("ForwardX", forward.x);
        tag.putDouble("ForwardZ", forward.z);
        tag.putLong("Revision", 1);
        entity.getPersistentData().put(TAG, tag);
        ((AxisBarrierCarrier) entity).axis$markBarrier();
        ((AxisBarrierCarrier) entity).axis$setBlocking(false);
    }

    /** Stores the potency and scales the wall's health and armor with it, then heals it to full. */
    private static void fortify(TotemicWall wall, int potency) {
        // This write reaches the wall only because prepare already stored the TAG compound;
        // getCompound returns a fresh detached tag when the key is missing, so the potency would
        // be lost if this ran first.
        wall.getPersistentData().getCompound(TAG).putInt("Potency", Math.max(0, potency));
        var health = wall.getAttribute(Attributes.MAX_HEALTH);
        var armor = wall.getAttribute(Attributes.ARMOR);
        // Potency 3 gives 96 health and 15 armor; negative potency counts as 0, giving 60 and 12.
        if (health != null) health.setBaseValue(60 + Math.max(0, potency) * 12L);
        if (armor != null) armor.setBaseValue(12 + Math.max(0, potency));
        wall.setHealth(wall.getMaxHealth());
    }

    private static boolean add(ServerLevel level, AbstractMonolith entity) {
        // Spawn finalisation runs before the entity is added. If the entity is removed during it,
        // or the level rejects it, add reports failure and no stream is created.
        entity.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.MOB_SUMMONED, null, null);
        if (entity.isRemoved() || !level.addFreshEntity(entity)) return false;
        // The new stream receives the initial plan both as an observation and as an emitted plan,
        // then its revision is written back so a reload resumes from it.
        AxisCombatStream stream = stream(entity);
        stream.observe(plan(entity));
        stream.emit(plan(entity));
        saveRevision(entity, stream);
        return true;
    }

    private static Vec3 forward(CompoundTag tag) {
        return new Vec3(tag.getDouble("ForwardX"), 0, tag.getDouble("ForwardZ"));
    }

    private static AxisCombatStream stream(AbstractMonolith entity) {
        // Created on first use with the cast id and revision from TAG, plus a tracking box two
        // blocks wider than the entity's bounds at that moment; later calls reuse the same stream.
        return STREAMS.computeIfAbsent(entity.getUUID(), id -> {
            CompoundTag tag = entity.getPersistentData().getCompound(TAG);
            return new AxisCombatStream((ServerLevel) entity.level(), tag.getUUID("Cast"),
                    id, entity.getBoundingBox().inflate(2.0), tag.getLong("Revision"));
        });
    }

    private static BarrierPlan plan(AbstractMonolith entity) {
        CompoundTag tag = entity.getPersistentData().getCompound(TAG);
        long start = tag.getLong("Start"), end = tag.getLong("End");
        Vec3 forward = forward(tag), center = entity.position();
        boolean clamp = tag.getBoolean("Clamp");
        // A wall with no stored state is treated as DEPLOYING.
        WallState state = WallState.valueOf(tag.contains("State") ? tag.getString("State") : WallState.DEPLOYING.name());
        List<WallPanel> panels = new ArrayList<>();
        Pose folded = new Pose(Vec3.ZERO, 0.70710677F, 0, 0, 0.70710677F), raised = new Pose(Vec3.ZERO, 0, 0, 0, 1);
        // A clamp wall gets a single panel that is already raised and deploying from start. An
        // ordinary wall goes from folded to raised starting at start + 6 and carries its stored
        // state and state tick, which defaults to start.
        if (clamp) {
            panels.add(new WallPanel(PanelRole.MAIN,
                    List.of(new EntityRef(entity.getId(), entity.getUUID())), List.of(entity.getBoundingBox()),
                    center, raised, raised, start, end, WallState.DEPLOYING, start));
        } else {
            panels.add(new WallPanel(PanelRole.valueOf(tag.getString("Role")),
                    List.of(new EntityRef(entity.getId(), entity.getUUID())), List.of(entity.getBoundingBox()),
                    center, folded, raised, start + 6, end, state,
                    tag.contains("StateTick") ? tag.getLong("StateTick") : start));
        }
        // The plan's phase ticks are start + 6 and start + 16, along with end; the trailing value
        // is 0.
        return new BarrierPlan(clamp, forward, start, panels, center, start + 6, start + 16, end, 0.0D);
    }

    public static void tick(AbstractMonolith entity) {
        // Nothing happens on the client.
        if (!(entity.level() instanceof ServerLevel level)) return;
        CompoundTag tag = entity.getPersistentData().getCompound(TAG);
        ((AxisBarrierCarrier) entity).axis$markBarrier();
        AxisCombatStream stream = stream(entity);
        long time = level.getGameTime();
        long start = tag.getLong("Start"), end = tag.getLong("End");
        LivingEntity owner = entity.getTrueOwner();
        // The stream sees the current plan before any exit below, so even a wall about to be
        // finished is observed once more.
        stream.observe(plan(entity));
        // Ownership is checked first, so a missing, dead or other-dimension owner removes the wall
        // outright, even during descent, with no sinking.
        if (owner == null || !owner.isAlive() || owner.level() != level || !entity.isAlive()) {
            finish(entity, Reason.OWNER_INVALID);
            return;
        }
        // A clamp wall is removed the first time it reaches here.
        if (tag.getBoolean("Clamp")) {
            finish(entity, Reason.REMOVED);
            return;
        }
        // Once descending, the wall only keeps sinking; the expiry and blocking logic below is
        // skipped.
        if ("FOLDING".equals(tag.getString("State"))) {
            tickDescent(entity, tag, stream);
            return;
        }
        if (time >= end) {
            // Reaching end on that tick or the one after counts as ordinary expiry; any later tick
            // is reported as EXPIRED_UNLOADED.
            beginDescent(entity, tag, stream, time > end + 1 ? Reason.EXPIRED_UNLOADED : Reason.EXPIRED);
            return;
        }
        if (time < start) {
            // Walls staggered to start later stay at age 0 and do not block while they wait.
            entity.setAge(0);
            ((AxisBarrierCarrier) entity).axis$setBlocking(false);
            saveRevision(entity, stream);
            return;
        }
        // Age rises 6 per tick up to 60, reaching the blocking threshold of 48 on the eighth
        // active tick and full height on the tenth.
        if (entity.getAge() < 60) entity.setAge(Math.min(60, entity.getAge() + 6));
        boolean ready = entity.getAge() >= 48;
        // Blocking turns on the first time the wall is ready, and again whenever the carrier flag
        // has been cleared, such as by join. Each time, a BLOCKING state is emitted with the
        // current tick; otherwise the carrier just mirrors Enabled.
        if (ready && (!tag.getBoolean("Enabled") || !((AxisBarrierCarrier) entity).axis$isBlocking())) {
            tag.putBoolean("Enabled", true);
            tag.putString("State", WallState.BLOCKING.name());
            tag.putLong("StateTick", time);
            ((AxisBarrierCarrier) entity).axis$setBlocking(true);
            stream.emit(new BarrierState(PanelRole.valueOf(tag.getString("Role")), WallState.BLOCKING, time, true));
        } else {
            ((AxisBarrierCarrier) entity).axis$setBlocking(tag.getBoolean("Enabled"));
        }
        // The stream's revision is saved on every path that keeps the wall alive.
        saveRevision(entity, stream);
    }

    /** Stops blocking at once and lets the wall sink before it is removed. */
    private static void beginDescent(AbstractMonolith entity, CompoundTag tag, AxisCombatStream stream,
                                     Reason reason) {
        long time = entity.level().getGameTime();
        // The FOLDING state routes later ticks to tickDescent, and the stored reason is what
        // tickDescent passes to finish.
        tag.putString("State", WallState.FOLDING.name());
        tag.putLong("StateTick", time);
        tag.putString("EndReason", reason.name());
        tag.putBoolean("Enabled", false);
        entity.setActivate(true);
        ((AxisBarrierCarrier) entity).axis$setBlocking(false);
        stream.emit(new BarrierState(PanelRole.valueOf(tag.getString("Role")), WallState.FOLDING, time, false));
        entity.playSound(ModSounds.WALL_DISAPPEAR.get(), 2.0F, 1.0F);
        saveRevision(entity, stream);
    }

    private static void tickDescent(AbstractMonolith entity, CompoundTag tag, AxisCombatStream stream) {
        entity.setActivate(true);
        ((AxisBarrierCarrier) entity).axis$setBlocking(false);
        // Age drops 5 per tick, so a fully raised wall at 60 sinks in 12 ticks before it is
        // finished.
        entity.setAge(descendingAge(entity.getAge()));
        if (entity.getAge() <= 0) {
            Reason reason;
            try {
                reason = Reason.valueOf(tag.getString("EndReason"));
            } catch (IllegalArgumentException invalid) {
                reason = Reason.EXPIRED;
            }
            finish(entity, reason);
        } else {
            saveRevision(entity, stream);
        }
    }

    /** Lowers the age by DESCENT_SPEED, never below zero. */
    static int descendingAge(int age) {
        return Math.max(0, age - DESCENT_SPEED);
    }

    private static void saveRevision(AbstractMonolith entity, AxisCombatStream stream) {
        // Relies on TAG already being stored; otherwise the revision would go into a detached tag.
        entity.getPersistentData().getCompound(TAG).putLong("Revision", stream.revision());
    }

    public static void finish(AbstractMonolith entity, Reason reason) {
        ((AxisBarrierCarrier) entity).axis$setBlocking(false);
        // A wall without a stream is still discarded, but nothing is emitted.
        AxisCombatStream stream = STREAMS.get(entity.getUUID());
        if (stream != null) {
            CompoundTag tag = entity.getPersistentData().getCompound(TAG);
            // Clamp walls end without a FOLDING state; other walls report FOLDING, not blocking,
            // before their stream ends.
            if (!tag.getBoolean("Clamp")) {
                stream.emit(new BarrierState(PanelRole.valueOf(tag.getString("Role")),
                        WallState.FOLDING, entity.level().getGameTime(), false));
            }
            // The stream stays in STREAMS after this; leave removes it once the discarded entity
            // leaves the level.
            stream.end(reason, true, false, 0);
            saveRevision(entity, stream);
        }
        entity.discard();
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Every leaving entity is checked, but only walls have a stream to remove.
        AxisCombatStream stream = STREAMS.remove(event.getEntity().getUUID());
        if (stream == null) return;
        // A chunk unload only loses tracking, so stream can rebuild from TAG when the wall loads
        // again; any other removal ends the stream as REMOVED.
        boolean unloaded = event.getEntity().getRemovalReason() == Entity.RemovalReason.UNLOADED_TO_CHUNK;
        if (unloaded) stream.trackingLost();
        else stream.end(Reason.REMOVED, false, false, 0);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // A wall that loads with TAG data is marked again but starts not blocking; tick turns
        // blocking back on once the wall is ready.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof AbstractMonolith wall
                && wall.getPersistentData().contains(TAG) && wall instanceof AxisBarrierCarrier carrier) {
            carrier.axis$markBarrier();
            carrier.axis$setBlocking(false);
        }
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        // Clears the static state so nothing from a stopped server carries over into the next one
        // started in the same process.
        STREAMS.clear();
        BOMB_QUEUE.clear();
    }

    /**
     * A bomb waiting in BOMB_QUEUE, holding its dimension, owner, target block, cell offset,
     * potency and due game tick.
     */
    private record ScheduledBomb(ResourceKey<Level> dimension, UUID owner, BlockPos center,
                                 int xOffset, int zOffset,
                                 int potency, long dueTick) {
    }
}
