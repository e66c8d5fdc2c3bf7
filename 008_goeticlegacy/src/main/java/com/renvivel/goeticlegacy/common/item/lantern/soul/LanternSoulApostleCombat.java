/*
 * Applies Apostle soul combat effects on the server. Hurt scales damage taken by players who pass
 * a title check, while observe buffers qualifying player hits on enemies until finishTick runs for
 * that server. At tick end each hit is checked again, because its damage event may since have been
 * cancelled or changed. A hit that still passes triggers piglin aid, and for players who pass the
 * corrected check it can add Doom and a Hellfire at the target. Fires and per-target cooldowns are
 * kept as expiry game times in a compound in the player's persistent data, which is pruned on tick
 * and updated on join, leave and clone.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.spell.damage.SpellDamageAttribution;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/** Collects player hits on enemies during a tick and applies the Apostle title effects at tick end. */
public final class LanternSoulApostleCombat {

    /**
     * Key of the player's compound, which holds "Fires" and "Targets" maps from UUID string to
     * expiry game time plus a Version int.
     */
    private static final String DATA = "goeticlegacy:apostle_soul_hits";
    /**
     * Written on each spawned Hellfire together with OWNER, so join can cancel stale fires and
     * leave can find the owning player.
     */
    private static final String EXPIRES = "goeticlegacy:apostle_soul_fire_expires";
    private static final String OWNER = "goeticlegacy:apostle_soul_fire_owner";
    /**
     * The event itself is kept so finishTick reads its final cancel state and amount, while arrow
     * is computed in observe while the source is at hand.
     */
    private record Hit(LivingDamageEvent event, ServerPlayer player, LivingEntity target, boolean arrow) {}
    /**
     * Keys are weak, so a dropped server instance is not held here. Lists are made on demand in
     * observe and removed whole in finishTick.
     */
    private static final Map<MinecraftServer, List<Hit>> PENDING = new WeakHashMap<>();

    private LanternSoulApostleCombat() {}

    /**
     * Skips cancelled events, non-positive or non-finite amounts and non-ordinary sources. For a
     * player target passing the title check, 10 damage with a factor of 0.8 becomes 8.
     */
    public static void hurt(LivingHurtEvent event) {
        if (event.isCanceled() || !positive(event.getAmount())) return;
        if (!ordinary(event.getEntity(), event.getSource())) return;
        if (event.getEntity() instanceof ServerPlayer player
                && LanternSoulApostleTitles.title(player, 10)) {
            event.setAmount(event.getAmount()
                    * ((Double) Config.read((ForgeConfigSpec.ConfigValue) Config.LANTERN_SOULS.apostleTitleTaken))
                    .floatValue());
        }
    }

    /**
     * Only records the hit, and the effects wait for finishTick. A null resolved player, an
     * ineligible player or an invalid enemy drops it.
     */
    public static void observe(LivingDamageEvent event) {
        DamageSource source = event.getSource();
        ServerPlayer player = LanternSoulPlayerDamage.player(event.getEntity(), source);
        if (event.isCanceled() || !positive(event.getAmount()) || player == null
                || !LanternSoulApostleTitles.eligible(player)
                || !validEnemy(player, event.getEntity())) return;
        // Keyed by the player's server field so finishTick(server) gets only that server's hits.
        PENDING.computeIfAbsent(player.f_8924_, ignored -> new ArrayList<>())
                .add(new Hit(event, player, event.getEntity(), physicalArrow(event, player)));
    }

    public static void finishTick(MinecraftServer server) {
        // Removing the list before looping handles each hit once, and any hit observed later
        // starts a fresh list.
        List<Hit> hits = PENDING.remove(server);
        if (hits == null) return;
        for (Hit hit : hits) {
            ServerPlayer player = hit.player();
            LivingEntity target = hit.target();
            // Later listeners may have cancelled the event or zeroed its amount. The player must
            // also still be the listed online instance, pass both odd-named checks, and still face
            // a legal enemy.
            if (hit.event().isCanceled() || !positive(hit.event().getAmount())
                    || !current(player) || !player.m_6084_() || player.m_5833_()
                    || !legalEnemy(player, target)
                    || !LanternSoulApostleTitles.eligible(player)) continue;
            // Piglin aid runs before the corrected check, so it fires for players who fail that
            // check too.
            if (target.m_6084_() && !target.m_213877_()) LanternSoulApostlePiglinAid.hit(player, target);
            if (!LanternSoulApostleTitles.corrected(player)) continue;
            // Doom lasts 100 ticks at amplifier 0 and only for hits flagged as player arrows.
            if (hit.arrow() && target.m_6084_() && !target.m_213877_()) target.m_147207_(
                    new MobEffectInstance(GoetyEffects.DOOM.get(), 100, 0), player);
            placeFire(player, target);
        }
    }

    /**
     * Expired entries are pruned first so the cap of 8 and the cooldowns count only live ones. A
     * spawn at game time 1000 sets the target's cooldown to 1040, so hits before 1040 add no fire.
     */
    private static void placeFire(ServerPlayer player, LivingEntity target) {
        CompoundTag data = data(player);
        CompoundTag fires = nested(data, "Fires");
        CompoundTag targets = nested(data, "Targets");
        long now = player.f_8924_.m_129783_().m_46467_();
        prune(fires, now);
        prune(targets, now);
        String targetId = target.m_20148_().toString();
        if (targets.m_128454_(targetId) > now) return;
        if (fires.m_128431_().size() >= 8
                || !player.m_284548_().m_46805_(target.m_20183_())
                || !player.m_284548_().m_6857_().m_61937_(target.m_20183_())) return;
        Hellfire fire = new Hellfire(player.m_9236_(), target.m_20185_(), target.m_20186_(), target.m_20189_(),
                player);
        fire.getPersistentData().m_128379_("goeticlegacy:apostle_soul_hellfire", true);
        // Expiry is one tick past lifeTicks, with a minimum of one tick. For example, lifeTicks 60
        // at now 1000 gives 1061.
        long until = now + Math.max(1, fire.lifeTicks + 1);
        fire.getPersistentData().m_128356_(EXPIRES, until);
        fire.getPersistentData().m_128362_(OWNER, player.m_20148_());
        String id = fire.m_20148_().toString();
        // The fire is recorded before it is added. If the level refuses it, the record is removed,
        // the fire is discarded and the target gets no cooldown.
        fires.m_128356_(id, until);
        if (player.m_284548_().m_7967_(fire)) {
            targets.m_128356_(targetId, now + 40L);
        } else {
            fires.m_128473_(id);
            fire.m_146870_();
        }
    }

    /**
     * A tagged Hellfire entering a server level at or after its stored expiry is cancelled, for
     * example one loaded again later. Fires without the key are left alone.
     */
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Hellfire fire)
                || !fire.getPersistentData().m_128425_(EXPIRES, 4)) return;
        if (level.m_7654_().m_129783_().m_46467_() >= fire.getPersistentData().m_128454_(EXPIRES))
            event.setCanceled(true);
    }

    /**
     * When a tagged fire leaves with a removal reason passing the check, its entry is dropped from
     * the owner's Fires so the cap frees up. An offline owner, or one without DATA, is skipped, so
     * data() never creates a compound here.
     */
    public static void leave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof Hellfire fire)
                || !(event.getLevel() instanceof ServerLevel level)
                || fire.m_146911_() == null
                || !fire.m_146911_().m_146965_()
                || !fire.getPersistentData().m_128403_(OWNER)) return;
        ServerPlayer owner = level.m_7654_().m_6846_()
                .m_11259_(fire.getPersistentData().m_128342_(OWNER));
        if (owner != null && owner.getPersistentData().m_128425_(DATA, 10))
            nested(data(owner), "Fires").m_128473_(fire.m_20148_().toString());
    }

    public static void onlineTick(ServerPlayer player) {
        // Only players that already have DATA are pruned, because data() would otherwise create
        // the compound for everyone.
        if (!player.getPersistentData().m_128425_(DATA, 10)) return;
        long now = player.f_8924_.m_129783_().m_46467_();
        prune(nested(data(player), "Targets"), now);
        prune(nested(data(player), "Fires"), now);
    }

    /**
     * DATA moves only when both players share a UUID. Pending hits for the original's UUID are
     * then cleared in every case, so finishTick never acts on the old instance.
     */
    public static void cloneState(ServerPlayer original, ServerPlayer replacement) {
        if (original.m_20148_().equals(replacement.m_20148_())
                && original.getPersistentData().m_128425_(DATA, 10))
            replacement.getPersistentData().m_128365_(DATA,
                    original.getPersistentData().m_128469_(DATA).m_6426_());
        clear(original);
    }

    /**
     * Iterates over a copy of the keys because entries are removed inside the loop. An entry of
     * the wrong type, or one expiring at or before now, is dropped, so an entry expiring at 1040
     * goes at time 1040.
     */
    private static void prune(CompoundTag values, long now) {
        for (String id : List.copyOf(values.m_128431_())) {
            if (!values.m_128425_(id, 4) || values.m_128454_(id) <= now) values.m_128473_(id);
        }
    }

    /**
     * A missing key, or one holding another tag type, is replaced with an empty compound.
     */
    private static CompoundTag nested(CompoundTag tag, String key) {
        if (!tag.m_128425_(key, 10)) tag.m_128365_(key, new CompoundTag());
        return tag.m_128469_(key);
    }

    /**
     * Applies the same replacement rule to DATA and rewrites Version 1 on every call.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(DATA, 10)) persistent.m_128365_(DATA, new CompoundTag());
        CompoundTag data = persistent.m_128469_(DATA);
        data.m_128405_("Version", 1);
        return data;
    }

    /**
     * Adds liveness checks to legalEnemy. finishTick calls legalEnemy directly, so a fire can
     * still be placed on a target killed in the meantime.
     */
    public static boolean validEnemy(ServerPlayer player, LivingEntity target) {
        return target.m_6084_() && !target.m_213877_() && legalEnemy(player, target);
    }

    /**
     * Rejects self, a target in another level, allies, and removed targets whose reason is not
     * KILLED. A player, or a mob whose master owner is a player, is legal only if m_129799_ and
     * m_7099_ both pass, and any other target is legal.
     */
    private static boolean legalEnemy(ServerPlayer player, LivingEntity target) {
        if (target == player || target.m_9236_() != player.m_9236_() || MobUtil.areAllies(player, target)
                || target.m_213877_() && target.m_146911_() != Entity.RemovalReason.KILLED)
            return false;
        Player other = null;
        if (target instanceof Player victim) other = victim;
        else if (target instanceof IOwned owned && owned.getMasterOwner() instanceof Player master) other = master;
        return other == null || player.f_8924_.m_129799_() && player.m_7099_(other);
    }

    /**
     * True only for damage of type f_268739_ from a non-trident, non-spell arrow owned by the
     * player. The arrow must also lack the rainArrow tag and the spell school key, and the event
     * must have no spell attribution.
     */
    private static boolean physicalArrow(LivingDamageEvent event, ServerPlayer player) {
        DamageSource source = event.getSource();
        return source.m_276093_(DamageTypes.f_268739_) && source.m_7640_() instanceof AbstractArrow arrow
                && !(arrow instanceof ThrownTrident) && !(arrow instanceof ISpellEntity)
                && !arrow.m_19880_().contains("rainArrow")
                && !arrow.getPersistentData().m_128441_("goeticlegacy:spell_school_v1")
                && SpellDamageAttribution.resolve(event) == null
                && arrow.m_19749_() == player;
    }

    /**
     * Excluded hits are neither scaled nor buffered. The effects class keeps its own copy of this
     * check without DamageTypes.f_268440_.
     */
    static boolean ordinary(LivingEntity target, DamageSource source) {
        return !source.m_276093_(ModDamageSource.DISMISSED) && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(DamageTypes.f_268440_)
                && !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_269533_(DamageTypeTags.f_268437_)
                && !source.m_269533_(DamageTypeTags.f_268630_)
                && !TrueDamageUtils.isApplyingTrueDamage(target)
                && !HolyArmorDotDamageSource.isSettlement(target, source)
                && !source.m_276093_(AxisBurrowingConstructs.damageType())
                && !source.m_276093_(ModDamageTypes.METEOR_PERCENT)
                && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
                && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING)
                && !ChainDamageSource.isThunderChain(source);
    }

    /**
     * Requires the m_18695_ check and that the player list maps this UUID to this exact instance,
     * so a replaced player object fails.
     */
    private static boolean current(ServerPlayer player) {
        return player.f_8924_.m_18695_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    /**
     * NaN and infinities fail isFinite, and zero or negative values fail the comparison.
     */
    private static boolean positive(float value) { return Float.isFinite(value) && value > 0.0F; }
    /**
     * Removes hits by UUID and drops an emptied list so the map keeps no empty entry.
     */
    public static void clear(ServerPlayer player) {
        List<Hit> hits = PENDING.get(player.f_8924_);
        if (hits != null) {
            hits.removeIf(hit -> hit.player().m_20148_().equals(player.m_20148_()));
            if (hits.isEmpty()) PENDING.remove(player.f_8924_);
        }
    }
    /**
     * Drops every pending hit of the server without running any of it.
     */
    public static void stop(MinecraftServer server) { PENDING.remove(server); }
}
