/*
 * Creates and spawns meteor entities for thunderstorm and starfall spells, either straight away or
 * after a delay. fromSky, launch and launchBoss spawn a meteor directly, while the warn methods
 * first place a MagicLightningTrap as a ground warning. warnBoss writes a versioned state compound
 * into that trap, tickBossWarning advances it each tick and can move it after a tracked player,
 * and releaseBossWarning rebuilds the meteor from the stored state at the release tick and removes
 * the trap. Meteors and traps carry their owner's UUID, so dismissOwned can clear them in every
 * level. onJoin drops boss warnings loaded from disk and flags player traps for the staff
 * enhancement.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.util.MagicLightningTrap;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.FinaleMeteorTracking;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallCombatRules;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallRainFlight;
import com.renvivel.goeticlegacy.common.spell.MeteorSounds;
import com.renvivel.goeticlegacy.common.spell.damage.SpellExecutionScope;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolOrigin;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolResolver;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyHitRules;
import com.renvivel.goeticlegacy.config.MeteorConfig;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for this mod id, so the static onJoin handler receives entity
 * join events.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisMeteorFall {
    /**
     * Boolean flag set on every boss warning trap and, through onJoin, on player traps when the
     * staff enhancement is active; isMarked reads it.
     */
    public static final String TAG_THUNDER_METEOR = "AxisThunderMeteor";
    /**
     * Holds the owner UUID on meteors and warning traps. warnBoss and bossMeteor write it for
     * player owners as well as sages, and dismissOwned and the warning checks look the owner up by
     * it.
     */
    public static final String TAG_SAGE_OWNER = "AxisSageMeteorOwner";
    /**
     * Set in a warning's state and on player meteors; liveWarningOwner uses its presence to apply
     * the player liveness rule instead of the sage phase rule.
     */
    public static final String TAG_PLAYER_STARFALL = "PlayerStarfallRain";
    /**
     * Stored only for player owners, always clamped by StarfallCombatRules.clampPlayerPotency
     * before it is written.
     */
    public static final String TAG_PLAYER_STARFALL_POTENCY = "PlayerStarfallPotency";
    /**
     * Key of the nested state compound on a warning trap; its presence alone is enough for
     * isBossWarning to treat a trap as a boss warning.
     */
    private static final String BOSS_WARNING = "AxisSageThunderWarning";
    public static final int PIVOT_STUN_TICKS = 40;
    /**
     * Used only by fromSky; meteors from bossMeteor start with a fixed downward speed of 2.0
     * instead.
     */
    private static final double FALL_SPEED = 3.5D;
    /**
     * Upper limit, in blocks above the target, for spawn heights; the boss and starfall paths also
     * cap it at two blocks below the level's top.
     */
    private static final int FALL_HEIGHT = 48;

    private AxisMeteorFall() {
    }

    /**
     * Uses GeomancyHitRules.UNCONFIGURED for the hit rules.
     */
    public static void fromSky(ServerLevel level, LivingEntity owner, Vec3 target, float pivotDamage, double radius,
            int hellfireTicks, int stunTicks) {
        fromSky(level, owner, target, pivotDamage, radius, hellfireTicks, stunTicks, GeomancyHitRules.UNCONFIGURED);
    }

    /**
     * Takes the spell school origin from SpellExecutionScope.current().
     */
    public static void fromSky(ServerLevel level, LivingEntity owner, Vec3 target, float pivotDamage, double radius,
            int hellfireTicks, int stunTicks, GeomancyHitRules hitRules) {
        fromSky(level, owner, target, pivotDamage, radius, hellfireTicks, stunTicks, hitRules,
                SpellExecutionScope.current());
    }

    /**
     * Unlike bossMeteor, this does no checks on the owner, the target or the damage values, and it
     * plays the launch sound whatever the add call returns.
     */
    public static void fromSky(ServerLevel level, LivingEntity owner, Vec3 target, float pivotDamage, double radius,
            int hellfireTicks, int stunTicks, GeomancyHitRules hitRules, SpellSchoolOrigin origin) {
        MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(level);
        if (meteor == null) {
            return;
        }
        meteor.m_5602_(owner);
        // Only sage owners get the owner UUID here, so dismissOwned only reaches fromSky meteors
        // that a sage cast.
        if (owner instanceof SageEntity) {
            meteor.getPersistentData().m_128362_(TAG_SAGE_OWNER, owner.m_20148_());
        }
        // Adds geomancy to the given origin so that the meteor's damage counts under that school.
        meteor.configureGeomancy(GeomancyCastContext.Source.THUNDERSTORM, hitRules,
                SpellSchoolResolver.added(origin, "geomancy"));
        // The spawn point comes from an upward clip, so a ceiling above the target lowers it; see
        // spawnPoint.
        Vec3 spawn = spawnPoint(level, owner, target, FALL_HEIGHT);
        meteor.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        meteor.m_20334_(0.0D, -FALL_SPEED, 0.0D);
        // Applies a 1.25 multiplier to the damage, so a pivotDamage of 8 gives 10.
        meteor.configure(pivotDamage * 1.25F);
        meteor.setStunTicks(stunTicks);
        meteor.configureCombat(2, radius, hellfireTicks, 0, null);
        level.m_7967_(meteor);
        MeteorSounds.playLaunch(level, meteor.m_20182_());
    }

    /**
     * Drops a boss meteor at once with no warning; it falls straight because no sky entry is
     * passed. Returns false if bossMeteor rejects the drop or the level does not accept the
     * entity.
     */
    public static boolean castBoss(ServerLevel level, SageEntity owner, Vec3 target, float pivotDamage, double radius,
            int hellfireTicks, int stunTicks, GeomancyCastContext cast) {
        MeteorEntity meteor = bossMeteor(level, owner, target, pivotDamage, radius, hellfireTicks, stunTicks, cast);
        if (meteor == null || !level.m_7967_(meteor)) {
            return false;
        }
        MeteorSounds.playLaunch(level, meteor.m_20182_());
        return true;
    }

    public static boolean warnBoss(ServerLevel level, SageEntity owner, Vec3 target, float pivotDamage, double radius,
            int hellfireTicks, int stunTicks, GeomancyCastContext cast) {
        return warnBoss(level, owner, target, pivotDamage, radius, hellfireTicks, stunTicks, cast, 0);
    }

    /**
     * delayTicks must lie in 0..80, otherwise the private warnBoss returns false.
     */
    public static boolean warnBoss(ServerLevel level, SageEntity owner, Vec3 target, float pivotDamage, double radius,
            int hellfireTicks, int stunTicks, GeomancyCastContext cast, int delayTicks) {
        return warnBoss(level, owner, target, pivotDamage, radius, hellfireTicks, stunTicks, cast, delayTicks, false);
    }

    /**
     * Celestial entry makes the meteor come in at an angle from a random point in the sky;
     * starfall warnings carry no burning and no stun.
     */
    public static boolean warnStarfall(ServerLevel level, SageEntity owner, Vec3 target, float pivotDamage,
            double radius, GeomancyCastContext cast, int delayTicks) {
        return warnBoss(level, owner, target, pivotDamage, radius, 0, 0, cast, delayTicks, true);
    }

    /**
     * The warning starts at the tracked player's position plus the cadenceOrigin offset, and
     * binding it to the controller lets tickBossWarning keep moving it after that player.
     */
    public static boolean warnFinaleTracking(ServerLevel level, SageEntity owner, SageStarfallEntity controller,
            ServerPlayer target, Vec3 cadenceOrigin, float pivotDamage, double radius, GeomancyCastContext cast,
            int delayTicks) {
        return warnBoss(level, owner, target.m_20182_().m_82549_(cadenceOrigin), pivotDamage, radius, 0, 0, cast,
                delayTicks, true, 0, controller, target, cadenceOrigin);
    }

    public static boolean warnPlayerStarfall(ServerLevel level, ServerPlayer owner, Vec3 target, float pivotDamage,
            double radius, GeomancyCastContext cast, int delayTicks) {
        return warnPlayerStarfall(level, owner, target, pivotDamage, radius, cast, delayTicks, 0);
    }

    /**
     * Potency is clamped here before it is stored, and bossMeteor clamps it again when the meteor
     * is built.
     */
    public static boolean warnPlayerStarfall(ServerLevel level, ServerPlayer owner, Vec3 target, float pivotDamage,
            double radius, GeomancyCastContext cast, int delayTicks, int potency) {
        return warnBoss(level, owner, target, pivotDamage, radius, 0, 0, cast, delayTicks, true,
                StarfallCombatRules.clampPlayerPotency(potency));
    }

    /**
     * A player warning needs its player alive and not removed. A sage warning also needs the sage
     * in PHASE_TWO_PLACEHOLDER with a current phase id equal to the stored Phase, so a phase
     * change voids pending warnings.
     */
    private static boolean liveWarningOwner(Entity owner, CompoundTag warning) {
        if (warning.m_128471_(TAG_PLAYER_STARFALL)) {
            return owner instanceof ServerPlayer player && player.m_6084_() && !player.m_213877_();
        }
        return owner instanceof SageEntity sage && sage.m_6084_() && !sage.m_213877_() && !sage.m_21525_()
                && sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                && warning.m_128451_("Phase") == sage.currentPhase().id();
    }

    private static boolean warnBoss(ServerLevel level, LivingEntity owner, Vec3 target, float pivotDamage,
            double radius, int hellfireTicks, int stunTicks, GeomancyCastContext cast, int delayTicks,
            boolean celestialEntry) {
        return warnBoss(level, owner, target, pivotDamage, radius, hellfireTicks, stunTicks, cast, delayTicks,
                celestialEntry, 0);
    }

    private static boolean warnBoss(ServerLevel level, LivingEntity owner, Vec3 target, float pivotDamage,
            double radius, int hellfireTicks, int stunTicks, GeomancyCastContext cast, int delayTicks,
            boolean celestialEntry, int playerPotency) {
        return warnBoss(level, owner, target, pivotDamage, radius, hellfireTicks, stunTicks, cast, delayTicks,
                celestialEntry, playerPotency, null, null, Vec3.f_82478_);
    }

    /**
     * Shared by every warn entry point. It checks the inputs, snaps the target to the ground,
     * picks a sky entry for celestial drops and does a trial bossMeteor build. Only then does it
     * spawn the trap with all the state that releaseBossWarning needs later.
     */
    private static boolean warnBoss(ServerLevel level, LivingEntity owner, Vec3 target, float pivotDamage,
            double radius, int hellfireTicks, int stunTicks, GeomancyCastContext cast, int delayTicks,
            boolean celestialEntry, int playerPotency, SageStarfallEntity controller, ServerPlayer target_,
            Vec3 cadenceOrigin) {
        // The 80 tick limit on the delay keeps the trap duration within 40..120 ticks, and
        // tickBossWarning discards any warning whose release lies more than 120 ticks ahead. For
        // example, a delay of 80 gives a Release of now + 120.
        if (delayTicks < 0 || delayTicks > 80 || level == null || target == null
                || !Double.isFinite(target.m_82556_())) {
            return false;
        }
        // A null result means no ground was found, and the warning is then refused below.
        Vec3 pivot = AxisCombatGeometry.ground(level, target);
        Vec3 skyEntry = null;
        if (celestialEntry && pivot != null) {
            // The entry sits at a random compass angle, fallHeight blocks above the pivot and 35%
            // of that height to the side, capped at 16 blocks. With the pivot at y=64 and the top
            // at y=320, fallHeight is 48 and the offset is 16. With the top at y=80, fallHeight is
            // 14 and the offset is 4.9.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double fallHeight = Math.min(FALL_HEIGHT, level.m_151558_() - pivot.f_82480_ - 2.0D);
            double horizontal = Math.min(16.0D, fallHeight * 0.35D);
            skyEntry = pivot.m_82520_(Math.cos(angle) * horizontal, fallHeight, Math.sin(angle) * horizontal);
        }
        // A trial build: the meteor made here is thrown away, not added. It checks the owner, the
        // cast, the damage and the path now, so that no warning appears for a drop that cannot
        // happen.
        if (pivot == null || bossMeteor(level, owner, pivot, pivotDamage, radius, hellfireTicks, stunTicks, cast,
                skyEntry) == null) {
            return false;
        }
        MagicLightningTrap warning = new MagicLightningTrap(level, pivot.f_82479_, pivot.f_82480_, pivot.f_82481_);
        warning.setOwner(owner);
        // The trap lasts 40 ticks plus the delay; its duration also fixes the Release tick below.
        warning.setDuration(40 + delayTicks);
        warning.setDamage(pivotDamage);
        // The trap stores half the radius; restoreWarningProjection and releaseBossWarning double
        // it again, so a radius of 6 is stored as 3.
        warning.setRadius((float) (radius / 2.0D));
        CompoundTag data = warning.getPersistentData();
        CompoundTag state = new CompoundTag();
        data.m_128379_(TAG_THUNDER_METEOR, true);
        data.m_128362_(TAG_SAGE_OWNER, owner.m_20148_());
        // The cast goes into the top-level persistent data, where GeomancyCastContext.read
        // recovers it at release.
        cast.write(data);
        // validWarningData and tickBossWarning reject any Version other than 1.
        state.m_128405_("Version", 1);
        // Player owners store phase 0; the phase only matters for sage warnings in
        // liveWarningOwner.
        state.m_128405_("Phase", owner instanceof SageEntity sage ? sage.currentPhase().id() : 0);
        if (owner instanceof ServerPlayer) {
            state.m_128379_(TAG_PLAYER_STARFALL, true);
        }
        // Release is an absolute game time, so a duration of 60 at time 1000 gives 1060.
        state.m_128356_("Release", level.m_46467_() + warning.getDuration());
        state.m_128405_("Burning", hellfireTicks);
        state.m_128405_("Stun", stunTicks);
        if (owner instanceof ServerPlayer) {
            state.m_128405_(TAG_PLAYER_STARFALL_POTENCY, playerPotency);
        }
        // Set to true once in releaseBossWarning, so a trap that is released again produces no
        // second meteor.
        state.m_128379_("Released", false);
        // The entry is stored so the released meteor uses the same entry point the warning showed.
        // Its presence also selects the starfall landing in bossMeteor.
        if (skyEntry != null) {
            CompoundTag entry = new CompoundTag();
            entry.m_128347_("X", skyEntry.f_82479_);
            entry.m_128347_("Y", skyEntry.f_82480_);
            entry.m_128347_("Z", skyEntry.f_82481_);
            state.m_128365_("SkyEntry", entry);
        }
        data.m_128365_(BOSS_WARNING, state);
        ((SageThunderWarning) warning).setSageWarning(new SageThunderWarning.Projection(owner.m_20148_(), pivot,
                radius, state.m_128454_("Release"), skyEntry));
        if (controller != null) {
            FinaleMeteorTracking.bind(warning, controller, target_, cadenceOrigin);
        }
        // The result reports whether the level accepted the trap.
        return level.m_7967_(warning);
    }

    /**
     * Either key is enough. A trap with only the owner key is still treated as a warning; it then
     * fails validWarningData and tickBossWarning discards it.
     */
    public static boolean isBossWarning(MagicLightningTrap trap) {
        return trap.getPersistentData().m_128441_(BOSS_WARNING) || trap.getPersistentData().m_128441_(TAG_SAGE_OWNER);
    }

    /**
     * Rebuilds the projection from saved data on the server only and returns null for anything
     * malformed. The radius is doubled back and must be within (0, 8], the same cap bossMeteor
     * uses, and any sky entry must still pass StarfallRainFlight.validEntry against the trap's
     * current position.
     */
    public static SageThunderWarning.Projection restoreWarningProjection(MagicLightningTrap trap) {
        if (!(trap.m_9236_() instanceof ServerLevel) || !validWarningData(trap.getPersistentData())) {
            return null;
        }
        CompoundTag data = trap.getPersistentData();
        CompoundTag state = data.m_128469_(BOSS_WARNING);
        Vec3 skyEntry = null;
        if (state.m_128425_("SkyEntry", 10)) {
            CompoundTag entry = state.m_128469_("SkyEntry");
            if (!entry.m_128425_("X", 6) || !entry.m_128425_("Y", 6) || !entry.m_128425_("Z", 6)) {
                return null;
            }
            skyEntry = new Vec3(entry.m_128459_("X"), entry.m_128459_("Y"), entry.m_128459_("Z"));
            if (!StarfallRainFlight.validEntry(skyEntry, trap.m_20182_())) {
                return null;
            }
        }
        double radius = trap.radius() * 2.0D;
        long release = state.m_128454_("Release");
        return !Double.isFinite(radius) || radius <= 0.0D || radius > 8.0D || release < 0
                ? null
                : new SageThunderWarning.Projection(data.m_128342_(TAG_SAGE_OWNER), trap.m_20182_(), radius,
                        release, skyEntry);
    }

    /**
     * Requires the owner UUID and the state compound, with each key having the tag type warnBoss
     * writes and Version equal to 1. SkyEntry and potency are optional, so callers check them on
     * their own.
     */
    private static boolean validWarningData(CompoundTag data) {
        if (!data.m_128403_(TAG_SAGE_OWNER) || !data.m_128425_(BOSS_WARNING, 10)) {
            return false;
        }
        CompoundTag state = data.m_128469_(BOSS_WARNING);
        return state.m_128425_("Version", 3) && state.m_128451_("Version") == 1
                && state.m_128425_("Phase", 3)
                && state.m_128425_("Release", 4)
                && state.m_128425_("Burning", 3)
                && state.m_128425_("Stun", 3)
                && state.m_128425_("Released", 1);
    }

    /**
     * Returns true when this call removed or released the trap, and false when the trap is not a
     * boss warning, is on the client or is still waiting.
     */
    public static boolean tickBossWarning(MagicLightningTrap trap) {
        if (!isBossWarning(trap) || !(trap.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!validWarningData(trap.getPersistentData())) {
            trap.m_146870_();
            return true;
        }
        CompoundTag state = trap.getPersistentData().m_128469_(BOSS_WARNING);
        Entity entity = level.m_8791_(trap.getPersistentData().m_128342_(TAG_SAGE_OWNER));
        // Discards the trap once its owner no longer qualifies, it was already released or its
        // release lies more than 120 ticks ahead; for example, a Release of 1200 at time 1000 is
        // 200 ticks away.
        if (!liveWarningOwner(entity, state) || state.m_128451_("Version") != 1
                || !state.m_128425_("Release", 4) || state.m_128471_("Released")
                || state.m_128454_("Release") - level.m_46467_() > 120L) {
            trap.m_146870_();
            return true;
        }
        if (FinaleMeteorTracking.marked(trap)) {
            ServerPlayer tracked = FinaleMeteorTracking.target(trap);
            // The tracked player can no longer be resolved, so the warning is dropped instead of
            // firing at a stale spot.
            if (tracked == null) {
                trap.m_146870_();
                return true;
            }
            // Re-centre the warning on the tracked player every 5 ticks and at release
            if (level.m_46467_() % 5L == 0L
                    || level.m_46467_() >= state.m_128454_("Release")) {
                Vec3 pivot = FinaleMeteorTracking.ground(trap, tracked);
                if (pivot == null) {
                    trap.m_146870_();
                    return true;
                }
                // The sky entry moves by the same delta as the pivot, so the entry keeps its angle
                // and height relative to the ground point; a player 3 blocks further east shifts
                // both by 3.
                Vec3 delta = pivot.m_82546_(trap.m_20182_());
                CompoundTag entryTag = state.m_128469_("SkyEntry");
                Vec3 sky = new Vec3(entryTag.m_128459_("X"), entryTag.m_128459_("Y"), entryTag.m_128459_("Z"))
                        .m_82549_(delta);
                trap.m_146884_(pivot);
                trap.f_19812_ = true;
                entryTag.m_128347_("X", sky.f_82479_);
                entryTag.m_128347_("Y", sky.f_82480_);
                entryTag.m_128347_("Z", sky.f_82481_);
                ((SageThunderWarning) trap).setSageWarning(new SageThunderWarning.Projection(
                        trap.getPersistentData().m_128342_(TAG_SAGE_OWNER),
                        pivot,
                        trap.radius() * 2.0D,
                        state.m_128454_("Release"),
                        sky));
            }
        }
        // The warning fires on the first tick at or after Release; until then the trap stays in
        // place.
        if (level.m_46467_() < state.m_128454_("Release")) {
            return false;
        }
        releaseBossWarning(trap);
        return true;
    }

    /**
     * Once the release time has passed, the trap is always discarded, whether or not a meteor was
     * spawned. A meteor is built only if the owner still qualifies and the call is at most one
     * tick late: with a Release of 1060, calls at 1060 or 1061 fire but a call at 1062 does not.
     */
    public static boolean releaseBossWarning(MagicLightningTrap trap) {
        if (!isBossWarning(trap) || trap.m_213877_() || !(trap.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!validWarningData(trap.getPersistentData())) {
            trap.m_146870_();
            return false;
        }
        CompoundTag state = trap.getPersistentData().m_128469_(BOSS_WARNING);
        long now = level.m_46467_();
        if (now < state.m_128454_("Release")) {
            return false;
        }
        Entity entity = level.m_8791_(trap.getPersistentData().m_128342_(TAG_SAGE_OWNER));
        GeomancyCastContext cast = GeomancyCastContext.read(trap.getPersistentData());
        boolean valid = liveWarningOwner(entity, state)
            && state.m_128451_("Version") == 1
            && state.m_128425_("Release", 4)
            && now - state.m_128454_("Release") <= 1L
            && !state.m_128471_("Released");
        // Marked before the build is tried, so a failed build still counts as released.
        state.m_128379_("Released", true);
        Vec3 skyEntry = null;
        if (state.m_128425_("SkyEntry", 10)) {
            CompoundTag entry = state.m_128469_("SkyEntry");
            skyEntry = new Vec3(entry.m_128459_("X"), entry.m_128459_("Y"), entry.m_128459_("Z"));
            // The coordinates are read before their types are checked, but a wrong type still
            // clears valid, so no meteor is built from them.
            valid &= entry.m_128425_("X", 6) && entry.m_128425_("Y", 6) && entry.m_128425_("Z", 6);
            valid &= StarfallRainFlight.validEntry(skyEntry, trap.m_20182_());
        }
        // Only player warnings store potency; otherwise it is 0.
        int playerPotency = state.m_128425_(TAG_PLAYER_STARFALL_POTENCY, 3)
                ? StarfallCombatRules.clampPlayerPotency(state.m_128451_(TAG_PLAYER_STARFALL_POTENCY))
                : 0;
        // The cast to LivingEntity runs only when valid is true, which requires liveWarningOwner
        // to have matched a ServerPlayer or a SageEntity. The damage is the value warnBoss put on
        // the trap.
        MeteorEntity meteor = valid ? bossMeteor(level, (LivingEntity)entity, trap.m_20182_(), trap.getDamage(),
                trap.radius() * 2.0D, state.m_128451_("Burning"), state.m_128451_("Stun"), cast, skyEntry,
                playerPotency) : null;
        // The FinaleTracking compound from the trap goes onto the meteor for tracked finale drops.
        if (meteor != null && FinaleMeteorTracking.marked(trap)) {
            meteor.getPersistentData().m_128365_("FinaleTracking",
                    trap.getPersistentData().m_128469_("FinaleTracking").m_6426_());
        }
        // The launch sound plays only if the level accepted the meteor.
        boolean submitted = meteor != null && level.m_7967_(meteor);
        if (submitted) {
            MeteorSounds.playLaunch(level, meteor.m_20182_());
        }
        trap.m_146870_();
        return submitted;
    }

    private static MeteorEntity bossMeteor(ServerLevel level, LivingEntity owner, Vec3 target, float pivotDamage,
            double radius, int hellfireTicks, int stunTicks, GeomancyCastContext cast) {
        return bossMeteor(level, owner, target, pivotDamage, radius, hellfireTicks, stunTicks, cast, null);
    }

    private static MeteorEntity bossMeteor(ServerLevel level, LivingEntity owner, Vec3 target, float pivotDamage,
            double radius, int hellfireTicks, int stunTicks, GeomancyCastContext cast, Vec3 skyEntry) {
        return bossMeteor(level, owner, target, pivotDamage, radius, hellfireTicks, stunTicks, cast, skyEntry, 0);
    }

    /**
     * Builds and configures a meteor but never adds it to the level, returning null on any failed
     * check. The owner must be alive in this level and be either a ServerPlayer or a qualifying
     * sage; the cast must be a THUNDERSTORM STAR_FRACTURE cast, the damage finite and positive,
     * and the radius within 0..8.
     */
    private static MeteorEntity bossMeteor(ServerLevel level, LivingEntity owner, Vec3 target, float pivotDamage,
            double radius, int hellfireTicks, int stunTicks, GeomancyCastContext cast, Vec3 skyEntry,
            int playerPotency) {
        if (owner == null || owner.m_9236_() != level || !owner.m_6084_()
                || !(owner instanceof ServerPlayer || owner instanceof SageEntity sage && !sage.m_21525_()
                        && sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER)
                || cast == null
                || cast.spellSource() != GeomancyCastContext.Source.THUNDERSTORM
                || cast.effectPolicy() != GeomancyCastContext.Policy.STAR_FRACTURE || target == null
                || !Double.isFinite(target.m_82556_()) || !Float.isFinite(pivotDamage) || pivotDamage <= 0.0F
                || !Double.isFinite(radius) || radius < 0.0D || radius > 8.0D) {
            return null;
        }
        // The fall is FALL_HEIGHT, capped at two blocks below the level's top. With the top at
        // 320, a target at y=310 gives a fall of 8; one at y=319 gives -1 and is rejected.
        double fall = Math.min(FALL_HEIGHT, level.m_151558_() - target.f_82480_ - 2.0D);
        if (fall < 2.0D || target.f_82480_ < level.m_141937_()) {
            return null;
        }
        // The whole vertical column, widened by half a block, must be loaded.
        AABB loadedPath = new AABB(target, target.m_82520_(0.0D, fall, 0.0D)).m_82400_(0.5D);
        if (!AxisCombatGeometry.loaded(level, loadedPath)) {
            return null;
        }
        MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(level);
        if (meteor == null) {
            return null;
        }
        Vec3 start = target.m_82520_(0.0D, 1.0D, 0.0D);
        Vec3 sky = target.m_82520_(0.0D, fall, 0.0D);
        Vec3 spawn;
        // With a sky entry, the entry must pass validEntry and the box from just above the target
        // to the entry must be loaded; there is no ceiling clip on this path.
        if (skyEntry != null) {
            if (!StarfallRainFlight.validEntry(skyEntry, target)
                    || !AxisCombatGeometry.loaded(level, new AABB(start, skyEntry).m_82400_(0.5D))) {
                return null;
            }
            spawn = skyEntry;
        } else {
            // A straight drop clips upward from one block above the target. On a hit, the meteor
            // is placed so that its top sits 0.1 below the obstruction.
            BlockHitResult obstruction = level.m_45547_(new ClipContext(start, sky,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            spawn = obstruction.m_6662_() == HitResult.Type.MISS ? sky
                    : new Vec3(target.f_82479_, obstruction.m_82450_().f_82480_ - meteor.m_20206_() - 0.1D,
                            target.f_82481_);
        }
        // The spawn must be at least two blocks above the target. A ceiling hit at target + 3 puts
        // the spawn at target + 2.9 minus the meteor's height, so any meteor taller than 0.9 is
        // rejected there.
        if (spawn.f_82480_ < target.f_82480_ + 2.0D) {
            return null;
        }
        meteor.m_146884_(spawn);
        // The meteor's box must lie inside the world border and below the build top. Only straight
        // drops also need that box free of collisions at the spawn.
        if (!level.m_6857_().m_61935_(meteor.m_20191_()) || meteor.m_20191_().f_82292_ >= level.m_151558_()
                || skyEntry == null && !level.m_45756_(meteor, meteor.m_20191_())) {
            return null;
        }
        meteor.m_5602_(owner);
        meteor.getPersistentData().m_128362_(TAG_SAGE_OWNER, owner.m_20148_());
        if (owner instanceof ServerPlayer) {
            meteor.getPersistentData().m_128379_(TAG_PLAYER_STARFALL, true);
            meteor.getPersistentData().m_128405_(TAG_PLAYER_STARFALL_POTENCY,
                    StarfallCombatRules.clampPlayerPotency(playerPotency));
        }
        cast.write(meteor.getPersistentData());
        // A straight drop keeps this downward speed of 2; starfall replaces it with a velocity
        // toward the target.
        meteor.m_20334_(0.0D, -2.0D, 0.0D);
        if (skyEntry != null) {
            meteor.m_20256_(StarfallRainFlight.velocity(spawn, target));
        }
        if (skyEntry != null) {
            meteor.configureStarfallLanding(target);
        } else {
            meteor.configureBossLanding(target);
        }
        // Sage meteors get the 1.25 multiplier and player meteors do not, so a pivotDamage of 10
        // gives 12.5 for a sage and 10 for a player.
        float finalDamage = owner instanceof ServerPlayer ? pivotDamage : pivotDamage * 1.25F;
        meteor.configure(finalDamage);
        meteor.setStunTicks(stunTicks);
        meteor.configureCombat(2, radius, hellfireTicks, 0, null);
        meteor.configureLifetime(100);
        return meteor;
    }

    /**
     * Scans every level on the server and removes meteors and lightning traps whose stored owner
     * UUID equals the given one. Entities without that key are left alone.
     */
    public static void dismissOwned(ServerLevel level, UUID owner) {
        if (level == null || owner == null || level.m_7654_() == null) {
            return;
        }
        for (ServerLevel candidate : level.m_7654_().m_129785_()) {
            for (Entity entity : candidate.m_8583_()) {
                if ((entity instanceof MeteorEntity || entity instanceof MagicLightningTrap)
                        && entity.getPersistentData().m_128403_(TAG_SAGE_OWNER)
                        && owner.equals(entity.getPersistentData().m_128342_(TAG_SAGE_OWNER))) {
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Returns meteor.m_19879_() of the spawned meteor, or -1 when creation or the add fails.
     */
    public static int launch(ServerLevel level, LivingEntity owner, Vec3 spawn, Vec3 velocity,
            @Nullable LivingEntity target, int extraLevels, double extraRadius, int stunTicks) {
        return launch(level, owner, spawn, velocity, target, extraLevels, extraRadius, stunTicks,
                GeomancyHitRules.UNCONFIGURED);
    }

    public static int launch(ServerLevel level, LivingEntity owner, Vec3 spawn, Vec3 velocity,
            @Nullable LivingEntity target, int extraLevels, double extraRadius, int stunTicks,
            GeomancyHitRules hitRules) {
        MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(level);
        if (meteor == null) {
            return -1;
        }
        meteor.m_5602_(owner);
        meteor.configureGeomancy(GeomancyCastContext.Source.METEOR, hitRules,
                SpellSchoolResolver.addedCurrent("geomancy"));
        double speed = 1.8D;
        // The radius is (1.5 + extra) × 2, with negative extras treated as 0: an extra of 0.5
        // gives 4.0 and any negative extra gives 3.0.
        double radius = (1.5D + Math.max(0.0D, extraRadius)) * 2.0D;
        // The base damage is the configured meteor damage for level 2, times the wand damage
        // multiplier, times 1.25.
        float baseDamage = (float)(MeteorConfig.damage(2) * WandUtil.damageMultiply() * 1.25D);
        meteor.m_146884_(spawn);
        // A near-zero velocity (squared length below 1e-6) falls back to owner.m_20154_() without
        // scaling. Any other velocity is normalised to the speed of 1.8.
        meteor.m_20256_(velocity.m_82556_() < 1.0E-6D ? owner.m_20154_() : velocity.m_82541_().m_82490_(speed));
        meteor.formationLaunch(speed);
        meteor.configure(baseDamage);
        meteor.setExtraDamage(Math.max(0, extraLevels));
        meteor.setStunTicks(stunTicks);
        meteor.configureCombat(2, radius, 0, 0, target);
        if (!level.m_7967_(meteor)) {
            return -1;
        }
        MeteorSounds.playLaunch(level, meteor.m_20182_());
        return meteor.m_19879_();
    }

    /**
     * Checks the same things as bossMeteor but wants a METEOR cast and a non-zero direction, and
     * sets no upper cap on the radius. Returns meteor.m_19879_(), or -1 when a check or the add
     * fails.
     */
    public static int launchBoss(ServerLevel level, SageEntity owner, Vec3 spawn, Vec3 direction,
            GeomancyCastContext cast, float damage, double speed, double radius, int maxAge) {
        if (owner == null || owner.m_9236_() != level || !owner.m_6084_() || owner.m_21525_()
                || owner.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER
                || cast == null || cast.spellSource() != GeomancyCastContext.Source.METEOR
                || cast.effectPolicy() != GeomancyCastContext.Policy.STAR_FRACTURE
                || !Double.isFinite(spawn.m_82556_()) || !Double.isFinite(direction.m_82556_())
                || direction.m_82556_() < 1.0E-8 || !Float.isFinite(damage) || damage <= 0.0F
                || !Double.isFinite(speed) || speed <= 0.0D || !Double.isFinite(radius)
                || radius < 0.0D || maxAge < 1) {
            return -1;
        }
        MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(level);
        if (meteor == null) {
            return -1;
        }
        meteor.m_146884_(spawn);
        // The box at the spawn point must lie within the build height range, be loaded, lie inside
        // the world border and be free of collisions.
        if (meteor.m_20191_().f_82289_ < level.m_141937_()
                || meteor.m_20191_().f_82292_ >= level.m_151558_()
                || !AxisCombatGeometry.loaded(level, meteor.m_20191_())
                || !level.m_6857_().m_61935_(meteor.m_20191_())
                || !level.m_45756_(meteor, meteor.m_20191_())) {
            return -1;
        }
        meteor.m_5602_(owner);
        meteor.getPersistentData().m_128362_(TAG_SAGE_OWNER, owner.m_20148_());
        cast.write(meteor.getPersistentData());
        meteor.configure(damage);
        meteor.configureCombat(2, radius, 0, 0, null);
        meteor.configureLifetime(maxAge);
        meteor.m_20256_(direction.m_82541_().m_82490_(speed));
        meteor.formationLaunch(speed);
        if (!level.m_7967_(meteor)) {
            return -1;
        }
        MeteorSounds.playLaunch(level, spawn);
        return meteor.m_19879_();
    }

    /**
     * Used only by fromSky. The clip runs upward from the pivot, and a hit places the meteor half
     * a block under the ceiling but never lower than half a block above the pivot. Example: with
     * the target at y=64, a ceiling hit at y=80 gives y=79.5, and one at y=65.2 gives y=65.5.
     */
    private static Vec3 spawnPoint(ServerLevel level, LivingEntity owner, Vec3 target, double height) {
        Vec3 top = target.m_82520_(0.0D, height, 0.0D);
        Vec3 pivot = target.m_82520_(0.0D, 1.0D, 0.0D);
        BlockHitResult hit = level.m_45547_(new ClipContext(pivot, top, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        return hit.m_6662_() == HitResult.Type.MISS
                ? top
                : new Vec3(top.f_82479_, Math.max(pivot.f_82480_ + 0.5D, hit.m_82450_().f_82480_ - 0.5D), top.f_82481_);
    }

    @Nullable
    public static LivingEntity lightningTrapOwner(MagicLightningTrap trap) {
        // Uses the OwnableEntity accessor when the trap implements it, and otherwise the trap's
        // own getOwner.
        return trap instanceof OwnableEntity ownable ? ownable.m_269323_() : trap.getOwner();
    }

    /**
     * Runs only on the server. Boss warnings are cancelled when they come from disk, so pending
     * warnings do not survive a reload, while new ones join normally.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        if (event.getEntity() instanceof MagicLightningTrap trap) {
            if (isBossWarning(trap)) {
                if (event.loadedFromDisk()) {
                    event.setCanceled(true);
                }
                return;
            }
            // Player traps already marked are skipped, so the staff is only looked at once per
            // trap.
            if (!(lightningTrapOwner(trap) instanceof Player owner) || isMarked(trap)) {
                return;
            }
            // The staff is the item from m_21211_ while m_6117_ holds, and otherwise the item from
            // m_21205_.
            ItemStack staff = owner.m_6117_() ? owner.m_21211_() : owner.m_21205_();
            if (AxisStaffEnhancement.isActive(owner, staff, AxisStaffEnhancement.Feature.THUNDERSTORM_METEOR)) {
                trap.getPersistentData().m_128379_(TAG_THUNDER_METEOR, true);
            }
        }
    }

    public static boolean isMarked(MagicLightningTrap trap) {
        return isMarked(trap.getPersistentData());
    }

    /**
     * getBoolean gives false when the key is absent, so unmarked data reads as false.
     */
    public static boolean isMarked(CompoundTag data) {
        return data.m_128471_(TAG_THUNDER_METEOR);
    }
}
