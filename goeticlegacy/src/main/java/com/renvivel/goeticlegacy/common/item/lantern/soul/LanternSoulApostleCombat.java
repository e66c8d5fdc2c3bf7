/*
 * Cuts damage taken by title-holding players and turns each player's own hits on enemies into
 * delayed effects. observe queues hits per server in PENDING during the tick, and finishTick
 * resolves them afterward. Resolution triggers piglin aid and, for corrected players, Doom on
 * arrow hits plus a Hellfire at the target. Hellfire limits live in the player's persistent data
 * under DATA, as Fires and Targets maps from ids to expiry game times. join, leave, onlineTick,
 * cloneState, clear and stop keep that data and the queue consistent.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.projectiles.GroundProjectile;
import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.spell.damage.SpellDamageAttribution;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolData;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class LanternSoulApostleCombat {
    private static final String DATA = "goeticlegacy:apostle_soul_hits";
    private static final String EXPIRES = "goeticlegacy:apostle_soul_fire_expires";
    private static final String OWNER = "goeticlegacy:apostle_soul_fire_owner";
    /**
     * The event object itself is kept so finishTick sees any later cancel or amount change. The
     * arrow flag is fixed when the hit is observed.
     */
    private record Hit(LivingDamageEvent event, ServerPlayer player, LivingEntity target, boolean arrow) {}
    // Hits observed during a tick, resolved once the server tick finishes.
    private static final Map<MinecraftServer, List<Hit>> PENDING = new WeakHashMap<>();

    private LanternSoulApostleCombat() {}

    /**
     * For a player passing LanternSoulApostleTitles.title(player, 10), a hit of 20 becomes 17.
     * Cancelled, non-positive and excluded hits are left alone.
     */
    public static void hurt(LivingHurtEvent event) {
        if (event.isCanceled() || !positive(event.getAmount())
                || !ordinary(event.getEntity(), event.getSource())) return;
        if (event.getEntity() instanceof ServerPlayer player && LanternSoulApostleTitles.title(player, 10))
            event.setAmount(event.getAmount() * 0.85f);
    }

    /**
     * Queues a hit only from the current, living, non-spectating instance of an eligible player
     * against a live legal enemy. The hit must also be the player's own original attack rather
     * than derived damage.
     */
    public static void observe(LivingDamageEvent event) {
        DamageSource source = event.getSource();
        if (event.isCanceled() || !positive(event.getAmount())
                || !(source.m_7639_() instanceof ServerPlayer player) || !current(player)
                || !player.m_6084_() || player.m_5833_()
                || !LanternSoulApostleTitles.eligible(player)
                || !validEnemy(player, event.getEntity())
                || !ordinary(event.getEntity(), source) || !originalOwnedHit(player, source)) return;
        PENDING.computeIfAbsent(player.f_8924_, s -> new ArrayList<>())
                .add(new Hit(event, player, event.getEntity(), physicalArrow(event, player)));
    }
    /**
     * The list is removed before looping, so any hit recorded during the loop lands in a fresh
     * list for the next call. Each hit is rechecked because state may have changed since it was
     * queued. A target killed by the hit still passes legalEnemy, so it gets no piglin aid or Doom
     * but can still get a Hellfire at its position.
     */
    public static void finishTick(MinecraftServer server) {
        List<Hit> hits = PENDING.remove(server);
        if (hits == null) return;
        for (Hit hit : hits) {
            ServerPlayer player = hit.player();
            LivingEntity target = hit.target();
            if (hit.event().isCanceled() || !positive(hit.event().getAmount())
                    || !current(player) || !player.m_6084_()
                    || player.m_5833_() || !legalEnemy(player, target)
                    || !LanternSoulApostleTitles.eligible(player)) continue;
            if (target.m_6084_() && !target.m_213877_())
                LanternSoulApostlePiglinAid.hit(player, target);
            if (!LanternSoulApostleTitles.corrected(player)) continue;
            if (hit.arrow() && target.m_6084_() && !target.m_213877_())
                target.m_147207_(new MobEffectInstance(GoetyEffects.DOOM.get(), 100, 0), player);
            placeFire(player, target);
        }
    }

    /**
     * Times come from the overworld clock, so every stored expiry uses one clock whatever the
     * player's dimension. Expired entries are pruned first so the cap of 8 counts only live fires.
     * The target must also be in a loaded chunk inside the world border. After a spawn at time
     * 1000, that target is refused while the time is below 1040.
     */
    private static void placeFire(ServerPlayer player, LivingEntity target) {
        CompoundTag data = data(player);
        CompoundTag fires = nested(data, "Fires");
        CompoundTag targets = nested(data, "Targets");
        long now = player.f_8924_.m_129783_().m_46467_();
        prune(fires, now); prune(targets, now);
        String targetId = target.m_20148_().toString();
        if (targets.m_128454_(targetId) > now || fires.m_128431_().size() >= 8
                || !player.m_284548_().m_46805_(target.m_20183_())
                || !player.m_284548_().m_6857_().m_61937_(target.m_20183_()))
            return;
        Hellfire fire = new Hellfire(player.m_9236_(), target.m_20185_(), target.m_20186_(), target.m_20189_(), player);
        fire.getPersistentData().m_128379_("goeticlegacy:apostle_soul_hellfire", true);
        // Expiry is at least 1 tick, else lifeTicks + 1 ticks, after now: lifeTicks 60 at time
        // 1000 gives 1061. The same stamp goes on the fire, for join, and into Fires, for the cap.
        long expires = now + Math.max(1, fire.lifeTicks + 1);
        fire.getPersistentData().m_128356_(EXPIRES, expires);
        fire.getPersistentData().m_128362_(OWNER, player.m_20148_());
        String fireId = fire.m_20148_().toString();
        fires.m_128356_(fireId, expires);
        // The fire was recorded before spawning. If the level refuses it, the record is removed
        // and the entity discarded, and no target cooldown is set.
        if (player.m_284548_().m_7967_(fire))
            targets.m_128356_(targetId, now + 40L);
        else { fires.m_128473_(fireId); fire.m_146870_(); }
    }

    /**
     * Cancels loading of any Hellfire whose EXPIRES stamp is at or before the current overworld
     * time, so a fire saved with its chunk does not return after its lifetime.
     */
    public static void join(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof Hellfire fire
                && fire.getPersistentData().m_128425_(EXPIRES, Tag.TAG_LONG)
                && level.m_7654_().m_129783_().m_46467_()
                >= fire.getPersistentData().m_128454_(EXPIRES))
            event.setCanceled(true);
    }

    /**
     * Removes the fire's id from its owner's Fires map only when the removal reason destroys the
     * entity and the owner is online with existing data. Otherwise the entry stays until pruning.
     */
    public static void leave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof Hellfire fire)
                || !(event.getLevel() instanceof ServerLevel level)
                || fire.m_146911_() == null
                || !fire.m_146911_().m_146965_()
                || !fire.getPersistentData().m_128403_(OWNER)) return;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(fire.getPersistentData().m_128342_(OWNER));
        if (owner != null && owner.getPersistentData().m_128425_(DATA, Tag.TAG_COMPOUND))
            nested(data(owner), "Fires").m_128473_(fire.m_20148_().toString());
    }

    public static void onlineTick(ServerPlayer player) {
        // Checks for DATA first so a player without it does not get an empty compound created by
        // data().
        if (!player.getPersistentData().m_128425_(DATA, Tag.TAG_COMPOUND)) return;
        long now = player.f_8924_.m_129783_().m_46467_();
        prune(nested(data(player), "Targets"), now);
        prune(nested(data(player), "Fires"), now);
    }

    /**
     * Copies the data only between instances with the same UUID, as a copy so the two players
     * never share one compound. It then drops queued hits for that UUID so none resolve against
     * the old instance.
     */
    public static void cloneState(ServerPlayer original, ServerPlayer replacement) {
        if (original.m_20148_().equals(replacement.m_20148_())
                && original.getPersistentData().m_128425_(DATA, Tag.TAG_COMPOUND))
            replacement.getPersistentData().m_128365_(DATA, original.getPersistentData().m_128469_(DATA).m_6426_());
        clear(original);
    }

    /**
     * Iterates a copy of the key set because entries are removed inside the loop. Entries that are
     * not longs are removed along with those expiring at or before now.
     */
    private static void prune(CompoundTag values, long now) {
        for (String id : List.copyOf(values.m_128431_()))
            if (!values.m_128425_(id, Tag.TAG_LONG) || values.m_128454_(id) <= now)
                values.m_128473_(id);
    }

    /**
     * Creates the compound when the key is missing or holds another type. It returns the stored
     * instance, so edits write straight into the parent.
     */
    private static CompoundTag nested(CompoundTag tag, String key) {
        if (!tag.m_128425_(key, Tag.TAG_COMPOUND)) tag.m_128365_(key, new CompoundTag());
        return tag.m_128469_(key);
    }

    private static CompoundTag data(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(DATA, Tag.TAG_COMPOUND)) persistent.m_128365_(DATA, new CompoundTag());
        CompoundTag data = persistent.m_128469_(DATA);
        // The version is rewritten on every access, including reads.
        data.m_128405_("Version", 1);
        return data;
    }

    public static boolean validEnemy(ServerPlayer player, LivingEntity target) {
        return target.m_6084_() && !target.m_213877_() && legalEnemy(player, target);
    }

    /**
     * Rejects the player itself, other levels, allies and targets removed for any reason other
     * than being killed. Player victims, and mobs whose master owner is a player, count only when
     * the server allows PvP and the attacker can harm that player.
     */
    private static boolean legalEnemy(ServerPlayer player, LivingEntity target) {
        if (target == player || target.m_9236_() != player.m_9236_()
                || MobUtil.areAllies(player, target) || target.m_213877_()
                && target.m_146911_() != Entity.RemovalReason.KILLED) return false;
        Player other = null;
        if (target instanceof Player victim) other = victim;
        else if (target instanceof IOwned owned && owned.getMasterOwner() instanceof Player master) other = master;
        return other == null || player.f_8924_.m_129799_() && player.m_7099_(other);
    }

    /**
     * Accepts direct hits by the player, and non-living direct entities in the player's level that
     * the player owns. Ownership is checked through the projectile owner, ground projectile owner
     * or true owner, or else the caster UUID in spell school data. Sources NightCubeSummonUtil
     * rejects, Hellfire-derived damage and entities tagged with a wither reflect tick are
     * excluded.
     */
    static boolean originalOwnedHit(ServerPlayer player, DamageSource source) {
        if (!NightCubeSummonUtil.canProc(source) || LanternSoulApostleHellfire.derived(source)) return false;
        Entity direct = source.m_7640_();
        if (direct == player) return true;
        if (direct == null || direct instanceof LivingEntity
                || direct.m_9236_() != player.m_9236_()
                || direct.getPersistentData().m_128425_("goeticlegacy:lantern_wither_reflect_tick", Tag.TAG_LONG)) return false;
        if (direct instanceof Projectile projectile) return projectile.m_19749_() == player;
        if (direct instanceof GroundProjectile ground) return ground.getOwner() == player;
        if (direct instanceof IOwned owned) return owned.getTrueOwner() == player;
        SpellSchoolData school = SpellSchoolData.read(direct.getPersistentData());
        return school != null && school.origin().caster().equals(player.m_20148_());
    }

    /**
     * Uses the same arrow filter as LanternSoulApostleEffects.damage but without its level checks,
     * evaluated when the hit is queued.
     */
    private static boolean physicalArrow(LivingDamageEvent event, ServerPlayer player) {
        DamageSource source = event.getSource();
        return source.m_276093_(DamageTypes.f_268739_)
                && source.m_7640_() instanceof AbstractArrow arrow
                && !(arrow instanceof ThrownTrident) && !(arrow instanceof ISpellEntity)
                && !arrow.m_19880_().contains("rainArrow")
                && !arrow.getPersistentData().m_128441_("goeticlegacy:spell_school_v1")
                && SpellDamageAttribution.resolve(event) == null
                && arrow.m_19749_() == player;
    }

    /**
     * Besides the tags and types excluded by the copies in the two other classes, this copy also
     * rejects one more vanilla damage type.
     */
    static boolean ordinary(LivingEntity target, DamageSource source) {
        return !source.m_276093_(ModDamageSource.DISMISSED) && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_)
                && !source.m_276093_(DamageTypes.f_268440_)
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
     * True only on the server thread and when the player list still maps this UUID to this exact
     * object, so any replaced instance is rejected.
     */
    private static boolean current(ServerPlayer player) {
        return player.f_8924_.m_18695_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    private static boolean positive(float value) { return Float.isFinite(value) && value > 0.0F; }
    /**
     * Removes only this UUID's queued hits, and drops the server's list once it is empty.
     */
    public static void clear(ServerPlayer player) {
        List<Hit> hits = PENDING.get(player.f_8924_);
        if (hits != null) {
            hits.removeIf(hit -> hit.player().m_20148_().equals(player.m_20148_()));
            if (hits.isEmpty()) PENDING.remove(player.f_8924_);
        }
    }
    /**
     * Discards every queued hit for the server without resolving it.
     */
    public static void stop(MinecraftServer server) { PENDING.remove(server); }
}
