/*
 * Summons groups of ministrosities in three timed batches, either from a player-style spell cast
 * through schedule or from a boss through scheduleBoss, and reports each step to an
 * AxisCombatStream. Both paths add a Cast to the shared CASTS list. On the end phase of each
 * server tick, tick works out each cast's age, spawns any batches that are due and ends the cast
 * once it is complete. Summons made for bosses are tracked per owner in BOSS_SUMMONS, which gates
 * new boss casts and lets owners dismiss their summons. Both tables are cleared when the server
 * stops.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.ally.golem.RedstoneMinistrosity;
import com.Polarice3.Goety.common.entities.ally.golem.StoneMinistrosity;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.MinistrousSpell;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.utils.goety.AxisFormationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisMinistrousRecruit {
    /**
     * These are ticks after the cast start, paired by index with BATCH_COUNTS. The counts 3 + 3 +
     * 4 add up to the 10 that each RecruitPlan announces.
     */
    static final int[] BATCH_TICKS = {14, 30, 46};
    /**
     * This is the radius used by randomGround for player casts. Boss casts use the fixed rings
     * from bossSummonCandidates instead.
     */
    static final double SUMMON_RADIUS = 3.0;
    private static final int[] BATCH_COUNTS = {3, 3, 4};
    /**
     * This must not be below the last batch tick (46). Completion in tick also requires all three
     * batches to have fired.
     */
    static final int COMPLETE_TICK = 50;
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * Maps an owner UUID to the UUIDs of its boss summons. A present key, even with an empty list,
     * blocks canScheduleBoss and spawnBoss for that owner.
     */
    private static final Map<UUID, List<UUID>> BOSS_SUMMONS = new HashMap<>();

    private AxisMinistrousRecruit() {
    }

    /**
     * Applies the spell's commonResult once at scheduling, then queues the summons. Potency and
     * duration are fixed at this point from the stats and, with an enchanted focus, from the wand
     * levels. It always returns true.
     */
    public static boolean schedule(
        MinistrousSpell spell,
        ServerLevel level,
        LivingEntity caster,
        ItemStack staff,
        SpellStat stats
    ) {
        // If this caster already has a pending cast in this dimension, it returns true without
        // calling commonResult again or queueing a second cast.
        if (CASTS.stream().anyMatch(cast -> cast.owner.equals(caster.m_20148_()) && cast.dimension.equals(level.m_46472_()))) {
            return true;
        }
        spell.commonResult(level, caster);
        int potency = stats.getPotency();
        int duration = stats.getDuration();
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
            // The duration bonus is the enchantment level plus one, so a level-0 focus still adds
            // 1.
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster) + 1;
        }
        long start = level.m_46467_();
        Vec3 forward = AxisCombatGeometry.horizontal(caster.m_20154_());
        // The centre is the ground point 3.5 blocks ahead along the caster's horizontal facing.
        // When ground returns null, the caster's own position is used instead.
        Vec3 center = AxisCombatGeometry.ground(level, caster.m_20182_().m_82549_(forward.m_82490_(3.5)));
        if (center == null) {
            center = caster.m_20182_();
        }
        AxisCombatData.RecruitPlan plan = new AxisCombatData.RecruitPlan(center, forward,
            List.of(start + BATCH_TICKS[0], start + BATCH_TICKS[1], start + BATCH_TICKS[2]), 10);
        UUID id = UUID.randomUUID();
        // The bounds span 16 by 7 by 16 blocks around the centre, from 2 below to 5 above it. They
        // are passed to the stream with the cast id.
        AABB bounds = new AABB(
            center.f_82479_ - 8.0, center.f_82480_ - 2.0, center.f_82481_ - 8.0,
            center.f_82479_ + 8.0, center.f_82480_ + 5.0, center.f_82481_ + 8.0
        );
        // Passing a null target and a bossLifetime of 0 makes this a player cast: boss() is false
        // and bossSites is empty.
        Cast cast = new Cast(
            level.m_46472_(),
            caster.m_20148_(),
            spell,
            staff.m_41777_(),
            start,
            forward,
            potency,
            duration,
            plan,
            new AxisCombatStream(level, id, id, bounds, 1L),
            null,
            0
        );
        CASTS.add(cast);
        // The plan is given to the stream as soon as it is scheduled, and again on every tick in
        // tick.
        cast.stream.observe(plan);
        return true;
    }

    /**
     * The owner must be alive, in this level and active as a boss owner. It must have no
     * BOSS_SUMMONS entry and no pending cast in any dimension.
     */
    public static boolean canScheduleBoss(ServerLevel level, LivingEntity caster) {
        return level != null && caster != null && caster.m_6084_() && caster.m_9236_() == level
            && bossOwnerActive(caster) && !BOSS_SUMMONS.containsKey(caster.m_20148_())
            && CASTS.stream().noneMatch(cast -> cast.owner.equals(caster.m_20148_()));
    }

    /**
     * This is the boss version of schedule, and it has no spell cost. Unlike schedule, it returns
     * false when there is no ground at the origin instead of falling back. Potency 2 and duration
     * 1 are fixed.
     */
    public static boolean scheduleBoss(
        ServerLevel level,
        LivingEntity caster,
        LivingEntity target,
        Vec3 origin,
        Vec3 forward
    ) {
        // A null or non-finite vector, or a forward whose m_165925_ value is below 1e-8, is
        // refused before any state changes.
        if (!canScheduleBoss(level, caster) || !finite(origin) || !finite(forward)
            || forward.m_165925_() < 1.0e-8) {
            return false;
        }
        Vec3 center = AxisCombatGeometry.ground(level, origin);
        if (center == null) {
            return false;
        }
        long start = level.m_46467_();
        Vec3 direction = AxisCombatGeometry.horizontal(forward);
        AxisCombatData.RecruitPlan plan = new AxisCombatData.RecruitPlan(center, direction,
            List.of(start + BATCH_TICKS[0], start + BATCH_TICKS[1], start + BATCH_TICKS[2]), 10);
        UUID id = UUID.randomUUID();
        AABB bounds = new AABB(
            center.f_82479_ - 8.0, center.f_82480_ - 2.0, center.f_82481_ - 8.0,
            center.f_82479_ + 8.0, center.f_82480_ + 5.0, center.f_82481_ + 8.0
        );
        // A SageEntity always gets 12000. Other owners get twice the summon lifespan, clamped to
        // the range 80 to 600. For example, a lifespan of 500 gives 1000, which is clamped to 600,
        // and a lifespan of 30 gives 60, which is raised to 80.
        int lifetime = caster instanceof SageEntity
            ? 12000
            : Math.max(80, Math.min(600, MobUtil.getSummonLifespan(level) * 2));
        // The target is kept only if it is in the same level and counts as an enemy. Otherwise
        // spawnOneAt falls back to the caster's own target.
        UUID targetId = target != null && target.m_9236_() == level
            && AxisCombatGeometry.enemy(caster, target) ? target.m_20148_() : null;
        Cast cast = new Cast(
            level.m_46472_(),
            caster.m_20148_(),
            new MinistrousSpell(),
            ItemStack.f_41583_,
            start,
            direction,
            2,
            1,
            plan,
            new AxisCombatStream(level, id, id, bounds, 1L),
            targetId,
            lifetime
        );
        // Reserves an empty tracking list at once, so canScheduleBoss and spawnBoss refuse this
        // owner while the batches are pending. spawnOneAt fills the list as summons appear.
        BOSS_SUMMONS.put(caster.m_20148_(), new ArrayList<>(10));
        CASTS.add(cast);
        cast.stream.observe(plan);
        return true;
    }

    /**
     * Fails on null and on any NaN or infinite component.
     */
    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_)
            && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    /**
     * Spawns ten stone ministrosities at once in a 5 by 2 grid next to the caster and returns how
     * many were added to the level. The x offsets run -1.8, -0.9, 0, 0.9 and 1.8, and the z offset
     * is 1.0 for the first row and 2.1 for the second. For example, i = 7 gives x offset 0 and z
     * offset 2.1.
     */
    public static int spawnBoss(ServerLevel level, LivingEntity caster, LivingEntity target) {
        if (level == null || caster == null || !caster.m_6084_()) {
            return 0;
        }
        // An earlier spawnBoss, or a boss cast that is still pending, both leave an entry here, so
        // a second call does nothing.
        if (BOSS_SUMMONS.containsKey(caster.m_20148_())) {
            return 0;
        }
        List<UUID> spawned = new ArrayList<>(10);
        int lifetime = caster instanceof SageEntity
            ? 12000
            : Math.max(80, Math.min(600, MobUtil.getSummonLifespan(level) * 2));
        for (int i = 0; i < 10; i++) {
            StoneMinistrosity summoned = new StoneMinistrosity(
                ModEntityType.STONE_MINISTROSITY.get(), level
            );
            summoned.setTrueOwner(caster);
            summoned.m_7678_(caster.m_20185_() + ((i % 5) - 2) * 0.9,
                caster.m_20186_(), caster.m_20189_() + (i / 5) * 1.1 + 1.0,
                caster.m_146908_(), 0.0F);
            MobUtil.moveDownToGround(summoned);
            summoned.setLimitedLife(lifetime);
            summoned.m_21530_();
            summoned.m_6518_(
                level, level.m_6436_(caster.m_20183_()),
                MobSpawnType.MOB_SUMMONED, null, null
            );
            if (target != null && target.m_6084_()) {
                summoned.m_6710_(target);
            }
            // Only entities the level actually accepted are tracked.
            if (level.m_7967_(summoned)) {
                spawned.add(summoned.m_20148_());
            }
        }
        // With nothing spawned, no entry is stored, so the owner can try again.
        if (spawned.isEmpty()) {
            return 0;
        }
        BOSS_SUMMONS.put(caster.m_20148_(), spawned);
        return spawned.size();
    }

    /**
     * Cancels pending boss casts and forgets the tracked summons, but leaves the summoned entities
     * in the world.
     */
    public static void dismissBoss(UUID ownerId) {
        if (ownerId == null) return;
        cancelBossSchedule(ownerId);
        BOSS_SUMMONS.remove(ownerId);
    }

    /**
     * Also removes each tracked summon that can be found in the given level. Summons in other
     * levels are only forgotten.
     */
    public static void dismissBoss(ServerLevel level, UUID ownerId) {
        if (ownerId == null) return;
        cancelBossSchedule(ownerId);
        List<UUID> ids = BOSS_SUMMONS.remove(ownerId);
        if (ids == null || level == null) return;
        for (UUID id : ids) {
            Entity entity = level.m_8791_(id);
            if (entity != null) entity.m_146870_();
        }
    }

    /**
     * Ends and removes only this owner's boss casts, leaving its player casts running. The
     * BOSS_SUMMONS entry stays until dismissBoss or the cleanup in tick removes it.
     */
    public static void cancelBossSchedule(UUID ownerId) {
        if (ownerId == null) return;
        CASTS.removeIf(cast -> {
            if (cast.boss() && cast.owner.equals(ownerId)) {
                cast.stream.end(AxisCombatData.Reason.OWNER_INVALID, true, false, 0L);
                return true;
            }
            return false;
        });
    }

    /**
     * Returns false for a Mob whose m_21525_ flag is set, and for a SageEntity outside PHASE_ONE.
     * Every other living entity counts as active.
     */
    private static boolean bossOwnerActive(LivingEntity caster) {
        return !(caster instanceof Mob mob && mob.m_21525_())
            && !(caster instanceof SageEntity sage
                && sage.currentPhase() != SagePhase.PHASE_ONE);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // This runs once per server tick, on the end phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Iterator<Map.Entry<UUID, List<UUID>>> bossIterator = BOSS_SUMMONS.entrySet().iterator();
        while (bossIterator.hasNext()) {
            Map.Entry<UUID, List<UUID>> entry = bossIterator.next();
            // The owner's level is found by searching every server level for its UUID.
            ServerLevel ownerLevel = null;
            for (ServerLevel serverLevel : event.getServer().m_129785_()) {
                if (serverLevel.m_8791_(entry.getKey()) != null) { ownerLevel = serverLevel; break; }
            }
            LivingEntity owner = ownerLevel == null ? null
                : ownerLevel.m_8791_(entry.getKey()) instanceof LivingEntity living ? living : null;
            // If the owner is missing or dead, every tracked summon is removed and the entry is
            // dropped. When the owner's level is unknown, each id is looked up across all levels.
            if (owner == null || !owner.m_6084_()) {
                for (UUID id : entry.getValue()) {
                    if (ownerLevel != null) {
                        Entity entity = ownerLevel.m_8791_(id);
                        if (entity != null) entity.m_146870_();
                    } else {
                        for (ServerLevel candidate : event.getServer().m_129785_()) {
                            Entity entity = candidate.m_8791_(id);
                            if (entity != null) { entity.m_146870_(); break; }
                        }
                    }
                }
                bossIterator.remove();
                continue;
            }
            ServerLevel trackedLevel = ownerLevel;
            // Drops ids that can no longer be found in the owner's level.
            entry.getValue().removeIf(id -> trackedLevel.m_8791_(id) == null);
            // An empty list is removed only when no boss cast is pending, because scheduleBoss
            // reserves an empty list before any batch has spawned.
            if (entry.getValue().isEmpty()
                && CASTS.stream().noneMatch(cast -> cast.boss()
                    && cast.owner.equals(entry.getKey()))) {
                bossIterator.remove();
            }
        }
        Iterator<Cast> iterator = CASTS.iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            ServerLevel level = event.getServer().m_129880_(cast.dimension);
            // The cast ends with OWNER_INVALID if its level is gone, the owner is not a living
            // entity there or is dead, or a boss owner is no longer active.
            if (level == null || !(level.m_8791_(cast.owner) instanceof LivingEntity caster)
                || !caster.m_6084_() || (cast.boss() && !bossOwnerActive(caster))) {
                cast.stream.end(AxisCombatData.Reason.OWNER_INVALID, true, false, 0L);
                iterator.remove();
                continue;
            }
            long age = level.m_46467_() - cast.start;
            cast.stream.observe(cast.plan);
            // A while loop is used so that batches due at the same time all fire in one tick. If
            // the age jumps from 13 to 31, batches 0 and 1 both spawn here. The pitch rises from
            // 0.82 to 0.93 to 1.04 across the three batches.
            while (cast.nextBatch < 3 && age >= BATCH_TICKS[cast.nextBatch]) {
                List<AxisCombatData.EntityRef> spawned = spawnBatch(
                    level, caster, cast, BATCH_COUNTS[cast.nextBatch], cast.nextBatch
                );
                cast.stream.emit(new AxisCombatData.RecruitSpawn(cast.nextBatch, spawned));
                level.m_5594_(null, BlockPos.m_274446_(cast.plan.center()),
                    ModSounds.SUMMON_SPELL.get(), SoundSource.PLAYERS,
                    0.72F, 0.82F + cast.nextBatch * 0.11F);
                cast.nextBatch++;
            }
            // The cast finishes only after all three batches have run and at least 50 ticks have
            // passed. SummonDown is applied to player casts only.
            if (cast.nextBatch == 3 && age >= COMPLETE_TICK) {
                if (!cast.boss()) {
                    cast.spell.SummonDown(caster);
                }
                cast.spell.playSound(level, caster, ModSounds.SUMMON_SPELL.get());
                cast.stream.end(AxisCombatData.Reason.COMPLETED, false, false, 0L);
                iterator.remove();
            }
        }
    }

    /**
     * A batch can return fewer entities than count, because positions that find no ground or fail
     * to spawn are skipped. The result is an immutable list.
     */
    private static List<AxisCombatData.EntityRef> spawnBatch(
        ServerLevel level,
        LivingEntity caster,
        Cast cast,
        int count,
        int batch
    ) {
        if (cast.boss()) {
            return spawnBossBatch(level, caster, cast, count);
        }
        List<AxisCombatData.EntityRef> spawned = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            BlockPos ground = randomGround(level, cast);
            if (ground == null) {
                continue;
            }
            AxisCombatData.EntityRef ref = spawnOne(level, caster, cast, ground);
            if (ref != null) {
                spawned.add(ref);
                // The block centre is recorded so that later picks keep at least 1.5 blocks away.
                cast.occupied.add(Vec3.m_82512_(ground));
            }
        }
        return List.copyOf(spawned);
    }

    private static List<AxisCombatData.EntityRef> spawnBossBatch(
        ServerLevel level,
        LivingEntity caster,
        Cast cast,
        int count
    ) {
        List<AxisCombatData.EntityRef> spawned = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            Vec3 ground = nextBossGround(level, cast);
            if (ground == null) {
                continue;
            }
            AxisCombatData.EntityRef ref = spawnOneAt(level, caster, cast, ground);
            if (ref != null) {
                spawned.add(ref);
                cast.occupied.add(ground);
            }
        }
        return List.copyOf(spawned);
    }

    /**
     * Builds 24 sites: 10 on a ring of radius 2.8 and 14 on a ring of radius 3.0. Angle 0 is
     * straight ahead. The side vector (z, 0, -x) is perpendicular to the direction, so a direction
     * of (0, 0, 1) gives a side of (1, 0, 0), and index 0 of the first ring sits 2.8 blocks ahead
     * of the centre.
     */
    static List<Vec3> bossSummonCandidates(Vec3 center, Vec3 forward) {
        Vec3 direction = AxisCombatGeometry.horizontal(forward);
        Vec3 side = new Vec3(direction.f_82481_, 0.0, -direction.f_82479_);
        List<Vec3> sites = new ArrayList<>(24);
        for (int ring = 0; ring < 2; ring++) {
            int count = ring == 0 ? 10 : 14;
            double radius = ring == 0 ? 2.8 : 3.0;
            for (int index = 0; index < count; index++) {
                double angle = Math.PI * 2.0 * index / count;
                sites.add(center.m_82549_(direction.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(side.m_82490_(Math.sin(angle) * radius)));
            }
        }
        return List.copyOf(sites);
    }

    static boolean bossSiteAvailable(Vec3 site, List<Vec3> occupied) {
        // A squared distance below 2.25 means the two points are closer than 1.5 blocks.
        return occupied.stream().noneMatch(other -> other.m_82557_(site) < 2.25);
    }

    static Vec3 bossGroundPosition(Vec3 candidate, BlockPos ground) {
        // Keeps the candidate's x and z and takes y from the found ground block.
        return new Vec3(candidate.f_82479_, ground.m_123342_(), candidate.f_82481_);
    }

    /**
     * Walks the sites in their fixed order and returns the first one that passes every check, so
     * each boss cast fills the inner ring first. Returns null when no site qualifies.
     */
    private static Vec3 nextBossGround(ServerLevel level, Cast cast) {
        for (Vec3 candidate : cast.bossSites) {
            if (!bossSiteAvailable(candidate, cast.occupied)) continue;
            AABB search = new AABB(
                candidate.f_82479_ - 0.45, cast.plan.center().f_82480_ - 8.0, candidate.f_82481_ - 0.45,
                candidate.f_82479_ + 0.45, cast.plan.center().f_82480_ + 5.1, candidate.f_82481_ + 0.45
            );
            // Both corners of the search column, from 8 below to 5.1 above the centre, must be
            // loaded and inside the world border.
            if (!AxisCombatGeometry.loaded(level, search)
                || !level.m_6857_().m_61937_(
                    BlockPos.m_274561_(search.f_82288_, search.f_82289_, search.f_82290_)
                )
                || !level.m_6857_().m_61937_(
                    BlockPos.m_274561_(search.f_82291_, search.f_82292_, search.f_82293_)
                )) continue;
            BlockPos column = AxisFormationUtil
                .groundInColumn(level, candidate.f_82479_, candidate.f_82481_,
                    (int) Math.floor(cast.plan.center().f_82480_) + 3,
                    (int) Math.floor(cast.plan.center().f_82480_) - 8);
            if (column == null) continue;
            Vec3 point = bossGroundPosition(candidate, column);
            // Spacing is checked again at the grounded height, because the y value has changed.
            if (!bossSiteAvailable(point, cast.occupied)) continue;
            // The space is 0.9 wide and 2.1 tall on the ground point. The spot is used only if it
            // is loaded and m_45772_ accepts the box.
            AABB space = new AABB(
                point.f_82479_ - 0.45, point.f_82480_, point.f_82481_ - 0.45,
                point.f_82479_ + 0.45, point.f_82480_ + 2.1, point.f_82481_ + 0.45
            );
            if (AxisCombatGeometry.loaded(level, space) && level.m_45772_(space)) {
                return point;
            }
        }
        return null;
    }

    /**
     * Makes up to 24 random tries within SUMMON_RADIUS of the centre, scanning from 3 above down
     * to 8 below the centre's height. Returns null if every try fails.
     */
    private static BlockPos randomGround(ServerLevel level, Cast cast) {
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // Taking the square root of the random value spreads the points evenly over the disc's
            // area, instead of bunching them near the centre.
            double radius = SUMMON_RADIUS * Math.sqrt(level.f_46441_.m_188500_());
            Vec3 proposed = cast.plan.center().m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            BlockPos ground = AxisFormationUtil.groundInColumn(
                level, proposed.f_82479_, proposed.f_82481_,
                (int) Math.floor(cast.plan.center().f_82480_) + 3,
                (int) Math.floor(cast.plan.center().f_82480_) - 8
            );
            if (ground == null) {
                continue;
            }
            Vec3 point = Vec3.m_82512_(ground);
            if (cast.occupied.stream().anyMatch(other -> other.m_82557_(point) < 2.25)) {
                continue;
            }
            // The box is inset 0.05 from the block edges and is 2.1 tall, so touching neighbour
            // blocks do not count as collisions.
            AABB space = new AABB(
                ground.m_123341_() + 0.05, ground.m_123342_(), ground.m_123343_() + 0.05,
                ground.m_123341_() + 0.95, ground.m_123342_() + 2.1, ground.m_123343_() + 0.95
            );
            if (AxisCombatGeometry.loaded(level, space) && level.m_45772_(space)) {
                return ground;
            }
        }
        return null;
    }

    private static AxisCombatData.EntityRef spawnOne(
        ServerLevel level,
        LivingEntity caster,
        Cast cast,
        BlockPos ground
    ) {
        return spawnOneAt(level, caster, cast, Vec3.m_82539_(ground));
    }

    /**
     * The spell's GeoPower check decides between a redstone and a stone ministrosity. The lifetime
     * is bossLifetime for bosses, otherwise the summon lifespan times duration; for example, a
     * lifespan of 20 and duration 3 give 60.
     */
    private static AxisCombatData.EntityRef spawnOneAt(
        ServerLevel level,
        LivingEntity caster,
        Cast cast,
        Vec3 ground
    ) {
        Summoned minister = cast.spell.GeoPower(caster)
            ? new RedstoneMinistrosity(ModEntityType.REDSTONE_MINISTROSITY.get(), level)
            : new StoneMinistrosity(ModEntityType.STONE_MINISTROSITY.get(), level);
        minister.setTrueOwner(caster);
        minister.m_7678_(ground.f_82479_, ground.f_82480_, ground.f_82481_, 0.0F, 0.0F);
        MobUtil.moveDownToGround(minister);
        SageAccessoryRules.applySummonLifetime(minister, caster,
            cast.boss() ? cast.bossLifetime : MobUtil.getSummonLifespan(level) * cast.duration);
        minister.m_21530_();
        minister.m_6518_(
            level, level.m_6436_(caster.m_20183_()),
            MobSpawnType.MOB_SUMMONED, null, null
        );
        cast.spell.buffSummon(caster, minister, cast.potency);
        cast.spell.SummonSap(caster, minister);
        if (cast.boss()) {
            // A boss summon first takes the stored target, then the caster Mob's own target. It
            // targets only a living entity that counts as an enemy.
            Entity target = cast.target == null ? null
                : level.m_8791_(cast.target);
            if (!(target instanceof LivingEntity living)
                || !AxisCombatGeometry.enemy(caster, living)) {
                target = caster instanceof Mob casterMob ? casterMob.m_5448_() : null;
            }
            if (target instanceof LivingEntity livingTarget
                && AxisCombatGeometry.enemy(caster, livingTarget)) {
                minister.m_6710_(livingTarget);
            }
        } else {
            cast.spell.setTarget(caster, minister);
        }
        // If the level refuses the entity, nothing is tracked, the hooks are not run, and the
        // batch skips this spot.
        if (!level.m_7967_(minister)) return null;
        if (cast.boss()) {
            // The list is created again if it is absent, so the summon is always recorded under
            // its owner.
            BOSS_SUMMONS.computeIfAbsent(caster.m_20148_(), ignored -> new ArrayList<>(10))
                .add(minister.m_20148_());
        }
        cast.spell.uponSummon(level, caster, cast.staff, minister);
        cast.spell.summonAdvancement(caster, minister);
        // The reference holds both the entity's numeric id and its UUID.
        return new AxisCombatData.EntityRef(minister.m_19879_(), minister.m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears all pending casts and tracking, so no state carries over to the next server
        // started in the same process.
        CASTS.clear(); BOSS_SUMMONS.clear();
    }

    /**
     * Holds the state of one pending cast. The nextBatch counter goes from 0 to 3. The occupied
     * list grows with each spawn and holds the positions used for spacing.
     */
    private static final class Cast {
        final ResourceKey<Level> dimension; final UUID owner;
        final MinistrousSpell spell; final ItemStack staff; final long start; final Vec3 forward; final int potency, duration;
        final AxisCombatData.RecruitPlan plan; final AxisCombatStream stream;
        final UUID target; final int bossLifetime; final List<Vec3> bossSites;
        final List<Vec3> occupied = new ArrayList<>(); int nextBatch;

        Cast(ResourceKey<Level> dimension, UUID owner, MinistrousSpell spell, ItemStack staff,
             long start, Vec3 forward, int potency, int duration,
             AxisCombatData.RecruitPlan plan, AxisCombatStream stream,
             UUID target, int bossLifetime) {
            this.dimension = dimension; this.owner = owner; this.spell = spell;
            this.staff = staff; this.start = start; this.forward = forward;
            this.potency = potency; this.duration = duration;
            this.plan = plan; this.stream = stream;
            this.target = target; this.bossLifetime = bossLifetime;
            // Ring sites are computed only for boss casts, from the plan's centre and forward.
            this.bossSites = bossLifetime > 0
                ? AxisMinistrousRecruit.bossSummonCandidates(plan.center(), plan.forward())
                : List.of();
        }

        /**
         * A cast is a boss cast exactly when its lifetime is above zero, and schedule always
         * passes 0.
         */
        boolean boss() { return bossLifetime > 0; }
    }
}
