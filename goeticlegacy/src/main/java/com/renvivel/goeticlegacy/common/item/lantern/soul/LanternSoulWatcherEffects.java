/*
 * Defers the on-hit effects of an active ENDER_KEEPER soul to the end of the server tick. observe
 * filters each LivingDamageEvent and queues a Hit in the per-server State, and finishTick drains
 * that queue. For each hit it rechecks everything, then uses three per-player tick stamps to gate
 * a heal, a bonus hit of 2% of the target's max health and a 50% erosion roll. Erosion is gathered
 * per player-target pair and applied only after every hit is handled. clear and stop drop this
 * state for one player or for a whole server.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public final class LanternSoulWatcherEffects {
    /**
     * Holds one State per server, made lazily in observe. Only stop removes an entry, so
     * finishTick must be given the same server object that observe read from the player.
     */
    private static final Map<MinecraftServer, State> STATES = new HashMap<>();

    private LanternSoulWatcherEffects(){}

    public static void observe(LivingDamageEvent event){
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Damage from a storm bolt is refused first, so lightning from LanternSoulWatcherStorm
        // cannot trigger these effects again. A zero, negative, NaN or infinite amount also stops
        // here.
        if (event.isCanceled()
                || LanternSoulWatcherStorm.derived(source)
                || !positive(event.getAmount())
                || !target.m_6084_()
                || target.m_213877_()
                || !(source.m_7639_() instanceof ServerPlayer player)
                || !valid(player, target)
                || !verifiedOwnedAttack(player, source)
                || !ordinaryDamage(target, source)
                || soul(player) == null) return;
        // The hit is only queued here. The live event is kept so finishTick can see a later cancel
        // or amount change, and the UUID taken now lets finishTick notice if the target's id
        // differs by then.
        STATES.computeIfAbsent(player.f_8924_, ignored -> new State()).pending.add(new Hit(event, player, target, target.m_20148_()));
    }

    public static void finishTick(MinecraftServer server){
        State state = STATES.get(server);
        if (state == null || state.pending.isEmpty()) return;
        // Copying and then clearing means hits queued while this loop runs go into the emptied
        // list. They are handled on the next drain and are not lost.
        List<Hit> hits = List.copyOf(state.pending);
        state.pending.clear();
        // LinkedHashMap keeps erosion in first-hit order, and putIfAbsent keeps only the first hit
        // for each player-target pair.
        Map<Pair, Hit> erosion = new LinkedHashMap<>();
        long now = server.m_129921_();
        for (Hit hit : hits){
            LivingDamageEvent event = hit.event();
            ServerPlayer player = hit.player();
            LivingEntity target = hit.target();
            LanternSoulCarrierPolicy.ActiveSoul carrier = soul(player);
            // Each queued hit is checked again because other handlers, the soul or the target may
            // have changed between the damage event and the end of the tick.
            if (event.isCanceled()
                    || !positive(event.getAmount())
                    || carrier == null
                    || !hit.targetId().equals(target.m_20148_())
                    || !valid(player, target)) continue;
            // With the ENDER_KEEPER correction turned on, each channel reopens after 10 ticks
            // instead of 20.
            int interval = carrier.context().correctionEnabled(LanternSoulKind.ENDER_KEEPER.correction()) ? 10 : 20;
            // Channels: 0 = bonus damage, 1 = heal, 2 = erosion roll
            long[] last = state.channels.computeIfAbsent(player.m_20148_(), ignored -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE});
            float originalDamage = event.getAmount();
            // All three channels are claimed before any outcome is known. A player at full health
            // still spends the heal channel, and a failed 50% roll still spends the roll channel.
            boolean extra = reserve(last, 0, now, interval);
            boolean heal = reserve(last, 1, now, interval);
            boolean roll = reserve(last, 2, now, interval);
            // The heal is 5% of the damage, capped at the missing health. For example, 40 damage
            // heals 2, but with only 1.5 health missing it heals 1.5.
            if (heal && player.m_21223_() < player.m_21233_()) player.m_5634_(Math.min(originalDamage * 0.05F, player.m_21233_() - player.m_21223_()));
            // A second winning roll on the same target in the same tick adds nothing, because the
            // pair's first hit is already stored.
            if (roll && player.m_217043_().m_188501_() < 0.5F) erosion.putIfAbsent(new Pair(player.m_20148_(), target.m_20148_()), hit);
            if (extra
                    && target.m_6084_()
                    && !target.m_213877_()
                    && target.m_9236_() instanceof ServerLevel targetLevel) {
                // The bonus is 2% of the target's max health, so a target with 200 max health
                // takes 4.
                float amount = target.m_21233_() * 0.02F;
                if (positive(amount)) TrueDamageUtils.applyForcedDamage(targetLevel, target, targetLevel.m_269111_().m_269425_(), amount);
            }
        }
        // Erosion runs after every bonus hit, so targets that the bonus damage changed are checked
        // again before any effect is added.
        for (Hit hit : erosion.values()){
            LivingEntity target = hit.target();
            if (!valid(hit.player(), target)
                    || !target.m_6084_()
                    || target.m_213877_()
                    || soul(hit.player()) == null) continue;
            MobEffect effect = GoetyEffects.VOID_TOUCHED.get();
            MobEffectInstance latest = target.m_21124_(effect);
            // The first application has amplifier 0, and each later one adds 1. At
            // Integer.MAX_VALUE it stays there rather than wrapping negative.
            int amplifier = latest == null ? 0 : latest.m_19564_() == Integer.MAX_VALUE ? Integer.MAX_VALUE : latest.m_19564_() + 1;
            // A first application lasts 100 ticks. After that the duration stays at least 100, or
            // becomes -1 when the existing instance passes m_267577_.
            int duration = latest == null ? 100 : latest.m_267577_() ? -1 : Math.max(100, latest.m_19557_());
            // The new instance carries over the existing instance's three flags. With no existing
            // instance the flags are false, true and true. The player is passed as the effect's
            // source.
            target.m_147207_(new MobEffectInstance(effect, duration, amplifier, latest != null && latest.m_19571_(), latest == null || latest.m_19572_(), latest == null || latest.m_19575_()), hit.player());
        }
    }

    /**
     * Claims a channel when it is unused or at least interval ticks have passed, and stamps it
     * with now. For example, with a stamp of 92 and an interval of 10, tick 100 gives 8 and fails,
     * while tick 102 gives 10 and passes.
     */
    private static boolean reserve(long[] channels, int channel, long now, int interval){
        if (channels[channel] == Long.MIN_VALUE || now - channels[channel] >= interval){
            channels[channel] = now;
            return true;
        }
        return false;
    }

    /**
     * Returns the first ENDER_KEEPER among the player's active souls from
     * LanternSoulCarrierPolicy, or null if there is none.
     */
    private static LanternSoulCarrierPolicy.ActiveSoul soul(ServerPlayer player){
        return LanternSoulCarrierPolicy.active(player).stream()
                .filter(soul -> soul.kind() == LanternSoulKind.ENDER_KEEPER)
                .findFirst()
                .orElse(null);
    }

    private static boolean valid(ServerPlayer player, LivingEntity target){
        return player.f_8924_.m_18695_()
                && player.m_6084_()
                && !player.m_213877_()
                && !player.m_5833_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && player.m_9236_() == target.m_9236_()
                && player != target
                && !MobUtil.areAllies(player, target)
                && (!(target instanceof ServerPlayer other) || player.m_7099_(other));
    }

    /**
     * Accepts a hit by the player directly, or by a non-living entity in the same level that the
     * player owns as a Projectile, IOwned or OwnableEntity. A living direct attacker, such as a
     * summoned mob, is always refused.
     */
    private static boolean verifiedOwnedAttack(ServerPlayer player, DamageSource source){
        Entity direct = source.m_7640_();
        if (direct == player) return true;
        if (direct == null
                || direct.m_213877_()
                || direct.m_9236_() != player.m_9236_()
                || direct instanceof LivingEntity) return false;
        // Entities tagged with the lantern wither reflect key never count as the player's attack.
        if (direct.getPersistentData().m_128425_("goeticlegacy:lantern_wither_reflect_tick", Tag.TAG_LONG)) return false;
        if (direct instanceof Projectile projectile) return projectile.m_19749_() == player;
        if (direct instanceof IOwned owned) return owned.getTrueOwner() == player;
        if (direct instanceof OwnableEntity ownable) return ownable.m_269323_() == player;
        return false;
    }

    /**
     * Only plain hits pass. Listed vanilla and mod damage types and tags are refused, as is damage
     * raised while TrueDamageUtils is applying true damage to the target or while a holy armor
     * settlement is running.
     */
    private static boolean ordinaryDamage(LivingEntity target, DamageSource source){
        return NightCubeSummonUtil.canProc(source)
                && !source.m_276093_(DamageTypes.f_268440_)
                && !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_269533_(DamageTypeTags.f_268437_)
                && !source.m_269533_(DamageTypeTags.f_268630_)
                && !source.m_276093_(ModDamageSource.DISMISSED)
                && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_)
                && !TrueDamageUtils.isApplyingTrueDamage(target)
                && !HolyArmorDotDamageSource.isSettlement(target, source)
                && !source.m_276093_(AxisBurrowingConstructs.damageType())
                && !source.m_276093_(ModDamageTypes.METEOR_PERCENT)
                && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
                && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING);
    }

    private static boolean positive(float amount){
        // Float.isFinite rejects NaN and both infinities before the sign check.
        return Float.isFinite(amount) && amount > 0.0F;
    }

    /**
     * Removes queued hits where this player is either the attacker or the target, and forgets the
     * player's channel stamps, so all three channels open on the next hit.
     */
    public static void clear(ServerPlayer player){
        State state = STATES.get(player.f_8924_);
        if (state == null) return;
        state.pending.removeIf(hit -> hit.player().m_20148_().equals(player.m_20148_()) || hit.targetId().equals(player.m_20148_()));
        state.channels.remove(player.m_20148_());
    }

    public static void stop(MinecraftServer server){
        // Drops the queue and every channel stamp for that server at once.
        STATES.remove(server);
    }

    private static final class State {
        /**
         * Hits waiting for finishTick, in the order observe queued them.
         */
        final List<Hit> pending = new ArrayList<>();
        /**
         * Holds three tick stamps per attacking player UUID, indexed as the channel comment in
         * finishTick describes.
         */
        final Map<UUID, long[]> channels = new HashMap<>();
    }

    private record Hit(LivingDamageEvent event, ServerPlayer player, LivingEntity target,
                       UUID targetId){}

    private record Pair(UUID player, UUID target){}
}
