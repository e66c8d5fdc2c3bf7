/*
 * Turns damage dealt to a non-player mob into a chain of extra hits that jumps to nearby hostile
 * mobs. The chain runs only while the resolved attacker's owning player wears a ThunderScrollItem
 * in the goeticlegacy_scroll slot with the lightning_chain correction enabled. The damage handler
 * resolves the attack once and sets the starting damage, radius and jump count from config. On
 * each hop it re-checks the attack, uses nearest and friendly to pick the closest target not yet
 * hit, deals decayed damage, draws the bolt and applies shock effects. Chain hits carry their own
 * damage source, which the handler rejects on entry.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.network.ModNetwork;
import com.Polarice3.Goety.common.network.server.SLightningPacket;
import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GalesChainEffects {
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "thunder_scroll");
    public static final String FEATURE = "lightning_chain";

    private GalesChainEffects() {}

    @SubscribeEvent
    public static void damage(LivingDamageEvent event) {
        // Players never start a chain, client-side levels fail the ServerLevel test, and NaN,
        // infinite or non-positive amounts are ignored. Thunder-chain sources are rejected because
        // each hop raises this event again and would otherwise start a new chain.
        if (
            !event.isCanceled()
                && !(event.getEntity() instanceof Player)
                && event.getEntity().m_9236_() instanceof ServerLevel level
                && positive(event.getAmount())
                && NightCubeSummonUtil.canProc(event.getSource())
                && !ChainDamageSource.isThunderChain(event.getSource())
        ) {
            // May be null when the source cannot be traced to a player; qualified treats null as
            // not qualified.
            GalesScrollEffects.Attack attack = GalesScrollEffects.resolve(event.getSource());
            if (!qualified(attack, event.getSource(), event.getEntity())) {
                return;
            }
            var config = Config.THUNDER_SCROLL_CONTENT;
            int jumps = config.baseJumps.get();
            double radius = config.baseRadius.get();
            float multiplier = config.baseDamageMultiplier.get().floatValue();
            // Thunder settings add to the radius, scale the jump count and replace the multiplier
            // rather than multiplying it. For example, 3 base jumps times 1.5 gives 4.5, and
            // Math.round makes that 5.
            if (level.m_46470_()) {
                radius += config.thunderRadiusBonus.get();
                jumps = (int) Math.round(jumps * config.thunderJumpsMultiplier.get());
                multiplier = config.thunderDamageMultiplier.get().floatValue();
            }
            // Starting damage before any decay, e.g. a 10 damage hit with multiplier 0.5 gives 5.
            // Config values that make it zero or non-finite, or that leave no radius or jumps, end
            // the chain here.
            float damage = event.getAmount() * multiplier;
            if (!positive(damage) || !Double.isFinite(radius) || radius <= 0 || jumps <= 0) {
                return;
            }

            // UUIDs of every mob already in the chain, seeded with the original victim, so no mob
            // is hit twice and the chain cannot bounce back.
            Set<UUID> hit = new HashSet<>();
            LivingEntity current = event.getEntity();
            hit.add(current.m_20148_());
            for (int index = 0; index < jumps; index++) {
                // Re-checked before every hop because the previous hop's damage and effects run
                // other handlers, which may remove the attacker, move it to another level or
                // unequip the scroll.
                if (!qualified(attack, event.getSource(), current)) {
                    return;
                }
                LivingEntity next = nearest(level, current, attack, hit, radius);
                if (next == null) {
                    return;
                }

                hit.add(next.m_20148_());
                // Decay is applied before the hit, so even the first hop is reduced. With 5
                // starting damage and chainDecay 0.8, hops deal 4, then 3.2, and so on. waterDecay
                // is used instead when either end of the hop is in water.
                float decay = !next.m_20069_() && !current.m_20069_()
                    ? config.chainDecay.get().floatValue()
                    : config.waterDecay.get().floatValue();
                damage *= decay;
                if (!positive(damage)) {
                    return;
                }

                // A fresh thunder-chain source for each hop, attributed to the resolved attacker;
                // the hurt and damage handlers in this package both skip such sources.
                DamageSource source = ChainDamageSource.thunderChain(level.m_9598_(), attack.attacker());
                try (NightCubeSummonUtil.Scope scope = NightCubeSummonUtil.damageScope(source)) {
                    next.m_6469_(source, damage);
                    renderLightning(level, current, next);
                    applyShockEffects(next);
                }
                // The mob just hit becomes the search origin and the bolt start for the next hop.
                current = next;
            }
        }
    }

    /**
     * Rejects NaN and infinities as well as zero and negatives.
     */
    private static boolean positive(float amount) {
        return Float.isFinite(amount) && amount > 0;
    }

    /**
     * True only if the original source still resolves to the same attacker and owner (compared by
     * identity) and both are still valid against target. The owner must also wear a
     * ThunderScrollItem whose lightning_chain correction is enabled.
     */
    private static boolean qualified(GalesScrollEffects.Attack attack, DamageSource original, LivingEntity target) {
        if (attack == null || !GalesScrollEffects.valid(attack, target)) {
            return false;
        }
        GalesScrollEffects.Attack now = GalesScrollEffects.resolve(original);
        return now != null
            && now.attacker() == attack.attacker()
            && now.owner() == attack.owner()
            && ItemEffectQuery.curio(
                attack.owner(),
                "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof ThunderScrollItem
            )
            .filter(context -> context.correctionEnabled(CORRECTION, FEATURE))
            .isPresent();
    }

    /**
     * Searches current's bounding box grown by radius for alive Enemy mobs that are not players
     * and not yet hit, then skips friendly ones. Returns the candidate at the smallest squared
     * distance, keeping the first on a tie, or null when none remain, which ends the chain.
     */
    private static LivingEntity nearest(
        ServerLevel level,
        LivingEntity current,
        GalesScrollEffects.Attack attack,
        Set<UUID> hit,
        double radius
    ) {
        LivingEntity nearest = null;
        double distance = Double.POSITIVE_INFINITY;
        for (LivingEntity candidate : level.m_6443_(
            LivingEntity.class,
            current.m_20191_().m_82400_(radius),
            entity -> entity.m_6084_() && entity instanceof Enemy && !(entity instanceof Player) && !hit.contains(entity.m_20148_())
        )) {
            if (friendly(attack, candidate)) {
                continue;
            }

            double nextDistance = candidate.m_20280_(current);
            if (nextDistance < distance) {
                nearest = candidate;
                distance = nextDistance;
            }
        }

        return nearest;
    }

    // Walks the ownership chain; anything that cannot be resolved counts as friendly.
    private static boolean friendly(GalesScrollEffects.Attack attack, LivingEntity target) {
        Entity current = target;
        java.util.Set<UUID> visited = new java.util.HashSet<>();
        // Each step moves from a mob to its owner, so a hostile mob owned by the player or an ally
        // is spared. Any of these counts as friendly: a repeated UUID (an ownership cycle),
        // removal, another level, identity with the attacker or owner, ally status, an exception,
        // or using up all 16 steps.
        for (int depth = 0; current != null && depth < 16; depth++) {
            if (!visited.add(current.m_20148_())) {
                return true;
            }
            if (current.m_213877_() || current.m_9236_() != attack.owner().m_9236_()) {
                return true;
            }
            if (current == attack.attacker() || current == attack.owner()) {
                return true;
            }
            try {
                if (MobUtil.areAllies(attack.owner(), current) || MobUtil.areAllies(attack.attacker(), current)) {
                    return true;
                }
                if (current instanceof IOwned owned) {
                    Entity owner = owned.getTrueOwner();
                    if (owner == null) {
                        // When the owner entity cannot be resolved, the mob counts as friendly if
                        // an owner id is still recorded or it is not flagged hostile.
                        return owned.getOwnerId() != null || !owned.isHostile();
                    }
                    current = owner;
                    continue;
                }
                if (!(current instanceof OwnableEntity owned)) {
                    // A non-allied mob that has no ownership of either kind is a valid target.
                    return false;
                }
                if (attack.owner().m_20148_().equals(owned.m_21805_())) {
                    return true;
                }
                Entity owner = owned.m_269323_();
                if (owner != null) {
                    current = owner;
                    continue;
                }
                // An owner id that cannot be resolved counts as friendly; a mob with no owner id
                // is a valid target.
                return owned.m_21805_() != null;
            } catch (RuntimeException ignored) {
                return true;
            }
        }
        return current != null;
    }

    /**
     * Bolts run between the two mobs' mid-height points. One main packet and two extra packets are
     * sent to all clients; each extra is shifted by up to 0.2 on each axis, since (r - 0.5) * 0.4
     * with r in [0, 1) stays in [-0.2, 0.2). Then 13 particles are placed at fractions 0/12
     * through 12/12 of the line, both ends included.
     */
    private static void renderLightning(ServerLevel level, LivingEntity from, LivingEntity to) {
        Vec3 start = from.m_20182_().m_82520_(0, from.m_20206_() * 0.5, 0);
        Vec3 end = to.m_20182_().m_82520_(0, to.m_20206_() * 0.5, 0);
        ColorUtil mainColor = new ColorUtil(0xA7FC3E);
        ColorUtil subColor = new ColorUtil(0xB1ABF1);
        ModNetwork.sendToALL(new SLightningPacket(start, end, mainColor, 8));
        for (int i = 0; i < 2; i++) {
            Vec3 offset = new Vec3(
                (level.f_46441_.m_188500_() - 0.5) * 0.4,
                (level.f_46441_.m_188500_() - 0.5) * 0.4,
                (level.f_46441_.m_188500_() - 0.5) * 0.4
            );
            ModNetwork.sendToALL(new SLightningPacket(start.m_82549_(offset), end.m_82549_(offset), subColor, 6));
        }

        Vec3 dir = end.m_82546_(start);
        int steps = 12;
        for (int i = 0; i <= steps; i++) {
            Vec3 pos = start.m_82549_(dir.m_82490_((double) i / steps));
            level.m_8767_(ModParticles.BIG_ELECTRIC.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Spasms is reapplied for 200 ticks on every hop, while Charged escalates. No Charged gives
     * amplifier 0 for 200 ticks, amplifier 0 becomes 1 for 200 ticks, and 1 becomes 2 for only 100
     * ticks. A mob already at amplifier 2 or above is left as it is.
     */
    private static void applyShockEffects(LivingEntity target) {
        target.m_7292_(new MobEffectInstance(GoetyEffects.SPASMS.get(), 200, 0));
        MobEffectInstance charged = target.m_21124_(GoetyEffects.CHARGED.get());
        if (charged == null) {
            target.m_7292_(new MobEffectInstance(GoetyEffects.CHARGED.get(), 200, 0));
        } else if (charged.m_19564_() == 0) {
            target.m_7292_(new MobEffectInstance(GoetyEffects.CHARGED.get(), 200, 1));
        } else if (charged.m_19564_() == 1) {
            target.m_7292_(new MobEffectInstance(GoetyEffects.CHARGED.get(), 100, 2));
        }
    }
}
