/*
 * Tracks short-lived Vizier tormentor and shadow summons for a player, storing each one as a lease
 * compound in the Units list under DATA in the player's persistent data. observe queues each
 * qualifying damage hit per server in PENDING, and finishTick later rechecks every condition
 * before it may spawn a passive tormentor and start the Passive cooldown. activate turns live
 * tormentors into shadows and adds two more shadows when fewer than two live shadows exist.
 * onlineTick counts down the cooldown and each lease's Life, dropping leases whose source, UUID or
 * dimension no longer matches. consume, clearSource, endSession and cloneState remove or carry
 * over leases, and combatDeath heals the owner when a tormentor dies to enemy damage.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.entity.VizierSoulAuxiliary;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public final class LanternSoulVizierSummons {
    public static final String DATA = "goeticlegacy:vizier_soul_auxiliaries";
    private static final String UNITS = "Units";
    /**
     * LIFE and CORRECTED_SHADOW_LIFE cap a lease's Life in onlineTick, so a longer configured
     * lifetime is clipped on the first tick; for example a normal lease written with Life 1200
     * becomes min(600, 1200) - 1 = 599.
     */
    public static final int LIFE = 600;
    public static final int CORRECTED_SHADOW_LIFE = 900;
    public static final int PASSIVE_CD = 200;
    public static final int ACTIVE_CD = 1200;
    // Damage hits observed during a server tick, resolved in finishTick
    private static final Map<MinecraftServer, List<Hit>> PENDING = new WeakHashMap<>();

    private LanternSoulVizierSummons() {
    }

    /**
     * Only records the hit; spawning waits for finishTick, which rereads the event, so a
     * cancellation or a drop in the amount made later in the same tick still stops the spawn.
     */
    public static void observe(LivingDamageEvent event) {
        if (event.isCanceled() || !positive(event.getAmount())
                || !(event.getEntity() instanceof ServerPlayer player)
                || !current(player) || !enemyDamage(player, event.getSource())) {
            return;
        }
        // A null vessel matches the first Vizier source of any vessel; its vessel id is stored so
        // finishTick spawns only if that same vessel is still active.
        LanternSoulCarrierPolicy.ActiveSoul source = passiveSource(player, null);
        if (source != null) {
            PENDING.computeIfAbsent(player.f_8924_, ignored -> new ArrayList<>())
                    .add(new Hit(event, player, source.vesselId()));
        }
    }

    /**
     * Removes the server's whole list before looping, so each hit is handled at most once even if
     * a spawn queues more work.
     */
    public static void finishTick(MinecraftServer server) {
        List<Hit> hits = PENDING.remove(server);
        if (hits == null) {
            return;
        }
        for (Hit hit : hits) {
            ServerPlayer player = hit.player();
            LanternSoulCarrierPolicy.ActiveSoul source = passiveSource(player, hit.vessel());
            // Every condition from observe is checked again, plus the Passive cooldown and the
            // tormentor cap; the cap is the corrected one when any active Vizier source has
            // correction enabled.
            if (source == null || hit.event().isCanceled()
                    || !positive(hit.event().getAmount()) || !current(player)
                    || !player.m_6084_() || player.m_5833_()
                    || !eligible(player) || remaining(player, "Passive", 72000) > 0
                    || count(player, false) >= Config.<Integer>read(corrected(player)
                    ? Config.LANTERN_SOULS.vizierCorrectedMaxTormentors
                    : Config.LANTERN_SOULS.vizierMaxTormentors)) {
                continue;
            }
            // The cooldown is set only after a successful spawn, so with three hits in one tick
            // the first spawns and sets Passive, and the other two are skipped by the remaining
            // check; if that spawn failed, the next hit may try again.
            if (spawn(player, false, source)) {
                data(player).m_128405_("Passive",
                        Config.read(Config.LANTERN_SOULS.vizierPassiveCooldownTicks));
            }
        }
    }

    /**
     * Returns false without starting the cooldown when the player fails the checks or has no
     * active Vizier source; once tryStart succeeds it returns true even if the spawns below fail.
     */
    public static boolean activate(ServerPlayer player) {
        if (!current(player) || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        LanternSoulCarrierPolicy.ActiveSoul source = LanternSoulActiveDispatcher.activeSources(player).stream()
                .filter(soul -> soul.kind() == LanternSoulKind.VIZIER).findFirst().orElse(null);
        if (source == null) {
            return false;
        }
        if (!LanternItemCooldowns.tryStart(player, LanternSoulKind.VIZIER,
                Config.read(Config.LANTERN_SOULS.vizierCooldownTicks))) {
            return false;
        }
        // Existing tormentors become shadows bound to the active source
        for (Tag entry : units(player)) {
            CompoundTag lease = (CompoundTag) entry;
            // Expired leases and existing shadows are skipped, so a running shadow keeps its Life
            // instead of being reset by snapshot.
            if (lease.m_128451_("Life") <= 0 || lease.m_128471_("Shadow")) {
                continue;
            }
            snapshot(player, lease, source);
        }
        // The count includes tormentors just converted above: two converted tormentors give 2 and
        // nothing new spawns, while none give 0 and two fresh shadows spawn.
        if (count(player, true) < 2) {
            spawn(player, true, source);
            spawn(player, true, source);
        }
        return true;
    }

    /**
     * The lease is added to Units before reconcile and before the entity joins the level; if
     * adding fails, the lease is consumed and the unit discarded, so no orphan lease is left.
     * Returns false also when the entity type creates nothing.
     */
    private static boolean spawn(ServerPlayer player, boolean shadow, LanternSoulCarrierPolicy.ActiveSoul source) {
        ServerLevel level = player.m_284548_();
        VizierSoulAuxiliary unit = ModEntities.VIZIER_SOUL_AUXILIARY.get().m_20615_(level);
        if (unit == null) {
            return false;
        }
        unit.setTrueOwner(player);
        unit.m_7678_(player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                player.m_146908_(), 0.0F);
        unit.setBoundOrigin(player.m_20183_());
        unit.m_6518_(level, level.m_6436_(player.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        CompoundTag lease = new CompoundTag();
        lease.m_128362_("UUID", unit.m_20148_());
        lease.m_128362_("Vessel", source.vesselId());
        lease.m_128405_("Life", Config.read(Config.LANTERN_SOULS.vizierLifetimeTicks));
        lease.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        // TormentorHealth is the basis combatDeath uses for its heal.
        lease.m_128347_("TormentorHealth", unit.m_21233_());
        if (shadow) {
            snapshot(player, lease, source);
        }
        // Relies on units returning the list stored in the player's data, so this add changes the
        // saved state.
        units(player).add(lease);
        unit.reconcile(player, lease);
        // Only tormentors are set to the value of m_21233_ after reconcile; shadows keep whatever
        // reconcile applied from the snapshot.
        if (!shadow) {
            unit.m_21153_(unit.m_21233_());
        }
        if (!level.m_7967_(unit)) {
            consume(player, unit.m_20148_());
            unit.m_146870_();
            return false;
        }
        return true;
    }

    /**
     * Rebinds the lease to the given source and copies the player's current stats into it. When
     * corrected, the lifetime comes from the corrected shadow setting and Attack is scaled, e.g.
     * 10 attack with multiplier 1.5 stores 15. Weapon holds the registry id of the main-hand item.
     */
    private static void snapshot(ServerPlayer player, CompoundTag lease, LanternSoulCarrierPolicy.ActiveSoul source) {
        boolean corrected = source.context().correctionEnabled(LanternSoulKind.VIZIER.correction());
        lease.m_128362_("Vessel", source.vesselId());
        lease.m_128379_("Shadow", true);
        lease.m_128379_("Corrected", corrected);
        lease.m_128405_("Life", Config.read(corrected
                ? Config.LANTERN_SOULS.vizierCorrectedShadowLifetimeTicks
                : Config.LANTERN_SOULS.vizierLifetimeTicks));
        lease.m_128347_("Health", player.m_21233_());
        lease.m_128347_("Armor", player.m_21133_(Attributes.f_22284_));
        lease.m_128347_("Attack", player.m_21133_(Attributes.f_22281_) * (corrected
                ? Config.<Double>read(Config.LANTERN_SOULS.vizierCorrectedAttackMultiplier) : 1.0));
        lease.m_128359_("Weapon", BuiltInRegistries.f_257033_.m_7981_(player.m_21205_().m_41720_()).toString());
    }

    /**
     * Returns the first lease that has this UUID, is still live and belongs to the player's
     * current dimension; otherwise null, with the list left unchanged.
     */
    public static CompoundTag lease(ServerPlayer player, UUID id) {
        for (Tag entry : units(player)) {
            CompoundTag lease = (CompoundTag) entry;
            if (lease.m_128403_("UUID") && id.equals(lease.m_128342_("UUID"))
                    && lease.m_128451_("Life") > 0
                    && player.m_284548_().m_46472_().m_135782_().toString()
                    .equals(lease.m_128461_("Dimension"))) {
                return lease;
            }
        }
        return null;
    }

    /**
     * Removes every entry with this UUID, walking backward so removals don't skip entries; it
     * returns the live entry with the highest index, or null if none was live.
     */
    public static CompoundTag consume(ServerPlayer player, UUID id) {
        ListTag units = units(player);
        CompoundTag found = null;
        for (int i = units.size() - 1; i >= 0; i--) {
            CompoundTag lease = units.m_128728_(i);
            if (lease.m_128403_("UUID") && id.equals(lease.m_128342_("UUID"))) {
                if (found == null && lease.m_128451_("Life") > 0) {
                    found = lease;
                }
                units.remove(i);
            }
        }
        return found;
    }

    /**
     * The lease is consumed whenever the owner is online, even when no heal follows, so a dead
     * unit never keeps its lease. The heal is min(basis × fraction, the non-negative gap between
     * m_21233_ and m_21223_): basis 40 and fraction 0.25 give 10, but a gap of 6 limits it to 6.
     */
    public static void combatDeath(VizierSoulAuxiliary unit, DamageSource source) {
        ServerPlayer player = unit.onlineOwner();
        if (player == null) {
            return;
        }
        CompoundTag lease = consume(player, unit.m_20148_());
        if (lease == null || !player.m_6084_() || !enemyDamage(unit, source)) {
            return;
        }
        double basis = lease.m_128459_("TormentorHealth");
        // A lease missing TormentorHealth reads 0 and gives no heal, and NaN or infinite values
        // are skipped too.
        if (Double.isFinite(basis) && basis > 0) {
            player.m_5634_((float) Math.min(basis * Config.<Double>read(
                    Config.LANTERN_SOULS.vizierDeathHealFraction),
                    Math.max(0.0F, player.m_21233_() - player.m_21223_())));
        }
    }

    /**
     * Returns early when DATA is absent, so players who never had a summon don't get the compound
     * created by data.
     */
    public static void onlineTick(ServerPlayer player) {
        if (!current(player) || !player.getPersistentData().m_128425_(DATA, 10)) {
            return;
        }
        for (String channel : List.of("Passive")) {
            int left = remaining(player, channel, 72000);
            if (left > 0) {
                data(player).m_128405_(channel, left - 1);
            }
        }
        ListTag units = units(player);
        if (!player.m_6084_()) {
            units.clear();
            return;
        }
        for (int i = units.size() - 1; i >= 0; i--) {
            CompoundTag lease = units.m_128728_(i);
            int maximum = lease.m_128471_("Shadow") && lease.m_128471_("Corrected")
                    ? CORRECTED_SHADOW_LIFE : LIFE;
            // Life is clamped to its kind's cap and then reduced by one; a lease at Life 1 reaches
            // 0 and is removed in this same pass.
            int left = Math.min(maximum, lease.m_128451_("Life")) - 1;
            // Walking backward keeps indices valid while removing leases whose source has gone,
            // that lack a UUID, that have expired or that belong to another dimension.
            if (!leaseEligible(player, lease) || !lease.m_128403_("UUID") || left <= 0
                    || !player.m_284548_().m_46472_().m_135782_()
                    .toString().equals(lease.m_128461_("Dimension"))) {
                units.remove(i);
                continue;
            }
            lease.m_128405_("Life", left);
        }
    }

    /**
     * DATA is carried over only when both players share a UUID; pending hits that point to the old
     * player object are cleared either way.
     */
    public static void cloneState(ServerPlayer original, ServerPlayer replacement) {
        if (original.m_20148_().equals(replacement.m_20148_())
                && original.getPersistentData().m_128425_(DATA, 10)) {
            replacement.getPersistentData().m_128365_(DATA,
                    original.getPersistentData().m_128469_(DATA).m_6426_());
        }
        clearPending(original);
    }

    /**
     * Clears the leases but leaves the Passive cooldown in place.
     */
    public static void endSession(ServerPlayer player) {
        clearPending(player);
        if (player.getPersistentData().m_128425_(DATA, 10)) {
            units(player).clear();
        }
    }

    /**
     * Pending hits are matched by player object identity and vessel; leases for the vessel are
     * dropped, and the matching units are discarded only if their online owner is this player.
     */
    public static void clearSource(ServerPlayer player, UUID vessel) {
        List<Hit> hits = PENDING.get(player.f_8924_);
        if (hits != null) {
            hits.removeIf(hit -> hit.player() == player && hit.vessel().equals(vessel));
            if (hits.isEmpty()) {
                PENDING.remove(player.f_8924_);
            }
        }
        if (!player.getPersistentData().m_128425_(DATA, 10)) {
            return;
        }
        List<UUID> removed = new ArrayList<>();
        ListTag units = units(player);
        for (int i = units.size() - 1; i >= 0; i--) {
            CompoundTag lease = units.m_128728_(i);
            if (lease.m_128403_("Vessel") && vessel.equals(lease.m_128342_("Vessel"))) {
                if (lease.m_128403_("UUID")) {
                    removed.add(lease.m_128342_("UUID"));
                }
                units.remove(i);
            }
        }
        // Every level is searched because the lease Dimension is not read here.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (UUID id : removed) {
                Entity entity = level.m_8791_(id);
                if (entity instanceof VizierSoulAuxiliary unit
                        && unit.onlineOwner() == player) {
                    unit.m_146870_();
                }
            }
        }
    }

    /**
     * Matches by UUID, unlike clearSource, so hits queued for an older player object with the same
     * UUID are removed as well.
     */
    public static void clearPending(ServerPlayer player) {
        List<Hit> hits = PENDING.get(player.f_8924_);
        if (hits != null) {
            hits.removeIf(hit -> hit.player().m_20148_().equals(player.m_20148_()));
            if (hits.isEmpty()) {
                PENDING.remove(player.f_8924_);
            }
        }
    }

    public static void stop(MinecraftServer server) {
        PENDING.remove(server);
    }

    /**
     * Rejects damage whose direct entity carries the wither reflect tick marker, damage with no
     * living attacker, self-damage, allied attackers, the listed damage types and tag, and hits
     * during true-damage or holy armor settlement. For one server player hit by another, both
     * m_129799_ and other.m_7099_(player) must hold.
     */
    public static boolean enemyDamage(LivingEntity victim, DamageSource source) {
        if (source.m_7640_() != null
                && source.m_7640_().getPersistentData().m_128425_("goeticlegacy:lantern_wither_reflect_tick", 4)
                || !(source.m_7639_() instanceof LivingEntity attacker)) {
            return false;
        }
        return attacker != victim && !MobUtil.areAllies(victim, attacker)
                && NightCubeSummonUtil.canProc(source)
                && !source.m_276093_(ModDamageSource.DISMISSED)
                && !source.m_276093_(DamageTypes.f_268440_)
                && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_)
                && !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_276093_(AxisBurrowingConstructs.damageType())
                && !source.m_276093_(ModDamageTypes.METEOR_PERCENT)
                && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
                && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING)
                && !TrueDamageUtils.isApplyingTrueDamage(victim)
                && !HolyArmorDotDamageSource.isSettlement(victim, source)
                && (!(victim instanceof ServerPlayer player)
                || !(attacker instanceof ServerPlayer other)
                || player.f_8924_.m_129799_() && other.m_7099_(player));
    }

    /**
     * Leases whose Life is 0 are not counted, even before onlineTick removes them.
     */
    private static int count(ServerPlayer player, boolean shadow) {
        int count = 0;
        for (Tag entry : units(player)) {
            CompoundTag lease = (CompoundTag) entry;
            if (lease.m_128451_("Life") > 0 && lease.m_128471_("Shadow") == shadow) {
                count++;
            }
        }
        return count;
    }

    /**
     * A missing key reads as 0, and the result is clamped to [0, maximum]: 80000 becomes 72000 and
     * -5 becomes 0. Reads without creating DATA.
     */
    private static int remaining(ServerPlayer player, String key, int maximum) {
        return Math.max(0, Math.min(maximum, player.getPersistentData()
                .m_128469_(DATA).m_128451_(key)));
    }

    /**
     * Puts an empty Units list in place when none is stored under that key; through data, each
     * call also writes Version.
     */
    private static ListTag units(ServerPlayer player) {
        CompoundTag data = data(player);
        if (!data.m_128425_(UNITS, 9)) {
            data.m_128365_(UNITS, new ListTag());
        }
        return data.m_128437_(UNITS, 10);
    }

    /**
     * Creates DATA when absent and writes Version 1 on every call.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(DATA, 10)) {
            persistent.m_128365_(DATA, new CompoundTag());
        }
        CompoundTag data = persistent.m_128469_(DATA);
        data.m_128405_("Version", 1);
        return data;
    }

    public static boolean corrected(ServerPlayer player) {
        return LanternSoulCarrierPolicy.active(player).stream()
                .anyMatch(s -> s.kind() == LanternSoulKind.VIZIER
                        && s.context().correctionEnabled(LanternSoulKind.VIZIER.correction()));
    }

    /**
     * Read-only: reports the largest remaining Life among eligible shadows in the player's current
     * dimension, clamped to 0..900, or 0 when there are none.
     */
    public static int visualTicks(ServerPlayer player) {
        if (!current(player) || !player.getPersistentData().m_128425_(DATA, 10)) {
            return 0;
        }
        ListTag list = player.getPersistentData().m_128469_(DATA).m_128437_(UNITS, 10);
        int remaining = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag lease = list.m_128728_(i);
            if (lease.m_128471_("Shadow") && lease.m_128403_("UUID")
                    && leaseEligible(player, lease)
                    && player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(lease.m_128461_("Dimension"))) {
                remaining = Math.max(remaining, Math.max(0,
                        Math.min(CORRECTED_SHADOW_LIFE, lease.m_128451_("Life"))));
            }
        }
        return remaining;
    }

    public static boolean activeEligible(ServerPlayer player) {
        return LanternSoulActiveDispatcher.activeSources(player).stream()
                .anyMatch(s -> s.kind() == LanternSoulKind.VIZIER);
    }

    /**
     * Tormentors stay valid while a passive Vizier source with the same vessel is active. Shadows
     * need an active source for the vessel that snapshot gave them, so they follow the source that
     * activated them.
     */
    public static boolean leaseEligible(ServerPlayer player, CompoundTag lease) {
        if (lease == null || !lease.m_128403_("Vessel")) {
            return false;
        }
        UUID vessel = lease.m_128342_("Vessel");
        if (!lease.m_128471_("Shadow")) {
            return passiveSource(player, vessel) != null;
        }
        LanternSoulCarrierPolicy.ActiveSoul source =
                LanternSoulActiveDispatcher.activeSource(player, vessel);
        return source != null && source.kind() == LanternSoulKind.VIZIER;
    }

    private static LanternSoulCarrierPolicy.ActiveSoul passiveSource(ServerPlayer player, UUID vessel) {
        return LanternSoulCarrierPolicy.active(player).stream()
                .filter(source -> source.kind() == LanternSoulKind.VIZIER
                        && (vessel == null || vessel.equals(source.vesselId())))
                .findFirst().orElse(null);
    }

    public static boolean eligible(ServerPlayer player) {
        return LanternSoulCarrierPolicy.active(player).stream()
                .anyMatch(s -> s.kind() == LanternSoulKind.VIZIER);
    }

    /**
     * The player list must return this exact object for the UUID, so a replaced player object
     * after cloning fails the check.
     */
    private static boolean current(ServerPlayer player) {
        return player.f_8924_.m_18695_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    /**
     * Rejects NaN, infinities, zero and negative amounts.
     */
    private static boolean positive(float value) {
        return Float.isFinite(value) && value > 0.0F;
    }

    /**
     * Keeps the event itself so finishTick can reread its cancellation and amount.
     */
    private record Hit(LivingDamageEvent event, ServerPlayer player, UUID vessel) {
    }
}
