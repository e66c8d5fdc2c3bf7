/*
 * Runs eruption turrets (Volcano entities flagged with TAG in their persistent data) on the
 * server, from choosing a site through firing to removal. Player casts go through cast and boss
 * casts through castBoss or deployHalfHealthPair; each picks ground with checkedBossPlacement and
 * placement, configures the turret, writes its state keys, registers it in AxisTurretLedger under
 * the owner's UUID and only then adds it to the level. tick then moves each turret through
 * EMERGING, IDLE or ENGAGED and DESCENDING, and each state change goes out through a per-turret
 * AxisCombatStream held in STREAMS. The ledger entry must exist before the entity joins, because
 * join cancels a tagged turret whose ledger entry is missing; the level-event handlers keep ledger
 * and streams in step when turrets load, unload or their owner dies or logs out.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.neutral.Volcano;
import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.EruptionSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageFollowerPlacement;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;
import com.renvivel.goeticlegacy.config.VolcanoConfig;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisEruptionService {
    /**
     * Boolean persistent-data key that marks a Volcano as managed here; launched projectiles store
     * the firing turret's UUID under the same key name instead.
     */
    public static final String TAG = "AxisTurret";
    public static final String PROJECTILE_ROLE = "AxisProjectileRole";
    /**
     * Base lifetime in ticks: 7,200 ticks is six minutes at 20 ticks per second, and the cap of
     * 12,000 is ten minutes.
     */
    private static final long RETENTION_TICKS = 7_200L;
    private static final long MAX_RETENTION_TICKS = 12_000L;
    /**
     * Gap before the next close-defense pulse; it is only applied after a pulse found someone, so
     * an empty check repeats on the next tick.
     */
    private static final long DEFENSE_COOLDOWN_TICKS = 80L;
    private static final int BOSS_TURRET_LIMIT = 2;
    /**
     * Per-owner turret cap of 4 for a SageEntity and 2 for any other caster; it bounds half-health
     * deployments and is the commit limit for non-natural boss turrets.
     */
    private static final int bossLimit(LivingEntity caster) {
        return caster instanceof SageEntity ? 4 : 2;
    }
    /**
     * In-memory streams keyed by turret UUID, made lazily by stream(), dropped by finish and
     * leave, cleared on server stop; they are not saved, so stream() rebuilds them from the stored
     * Cast and Revision.
     */
    private static final Map<UUID, AxisCombatStream> STREAMS = new HashMap<>();

    private AxisEruptionService() { }

    /**
     * Player-style cast: limited by the configured player limit, checks placement first and adds
     * wand enchantment bonuses.
     */
    public static boolean cast(EruptionSpell spell, ServerLevel level, LivingEntity caster, SpellStat stats) {
        return cast(spell, level, caster, stats, false);
    }

    /**
     * Players are refused before any work, so a player can never own a turret with BossPolicy set.
     */
    public static boolean castBoss(EruptionSpell spell, ServerLevel level, LivingEntity caster, SpellStat stats) {
        return !(caster instanceof Player) && cast(spell, level, caster, stats, true);
    }

    /** Summons one independent boss turret at a validated target site. */
    public static boolean castBoss(ServerLevel level, LivingEntity caster, LivingEntity target) {
        return castBoss(level, caster, target, null, null);
    }

    /**
     * Range 24 gives a stored Range of min(64, 32 + 24 * 4) = 64. Either cast context may be null;
     * then no geomancy snapshot is stored and close defense uses AxisVolcanoDamage.
     */
    public static boolean castBoss(ServerLevel level, LivingEntity caster, LivingEntity target,
            GeomancyCastContext shells, GeomancyCastContext missiles) {
        if (!bossCapacity(level, caster)) return false;
        int range = 24;
        Vec3 ground = bossPlacement(level, caster, target);
        return ground != null && spawnBossTurret(level, caster, ground, range, shells, missiles);
    }

    /**
     * Same capacity and placement checks as castBoss without spawning; a true result can still end
     * in a failed spawn, since spawnBossTurret re-checks the site and the ledger re-checks the
     * limit.
     */
    public static boolean canCastBoss(ServerLevel level, LivingEntity caster, LivingEntity target) {
        return bossCapacity(level, caster) && bossPlacement(level, caster, target) != null;
    }

    /**
     * Returns 0 for null arguments, players or a caster in another level; otherwise the ledger's
     * live count for the caster's UUID at the current game time.
     */
    public static int bossReservedCount(ServerLevel level, LivingEntity caster) {
        return level == null || caster == null || caster instanceof Player || caster.m_9236_() != level ? 0 :
                AxisTurretLedger.get(level).count(caster.m_20148_(), level.m_46467_());
    }

    /**
     * Spawns the pending turrets of a half-health deployment. Turrets of the deployment that are already in the
     * ledger count as successes; the returned mask holds every slot that is deployed.
     */
    public static int deployHalfHealthPair(ServerLevel level, LivingEntity caster, UUID deploymentId,
            int pendingMask, GeomancyCastContext shells, GeomancyCastContext missiles) {
        // A player, a caster in another level or a caster failing m_6084_ deploys nothing and gets
        // an empty mask.
        if (level == null || caster == null || deploymentId == null || caster instanceof Player
                || !caster.m_6084_() || caster.m_9236_() != level) return 0;
        SageEntity sage = caster instanceof SageEntity owner ? owner : null;
        // A sage must open a batch commit first; the finally block pairs each successful begin
        // with endVolcanoBatchCommit, even when a spawn throws.
        if (sage != null && !sage.beginVolcanoBatchCommit()) return 0;
        try {
            AxisTurretLedger ledger = AxisTurretLedger.get(level);
            long now = level.m_46467_();
            int successfulMask = 0;
            // The label lets a successful spawn skip the remaining ring candidates and go straight
            // to the next slot.
            siteSearch:
            for (int slot = 0; slot < 2; slot++) {
                int bit = 1 << slot;
                if ((pendingMask & bit) == 0) continue;
                // The id depends only on deployment and slot, so repeating a call finds a turret
                // that is already in the ledger and counts it instead of spawning a second one.
                UUID turretId = halfHealthTurretId(deploymentId, slot);
                if (ledger.contains(turretId, caster.m_20148_(), now)) {
                    successfulMask |= bit;
                    continue;
                }
                // The cap is checked after the ledger lookup, so an existing turret still counts
                // as deployed when the owner is at the cap.
                if (ledger.count(caster.m_20148_(), now) >= bossLimit(caster)) continue;
                for (Vec3 point : halfHealthRingCandidates(caster.m_20182_(), deploymentId, slot)) {
                    Vec3 ground = checkedBossPlacement(level, point);
                    if (ground == null || !halfHealthSiteClear(level, caster, ground)) continue;
                    // The deterministic id and the deployment id are passed on; the deployment id
                    // is stored on the turret and makes the commit limit bossLimit rather than
                    // naturalVolcanoLimit.
                    if (spawnBossTurret(level, caster, ground, 24, shells, missiles, turretId, deploymentId)) {
                        successfulMask |= bit;
                        continue siteSearch;
                    }
                }
                // No candidate site was usable; the slot stays pending.
            }
            // Example: pendingMask 3, slot 0 already in the ledger and all nine sites of slot 1
            // rejected gives 1.
            return successfulMask;
        } finally {
            if (sage != null) sage.endVolcanoBatchCommit();
        }
    }

    /** The nearest active turret of the given half-health deployment, or null if there is none. */
    public static Vec3 nearestHalfHealthSupport(ServerLevel level, UUID owner, UUID deploymentId, Vec3 origin) {
        // Both slots of the deployment are looked up; a slot counts only with a ledger entry, a
        // loaded Volcano that passes m_6084_ and is not descending, and persistent data naming the
        // same owner and deployment.
        if (level == null || owner == null || deploymentId == null || origin == null) return null;
        Vec3 nearest = null;
        double nearestSqr = Double.POSITIVE_INFINITY;
        long now = level.m_46467_();
        for (int slot = 0; slot < 2; slot++) {
            UUID turretId = halfHealthTurretId(deploymentId, slot);
            if (!AxisTurretLedger.get(level).contains(turretId, owner, now)) continue;
            Entity entity = level.m_8791_(turretId);
            if (!(entity instanceof Volcano turret) || !turret.m_6084_()
                    || state(turret.getPersistentData()) == AxisCombatData.TurretState.DESCENDING) continue;
            CompoundTag data = turret.getPersistentData();
            if (!data.m_128471_(TAG) || !data.m_128403_("Owner") || !data.m_128342_("Owner").equals(owner)
                    || !data.m_128403_(HALF_HEALTH_DEPLOYMENT)
                    || !data.m_128342_(HALF_HEALTH_DEPLOYMENT).equals(deploymentId)) continue;
            // Squared distances are compared, so the closer of the two qualifying turrets wins;
            // with neither the result stays null.
            double distance = turret.m_20182_().m_82557_(origin);
            if (distance < nearestSqr) {
                nearestSqr = distance;
                nearest = turret.m_20182_();
            }
        }
        return nearest;
    }

    /**
     * Persistent-data key holding the deployment UUID of half-health turrets;
     * nearestHalfHealthSupport matches on it.
     */
    private static final String HALF_HEALTH_DEPLOYMENT = "SageHalfHealthDeployment";
    private static final double HALF_HEALTH_RING_RADIUS = 8.0;

    /**
     * UUID.nameUUIDFromBytes makes a name-based UUID, so the same deployment and slot give the
     * same id across calls and restarts.
     */
    private static UUID halfHealthTurretId(UUID deploymentId, int slot) {
        return UUID.nameUUIDFromBytes(("sage-half-turret:" + deploymentId + ":" + slot)
                .getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Nine points on a radius-8 ring at the centre's height; placement later searches vertically
     * from there.
     */
    static List<Vec3> halfHealthRingCandidates(Vec3 center, UUID deploymentId, int slot) {
        // Start angle is derived from the deployment id; the two slots start on opposite sides of the ring.
        double phase = (Integer.toUnsignedLong(deploymentId.hashCode()) / 4_294_967_296.0)
                * Math.PI * 2.0 + slot * Math.PI;
        // Offsets run 0, +π/16, −π/16, +2π/16 … −4π/16: (index + 1) / 2 is integer division, so
        // index 1 and 2 both step 1, and index 8 steps 4. Each slot thus covers a 90° arc, and the
        // two arcs sit opposite each other without overlap.
        List<Vec3> points = new ArrayList<>(9);
        for (int index = 0; index < 9; index++) {
            // Alternate left and right of the start angle in steps of pi/16.
            double angle = phase + (index == 0 ? 0.0
                    : ((index % 2) == 1 ? 1.0 : -1.0) * (((index + 1) / 2) * Math.PI / 16.0));
            points.add(center.m_82520_(Math.cos(angle) * HALF_HEALTH_RING_RADIUS, 0.0,
                    Math.sin(angle) * HALF_HEALTH_RING_RADIUS));
        }
        return List.copyOf(points);
    }

    /**
     * Decides whether a ring site suits a half-health turret: far enough from the caster,
     * unobstructed, on solid allowed floor and apart from other turrets.
     */
    private static boolean halfHealthSiteClear(ServerLevel level, LivingEntity caster, Vec3 ground) {
        double clearance = 3.75;
        // The caster point is given the site's own y, so this is a horizontal distance: sites
        // closer than 6 blocks (36 = 6²) are rejected.
        if (ground.m_82531_(caster.m_20182_().f_82479_, ground.f_82480_, caster.m_20182_().f_82481_) < 36.0) return false;
        double halfWidth = 1.375;
        // Footprint is 2.75 blocks wide and 3 tall, starting just above the floor so the floor
        // block itself is not inside it.
        AABB footprint = new AABB(ground.f_82479_ - halfWidth, ground.f_82480_ + 0.01, ground.f_82481_ - halfWidth,
                ground.f_82479_ + halfWidth, ground.f_82480_ + 3.0, ground.f_82481_ + halfWidth);
        if (level.m_46855_(footprint)) return false;
        int floorY = Mth.m_14107_(ground.f_82480_ - 0.001);
        int feetY = Mth.m_14107_(ground.f_82480_ + 0.01);
        // The ±0.001 keeps an edge lying exactly on a block boundary from pulling in one more
        // column: ground x 10.5 spans columns 9 to 11, ground x 10.0 spans 8 to 11.
        for (int x = Mth.m_14107_(footprint.f_82288_ + 0.001); x <= Mth.m_14107_(footprint.f_82291_ - 0.001); x++) {
            for (int z = Mth.m_14107_(footprint.f_82290_ + 0.001); z <= Mth.m_14107_(footprint.f_82293_ - 0.001); z++) {
                BlockPos floor = new BlockPos(x, floorY, z);
                BlockState support = level.m_8055_(floor);
                // Every column needs a floor block whose fluid state passes m_76178_ and which
                // passes m_60783_ for the upward face, and neither the floor nor the block at feet
                // height may be in the unsafe set.
                if (!support.m_60819_().m_76178_() || !support.m_60783_(level, floor, Direction.UP)
                        || unsafeHalfHealthFoot(support)
                        || unsafeHalfHealthFoot(level.m_8055_(new BlockPos(x, feetY, z)))) return false;
            }
        }
        // Spacing check: a live, non-descending Volcano within 3.75 blocks horizontally blocks the
        // site; the query box adds 4 blocks vertically.
        AABB search = new AABB(ground, ground).m_82377_(clearance, 4.0, clearance);
        return level.m_6443_(Volcano.class, search,
                turret -> turret.m_6084_() && state(turret.getPersistentData()) != AxisCombatData.TurretState.DESCENDING)
                .stream().noneMatch(turret -> {
                    Vec3 offset = turret.m_20182_().m_82546_(ground);
                    return offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_ < clearance * clearance;
                });
    }

    /**
     * A block is unsafe when it carries the tested block tag or is one of the six listed blocks;
     * both the floor and the block above it are tested.
     */
    private static boolean unsafeHalfHealthFoot(BlockState state) {
        return state.m_204336_(BlockTags.f_13076_) || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_152499_) || state.m_60713_(Blocks.f_50685_);
    }

    private static boolean bossCapacity(ServerLevel level, LivingEntity caster) {
        // Strict less-than leaves room for exactly one more turret; a sage is capped by its
        // naturalVolcanoLimit, other casters by bossLimit.
        return level != null && caster != null && !(caster instanceof Player) && caster.m_6084_() && caster.m_9236_() == level
                && AxisTurretLedger.get(level).count(caster.m_20148_(), level.m_46467_()) <
                (caster instanceof SageEntity sage ? sage.naturalVolcanoLimit() : bossLimit(caster));
    }

    private static Vec3 bossPlacement(ServerLevel level, LivingEntity caster, LivingEntity target) {
        // The target only steers placement when it passes m_6084_ and is in this level; otherwise
        // only the caster ring is tried.
        Vec3 targetPoint = target == null || !target.m_6084_() || target.m_9236_() != level ? null : target.m_20182_();
        // The first candidate that yields ground wins, so the rings around the target are
        // preferred over the ring around the caster.
        for (Vec3 point : bossPlacementCandidates(caster.m_20182_(), targetPoint)) {
            Vec3 ground = checkedBossPlacement(level, point);
            if (ground != null) return ground;
        }
        return null;
    }

    /**
     * Returns grounded ground with the input's x and z, or null. The first box, from 4 below to 6
     * above the point, covers placement's vertical scan plus the 3-block body, so every block
     * placement reads is known loaded and inside the world border.
     */
    private static Vec3 checkedBossPlacement(ServerLevel level, Vec3 point) {
        double halfWidth = 1.375;
        AABB search = new AABB(point.f_82479_ - halfWidth, point.f_82480_ - 4.0, point.f_82481_ - halfWidth,
                point.f_82479_ + halfWidth, point.f_82480_ + 3.0 + 3.0, point.f_82481_ + halfWidth);
        if (!AxisCombatGeometry.loaded(level, search) || !level.m_6857_().m_61935_(search)) return null;
        Vec3 ground = placement(level, point);
        if (ground == null) return null;
        // The final body box is checked again at the chosen floor height.
        AABB bounds = new AABB(ground.f_82479_ - halfWidth, ground.f_82480_, ground.f_82481_ - halfWidth,
                ground.f_82479_ + halfWidth, ground.f_82480_ + 3.0, ground.f_82481_ + halfWidth);
        return AxisCombatGeometry.loaded(level, bounds) && level.m_6857_().m_61935_(bounds) ? ground : null;
    }

    /** Rings around the target (if any) come first, then a ring around the caster. */
    static List<Vec3> bossPlacementCandidates(Vec3 caster, Vec3 target) {
        List<Vec3> points = new ArrayList<>(16);
        // The target ring uses the caster's height, not the target's, so the vertical scan starts
        // level with the caster; up to 16 candidates result.
        if (target != null) addRing(points, new Vec3(target.f_82479_, caster.f_82480_, target.f_82481_), 4.0);
        addRing(points, caster, 6.0);
        return List.copyOf(points);
    }

    /**
     * Adds eight points 45° apart, starting on the +x axis.
     */
    private static void addRing(List<Vec3> points, Vec3 center, double radius) {
        for (int index = 0; index < 8; index++) {
            double angle = index * Math.PI / 4.0;
            points.add(center.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius));
        }
    }

    private static boolean spawnBossTurret(ServerLevel level, LivingEntity caster, Vec3 ground, int range,
            GeomancyCastContext shells, GeomancyCastContext missiles) {
        return spawnBossTurret(level, caster, ground, range, shells, missiles, UUID.randomUUID(), null);
    }

    private static boolean spawnBossTurret(ServerLevel level, LivingEntity caster, Vec3 ground, int range,
            GeomancyCastContext shells, GeomancyCastContext missiles, UUID turretId, UUID deploymentId) {
        // The site is re-derived and must match within 1e-4 squared (0.01 blocks), so a site that
        // changed since it was chosen is refused.
        Vec3 checked = checkedBossPlacement(level, ground);
        if (checked == null || checked.m_82557_(ground) > 1.0E-4) return false;
        // Fixed boss stats: explosion power min(8, 3 + 0.5) = 3.5 and defense radius 5.5; a sage
        // is given 12,000 ticks outright, and other casters get min(12,000, 7,200 + 1,200 × 5 =
        // 13,200), also 12,000.
        int duration = 6;
        int potency = 2;
        int burning = 1;
        int radiusLevel = 1;
        UUID generation = UUID.randomUUID();
        Volcano turret = (Volcano) ModEntities.AXIS_ERUPTION_TURRET.get().m_20615_(level);
        if (turret == null) return false;
        turret.m_20084_(turretId);
        turret.setTrueOwner(caster);
        turret.m_146884_(ground);
        turret.m_20242_(true);
        // A sage's turret gets a fixed 50 maximum health, others use the configured value; health
        // is then set from the new maximum.
        turret.m_21051_(Attributes.f_22276_).m_22100_(caster instanceof SageEntity ? 50.0 :
                Config.read(VolcanoConfig.HEALTH));
        turret.m_21051_(Attributes.f_22284_).m_22100_(Config.read(VolcanoConfig.ARMOR));
        turret.m_21153_(turret.m_21233_());
        turret.m_21530_();
        turret.setPotency(potency);
        turret.setFlaming(burning);
        turret.setUpgraded(SpellConfig.PyroclastStun.get());
        turret.setExplosionPower(Math.min(8.0F, 3.0F + radiusLevel * 0.5F));
        turret.m_6518_(level, level.m_6436_(BlockPos.m_274446_(ground)),
                MobSpawnType.MOB_SUMMONED, null, null);
        // A turret that m_213877_ reports as removed after the spawn hook is abandoned before any
        // ledger entry is made.
        if (turret.m_213877_()) return false;
        long now = level.m_46467_();
        long retention = caster instanceof SageEntity ? MAX_RETENTION_TICKS
                : Math.min(MAX_RETENTION_TICKS, RETENTION_TICKS + 1_200L * Math.max(0, duration - 1));
        CompoundTag turretData = turret.getPersistentData();
        // The cast snapshots are stored so launch can copy them onto each projectile and defend
        // can derive its damage context from the shell snapshot.
        if (shells != null) {
            CompoundTag snapshot = new CompoundTag();
            shells.write(snapshot);
            turretData.m_128365_("GeomancyShellCast", snapshot);
        }
        if (missiles != null) {
            CompoundTag snapshot = new CompoundTag();
            missiles.write(snapshot);
            turretData.m_128365_("GeomancyMissileCast", snapshot);
        }
        // These keys are the turret's whole runtime state, read by tick, join, refresh and the
        // stream helpers; LedgerVersion 1 tells join that the ledger entry already exists.
        turretData.m_128379_(TAG, true);
        turretData.m_128362_("Owner", caster.m_20148_());
        turretData.m_128362_("Generation", generation);
        turretData.m_128405_("LedgerVersion", 1);
        turretData.m_128379_("BossPolicy", true);
        turretData.m_128379_("FixedLifespan", caster instanceof SageEntity);
        if (deploymentId != null) turretData.m_128362_(HALF_HEALTH_DEPLOYMENT, deploymentId);
        turretData.m_128362_("Cast", UUID.randomUUID());
        turretData.m_128359_("State", AxisCombatData.TurretState.EMERGING.name());
        turretData.m_128356_("StateSince", now);
        if (turret instanceof AxisEruptionTurretEntity axis) {
            axis.syncVisualState(AxisCombatData.TurretState.EMERGING, now);
        }
        turretData.m_128356_("Retention", retention);
        turretData.m_128356_("ExpireAt", now + retention);
        // Clamped because retention is a long and setLimitedLife takes an int.
        turret.setLimitedLife((int) Math.min(Integer.MAX_VALUE, retention));
        // First scan and first defense are due 60 ticks after spawn, first missile 180; LoadedMask
        // 15 marks the four missile slots, bits 0 to 3, as loaded.
        turretData.m_128356_("NextScan", now + 60L);
        turretData.m_128405_("LoadedMask", 15);
        turretData.m_128356_("NextMissile", now + 180L);
        turretData.m_128356_("NextDefense", now + 60L);
        turretData.m_128405_("Range", Math.min(64, 32 + range * 4));
        turretData.m_128350_("DefenseRadius", 5.0F + radiusLevel * 0.5F);
        turretData.m_128356_("Revision", 1L);
        turret.setAge(0);
        turret.setActivate(false);
        AxisTurretLedger ledger = AxisTurretLedger.get(level);
        // Only a natural sage cast, with no deployment id, uses naturalVolcanoLimit; half-health
        // deployments and other casters commit against bossLimit.
        int commitLimit = deploymentId == null && caster instanceof SageEntity sage ? sage.naturalVolcanoLimit()
                : bossLimit(caster);
        // The ledger entry comes before adding the entity, since join checks for it; if adding
        // fails the entry is removed so a failed spawn holds no slot.
        if (!ledger.register(turret.m_20148_(), caster.m_20148_(), now + retention, now, commitLimit)) return false;
        if (!level.m_7967_(turret)) {
            ledger.remove(turret.m_20148_());
            return false;
        }
        // Creates the stream and sends it the first snapshot of the new turret.
        stream(turret).observe(bind(turret));
        return true;
    }

    public static boolean canCast(EruptionSpell spell, ServerLevel level, LivingEntity caster, SpellStat stats) {
        return canStartCast(spell, level, caster, stats, true);
    }

    public static boolean canStartCast(EruptionSpell spell, ServerLevel level, LivingEntity caster, SpellStat stats,
            boolean checkPlacement) {
        // The configured player limit applies to whoever calls this; with checkPlacement false
        // only liveness and the limit are checked.
        if (!caster.m_6084_() || AxisTurretLedger.get(level).count(caster.m_20148_(), level.m_46467_()) >= Config.read(VolcanoConfig.PLAYER_LIMIT)) return false;
        if (!checkPlacement) return true;
        // Range matches the adjustment in cast, so the site found here is the one cast will look
        // for.
        int range = stats.getRange() + (WandUtil.enchantedFocus(caster) ? WandUtil.getRangeLevel(caster) : 0);
        return castPosition(spell, level, caster, range) != null;
    }

    private static Vec3 castPosition(EruptionSpell spell, ServerLevel level, LivingEntity caster, int range) {
        LivingEntity target = spell.getTarget(caster, range);
        HitResult hit = spell.rayTrace(level, caster, range, 3.0);
        // With no entity target and a block hit, the hit point itself is tried first.
        if (target == null && hit.m_6662_() == HitResult.Type.BLOCK) {
            Vec3 ground = checkedBossPlacement(level, hit.m_82450_());
            if (ground != null) return ground;
        }
        // Otherwise the rings are centred on the target, the hit block, or with a miss and no
        // target only on the caster.
        Vec3 aim = target != null ? target.m_20182_() : hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : null;
        for (Vec3 candidate : bossPlacementCandidates(caster.m_20182_(), aim)) {
            Vec3 ground = checkedBossPlacement(level, candidate);
            if (ground != null) return ground;
        }
        return null;
    }

    private static boolean cast(EruptionSpell spell, ServerLevel level, LivingEntity caster, SpellStat stats, boolean boss) {
        // Boss casts check only ledger capacity; player casts also need a placeable site, which
        // castPosition searches for again below with the same range.
        if (!caster.m_6084_() || (boss ? !bossCapacity(level, caster) : !canCast(spell, level, caster, stats))) {
            return false;
        }

        int range = stats.getRange();
        int duration = stats.getDuration();
        int potency = stats.getPotency();
        int burning = stats.getBurning();
        // The radius stat is truncated to an int and never below 0.
        int radiusLevel = Math.max(0, (int) stats.getRadius());
        if (WandUtil.enchantedFocus(caster)) {
            range += WandUtil.getRangeLevel(caster);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster);
            potency += WandUtil.getPotencyLevel(caster);
            burning += WandUtil.getLevels(ModEnchantments.BURNING.get(), caster);
            radiusLevel += WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster);
        }
        Vec3 ground = castPosition(spell, level, caster, range);
        if (ground == null) return false;
        UUID generation = UUID.randomUUID();
        Volcano turret = (Volcano) ModEntities.AXIS_ERUPTION_TURRET.get().m_20615_(level);
        if (turret == null) return false;
        turret.setTrueOwner(caster);
        turret.m_146884_(ground);
        turret.m_20242_(true);
        turret.m_21051_(Attributes.f_22276_).m_22100_(boss && caster instanceof SageEntity ? 50.0 :
                Config.read(VolcanoConfig.HEALTH));
        turret.m_21051_(Attributes.f_22284_).m_22100_(Config.read(VolcanoConfig.ARMOR));
        turret.m_21153_(turret.m_21233_());
        turret.m_21530_();
        turret.setPotency(potency);
        turret.setFlaming(burning);
        turret.setUpgraded(SpellConfig.PyroclastStun.get());
        turret.setExplosionPower(Math.min(8.0F, 3.0F + radiusLevel * 0.5F));
        turret.m_6518_(level, level.m_6436_(BlockPos.m_274446_(ground)), MobSpawnType.MOB_SUMMONED, null, null);
        if (turret.m_213877_()) return false;
        long now = level.m_46467_();
        // Math.max of the two constants is 12,000, so this is min(12,000, 7,200 + 1,200 ×
        // (duration − 1)): duration 1 gives 7,200, 3 gives 9,600, 5 or more 12,000, and duration 0
        // or below 7,200.
        long retention = boss && caster instanceof SageEntity ? MAX_RETENTION_TICKS : Math.min(
                Math.max(RETENTION_TICKS, MAX_RETENTION_TICKS),
                RETENTION_TICKS + 1_200L * Math.max(0, duration - 1));

        CompoundTag data = turret.getPersistentData();
        data.m_128379_(TAG, true);
        data.m_128362_("Owner", caster.m_20148_());
        data.m_128362_("Generation", generation);
        data.m_128405_("LedgerVersion", 1);
        data.m_128379_("BossPolicy", boss);
        data.m_128379_("FixedLifespan", boss && caster instanceof SageEntity);
        data.m_128362_("Cast", UUID.randomUUID());
        data.m_128359_("State", AxisCombatData.TurretState.EMERGING.name());
        data.m_128356_("StateSince", now);
        if (turret instanceof AxisEruptionTurretEntity axis) {
            axis.syncVisualState(AxisCombatData.TurretState.EMERGING, now);
        }
        data.m_128356_("Retention", retention);
        data.m_128356_("ExpireAt", now + retention);
        // Retention is at most 12,000 here, so the int cast cannot overflow.
        turret.setLimitedLife((int) retention);
        data.m_128356_("NextScan", now + 60L);
        data.m_128405_("LoadedMask", 15);
        data.m_128356_("NextMissile", now + 180L);
        data.m_128356_("NextDefense", now + 60L);
        // Example: range 4 stores 48, range 8 would give 64, and a negative range counts as 0 and
        // stores 32.
        data.m_128405_("Range", Math.min(64, 32 + Math.max(0, range) * 4));
        data.m_128350_("DefenseRadius", 5.0F + radiusLevel * 0.5F);
        data.m_128356_("Revision", 1L);
        turret.setAge(0);
        turret.setActivate(false);

        AxisTurretLedger ledger = AxisTurretLedger.get(level);
        // Commit limit: a boss sage uses naturalVolcanoLimit, another boss caster bossLimit, a
        // player cast the configured player limit.
        if (!ledger.register(turret.m_20148_(), caster.m_20148_(), now + retention, now,
                boss ? caster instanceof SageEntity sage ? sage.naturalVolcanoLimit() : bossLimit(caster) : Config.read(VolcanoConfig.PLAYER_LIMIT))) return false;
        if (!level.m_7967_(turret)) {
            ledger.remove(turret.m_20148_());
            return false;
        }
        stream(turret).observe(bind(turret));
        // Player casts are marked committed only after the turret has joined the level.
        if (caster instanceof Player player) AxisEruptionCasting.markCommitted(player.m_20148_(), now);
        return true;
    }

    /**
     * Called once per server tick per turret; the order matters, since removal and expiry checks
     * return before any targeting or firing happens.
     */
    public static void tick(Volcano turret, ServerLevel level) {
        if (!turret.m_6084_()) return;
        CompoundTag data = turret.getPersistentData();
        long now = level.m_46467_();
        AxisCombatStream stream = stream(turret);
        // The stream is re-sent the current snapshot each tick, also while descending.
        stream.observe(bind(turret));

        AxisCombatData.TurretState state = state(data);
        if (state == AxisCombatData.TurretState.DESCENDING) {
            // While descending the age drops by 2 per tick, not below 1; 30 ticks after entering
            // that state the turret is finished with its stored reason.
            turret.setAge(Math.max(1, turret.getAge() - 2));
            if (now - data.m_128454_("StateSince") >= 30L) finish(turret, reason(data));
            saveRevision(turret, stream);
            return;
        }

        LivingEntity owner = turret.getTrueOwner();
        // Re-applies the 50 maximum health for a sage's turret if it drifted, and keeps health at
        // or below the maximum.
        if (owner instanceof SageEntity && turret.m_21051_(Attributes.f_22276_).m_22115_() != 50.0) {
            turret.m_21051_(Attributes.f_22276_).m_22100_(50.0);
            turret.m_21153_(Math.min(turret.m_21223_(), turret.m_21233_()));
        }
        // Owner not resolvable: the turret waits rather than leaving at once, and begins removal
        // after 200 consecutive ticks (ten seconds); any resolved tick resets the counter.
        if (owner == null) {
            int missing = data.m_128451_("MissingOwner") + 1;
            data.m_128405_("MissingOwner", missing);
            if (missing >= 200) beginRemoval(turret, AxisCombatData.Reason.OWNER_INVALID);
            saveRevision(turret, stream);
            return;
        }
        data.m_128405_("MissingOwner", 0);

        // An owner that fails m_6084_ or is in another level removes the turret at once.
        if (!owner.m_6084_() || owner.m_9236_() != level) {
            beginRemoval(turret, AxisCombatData.Reason.OWNER_INVALID);
            return;
        }
        // The ledger is authoritative: once dismissOwned or beginRemoval drops the entry, the
        // turret descends here even though ExpireAt is still ahead.
        if (!AxisTurretLedger.get(level).contains(turret.m_20148_(), owner.m_20148_(), now)) {
            beginRemoval(turret, AxisCombatData.Reason.EXPIRED);
            return;
        }
        if (now >= data.m_128454_("ExpireAt")) {
            beginRemoval(turret, AxisCombatData.Reason.EXPIRED);
            return;
        }

        followSage(turret, level, owner, data, now);
        turret.setLifespan(AxisVolcanoCycle.remainingLife(data, now));
        // Activation needs both an age of 60 and 60 ticks in EMERGING; the shell cycle then starts
        // 40 ticks later, and the same tick carries on into targeting.
        if (state == AxisCombatData.TurretState.EMERGING) {
            if (turret.getAge() < 60
                    || now - data.m_128454_("StateSince") < 60L) {
                saveRevision(turret, stream);
                return;
            }
            turret.setActivate(true);
            setState(turret, AxisCombatData.TurretState.IDLE, null);
            data.m_128405_("ShellStep", 0);
            data.m_128356_("NextShellStep", now + 40L);
        }

        // A stored target lasts only until TargetUntil and while it stays valid; between scans it
        // is the only target source.
        LivingEntity target = resolveTarget(level, turret, owner, data);
        // Scans run every 10 ticks. A found target is held for 40 ticks and extends the turret's
        // lifetime, so an engaged turret keeps renewing itself; an empty scan clears the stored
        // target.
        if (now >= data.m_128454_("NextScan")) {
            data.m_128356_("NextScan", now + 10L);
            if (target == null) target = findTarget(level, turret, owner, data.m_128451_("Range"));
            if (target != null) {
                data.m_128362_("Target", target.m_20148_());
                data.m_128356_("TargetUntil", now + 40L);
                refresh(turret);
            } else {
                data.m_128473_("Target");
            }
        }

        AxisCombatData.TurretState desired = target == null
                ? AxisCombatData.TurretState.IDLE : AxisCombatData.TurretState.ENGAGED;
        // State is only written on a change, so the stream carries transitions rather than one
        // update per tick.
        if (state(data) != desired) setState(turret, desired, target);

        tickShells(turret, level, target, data, now);
        tickMissiles(turret, level, target, data, now);
        // Close defense only runs while the turret has a target.
        if (target != null) defend(turret, level, owner, data, now);
        if (turret instanceof AxisEruptionTurretEntity axis) axis.syncAttacks(data);
        saveRevision(turret, stream);
    }

    private static void followSage(Volcano turret, ServerLevel level, LivingEntity owner, CompoundTag data, long now) {
        // Teleports a sage's turret back near the sage during the combat phase once it is more
        // than 20 blocks away (400 = 20²), unless it is emerging, m_21525_ holds or the retry time
        // has not passed.
        if (!(owner instanceof SageEntity sage) || !sage.isCombatPhase()
                || state(data) == AxisCombatData.TurretState.EMERGING || turret.m_21525_()
                || now < data.m_128454_("SageFollowRetry") || turret.m_20280_(sage) <= 400.0) return;
        // Retry is pushed 40 ticks ahead before the search, so a failed landing search is not
        // repeated every tick.
        data.m_128356_("SageFollowRetry", now + 40L);
        Vec3 landing = SageFollowerPlacement.find(level, sage, turret, 10.0);
        if (landing == null) return;
        // Navigation is stopped and velocity zeroed before moving, and f_19789_ is cleared after
        // it.
        turret.m_21573_().m_26573_();
        turret.m_20256_(Vec3.f_82478_);
        turret.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
        turret.f_19789_ = 0.0F;
    }

    /**
     * Damages and pushes valid entities within DefenseRadius of the turret, at most once per
     * cooldown.
     */
    private static void defend(Volcano turret, ServerLevel level, LivingEntity owner, CompoundTag data, long now) {
        double defenseRadius = data.m_128457_("DefenseRadius");
        if (now < data.m_128454_("NextDefense")) return;
        // The inflated box finds candidates cheaply; valid() adds range and line of sight, and the
        // last test keeps the radius spherical.
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                turret.m_20191_().m_82400_(defenseRadius), candidate ->
                        valid(turret, owner, candidate, data.m_128451_("Range")) && candidate.m_20280_(turret) <= defenseRadius * defenseRadius);
        if (nearby.isEmpty()) return;
        data.m_128356_("NextDefense", now + DEFENSE_COOLDOWN_TICKS);
        // Damage = (base × damageMultiply + potency) × defense factor; for example base 6,
        // multiplier 1, potency 2 and factor 0.5 give 4.
        float damage = Config.read(VolcanoConfig.BASE_DAMAGE).floatValue() * WandUtil.damageMultiply() + turret.getPotency();
        damage *= Config.read(VolcanoConfig.DEFENSE_DAMAGE).floatValue();
        Vec3 center = turret.m_20182_();
        boolean hit = false;
        // With a shell snapshot, damage goes through GeomancyDamage using a Policy.NONE copy of
        // that context, and one receipt is shared by all victims of this pulse; without one
        // AxisVolcanoDamage is used.
        GeomancyCastContext shellCast = GeomancyCastContext.read(data.m_128469_("GeomancyShellCast"));
        GeomancyCastContext defenseCast = shellCast == null ? null : new GeomancyCastContext(shellCast.spellSource(),
                GeomancyCastContext.Policy.NONE, shellCast.magicMultiplier(), shellCast.rules(), shellCast.schools());
        CompoundTag receipt = new CompoundTag();
        for (LivingEntity victim : nearby) {
            float healthBefore = victim.m_21223_();
            float absorptionBefore = victim.m_6103_();
            boolean accepted = defenseCast == null
                    ? AxisVolcanoDamage.hurt(victim, level.m_269111_().m_269036_(turret, owner), damage, owner)
                    : GeomancyDamage.hurt(victim, level.m_269111_().m_269036_(turret, owner), damage,
                            defenseCast, receipt);
            // Only accepted hits record retaliation, push the victim 0.8 horizontally away from
            // the turret with 0.2 upward, and ignite it for 5 × the flaming level.
            if (!accepted) continue;
            recordRetaliation(turret, victim, healthBefore, absorptionBefore);
            hit = true;
            Vec3 push = AxisCombatGeometry.horizontal(victim.m_20182_().m_82546_(center));
            MobUtil.push(victim, push.f_82479_ * 0.8, 0.2, push.f_82481_ * 0.8);
            if (turret.getFlaming() > 0) AxisVolcanoDamage.ignite(victim, owner, 5 * turret.getFlaming(),
                    defenseCast == null ? Double.NaN : defenseCast.magicMultiplier(),
                    defenseCast == null ? null : defenseCast.schools());
        }
        // The lifetime is extended once per pulse, and only if something was hit.
        if (hit) refresh(turret);
    }

    private static void tickShells(Volcano turret, ServerLevel level, LivingEntity target, CompoundTag data, long now) {
        // Timing is up to AxisVolcanoCycle; a shell has no target and no missile slot, so −1 is
        // passed.
        AxisVolcanoCycle.ShellStep step = AxisVolcanoCycle.pollShell(data, now, target != null);
        if (step == null || !step.fire()) return;
        launch(turret, level, null, AxisCombatData.ProjectileRole.SHELL, now, -1);
    }

    private static void tickMissiles(Volcano turret, ServerLevel level, LivingEntity target, CompoundTag data, long now) {
        int loaded = AxisVolcanoCycle.loadedMask(data);
        long reload = AxisVolcanoCycle.since(data, "ReloadSince");
        // For 20 ticks after ReloadSince, at offsets 0, 5, 10 and 15, two fragments are spawned at
        // every empty socket.
        if (reload >= 0 && now >= reload && now < reload + 20L
                && (now - reload) % 5L == 0L) {
            for (int slot = 0; slot < 4; slot++) {
                if ((loaded & (1 << slot)) == 0) {
                    AxisVolcanoProjectiles.fragments(level, AxisVolcanoPose.socket(turret, slot, false, now), 2);
                }
            }
        }
        // A negative slot means no missile is due this tick.
        int slot = AxisVolcanoCycle.pollMissile(data, now, target != null);
        if (slot < 0) return;
        LivingEntity owner = turret.getTrueOwner();
        // A stale or invalid target is replaced by a fresh search, so a missile can fire even
        // though the last scan found nothing.
        if (target == null || !valid(turret, owner, target, data.m_128451_("Range"))) {
            target = findTarget(level, turret, owner, data.m_128451_("Range"));
        }
        // A missile fires only if its slot is still loaded and a target exists; either way the
        // slot is completed, with a reload delay of 160 ticks plus a random offset bounded by 81.
        boolean launched = (AxisVolcanoCycle.loadedMask(data) & (1 << slot)) != 0 && target != null
                && launch(turret, level, target, AxisCombatData.ProjectileRole.MISSILE, now, slot);
        AxisVolcanoCycle.completeMissileSlot(data, slot, launched, now,
                160 + level.f_46441_.m_188503_(81));
    }

    /**
     * Spawns one Pyroclast for the owner with the turret's stats, tags it and reports the launch;
     * missile callers must pass a non-null target and a slot.
     */
    private static boolean launch(Volcano turret, ServerLevel level, LivingEntity target,
                                  AxisCombatData.ProjectileRole role, long now, int slot) {
        LivingEntity owner = turret.getTrueOwner();
        if (owner == null) return false;
        Pyroclast shot = projectile(turret, owner);
        boolean missile = role == AxisCombatData.ProjectileRole.MISSILE;
        Vec3 origin = missile ? AxisVolcanoPose.socket(turret, slot, true, now) : AxisVolcanoPose.muzzle(turret, now);
        shot.m_146884_(origin);
        // m_20242_ is set only for missiles; shells go straight up (pitch −90) at ceilingVelocity
        // with inaccuracy 12, missiles straight up at 0.78 with none.
        shot.m_20242_(missile);
        if (missile) {
            // Missiles leave their socket straight up.
            shot.m_6686_(0.0, 1.0, 0.0, 0.78F, 0.0F);
        } else {
            shot.m_37251_(turret, -90.0F, 0.0F, 0.0F,
                    MobUtil.ceilingVelocity(turret, 1.5F),
                    12.0F);
        }
        CompoundTag projectileData = shot.getPersistentData();
        // The missile or shell cast snapshot is copied onto the projectile's data.
        GeomancyCastContext.inherit(turret.getPersistentData().m_128469_(
                missile ? "GeomancyMissileCast" : "GeomancyShellCast"), projectileData);
        ((AxisPyroclastCarrier) shot).axis$setRole(role);
        float primaryDamage = AxisProjectileTuning.turretDamage(Config.read(VolcanoConfig.BASE_DAMAGE).floatValue(),
                WandUtil.damageMultiply(), turret.getPotency());
        if (missile) {
            projectileData.m_128350_("AxisExplodeDamage", primaryDamage);
        } else {
            // Shells carry an impact damage and a fragment damage scaled by the configured child
            // factor and the fixed multiplier.
            projectileData.m_128350_("AxisMotherImpactDamage", primaryDamage);
            projectileData.m_128350_("AxisMotherFragmentDamage",
                    primaryDamage * Config.read(VolcanoConfig.CHILD_DAMAGE).floatValue() * 1.4814814F);
        }
        // Turret UUID and generation let refreshFromProjectile and recordProjectileRetaliation
        // find the firing turret and ignore shots of an older generation.
        projectileData.m_128362_("AxisTurret", turret.m_20148_());
        projectileData.m_128362_("AxisGeneration", turret.getPersistentData().m_128342_("Generation"));
        projectileData.m_128356_("AxisBorn", now);
        // Missiles expire 90 ticks after birth and shells 100; missiles turn toward their target 5
        // ticks in, matching the second time in the launch event.
        projectileData.m_128356_("AxisExpires", now + (missile
                ? 90 : 100));
        if (missile) {
            projectileData.m_128362_("AxisTarget", target.m_20148_());
            projectileData.m_128356_("AxisTurnAt", now + 5L);
            projectileData.m_128405_("AxisSlot", slot);
            if (target instanceof Player) {
                AxisVolcanoProjectiles.capturePlayerAim(projectileData, target.m_20191_().m_82399_());
            }
        }
        // Shells alternate with ground shells; the flag flips only after a successful add, so a
        // failed spawn does not use up its turn.
        if (!missile) projectileData.m_128379_("AxisGroundShell", turret.getPersistentData().m_128471_("AxisGroundNext"));
        if (!level.m_7967_(shot)) return false;
        if (!missile) turret.getPersistentData().m_128379_("AxisGroundNext", !projectileData.m_128471_("AxisGroundShell"));
        AxisVolcanoProjectiles.effect(shot, 0, Vec3.f_82478_);
        stream(turret).emit(new AxisCombatData.TurretLaunch(ref(shot), role, now,
                missile ? now + 5L : now, target == null ? null : ref(target)));
        return true;
    }

    /** Extends the turret's lifetime after it takes damage. */
    public static void refreshFromDamage(Volcano turret) {
        // Only turrets carrying TAG are extended.
        if (turret.getPersistentData().m_128471_(TAG)) refresh(turret);
    }

    /** Extends the lifetime of the turret that fired the projectile, if it is still the same generation. */
    public static void refreshFromProjectile(Pyroclast shot) {
        // A projectile without the generation key skips the generation test and can still extend
        // its turret.
        if (!(shot.m_9236_() instanceof ServerLevel level) || !shot.getPersistentData().m_128403_("AxisTurret")) return;
        Entity entity = level.m_8791_(shot.getPersistentData().m_128342_("AxisTurret"));
        if (!(entity instanceof Volcano turret) || !turret.getPersistentData().m_128471_(TAG)
                || state(turret.getPersistentData()) == AxisCombatData.TurretState.DESCENDING) return;
        if (shot.getPersistentData().m_128403_("AxisGeneration") && !shot.getPersistentData().m_128342_("AxisGeneration")
                .equals(turret.getPersistentData().m_128342_("Generation"))) return;
        refresh(turret);
    }

    /** Records retaliation against the turret that fired the projectile. */
    public static void recordProjectileRetaliation(Pyroclast shot, LivingEntity victim,
            float healthBefore, float absorptionBefore) {
        // The shot's m_19749_ entity must have the UUID that turret.m_21805_() returns, and a
        // stored generation must match the turret's.
        if (!(shot.m_9236_() instanceof ServerLevel level) || !shot.getPersistentData().m_128403_(TAG)) return;
        CompoundTag data = shot.getPersistentData();
        Entity entity = level.m_8791_(data.m_128342_(TAG));
        if (!(entity instanceof Volcano turret) || shot.m_19749_() == null
                || !shot.m_19749_().m_20148_().equals(turret.m_21805_())
                || (data.m_128403_("AxisGeneration") && !data.m_128342_("AxisGeneration")
                .equals(turret.getPersistentData().m_128342_("Generation")))) return;
        recordRetaliation(turret, victim, healthBefore, absorptionBefore);
    }

    /**
     * Marks the turret as the last attacker of a mob it actually damaged, as long as the turret is active and
     * the mob is not allied with its owner.
     */
    static void recordRetaliation(Volcano turret, LivingEntity victim, float healthBefore, float absorptionBefore) {
        // The victim must be a Mob in the same level that actually lost health or absorption in
        // this hit; no loss means no attribution.
        if (!(turret.m_9236_() instanceof ServerLevel level) || !(victim instanceof Mob)
                || victim.m_9236_() != level || !victim.m_6084_() || !turret.m_6084_()
                || turret.m_213877_()
                || (victim.m_21223_() >= healthBefore && victim.m_6103_() >= absorptionBefore)) return;
        CompoundTag data = turret.getPersistentData();
        LivingEntity owner = turret.getTrueOwner();
        // The turret must be tagged, not descending, unexpired and in the ledger with a live owner
        // in this level; the turret itself, the owner and the owner's allies are never marked.
        if (!data.m_128471_(TAG) || state(data) == AxisCombatData.TurretState.DESCENDING || owner == null
                || !owner.m_6084_() || owner.m_9236_() != level
                || level.m_46467_() >= data.m_128454_("ExpireAt")
                || !AxisTurretLedger.get(level)
                .contains(turret.m_20148_(), owner.m_20148_(), level.m_46467_())
                || victim == turret || victim == owner || MobUtil.areAllies(owner, victim)) return;
        victim.m_6703_(turret);
    }

    public static void beginRemoval(Volcano turret, AxisCombatData.Reason reason) {
        // The ledger entry is removed first, even if the turret is already descending, so the
        // owner's slot frees at once.
        if (turret.m_9236_() instanceof ServerLevel level) AxisTurretLedger.get(level).remove(turret.m_20148_());
        CompoundTag data = turret.getPersistentData();
        if (state(data) == AxisCombatData.TurretState.DESCENDING) return;
        data.m_128359_("RemovalReason", reason.name());
        // Attack timers are reset to −1 so no wave, shell or reload carries on during the descent;
        // tick finishes the turret 30 ticks later.
        data.m_128356_("WaveSince", -1L);
        data.m_128356_("ShellSince", -1L);
        data.m_128356_("ReloadSince", -1L);
        if (turret instanceof AxisEruptionTurretEntity axis) axis.syncAttacks(data);
        turret.setActivate(true);
        setState(turret, AxisCombatData.TurretState.DESCENDING, null);
    }

    private static void finish(Volcano turret, AxisCombatData.Reason reason) {
        // The stream is ended before m_146870_, so its final reason goes out while the turret is
        // still known.
        AxisCombatStream stream = STREAMS.remove(turret.m_20148_());
        if (stream != null) stream.end(reason, true, false, 0L);
        turret.m_146870_();
    }

    /**
     * Writes state and start time, syncs the visuals, and emits an update carrying the current
     * ExpireAt and target.
     */
    private static void setState(Volcano turret, AxisCombatData.TurretState state, LivingEntity target) {
        CompoundTag data = turret.getPersistentData();
        long now = turret.m_9236_().m_46467_();
        data.m_128359_("State", state.name());
        data.m_128356_("StateSince", now);
        if (turret instanceof AxisEruptionTurretEntity axis) axis.syncVisualState(state, now);
        AxisCombatStream stream = stream(turret);
        stream.emit(new AxisCombatData.TurretStateUpdate(state, now, data.m_128454_("ExpireAt"),
                target == null ? null : ref(target)));
        saveRevision(turret, stream);
    }

    private static LivingEntity resolveTarget(ServerLevel level, Volcano turret, LivingEntity owner, CompoundTag data) {
        // A stored target counts only until TargetUntil; after that the result is null until the
        // next scan.
        if (!data.m_128403_("Target") || level.m_46467_() > data.m_128454_("TargetUntil")) return null;
        Entity entity = level.m_8791_(data.m_128342_("Target"));
        return entity instanceof LivingEntity living && valid(turret, owner, living, data.m_128451_("Range")) ? living : null;
    }

    private static LivingEntity findTarget(ServerLevel level, Volcano turret, LivingEntity owner, int range) {
        // The cubic query box is trimmed to a sphere by valid(); mobs already targeting the owner
        // or turret sort first, ties go to the nearest by squared distance.
        return level.m_6443_(LivingEntity.class, turret.m_20191_().m_82400_(range),
                        entity -> valid(turret, owner, entity, range)).stream()
                .min(Comparator.comparingInt((LivingEntity entity) -> threatPriority(entity, owner, turret))
                        .thenComparingDouble(turret::m_20280_))
                .orElse(null);
    }

    // Mobs already targeting the owner or the turret are preferred.
    private static int threatPriority(LivingEntity entity, LivingEntity owner, Volcano turret) {
        return entity instanceof Mob mob && (mob.m_5448_() == owner || mob.m_5448_() == turret) ? 0 : 1;
    }

    private static boolean valid(Volcano turret, LivingEntity owner, LivingEntity target, int range) {
        // The cast assumes the turret is in a ServerLevel, which holds for every caller here.
        return target != turret && target != owner && target.m_6084_() && EntitySelector.f_20406_.test(target)
                && !MobUtil.areAllies(owner, target)
                && turret.m_20280_(target) <= (double) range * range
                && visible((ServerLevel) turret.m_9236_(), turret, target.m_20191_().m_82399_());
    }

    private static boolean visible(ServerLevel level, Volcano turret, Vec3 end) {
        // The ray runs from 1.3 above the turret's position to the centre of the target's box,
        // stopped by block colliders and ignoring fluids; only an unobstructed ray counts.
        return level.m_45547_(new ClipContext(turret.m_20182_().m_82520_(0.0, 1.3, 0.0), end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, turret)).m_6662_() == HitResult.Type.MISS;
    }

    private static void refresh(Volcano turret) {
        // Does nothing for a turret that fails m_6084_ or is descending.
        if (!turret.m_6084_() || state(turret.getPersistentData()) == AxisCombatData.TurretState.DESCENDING) return;
        CompoundTag data = turret.getPersistentData();
        // Boss turrets of a sage keep their fixed expiry; the flag is also set for older data
        // whose owner resolves to a sage.
        if (data.m_128471_("BossPolicy") && (data.m_128471_("FixedLifespan") || turret.getTrueOwner() instanceof SageEntity)) {
            // Boss turrets of the sage keep their fixed lifespan.
            data.m_128379_("FixedLifespan", true);
            return;
        }
        long minimum = RETENTION_TICKS;
        // The stored retention is clamped to 7,200 to 12,000: a stored 9,600 gives ExpireAt now +
        // 9,600, and a missing value gives 7,200.
        long retention = Math.min(Math.max(minimum, MAX_RETENTION_TICKS), Math.max(minimum, data.m_128454_("Retention")));
        data.m_128356_("ExpireAt", turret.m_9236_().m_46467_() + retention);
        // The ledger expiry is moved to match, so tick's ledger check does not remove a turret
        // whose ExpireAt was extended.
        if (turret.m_9236_() instanceof ServerLevel level && data.m_128403_("Owner")) {
            AxisTurretLedger.get(level).refresh(turret.m_20148_(), data.m_128342_("Owner"), data.m_128454_("ExpireAt"));
        }
    }

    /**
     * The projectile is created with the turret's owner and copies potency, flaming, explosion
     * power and upgrade from the turret.
     */
    private static Pyroclast projectile(Volcano turret, LivingEntity owner) {
        Pyroclast shot = new Pyroclast(owner, turret.m_9236_());
        shot.setPotency(turret.getPotency());
        shot.setFlaming(turret.getFlaming());
        shot.setExplosionPower(turret.getExplosionPower());
        shot.setUpgraded(turret.isUpgraded());
        return shot;
    }

    /**
     * Scans from 2 blocks above the point down to 4 below and returns the first floor where the
     * 3-tall body fits, at the point's x and z, or null.
     */
    private static Vec3 placement(ServerLevel level, Vec3 point) {
        BlockPos center = BlockPos.m_274446_(point);
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos floor = center.m_7918_(0, dy, 0);
            // An unloaded block ends the whole search instead of skipping to the next height.
            if (!level.m_46805_(floor)) return null;
            VoxelShape shape = level.m_8055_(floor).m_60812_(level, floor);
            if (!shape.m_83281_()) {
                // Floor height is the block's y plus m_83297_ along Y; for example a block at y 64
                // with m_83297_ 1.0 gives 65.0. A floor whose body box fails a test is skipped and
                // the scan goes on lower.
                double y = floor.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                Vec3 p = new Vec3(point.f_82479_, y, point.f_82481_);
                double halfWidth = 1.375;
                AABB volume = new AABB(p.f_82479_ - halfWidth, y + 0.01, p.f_82481_ - halfWidth,
                        p.f_82479_ + halfWidth, y + 3.0, p.f_82481_ + halfWidth);
                if (!AxisCombatGeometry.loaded(level, volume)
                        || !level.m_6857_().m_61935_(volume)
                        || !level.m_45772_(volume) || level.m_46855_(volume)
                        || !AxisCombatGeometry.livingFootprintClear(level, volume)) continue;
                return p;
            }
        }
        return null;
    }

    private static AxisCombatStream stream(Volcano turret) {
        // The stream id is the stored Cast UUID or, without one, the turret UUID; its area is 72
        // blocks around the turret at creation, and it resumes from the saved Revision.
        return STREAMS.computeIfAbsent(turret.m_20148_(), id -> {
            CompoundTag data = turret.getPersistentData();
            UUID cast = data.m_128403_("Cast") ? data.m_128342_("Cast") : id;
            return new AxisCombatStream((ServerLevel) turret.m_9236_(), cast, id,
                    turret.m_20191_().m_82400_(72.0), data.m_128454_("Revision"));
        });
    }

    /**
     * Snapshot of turret, state, timing and target; a target that cannot be looked up in the level
     * is sent as null.
     */
    private static AxisCombatData.TurretBind bind(Volcano turret) {
        CompoundTag data = turret.getPersistentData();
        LivingEntity target = null;
        if (data.m_128403_("Target") && turret.m_9236_() instanceof ServerLevel level) {
            Entity entity = level.m_8791_(data.m_128342_("Target"));
            if (entity instanceof LivingEntity living) target = living;
        }
        return new AxisCombatData.TurretBind(ref(turret), state(data), data.m_128454_("StateSince"),
                data.m_128454_("ExpireAt"), target == null ? null : ref(target));
    }

    /**
     * A missing or unknown State value is read as EMERGING, so a damaged tag restarts the emerge
     * wait rather than throwing.
     */
    private static AxisCombatData.TurretState state(CompoundTag data) {
        try {
            return AxisCombatData.TurretState.valueOf(data.m_128461_("State"));
        } catch (IllegalArgumentException ignored) {
            return AxisCombatData.TurretState.EMERGING;
        }
    }

    /**
     * A missing or unknown removal reason is reported as REMOVED.
     */
    private static AxisCombatData.Reason reason(CompoundTag data) {
        try {
            return AxisCombatData.Reason.valueOf(data.m_128461_("RemovalReason"));
        } catch (IllegalArgumentException ignored) {
            return AxisCombatData.Reason.REMOVED;
        }
    }

    private static AxisCombatData.EntityRef ref(Entity entity) {
        return new AxisCombatData.EntityRef(entity.m_19879_(), entity.m_20148_());
    }

    /**
     * Saving the stream's revision lets stream() resume numbering after the map entry is rebuilt.
     */
    private static void saveRevision(Volcano turret, AxisCombatStream stream) {
        turret.getPersistentData().m_128356_("Revision", stream.revision());
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Only server-side Volcanoes carrying TAG are handled.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Volcano turret)
                || !turret.getPersistentData().m_128471_(TAG)) return;
        long now = event.getLevel().m_46467_();
        CompoundTag data = turret.getPersistentData();
        ServerLevel level = (ServerLevel) event.getLevel();
        // Ownerless or descending turrets skip the ledger; data without LedgerVersion is
        // registered now against the player limit, otherwise the entry must already exist.
        if (data.m_128403_("Owner") && state(data) != AxisCombatData.TurretState.DESCENDING) {
            AxisTurretLedger ledger = AxisTurretLedger.get(level);
            boolean registered;
            if (!data.m_128441_("LedgerVersion")) {
                registered = ledger.register(turret.m_20148_(), data.m_128342_("Owner"), data.m_128454_("ExpireAt"),
                        now, Config.read(VolcanoConfig.PLAYER_LIMIT));
                data.m_128405_("LedgerVersion", 1);
            } else registered = ledger.contains(turret.m_20148_(), data.m_128342_("Owner"), now);
            // Without a ledger entry the join is cancelled, so a dismissed or expired turret does
            // not come back when its chunk reloads.
            if (!registered) { event.setCanceled(true); return; }
        }
        // Scans and missiles wait at least 20 ticks after loading, the attack cycle is recovered
        // and the follow retry is cleared.
        data.m_128356_("NextScan", Math.max(data.m_128454_("NextScan"), now + 20L));
        AxisVolcanoCycle.recover(data, now);
        data.m_128473_("SageFollowRetry");
        if (turret instanceof AxisEruptionTurretEntity axis) axis.syncAttacks(data);
        data.m_128356_("NextMissile",
                Math.max(data.m_128454_("NextMissile"), now + 20L));
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Ledger entries are dropped only when the removal reason passes m_146965_; a chunk unload
        // keeps the entry so the turret can rejoin.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Volcano turret)) return;
        Entity.RemovalReason removal = turret.m_146911_();
        if (removal != null && removal.m_146965_()) {
            AxisTurretLedger.get((ServerLevel) event.getLevel()).remove(turret.m_20148_());
        }
        AxisCombatStream stream = STREAMS.remove(turret.m_20148_());
        if (stream == null) return;
        // Unloading to a chunk only loses tracking; any other removal ends the stream as REMOVED.
        if (event.getEntity().m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            stream.trackingLost();
        } else {
            stream.end(AxisCombatData.Reason.REMOVED, false, false, 0L);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The map is static, so it is cleared when the server stops to keep streams from carrying
        // over into another server session.
        STREAMS.clear();
    }

    /** Lets the owner dismiss their turret by hitting it while sneaking. */
    public static boolean tryStaffKill(Player player, Entity target) {
        // All of these must hold: a tagged turret, a server-side player passing m_6144_ or
        // m_6047_, OwnerHitKill set to 0 and the player being the turret's owner.
        if (!(target instanceof Volcano turret) || !turret.getPersistentData().m_128471_(TAG)) return false;
        if (!(player.m_9236_() instanceof ServerLevel)) return false;
        if (!player.m_6144_() && !player.m_6047_()) return false;
        if (SpellConfig.OwnerHitKill.get() != 0) return false;
        if (turret.getTrueOwner() != player) return false;
        beginRemoval(turret, AxisCombatData.Reason.DISMISSED);
        turret.m_5496_(ModSounds.ROAR_SPELL.get(), 0.5F, 2.0F);
        return true;
    }

    /** Starts the removal of every turret of the given owner, in all dimensions. */
    public static void dismissOwned(ServerLevel level, UUID owner) {
        // Owners with no live ledger entries return at once, which keeps this cheap for every
        // death and logout.
        if (AxisTurretLedger.get(level).count(owner, level.m_46467_()) == 0) return;
        // Ledger entries go first; a turret in an unloaded chunk is then refused by join when it
        // loads again.
        AxisTurretLedger.get(level).removeOwner(owner);
        // Every loaded entity in every level from m_7654_().m_129785_() is checked against the tag
        // and owner UUID.
        for (ServerLevel dimension : level.m_7654_().m_129785_()) {
            for (Entity entity : dimension.m_8583_()) {
                if (!(entity instanceof Volcano turret) || !turret.getPersistentData().m_128471_(TAG)
                        || !turret.getPersistentData().m_128403_("Owner")
                        || !turret.getPersistentData().m_128342_("Owner").equals(owner)) continue;
                beginRemoval(turret, AxisCombatData.Reason.DISMISSED);
            }
        }
    }

    /**
     * Lowest priority lets other handlers run first; any living entity's death triggers it, and
     * owners without turrets return early.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ownerDied(LivingDeathEvent event) {
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            dismissOwned(level, event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void ownerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            dismissOwned(level, event.getEntity().m_20148_());
        }
    }
}
