/*
 * Places and runs spell-summoned eruption turrets. A cast picks ground near the aim point,
 * registers the turret in a per-owner AxisTurretLedger capped by VolcanoConfig.PLAYER_LIMIT,
 * spawns it, and opens an AxisCombatStream kept in a static map keyed by turret UUID. Each tick
 * reads the turret's persistent NBT, which holds all of its state, and moves it from EMERGING to
 * IDLE or ENGAGED and finally DESCENDING, firing shells, missiles and a close-range defense pulse.
 * Damage and hits from its own projectiles push its expiry back. Forge handlers recheck the ledger
 * when turrets join a level, drop entries and streams when they leave, and dismiss an owner's
 * turrets on death or logout.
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
import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;
import com.renvivel.goeticlegacy.config.VolcanoConfig;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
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
     * Used two ways: as a boolean flag marking a turret's persistent data, and, because launch
     * writes the key "AxisTurret", as the key under which a projectile stores its turret's UUID.
     */
    public static final String TAG = "AxisTurret";
    public static final String PROJECTILE_ROLE = "AxisProjectileRole";
    /**
     * 7200 ticks is six minutes at 20 ticks per second, and it is the shortest retention a turret
     * gets.
     */
    private static final long RETENTION_TICKS = 7200L;
    /**
     * 12000 ticks is ten minutes, and it is larger than RETENTION_TICKS, so
     * Math.max(RETENTION_TICKS, MAX_RETENTION_TICKS) always evaluates to this cap.
     */
    private static final long MAX_RETENTION_TICKS = 600 * 20L;
    /**
     * Added to NextDefense only after a pulse found someone, so an empty area is checked again on
     * every tick.
     */
    private static final long DEFENSE_COOLDOWN_TICKS = 80L;
    /**
     * One stream per turret UUID, built lazily by stream(); finish and leave remove entries and
     * the server-stopped handler clears the map.
     */
    private static final Map<UUID, AxisCombatStream> STREAMS = new HashMap<>();

    private AxisEruptionService() {
    }

    /**
     * Normal cast path: it runs canCast with the placement check before doing anything.
     */
    public static boolean cast(EruptionSpell spell, ServerLevel level, LivingEntity caster, SpellStat stats) {
        return cast(spell, level, caster, stats, false);
    }

    /**
     * Players are always refused. Other casters skip canCast, and the ledger gets limit -1 for
     * them.
     */
    public static boolean castBoss(EruptionSpell spell, ServerLevel level, LivingEntity caster, SpellStat stats) {
        return !(caster instanceof Player) && cast(spell, level, caster, stats, true);
    }

    public static boolean canCast(EruptionSpell spell, ServerLevel level, LivingEntity caster, SpellStat stats) {
        return canStartCast(spell, level, caster, stats, true);
    }

    /**
     * Fails if the caster fails m_6084_ or already owns PLAYER_LIMIT live ledger entries. With
     * checkPlacement set, it also needs a valid ground spot within the range cast() would use,
     * including the focus range bonus.
     */
    public static boolean canStartCast(
            EruptionSpell spell,
            ServerLevel level,
            LivingEntity caster,
            SpellStat stats,
            boolean checkPlacement
    ) {
        if (!caster.m_6084_()) {
            return false;
        }
        var ledger = AxisTurretLedger.get(level);
        if (ledger.count(caster.m_20148_(), level.m_46467_()) >= VolcanoConfig.PLAYER_LIMIT.get()) {
            return false;
        }
        if (!checkPlacement) {
            return true;
        }
        int range = stats.getRange() + (WandUtil.enchantedFocus(caster) ? WandUtil.getRangeLevel(caster) : 0);
        return castPosition(spell, level, caster, range) != null;
    }

    /**
     * The aim point is a target's position if there is one, else a block hit, else the caster's
     * own position; placement then snaps it to ground or returns null.
     */
    private static Vec3 castPosition(EruptionSpell spell, ServerLevel level, LivingEntity caster, int range) {
        LivingEntity target = spell.getTarget(caster, range);
        var hit = spell.rayTrace(level, caster, range, 3.0D);
        return placement(level, target != null
                ? target.m_20182_()
                : hit.m_6662_() == HitResult.Type.BLOCK
                ? hit.m_82450_()
                : caster.m_20182_());
    }

    private static boolean cast(
            EruptionSpell spell,
            ServerLevel level,
            LivingEntity caster,
            SpellStat stats,
            boolean boss
    ) {
        // Boss casts bypass canCast, so no owner limit or placement pre-check applies; placement
        // is still tested below.
        if (!caster.m_6084_() || !boss && !canCast(spell, level, caster, stats)) {
            return false;
        }
        int range = stats.getRange();
        int duration = stats.getDuration();
        int potency = stats.getPotency();
        int burning = stats.getBurning();
        // Negative radii clamp to zero before the focus bonus is added.
        int radius = Math.max(0, (int) stats.getRadius());
        // Focus enchantment levels add to each stat one for one, and only when the caster's focus
        // is enchanted.
        if (WandUtil.enchantedFocus(caster)) {
            range += WandUtil.getRangeLevel(caster);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster);
            potency += WandUtil.getPotencyLevel(caster);
            burning += WandUtil.getLevels(ModEnchantments.BURNING.get(), caster);
            radius += WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster);
        }

        Vec3 ground = castPosition(spell, level, caster, range);
        if (ground == null) {
            return false;
        }
        // Stored on the turret and copied into every projectile, so only projectiles of this spawn
        // can refresh it later.
        UUID generation = UUID.randomUUID();
        Volcano turret = ModEntities.AXIS_ERUPTION_TURRET.get().m_20615_(level);
        if (turret == null) {
            return false;
        }
        turret.setTrueOwner(caster);
        turret.m_146884_(ground);
        turret.m_20242_(true);
        turret.m_21051_(Attributes.f_22276_).m_22100_(VolcanoConfig.HEALTH.get());
        turret.m_21051_(Attributes.f_22284_).m_22100_(VolcanoConfig.ARMOR.get());
        turret.m_21153_(turret.m_21233_());
        turret.m_21530_();
        turret.setPotency(potency);
        turret.setFlaming(burning);
        turret.setUpgraded(SpellConfig.PyroclastStun.get());
        // Example: radius 4 gives 3 + 2 = 5.0; radius 10 would give 8.0, which equals the cap.
        turret.setExplosionPower(Math.min(8.0F, 3.0F + radius * 0.5F));
        turret.m_6518_(
                level,
                level.m_6436_(BlockPos.m_274446_(ground)),
                MobSpawnType.MOB_SUMMONED,
                null,
                null
        );
        // Nothing has been registered yet at this point, so bailing out needs no ledger cleanup.
        if (turret.m_213877_()) {
            return false;
        }
        // Example retention: duration 3 gives 7200 + 2 × 1200 = 9600 ticks; duration 6 gives
        // 13200, clamped to 12000; duration 0 or 1 gives 7200.
        long now = level.m_46467_();
        // Each duration level past the first adds one minute, capped at the maximum retention.
        long retention = Math.min(Math.max(RETENTION_TICKS, MAX_RETENTION_TICKS),
                RETENTION_TICKS + 1200L * Math.max(0, duration - 1));
        // Every key written here is the turret's durable state, read back by tick, join, refresh
        // and the stream helpers.
        CompoundTag data = turret.getPersistentData();
        data.m_128379_(TAG, true);
        data.m_128362_("Owner", caster.m_20148_());
        data.m_128362_("Generation", generation);
        data.m_128405_("LedgerVersion", 1);
        data.m_128379_("BossPolicy", boss);
        // A separate random id that stream() uses as the stream's cast id, so it differs from both
        // the turret UUID and Generation.
        data.m_128362_("Cast", UUID.randomUUID());
        data.m_128359_("State", AxisCombatData.TurretState.EMERGING.name());
        data.m_128356_("StateSince", now);
        if (turret instanceof AxisEruptionTurretEntity visualTurret) {
            visualTurret.syncVisualState(AxisCombatData.TurretState.EMERGING, now);
        }
        data.m_128356_("Retention", retention);
        data.m_128356_("ExpireAt", now + retention);
        turret.setLimitedLife((int) retention);
        // The first scan and first defense come 60 ticks out and the first missile 180. LoadedMask
        // 15 sets bits 0 to 3, meaning all four missile slots start loaded.
        data.m_128356_("NextScan", now + 60L);
        data.m_128405_("LoadedMask", 15);
        data.m_128356_("NextMissile", now + 180L);
        data.m_128356_("NextDefense", now + 60L);
        // Example: TARGET_RANGE 16 and range 5 give 16 + 20 = 36 blocks; range 15 would give 76,
        // capped at 64.
        data.m_128405_("Range", Math.min(64, VolcanoConfig.TARGET_RANGE.get() + Math.max(0, range) * 4));
        // Example: radius 4 gives a 7.0-block defense radius.
        data.m_128350_("DefenseRadius", 5.0F + radius * 0.5F);
        data.m_128356_("Revision", 1L);
        turret.setAge(0);
        turret.setActivate(false);
        var ledger = AxisTurretLedger.get(level);
        // Registration happens before spawning so the limit is enforced atomically with the slot
        // claim. Boss casts pass -1 as the limit.
        if (!ledger.register(turret.m_20148_(), caster.m_20148_(), now + retention, now,
                boss ? -1 : VolcanoConfig.PLAYER_LIMIT.get())) {
            return false;
        }
        // If the spawn fails, the ledger entry claimed above is released so it does not count
        // against the owner.
        if (!level.m_7967_(turret)) {
            ledger.remove(turret.m_20148_());
            return false;
        }
        // Opens the stream and hands it the turret's first snapshot.
        var turretRef = bind(turret);
        stream(turret).observe(turretRef);
        if (caster instanceof Player player) {
            AxisEruptionCasting.markCommitted(player.m_20148_(), now);
        }
        return true;
    }

    /**
     * Order matters. DESCENDING is handled first so a removing turret ignores owner and ledger
     * checks. Then come owner validity, the ledger entry and ExpireAt, which each start removal.
     * EMERGING waits before activating. After that the target is resolved and scanned, followed by
     * shells, missiles and defense. Every path that keeps the turret ends by saving the stream
     * revision.
     */
    public static void tick(Volcano turret, ServerLevel level) {
        if (!turret.m_6084_()) {
            return;
        }
        CompoundTag data = turret.getPersistentData();
        long now = level.m_46467_();
        var stream = stream(turret);
        stream.observe(bind(turret));
        var state = state(data);
        if (state == AxisCombatData.TurretState.DESCENDING) {
            // Shrinks the age by 2 per tick with a floor of 1, e.g. 60 drops to 30 over 15 ticks.
            // Removal finishes after 30 ticks, using the reason stored by beginRemoval.
            turret.setAge(Math.max(1, turret.getAge() - 2));
            if (now - data.m_128454_("StateSince") >= 30L) {
                finish(turret, reason(data));
            }
            saveRevision(turret, stream);
            return;
        }
        LivingEntity owner = turret.getTrueOwner();
        if (owner == null) {
            // Grace period for owners that are not loaded yet.
            int missing = data.m_128451_("MissingOwner") + 1;
            data.m_128405_("MissingOwner", missing);
            if (missing >= 200) {
                beginRemoval(turret, AxisCombatData.Reason.OWNER_INVALID);
            }
            saveRevision(turret, stream);
            return;
        } else {
            data.m_128405_("MissingOwner", 0);
        }
        // An owner in another level counts as invalid, as does one failing m_6084_.
        if (!owner.m_6084_() || owner.m_9236_() != level) {
            beginRemoval(turret, AxisCombatData.Reason.OWNER_INVALID);
            return;
        }
        // A missing ledger entry, whether removed by dismissOwned, by leave, or never
        // re-registered, ends the turret as EXPIRED.
        if (!AxisTurretLedger.get(level).contains(turret.m_20148_(), owner.m_20148_(), now)) {
            beginRemoval(turret, AxisCombatData.Reason.EXPIRED);
            return;
        }
        if (now >= data.m_128454_("ExpireAt")) {
            beginRemoval(turret, AxisCombatData.Reason.EXPIRED);
            return;
        }
        turret.setLifespan(AxisVolcanoCycle.remainingLife(data, now));
        if (state == AxisCombatData.TurretState.EMERGING) {
            // Both the age and 60 ticks in EMERGING are required before the turret activates.
            if (turret.getAge() < 60 || now - data.m_128454_("StateSince") < 60L) {
                saveRevision(turret, stream);
                return;
            }
            turret.setActivate(true);
            setState(turret, AxisCombatData.TurretState.IDLE, null);
            // Activation restarts the shell sequence at step 0 with the first step 40 ticks later.
            data.m_128405_("ShellStep", 0);
            data.m_128356_("NextShellStep", now + 40L);
        }
        // A cached target is reused only until TargetUntil and while still valid. The 10-tick scan
        // searches anew only when there is none. Any scan that keeps a target extends TargetUntil
        // by 40 ticks and resets expiry through refresh, so an engaged turret keeps living.
        LivingEntity live = resolveTarget(level, turret, owner, data);
        if (now >= data.m_128454_("NextScan")) {
            data.m_128356_("NextScan", now + 10L);
            if (live == null) {
                live = findTarget(level, turret, owner, data.m_128451_("Range"));
            }
            if (live != null) {
                data.m_128362_("Target", live.m_20148_());
                data.m_128356_("TargetUntil", now + 40L);
                refresh(turret);
            } else {
                data.m_128473_("Target");
            }
        }
        // setState runs only on a change, so the stream receives one update per transition rather
        // than one per tick.
        var desired = live == null ? AxisCombatData.TurretState.IDLE : AxisCombatData.TurretState.ENGAGED;
        if (state(data) != desired) {
            setState(turret, desired, live);
        }
        tickShells(turret, level, live, data, now);
        tickMissiles(turret, level, live, data, now);
        // The melee-range pulse runs only while the turret has a live target.
        if (live != null) {
            defend(turret, level, owner, data, now);
        }
        if (turret instanceof AxisEruptionTurretEntity visualTurret) {
            visualTurret.syncAttacks(data);
        }
        saveRevision(turret, stream);
    }

    /**
     * Hits every valid entity whose squared distance is within DefenseRadius, using the inflated
     * bounding box as a coarse filter. Example: BASE_DAMAGE 6, damageMultiply 1, potency 2 and
     * DEFENSE_DAMAGE 0.5 give (6 + 2) × 0.5 = 4 damage. Each entity hit is pushed horizontally
     * away from the turret and ignited for 5 × flaming. Any hit resets expiry.
     */
    private static void defend(Volcano turret, ServerLevel level, LivingEntity owner, CompoundTag data, long now) {
        double radius = data.m_128457_("DefenseRadius");
        if (now >= data.m_128454_("NextDefense")) {
            List<LivingEntity> nearby = level.m_6443_(
                    LivingEntity.class,
                    turret.m_20191_().m_82400_(radius),
                    entity -> valid(turret, owner, entity, data.m_128451_("Range"))
                            && entity.m_20280_(turret) <= radius * radius
            );
            if (!nearby.isEmpty()) {
                data.m_128356_("NextDefense", now + DEFENSE_COOLDOWN_TICKS);
                float base = VolcanoConfig.BASE_DAMAGE.get().floatValue() * WandUtil.damageMultiply() + turret.getPotency();
                float damage = base * VolcanoConfig.DEFENSE_DAMAGE.get().floatValue();
                boolean hitAny = false;
                Vec3 center = turret.m_20182_();
                for (LivingEntity entity : nearby) {
                    if (AxisVolcanoDamage.hurt(entity, level.m_269111_().m_269036_(turret, owner), damage, owner)) {
                        hitAny = true;
                        Vec3 push = AxisCombatGeometry.horizontal(entity.m_20182_().m_82546_(center));
                        MobUtil.push(entity, push.f_82479_ * 0.8D, 0.2D, push.f_82481_ * 0.8D);
                        if (turret.getFlaming() > 0) {
                            AxisVolcanoDamage.ignite(entity, owner, 5 * turret.getFlaming());
                        }
                    }
                }
                if (hitAny) {
                    refresh(turret);
                }
            }
        }
    }

    /**
     * AxisVolcanoCycle decides the shell timing; shells carry no target and no slot.
     */
    private static void tickShells(Volcano turret, ServerLevel level, LivingEntity target, CompoundTag data, long now) {
        var shell = AxisVolcanoCycle.pollShell(data, now, target != null);
        if (shell != null && shell.fire()) {
            launch(turret, level, null, AxisCombatData.ProjectileRole.SHELL, now, -1);
        }
    }

    /**
     * During the 20 ticks after ReloadSince, fragments burst from every empty slot at offsets 0,
     * 5, 10 and 15, which makes four bursts. A negative ReloadSince, as written by beginRemoval,
     * disables this.
     */
    private static void tickMissiles(Volcano turret, ServerLevel level, LivingEntity target, CompoundTag data, long now) {
        int loaded = AxisVolcanoCycle.loadedMask(data);
        long reload = AxisVolcanoCycle.since(data, "ReloadSince");
        if (reload >= 0L && now >= reload && now < reload + 20L && ((now - reload) % 5L) == 0L) {
            for (int slot = 0; slot < 4; slot++) {
                if ((loaded & (1 << slot)) == 0) {
                    AxisVolcanoProjectiles.fragments(level, AxisVolcanoPose.socket(turret, slot, false, now), 2);
                }
            }
        }
        // A negative slot means no missile is due this tick.
        int slot = AxisVolcanoCycle.pollMissile(data, now, target != null);
        if (slot < 0) {
            return;
        }
        LivingEntity owner = turret.getTrueOwner();
        // The missile target falls back to a fresh search when the ENGAGED target is missing or no
        // longer valid.
        if (target == null || !valid(turret, owner, target, data.m_128451_("Range"))) {
            target = findTarget(level, turret, owner, data.m_128451_("Range"));
        }
        // A missile fires only if its slot is still loaded, a target exists and the spawn
        // succeeds. completeMissileSlot is told the outcome either way so the cycle can advance.
        boolean launched = (AxisVolcanoCycle.loadedMask(data) & (1 << slot)) != 0
                && target != null
                && launch(turret, level, target, AxisCombatData.ProjectileRole.MISSILE, now, slot);
        AxisVolcanoCycle.completeMissileSlot(data, slot, launched, now, 160 + level.f_46441_.m_188503_(81));
    }

    /**
     * Returns false without an owner or when the spawn fails. Missiles start at their slot's
     * socket and shells at the muzzle. The projectile NBT links back to the turret and generation,
     * sets a lifetime of 90 or 100 ticks, and for missiles records the target, slot and a turn
     * time 5 ticks after launch.
     */
    private static boolean launch(
            Volcano turret, ServerLevel level, LivingEntity target, AxisCombatData.ProjectileRole role,
            long now, int slot) {
        LivingEntity owner = turret.getTrueOwner();
        if (owner == null) {
            return false;
        }
        Pyroclast projectile = projectile(turret, owner);
        boolean missile = role == AxisCombatData.ProjectileRole.MISSILE;
        Vec3 origin = missile
                ? AxisVolcanoPose.socket(turret, slot, true, now)
                : AxisVolcanoPose.muzzle(turret, now);
        projectile.m_146884_(origin);
        projectile.m_20242_(missile);
        if (missile) {
            projectile.m_6686_(0.0D, 1.0D, 0.0D, 0.78F, 0.0F);
        } else {
            projectile.m_37251_(turret, -90.0F, 0.0F, 0.0F, MobUtil.ceilingVelocity(turret, 1.5F), 12.0F);
        }
        CompoundTag projectileData = projectile.getPersistentData();
        ((AxisPyroclastCarrier) projectile).axis$setRole(role);
        // The key equals TAG, which is how refreshFromProjectile finds the turret.
        projectileData.m_128362_("AxisTurret", turret.m_20148_());
        projectileData.m_128362_("AxisGeneration", turret.getPersistentData().m_128342_("Generation"));
        projectileData.m_128356_("AxisBorn", now);
        projectileData.m_128356_("AxisExpires", now + (missile ? 90 : 100));
        if (missile) {
            projectileData.m_128362_("AxisTarget", target.m_20148_());
            projectileData.m_128356_("AxisTurnAt", now + 5L);
            projectileData.m_128405_("AxisSlot", slot);
        }
        if (!missile) {
            projectileData.m_128379_("AxisGroundShell", turret.getPersistentData().m_128471_("AxisGroundNext"));
        }
        if (!level.m_7967_(projectile)) {
            return false;
        }
        // The flag is flipped only after a successful spawn, so a failed shell does not break the
        // ground and air alternation.
        if (!missile) {
            // Alternate between ground and air shells.
            turret.getPersistentData().m_128379_("AxisGroundNext", !projectileData.m_128471_("AxisGroundShell"));
        }
        AxisVolcanoProjectiles.effect(projectile, 0, Vec3.f_82478_);
        // For missiles the second time is now + 5, matching AxisTurnAt.
        stream(turret).emit(new AxisCombatData.TurretLaunch(ref(projectile), role, now, missile ? now + 5L : now,
                target == null ? null : ref(target)));
        return true;
    }

    /**
     * Ignores Volcano entities that are not tagged as turrets.
     */
    public static void refreshFromDamage(Volcano turret) {
        if (turret.getPersistentData().m_128471_(TAG)) {
            refresh(turret);
        }
    }

    /**
     * The refresh applies only when the turret still exists in this level, is tagged and not
     * descending, and either the projectile carries no generation or the generation matches the
     * turret's.
     */
    public static void refreshFromProjectile(Pyroclast projectile) {
        if (!(projectile.m_9236_() instanceof ServerLevel level) || !projectile.getPersistentData().m_128403_(TAG)) {
            return;
        }
        Entity entity = level.m_8791_(projectile.getPersistentData().m_128342_(TAG));
        if (entity instanceof Volcano turret
                && turret.getPersistentData().m_128471_(TAG)
                && state(turret.getPersistentData()) != AxisCombatData.TurretState.DESCENDING
                && (!projectile.getPersistentData().m_128403_("AxisGeneration")
                || projectile.getPersistentData().m_128342_("AxisGeneration")
                .equals(turret.getPersistentData().m_128342_("Generation")))) {
            refresh(turret);
        }
    }

    /**
     * The ledger entry is dropped even when the turret is already descending. The early return
     * after that keeps the first removal reason and its StateSince from being overwritten. Setting
     * the three attack timers to -1 stops waves, shells and reload effects before the descent
     * begins.
     */
    public static void beginRemoval(Volcano turret, AxisCombatData.Reason reason) {
        if (turret.m_9236_() instanceof ServerLevel level) {
            AxisTurretLedger.get(level).remove(turret.m_20148_());
        }
        CompoundTag data = turret.getPersistentData();
        if (state(data) == AxisCombatData.TurretState.DESCENDING) {
            return;
        }
        data.m_128359_("RemovalReason", reason.name());
        data.m_128356_("WaveSince", -1L);
        data.m_128356_("ShellSince", -1L);
        data.m_128356_("ReloadSince", -1L);
        if (turret instanceof AxisEruptionTurretEntity visualTurret) {
            visualTurret.syncAttacks(data);
        }
        turret.setActivate(true);
        setState(turret, AxisCombatData.TurretState.DESCENDING, null);
    }

    /**
     * Ends the stream before the entity is removed, so leave finds no stream for it and does not
     * end it a second time.
     */
    private static void finish(Volcano turret, AxisCombatData.Reason reason) {
        var stream = STREAMS.remove(turret.m_20148_());
        if (stream != null) {
            stream.end(reason, true, false, 0L);
        }
        turret.m_146870_();
    }

    /**
     * Each state write also restamps StateSince, which drives the 60-tick emerge wait and the
     * 30-tick descent.
     */
    private static void setState(Volcano turret, AxisCombatData.TurretState state, LivingEntity target) {
        CompoundTag data = turret.getPersistentData();
        long now = turret.m_9236_().m_46467_();
        data.m_128359_("State", state.name());
        data.m_128356_("StateSince", now);
        if (turret instanceof AxisEruptionTurretEntity visualTurret) {
            visualTurret.syncVisualState(state, now);
        }
        AxisCombatStream stream = stream(turret);
        stream.emit(new AxisCombatData.TurretStateUpdate(state, now, data.m_128454_("ExpireAt"),
                target == null ? null : ref(target)));
        saveRevision(turret, stream);
    }

    /**
     * Returns null once TargetUntil has passed, even if the entity is still valid.
     */
    private static LivingEntity resolveTarget(ServerLevel level, Volcano turret, LivingEntity owner,
            CompoundTag data) {
        if (!data.m_128403_("Target") || level.m_46467_() > data.m_128454_("TargetUntil")) {
            return null;
        }
        Entity entity = level.m_8791_(data.m_128342_("Target"));
        return entity instanceof LivingEntity living && valid(turret, owner, living, data.m_128451_("Range"))
                ? living : null;
    }

    private static LivingEntity findTarget(ServerLevel level, Volcano turret, LivingEntity owner, int range) {
        // Prefer mobs targeting the owner or turret, then the closest.
        return level.m_6443_(LivingEntity.class, turret.m_20191_().m_82400_(range),
                        entity -> valid(turret, owner, entity, range)).stream()
                .min(Comparator.comparingInt((LivingEntity entity) -> threatPriority(entity, owner, turret))
                        .thenComparingDouble(turret::m_20280_))
                .orElse(null);
    }

    /**
     * Priority 0 goes to mobs whose m_5448_ is the owner or the turret, and 1 to everything else;
     * findTarget takes the lowest priority first and breaks ties by distance.
     */
    private static int threatPriority(LivingEntity entity, LivingEntity owner, Volcano turret) {
        return entity instanceof Mob mob && (mob.m_5448_() == owner || mob.m_5448_() == turret) ? 0 : 1;
    }

    /**
     * Excludes the turret, its owner and the owner's allies. Also requires
     * EntitySelector.f_20406_, a squared distance within range, and an unobstructed line from 1.3
     * blocks above the turret.
     */
    private static boolean valid(Volcano turret, LivingEntity owner, LivingEntity target, int range) {
        return target != turret && target != owner && target.m_6084_()
                && EntitySelector.f_20406_.test(target)
                && !MobUtil.areAllies(owner, target)
                && turret.m_20280_(target) <= (double) range * range
                && visible((ServerLevel) turret.m_9236_(), turret, target.m_20191_().m_82399_());
    }

    /**
     * Only block colliders block the line and fluids are ignored; a MISS result means nothing was
     * struck.
     */
    private static boolean visible(ServerLevel level, Volcano turret, Vec3 end) {
        return level.m_45547_(new ClipContext(turret.m_20182_().m_82520_(0.0D, 1.3D, 0.0D), end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, turret)).m_6662_()
                == HitResult.Type.MISS;
    }

    /**
     * Resets ExpireAt to now plus the stored retention clamped to between 7200 and 12000. Example:
     * a stored 9600 gives now + 9600, while a missing value gives now + 7200. The ledger expiry is
     * synced only when an Owner is recorded.
     */
    private static void refresh(Volcano turret) {
        if (!turret.m_6084_() || state(turret.getPersistentData()) == AxisCombatData.TurretState.DESCENDING) {
            return;
        }
        CompoundTag data = turret.getPersistentData();
        long retention = Math.min(Math.max(RETENTION_TICKS, MAX_RETENTION_TICKS),
                Math.max(RETENTION_TICKS, data.m_128454_("Retention")));
        data.m_128356_("ExpireAt", turret.m_9236_().m_46467_() + retention);
        if (turret.m_9236_() instanceof ServerLevel level && data.m_128403_("Owner")) {
            AxisTurretLedger.get(level).refresh(turret.m_20148_(), data.m_128342_("Owner"), data.m_128454_("ExpireAt"));
        }
    }

    /**
     * The projectile is owned by the turret's owner and copies the turret's potency, flaming,
     * explosion power and upgrade flag.
     */
    private static Pyroclast projectile(Volcano turret, LivingEntity owner) {
        Pyroclast projectile = new Pyroclast(owner, turret.m_9236_());
        projectile.setPotency(turret.getPotency());
        projectile.setFlaming(turret.getFlaming());
        projectile.setExplosionPower(turret.getExplosionPower());
        projectile.setUpgraded(turret.isUpgraded());
        return projectile;
    }

    /**
     * Tries seven heights, from 2 above the point down to 4 below. The search stops with null at
     * the first position where m_46805_ is false, skips shapes for which m_83281_ holds, and
     * otherwise takes the shape's top. It accepts the first top with a 2.75-wide, 3-high box free
     * above it, keeping the point's exact x and z.
     */
    private static Vec3 placement(ServerLevel level, Vec3 point) {
        BlockPos origin = BlockPos.m_274446_(point);
        // Search downward for the first solid surface with free space above it.
        for (int offset = 2; offset >= -4; offset--) {
            BlockPos ground = origin.m_7918_(0, offset, 0);
            if (!level.m_46805_(ground)) {
                return null;
            }
            if (level.m_8055_(ground).m_60812_(level, ground).m_83281_()) {
                continue;
            }
            double top = ground.m_123342_() + level.m_8055_(ground).m_60812_(level, ground)
                    .m_83297_(Direction.Axis.Y);
            Vec3 exact = new Vec3(point.f_82479_, top, point.f_82481_);
            double radius = 1.375D;
            AABB space = new AABB(exact.f_82479_ - radius, top + 0.01D, exact.f_82481_ - radius,
                    exact.f_82479_ + radius, top + 3.0D, exact.f_82481_ + radius);
            if (level.m_45772_(space)) {
                return exact;
            }
        }
        return null;
    }

    /**
     * A stream rebuilt after a reload resumes from the saved Revision. Turrets without a Cast key
     * use their own UUID as the cast id.
     */
    private static AxisCombatStream stream(Volcano turret) {
        return STREAMS.computeIfAbsent(turret.m_20148_(), id -> {
            CompoundTag data = turret.getPersistentData();
            UUID cast = data.m_128403_("Cast") ? data.m_128342_("Cast") : id;
            return new AxisCombatStream((ServerLevel) turret.m_9236_(), cast, id, turret.m_20191_().m_82400_(72.0D),
                    data.m_128454_("Revision"));
        });
    }

    private static AxisCombatData.TurretBind bind(Volcano turret) {
        CompoundTag data = turret.getPersistentData();
        LivingEntity target = null;
        if (data.m_128403_("Target") && turret.m_9236_() instanceof ServerLevel level) {
            Entity candidate = level.m_8791_(data.m_128342_("Target"));
            if (candidate instanceof LivingEntity living) {
                target = living;
            }
        }
        return new AxisCombatData.TurretBind(ref(turret), state(data), data.m_128454_("StateSince"),
                data.m_128454_("ExpireAt"), target == null ? null : ref(target));
    }

    /**
     * A stored name that is not a TurretState constant falls back to EMERGING.
     */
    private static AxisCombatData.TurretState state(CompoundTag data) {
        try {
            return AxisCombatData.TurretState.valueOf(data.m_128461_("State"));
        } catch (IllegalArgumentException invalid) {
            return AxisCombatData.TurretState.EMERGING;
        }
    }

    /**
     * A stored name that is not a Reason constant falls back to REMOVED.
     */
    private static AxisCombatData.Reason reason(CompoundTag data) {
        try {
            return AxisCombatData.Reason.valueOf(data.m_128461_("RemovalReason"));
        } catch (IllegalArgumentException invalid) {
            return AxisCombatData.Reason.REMOVED;
        }
    }

    private static AxisCombatData.EntityRef ref(Entity entity) {
        return new AxisCombatData.EntityRef(entity.m_19879_(), entity.m_20148_());
    }

    /**
     * Persisting the revision lets a stream rebuilt later continue its numbering.
     */
    private static void saveRevision(Volcano turret, AxisCombatStream stream) {
        turret.getPersistentData().m_128356_("Revision", stream.revision());
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        /*
         * Turrets whose ledger entry is invalid or expired are rejected on load. A missing owner is handled
         * by the grace period in tick().
         */
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Volcano turret)
                || !turret.getPersistentData().m_128471_(TAG)) {
            return;
        }
        // Descending turrets and turrets without an Owner skip the ledger checks entirely.
        long now = event.getLevel().m_46467_();
        CompoundTag data = turret.getPersistentData();
        ServerLevel level = (ServerLevel) event.getLevel();
        if (data.m_128403_("Owner") && state(data) != AxisCombatData.TurretState.DESCENDING) {
            var ledger = AxisTurretLedger.get(level);
            /*
             * Turrets without a ledger version are registered here; they are rejected if registration fails.
             */
            if (!data.m_128441_("LedgerVersion")) {
                boolean registered = ledger.register(turret.m_20148_(), data.m_128342_("Owner"),
                        data.m_128454_("ExpireAt"), now, VolcanoConfig.PLAYER_LIMIT.get());
                // The version is written even when registration fails, and the join is cancelled
                // in that case.
                data.m_128405_("LedgerVersion", 1);
                if (!registered) {
                    event.setCanceled(true);
                    return;
                }
            } else if (!ledger.contains(turret.m_20148_(), data.m_128342_("Owner"), now)) {
                event.setCanceled(true);
                return;
            }
        }
        // After a load, scans and missiles wait at least 20 ticks, and AxisVolcanoCycle.recover
        // repairs the cycle timers relative to the new time.
        data.m_128356_("NextScan", Math.max(data.m_128454_("NextScan"), now + 20L));
        AxisVolcanoCycle.recover(data, now);
        if (turret instanceof AxisEruptionTurretEntity visualTurret) {
            visualTurret.syncAttacks(data);
        }
        data.m_128356_("NextMissile", Math.max(data.m_128454_("NextMissile"), now + 20L));
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        /*
         * Destroyed turrets leave the ledger; turrets unloaded with their chunk keep their entry.
         */
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Volcano turret) {
            // The ledger entry is dropped only when the removal reason reports m_146965_.
            var reason = turret.m_146911_();
            if (reason != null && reason.m_146965_()) {
                AxisTurretLedger.get((ServerLevel) event.getLevel()).remove(turret.m_20148_());
            }
            var stream = STREAMS.remove(turret.m_20148_());
            if (stream == null) {
                return;
            }
            // An unload only loses tracking; any other removal ends the stream as REMOVED.
            if (event.getEntity().m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                stream.trackingLost();
            } else {
                stream.end(AxisCombatData.Reason.REMOVED, false, false, 0L);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Streams hold a ServerLevel, so none are kept once the server stops.
        STREAMS.clear();
    }

    /**
     * Requires a tagged turret, a server-side player who passes m_6144_ or m_6047_, OwnerHitKill
     * set to 0, and that player as the turret's true owner. The turret descends as DISMISSED
     * rather than being removed at once.
     */
    public static boolean tryStaffKill(Player player, Entity target) {
        if (!(target instanceof Volcano turret) || !turret.getPersistentData().m_128471_(TAG)) {
            return false;
        }
        if (!(player.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        if (!player.m_6144_() && !player.m_6047_()) {
            return false;
        }
        if (SpellConfig.OwnerHitKill.get() != 0) {
            return false;
        }
        if (turret.getTrueOwner() != player) {
            return false;
        }
        beginRemoval(turret, AxisCombatData.Reason.DISMISSED);
        turret.m_5496_(ModSounds.ROAR_SPELL.get(), 0.5F, 2.0F);
        return true;
    }

    /**
     * Returns at once when the ledger shows no live turrets for this owner. Otherwise it removes
     * all of the owner's entries, then sends every loaded turret of theirs, in every dimension,
     * into a DISMISSED descent. Turrets that are not loaded have no ledger entry left, so join
     * cancels them when they load.
     */
    public static void dismissOwned(ServerLevel level, UUID owner) {
        if (AxisTurretLedger.get(level).count(owner, level.m_46467_()) == 0) {
            return;
        }
        AxisTurretLedger.get(level).removeOwner(owner);
        for (ServerLevel dimension : level.m_7654_().m_129785_()) {
            for (Entity entity : dimension.m_8583_()) {
                if (entity instanceof Volcano turret
                        && turret.getPersistentData().m_128471_(TAG)
                        && turret.getPersistentData().m_128403_("Owner")
                        && turret.getPersistentData().m_128342_("Owner").equals(owner)) {
                    beginRemoval(turret, AxisCombatData.Reason.DISMISSED);
                }
            }
        }
    }

    /**
     * Runs after all other subscribers. Because the handler does not set receiveCanceled, a death
     * that an earlier handler cancels never reaches it.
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
