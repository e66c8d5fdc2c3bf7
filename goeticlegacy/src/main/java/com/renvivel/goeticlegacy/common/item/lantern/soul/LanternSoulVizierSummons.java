/*
 * Keeps per-player summons of soul auxiliaries tied to a VIZIER-kind lantern soul. There are
 * passive units, spawned after the player takes enemy damage, and shadow units, spawned by the
 * active ability. All state sits in the player's persistent data under DATA: Passive and Active
 * cooldown counters, plus a Units list of lease compounds keyed by entity UUID and vessel. Damage
 * is recorded by observe into the per-server PENDING queue and resolved later by finishTick.
 * onlineTick counts cooldowns and lease lives down and drops leases that expire, lose their source
 * or sit in another dimension. Entities look up their lease through lease and release it through
 * consume or combatDeath.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.entity.VizierSoulAuxiliary;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCarrierPolicy.ActiveSoul;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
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
import net.minecraft.network.chat.Component;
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
    public static final int LIFE = 600;
    public static final int CORRECTED_SHADOW_LIFE = 900;
    public static final int PASSIVE_CD = 200;
    public static final int ACTIVE_CD = 1200;

    /**
     * A queued damage hit, remembering the vessel whose soul was active when it landed, so
     * finishTick can check that the same vessel is still carried.
     */
    private record Hit(LivingDamageEvent event, ServerPlayer player, UUID vessel) {}
    /**
     * Keyed weakly by server, so a queue belonging to a server that is no longer referenced can be
     * collected; stop also removes it explicitly.
     */
    private static final Map<MinecraftServer, List<Hit>> PENDING = new WeakHashMap<>();
    private LanternSoulVizierSummons() {}

    // Hits are queued and resolved in finishTick, after other handlers had a chance to cancel them.
    public static void observe(LivingDamageEvent e) {
        // Only finite, positive, uncanceled damage from an enemy to the current player instance is
        // queued.
        if (e.isCanceled() || !positive(e.getAmount()) || !(e.getEntity() instanceof ServerPlayer p) || !current(p) || !enemyDamage(p, e.getSource())) return;
        ActiveSoul s = passiveSource(p, null);
        if (s != null) PENDING.computeIfAbsent(p.f_8924_, k -> new ArrayList<>()).add(new Hit(e, p, s.vesselId()));
    }

    /**
     * Removing the whole list first means hits queued during this call wait for the next tick and
     * are not lost.
     */
    public static void finishTick(MinecraftServer server) {
        List<Hit> pending = PENDING.remove(server);
        if (pending == null) return;
        for (Hit h : pending) {
            ServerPlayer p = h.player();
            ActiveSoul source = passiveSource(p, h.vessel());
            // Every condition is re-checked at resolve time, since the event may have been
            // canceled or the soul removed after observe. The passive cap is 6 units when
            // corrected and 4 otherwise. The Passive cooldown restarts only when spawn succeeds,
            // so a failed spawn leaves the next hit free to try again.
            if (source != null && !h.event().isCanceled() && positive(h.event().getAmount()) && current(p) && p.m_6084_() && !p.m_5833_() && eligible(p)
                    && remaining(p, "Passive", PASSIVE_CD) <= 0
                    && count(p, false) < (corrected(p) ? 6 : 4) && spawn(p, false, source)) data(p).m_128405_("Passive", PASSIVE_CD);
        }
    }

    public static int itemCooldownRemaining(ServerPlayer player) {
        return remaining(player, "Active", ACTIVE_CD);
    }

    /**
     * Uses the active dispatcher's sources, not the carrier policy used by the passive path, so
     * the two paths can see different VIZIER souls.
     */
    public static boolean activate(ServerPlayer p) {
        if (!current(p) || !p.m_6084_() || p.m_5833_()) return false;
        ActiveSoul source = LanternSoulActiveDispatcher.activeSources(p).stream()
                .filter(s -> s.kind() == LanternSoulKind.VIZIER)
                .findFirst()
                .orElse(null);
        if (source == null) return false;
        int rem = remaining(p, "Active", ACTIVE_CD);
        if (rem > 0) {
            // Converts remaining ticks to whole seconds, rounding up: 21 ticks gives (21 + 19) /
            // 20 = 2, and 20 ticks gives 1.
            PacketShowPrefabMessage.sendToPlayer(p, Component.m_237110_("message.goeticlegacy.vizier_active.cooldown", (rem + 19) / 20), 1, 80);
            return false;
        }
        // Living passive units are converted into shadows of the player.
        for (var t : units(p)) {
            CompoundTag lease = (CompoundTag) t;
            // Expired leases and existing shadows are skipped, so each live passive lease is
            // rewritten as a shadow of the current player at most once.
            if (lease.m_128451_("Life") <= 0 || lease.m_128471_("Shadow")) continue;
            snapshot(p, lease, source);
        }
        // Two shadows are added only while fewer than two exist, so with one shadow present the
        // total can reach three.
        if (count(p, true) < 2) {
            spawn(p, true, source);
            spawn(p, true, source);
        }
        data(p).m_128405_("Active", ACTIVE_CD);
        return true;
    }

    /**
     * The lease is added before reconcile, which receives it along with the player. If the level
     * rejects the entity, consume removes that lease again before the entity is discarded, so no
     * orphan lease remains.
     */
    private static boolean spawn(ServerPlayer p, boolean shadow, ActiveSoul source) {
        ServerLevel level = p.m_284548_();
        VizierSoulAuxiliary u = ModEntities.VIZIER_SOUL_AUXILIARY.get().m_20615_(level);
        if (u == null) return false;
        u.setTrueOwner(p);
        u.m_7678_(p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), p.m_146908_(), 0.0f);
        u.setBoundOrigin(p.m_20183_());
        u.m_6518_(level, level.m_6436_(p.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        CompoundTag lease = new CompoundTag();
        lease.m_128362_("UUID", u.m_20148_());
        lease.m_128362_("Vessel", source.vesselId());
        lease.m_128405_("Life", LIFE);
        lease.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        lease.m_128347_("TormentorHealth", u.m_21233_());
        // For shadows, snapshot overwrites Life with the shadow lifetime and records the player's
        // stats.
        if (shadow) snapshot(p, lease, source);
        units(p).add(lease);
        u.reconcile(p, lease);
        if (!shadow) {
            u.m_21153_(u.m_21233_());
        }
        if (!level.m_7967_(u)) {
            consume(p, u.m_20148_());
            u.m_146870_();
            return false;
        }
        return true;
    }

    /**
     * Corrected shadows get 900 ticks of life and 1.25 times the player's attack attribute. For
     * example, an attack of 8 is stored as 10.
     */
    private static void snapshot(ServerPlayer p, CompoundTag lease, ActiveSoul source) {
        boolean corrected = source.context().correctionEnabled(LanternSoulKind.VIZIER.correction());
        lease.m_128362_("Vessel", source.vesselId());
        lease.m_128379_("Shadow", true);
        lease.m_128379_("Corrected", corrected);
        lease.m_128405_("Life", corrected ? CORRECTED_SHADOW_LIFE : LIFE);
        lease.m_128347_("Health", p.m_21233_());
        lease.m_128347_("Armor", p.m_21133_(Attributes.f_22284_));
        lease.m_128347_("Attack", p.m_21133_(Attributes.f_22281_) * (corrected ? 1.25 : 1.0));
        lease.m_128359_("Weapon", BuiltInRegistries.f_257033_.m_7981_(p.m_21205_().m_41720_()).toString());
    }

    /**
     * Returns a lease only if it carries the UUID, still has life, and was recorded in the
     * player's current dimension; otherwise null.
     */
    public static CompoundTag lease(ServerPlayer p, UUID id) {
        for (var t : units(p)) {
            CompoundTag lease = (CompoundTag) t;
            if (lease.m_128403_("UUID") && id.equals(lease.m_128342_("UUID")) && lease.m_128451_("Life") > 0 && p.m_284548_().m_46472_().m_135782_().toString().equals(lease.m_128461_("Dimension"))) return lease;
        }
        return null;
    }

    /**
     * Walks backwards so removals don't shift the indices still to visit. Every entry with the
     * UUID is removed, but only the first one found with positive life is returned; null means
     * none was alive.
     */
    public static CompoundTag consume(ServerPlayer p, UUID id) {
        ListTag list = units(p);
        CompoundTag out = null;
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag lease = list.m_128728_(i);
            if (!lease.m_128403_("UUID") || !id.equals(lease.m_128342_("UUID"))) continue;
            if (out == null && lease.m_128451_("Life") > 0) out = lease;
            list.remove(i);
        }
        return out;
    }

    /**
     * The owner is healed only for a live lease and enemy damage. The heal is a quarter of the
     * TormentorHealth stored at spawn, capped at the owner's missing health. For example, a basis
     * of 40 with 6 missing gives 6.
     */
    public static void combatDeath(VizierSoulAuxiliary u, DamageSource s) {
        ServerPlayer p = u.onlineOwner();
        if (p == null) return;
        CompoundTag lease = consume(p, u.m_20148_());
        if (lease == null || !p.m_6084_() || !enemyDamage(u, s)) return;
        double basis = lease.m_128459_("TormentorHealth");
        if (Double.isFinite(basis) && basis > 0) p.m_5634_((float) Math.min(basis * 0.25, Math.max(0.0f, p.m_21233_() - p.m_21223_())));
    }

    /**
     * Returns before creating any data when DATA is absent, so players who never summoned are
     * untouched.
     */
    public static void onlineTick(ServerPlayer p) {
        if (!current(p) || !p.getPersistentData().m_128425_(DATA, 10)) return;
        for (String channel : new String[] {"Passive", "Active"}) {
            // remaining clamps each counter into range before the decrement, so stored values out
            // of bounds fall back to 0 to max.
            int rem = remaining(p, channel, channel.equals("Passive") ? PASSIVE_CD : ACTIVE_CD);
            if (rem > 0) data(p).m_128405_(channel, rem - 1);
        }
        ListTag list = units(p);
        if (!p.m_6084_()) {
            list.clear();
            return;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag lease = list.m_128728_(i);
            // Life is capped to the lease's own maximum before counting down. A non-corrected
            // lease holding 900 becomes 599, and a lease at 1 reaches 0 and is removed.
            int maximum = lease.m_128471_("Shadow") && lease.m_128471_("Corrected") ? CORRECTED_SHADOW_LIFE : LIFE;
            int life = Math.min(maximum, lease.m_128451_("Life")) - 1;
            if (leaseEligible(p, lease) && lease.m_128403_("UUID") && life > 0 && p.m_284548_().m_46472_().m_135782_().toString().equals(lease.m_128461_("Dimension"))) lease.m_128405_("Life", life);
            else list.remove(i);
        }
    }

    /**
     * State moves to the clone only when both instances share a UUID; pending hits of the old
     * instance are always dropped.
     */
    public static void cloneState(ServerPlayer original, ServerPlayer clone) {
        if (original.m_20148_().equals(clone.m_20148_()) && original.getPersistentData().m_128425_(DATA, 10)) clone.getPersistentData().m_128365_(DATA, original.getPersistentData().m_128469_(DATA).m_6426_());
        clearPending(original);
    }

    /**
     * Clears units but keeps the cooldown counters, so they persist across sessions.
     */
    public static void endSession(ServerPlayer p) {
        clearPending(p);
        if (p.getPersistentData().m_128425_(DATA, 10)) units(p).clear();
    }

    /**
     * Pending hits are matched by instance identity here, while clearPending matches by UUID.
     */
    public static void clearSource(ServerPlayer player, UUID vessel) {
        List<Hit> pending = PENDING.get(player.f_8924_);
        if (pending != null) {
            pending.removeIf(h -> h.player() == player && h.vessel().equals(vessel));
            if (pending.isEmpty()) PENDING.remove(player.f_8924_);
        }
        if (!player.getPersistentData().m_128425_(DATA, 10)) return;
        List<UUID> ids = new ArrayList<>();
        ListTag list = units(player);
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag lease = list.m_128728_(i);
            if (!lease.m_128403_("Vessel") || !vessel.equals(lease.m_128342_("Vessel"))) continue;
            if (lease.m_128403_("UUID")) ids.add(lease.m_128342_("UUID"));
            list.remove(i);
        }
        // Searches every level because a unit may live in another dimension than the player, and
        // only discards units whose online owner is this player.
        for (ServerLevel level : player.f_8924_.m_129785_()) for (UUID id : ids) {
            Entity e = level.m_8791_(id);
            if (e instanceof VizierSoulAuxiliary u && u.onlineOwner() == player) u.m_146870_();
        }
    }

    public static void clearPending(ServerPlayer p) {
        List<Hit> pending = PENDING.get(p.f_8924_);
        if (pending != null) {
            pending.removeIf(h -> h.player().m_20148_().equals(p.m_20148_()));
            if (pending.isEmpty()) PENDING.remove(p.f_8924_);
        }
    }

    public static void stop(MinecraftServer s) {
        PENDING.remove(s);
    }

    /**
     * Decides whether damage counts as hostile for both players and auxiliaries. A direct entity
     * carrying the wither reflect tick marker is rejected outright.
     */
    public static boolean enemyDamage(LivingEntity victim, DamageSource s) {
        if (s.m_7640_() != null && s.m_7640_().getPersistentData().m_128425_("goeticlegacy:lantern_wither_reflect_tick", 4)) return false;
        // The attacker must be another living entity that is not an ally, and several damage
        // types, a tag and true-damage or settlement cases are excluded. Damage between two
        // players counts only when the server-wide check passes and the attacker's check against
        // the victim passes.
        return s.m_7639_() instanceof LivingEntity a && a != victim && !MobUtil.areAllies(victim, a) && NightCubeSummonUtil.canProc(s) && !s.m_276093_(ModDamageSource.DISMISSED) && !s.m_276093_(DamageTypes.f_268440_)
                && !s.m_276093_(DamageTypes.f_286979_) && !s.m_276093_(DamageTypes.f_268724_) && !s.m_269533_(DamageTypeTags.f_268738_)
                && !s.m_276093_(AxisBurrowingConstructs.damageType()) && !s.m_276093_(ModDamageTypes.METEOR_PERCENT)
                && !s.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
                && !s.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING)
                && !TrueDamageUtils.isApplyingTrueDamage(victim)
                && !HolyArmorDotDamageSource.isSettlement(victim, s)
                && (!(victim instanceof ServerPlayer pv) || !(a instanceof ServerPlayer pa) || (pv.f_8924_.m_129799_() && pa.m_7099_(pv)));
    }

    private static int count(ServerPlayer p, boolean shadow) {
        int c = 0;
        for (var t : units(p)) {
            CompoundTag lease = (CompoundTag) t;
            if (lease.m_128451_("Life") > 0 && lease.m_128471_("Shadow") == shadow) c++;
        }
        return c;
    }

    /**
     * Keeps a stored counter within 0 to max. For example, 5000 under Active reads as 1200, and a
     * negative value reads as 0.
     */
    private static int remaining(ServerPlayer p, String key, int max) {
        return Math.max(0, Math.min(max, p.getPersistentData().m_128469_(DATA).m_128451_(key)));
    }

    /**
     * Replaces a missing or wrongly typed Units entry with an empty list before reading it as a
     * list of compounds.
     */
    private static ListTag units(ServerPlayer p) {
        CompoundTag d = data(p);
        if (!d.m_128425_(UNITS, 9)) d.m_128365_(UNITS, new ListTag());
        return d.m_128437_(UNITS, 10);
    }

    /**
     * Creates DATA on demand and stamps Version 1 on each access, so any caller of this writes to
     * the player's data.
     */
    private static CompoundTag data(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128425_(DATA, 10)) root.m_128365_(DATA, new CompoundTag());
        CompoundTag d = root.m_128469_(DATA);
        d.m_128405_("Version", 1);
        return d;
    }

    public static boolean corrected(ServerPlayer p) {
        return LanternSoulCarrierPolicy.active(p).stream().anyMatch(s -> s.kind() == LanternSoulKind.VIZIER && s.context().correctionEnabled(LanternSoulKind.VIZIER.correction()));
    }

    /**
     * Reads DATA directly rather than through data or units, so it never creates or changes state.
     * It returns the largest remaining life among eligible shadows in the current dimension,
     * capped at 900.
     */
    public static int visualTicks(ServerPlayer p) {
        if (!current(p) || !p.getPersistentData().m_128425_(DATA, 10)) return 0;
        int best = 0;
        ListTag list = p.getPersistentData().m_128469_(DATA).m_128437_(UNITS, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag lease = list.m_128728_(i);
            if (lease.m_128471_("Shadow") && lease.m_128403_("UUID") && leaseEligible(p, lease) && p.m_9236_().m_46472_().m_135782_().toString().equals(lease.m_128461_("Dimension"))) best = Math.max(best, Math.max(0, Math.min(CORRECTED_SHADOW_LIFE, lease.m_128451_("Life"))));
        }
        return best;
    }

    public static boolean activeEligible(ServerPlayer player) {
        return LanternSoulActiveDispatcher.activeSources(player).stream().anyMatch(s -> s.kind() == LanternSoulKind.VIZIER);
    }

    /**
     * Passive leases need a carried VIZIER soul with the same vessel; shadow leases need the
     * dispatcher's active source for that vessel to be VIZIER.
     */
    public static boolean leaseEligible(ServerPlayer player, CompoundTag lease) {
        if (lease == null || !lease.m_128403_("Vessel")) return false;
        UUID vessel = lease.m_128342_("Vessel");
        if (!lease.m_128471_("Shadow")) return passiveSource(player, vessel) != null;
        var active = LanternSoulActiveDispatcher.activeSource(player, vessel);
        return active != null && active.kind() == LanternSoulKind.VIZIER;
    }

    /**
     * A null vessel accepts any VIZIER soul, and the first match wins.
     */
    private static ActiveSoul passiveSource(ServerPlayer player, UUID vessel) {
        return LanternSoulCarrierPolicy.active(player).stream()
                .filter(s -> s.kind() == LanternSoulKind.VIZIER && (vessel == null || vessel.equals(s.vesselId())))
                .findFirst()
                .orElse(null);
    }

    public static boolean eligible(ServerPlayer p) {
        return LanternSoulCarrierPolicy.active(p).stream().anyMatch(s -> s.kind() == LanternSoulKind.VIZIER);
    }

    /**
     * Compares by identity with the instance the server finds for this UUID, so any other
     * ServerPlayer object for the same UUID fails.
     */
    private static boolean current(ServerPlayer p) {
        return p.f_8924_.m_18695_() && p.f_8924_.m_6846_().m_11259_(p.m_20148_()) == p;
    }

    /**
     * Rejects NaN, infinities, zero and negatives.
     */
    private static boolean positive(float x) {
        return Float.isFinite(x) && x > 0;
    }
}
