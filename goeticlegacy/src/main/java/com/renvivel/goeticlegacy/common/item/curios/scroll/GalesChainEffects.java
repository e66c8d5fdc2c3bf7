/*
 * Chains lightning from a damaged non-player mob to nearby enemies when the owner of the attack
 * wears the Thunder scroll with its lightning chain feature enabled. damage reads the configured
 * jumps, radius and multiplier, with separate values while the level is thundering, then hops from
 * target to target. Each hop rechecks qualified, picks the closest eligible enemy with nearest,
 * decays the damage, and deals it through a thunder chain source inside a NightCube damage scope,
 * followed by beams, particles and shock effects. A set of hit UUIDs keeps any mob from being
 * struck twice in one chain, and chain-sourced damage is rejected on entry so chain hits never
 * start new chains. friendly follows owner links to keep allies and the owner's creatures out.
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
    /**
     * Checked together with FEATURE on the owner's Thunder scroll before every hop.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "thunder_scroll");
    public static final String FEATURE = "lightning_chain";

    private GalesChainEffects() {
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent event) {
        // Players are never a chain start; canceled, client-side, non-positive, non-proccing and
        // chain-sourced damage is ignored.
        if (event.isCanceled()
                || event.getEntity() instanceof Player
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)
                || !positive(event.getAmount())
                || !NightCubeSummonUtil.canProc(event.getSource())
                || ChainDamageSource.isThunderChain(event.getSource())) {
            return;
        }
        GalesScrollEffects.Attack attack = GalesScrollEffects.resolve(event.getSource());
        if (!qualified(attack, event.getSource(), event.getEntity())) {
            return;
        }
        int jumps = Config.read(Config.SCROLLS.thunderChainBaseJumps);
        double radius = Config.read(Config.SCROLLS.thunderChainBaseRadius);
        float multiplier = Config.read(Config.SCROLLS.thunderChainBaseDamageMultiplier).floatValue();
        if (level.m_46470_()) {
            radius += Config.read(Config.SCROLLS.thunderChainThunderRadiusBonus);
            // While thundering, the radius gains a flat bonus and jumps are scaled and rounded,
            // for example 3 × 1.5 = 4.5 rounding to 5; the damage multiplier is replaced, not
            // stacked.
            jumps = (int) Math.round(jumps * Config.read(Config.SCROLLS.thunderChainThunderJumpsMultiplier));
            multiplier = Config.read(Config.SCROLLS.thunderChainThunderDamageMultiplier).floatValue();
        }
        // Chain damage starts from the original hit's amount as seen by this event.
        float damage = event.getAmount() * multiplier;
        if (!positive(damage) || !Double.isFinite(radius) || radius <= 0 || jumps <= 0) {
            return;
        }
        // Seeding with the first target keeps the chain from bouncing back to it.
        Set<UUID> hit = new HashSet<>();
        LivingEntity current = event.getEntity();
        hit.add(current.m_20148_());
        for (int hop = 0; hop < jumps; hop++) {
            // Rechecked every hop, so the chain stops if the attacker is removed or changes level,
            // or the owner loses the scroll or its feature partway through, including as a result
            // of the previous hop.
            if (!qualified(attack, event.getSource(), current)) {
                return;
            }
            LivingEntity next = nearest(level, current, attack, hit, radius);
            if (next == null) {
                return;
            }
            hit.add(next.m_20148_());
            // The water factor applies when either end of the hop is in water; for example, 10
            // damage with a chain decay of 0.8 becomes 8, then 6.4, on successive hops.
            float decay = (!next.m_20069_() && !current.m_20069_()
                    ? Config.read(Config.SCROLLS.thunderChainChainDecay)
                    : Config.read(Config.SCROLLS.thunderChainWaterDecay)).floatValue();
            damage *= decay;
            if (!positive(damage)) {
                return;
            }
            // Each hop's source is credited to the attacker and marked as thunder chain, which the
            // entry guard recognises.
            DamageSource source = ChainDamageSource.thunderChain(level.m_9598_(), attack.attacker());
            // Try-with-resources closes the scope even if the hurt call or the effects throw.
            try (NightCubeSummonUtil.Scope scope = NightCubeSummonUtil.damageScope(source)) {
                next.m_6469_(source, damage);
                renderLightning(level, current, next);
                applyShockEffects(next);
            }
            // The next search starts from the entity just hit.
            current = next;
        }
    }

    private static boolean positive(float amount) { return Float.isFinite(amount) && amount > 0; }

    /**
     * Needs a valid attack on this target, a re-resolution of the original source that yields the
     * very same attacker and owner instances, and the owner's Thunder scroll with the chain
     * feature enabled.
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
                ).filter(context -> context.correctionEnabled(CORRECTION, FEATURE)).isPresent();
    }

    /**
     * Searches the current entity's box grown by radius, so corner candidates can lie farther than
     * radius, for live Enemy mobs that are not players, not yet hit and not friendly; the first of
     * equally close candidates wins, and null means none.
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
                entity -> entity.m_6084_()
                        && entity instanceof Enemy
                        && !(entity instanceof Player)
                        && !hit.contains(entity.m_20148_())
        )) {
            if (friendly(attack, candidate)) {
                continue;
            }
            // Squared distance gives the same ordering as true distance without a square root.
            double nextDistance = candidate.m_20280_(current);
            if (nextDistance < distance) {
                nearest = candidate;
                distance = nextDistance;
            }
        }
        return nearest;
    }

    // Follows the owner chain; anything that cannot be resolved safely counts as friendly.
    private static boolean friendly(GalesScrollEffects.Attack attack, LivingEntity target) {
        Entity current = target;
        Set<UUID> visited = new HashSet<>();
        // The walk is capped at 16 links and guarded by visited UUIDs; a repeat, a removed entity
        // or a different level counts as friendly.
        for (int depth = 0; current != null && depth < 16; depth++) {
            if (!visited.add(current.m_20148_())
                    || current.m_213877_()
                    || current.m_9236_() != attack.owner().m_9236_()) {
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
                        // An owned entity whose owner is not loaded is friendly if it has any
                        // owner id, or if it is not hostile.
                        return owned.getOwnerId() != null || !owned.isHostile();
                    }
                    current = owner;
                } else if (current instanceof OwnableEntity owned) {
                    // Matching the owner UUID catches the player's own tamed creature even when
                    // the owner entity cannot be resolved.
                    if (attack.owner().m_20148_().equals(owned.m_21805_())) {
                        return true;
                    }
                    Entity owner = owned.m_269323_();
                    if (owner != null) {
                        current = owner;
                    } else {
                        return owned.m_21805_() != null;
                    }
                } else {
                    // A non-allied entity with no owner link ends the walk as a valid target.
                    return false;
                }
            } catch (RuntimeException ignored) {
                return true;
            }
        }
        // Owner null cases return inside the loop, so reaching here means the 16-link cap ran out,
        // which counts as friendly.
        return current != null;
    }

    private static void renderLightning(ServerLevel level, LivingEntity from, LivingEntity to) {
        // Beams run between body midpoints, the position raised by half the height.
        Vec3 start = from.m_20182_().m_82520_(0, from.m_20206_() * 0.5, 0);
        Vec3 end = to.m_20182_().m_82520_(0, to.m_20206_() * 0.5, 0);
        ColorUtil mainColor = new ColorUtil(0xA7FC3E);
        ColorUtil subColor = new ColorUtil(0xB1ABF1);
        // One main beam plus two thinner beams offset by up to ±0.2 on each axis, all sent to
        // every client.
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
        // Thirteen particles, at i/12 of the way from start to end, both ends included.
        int steps = 12;
        for (int i = 0; i <= steps; i++) {
            Vec3 pos = start.m_82549_(dir.m_82490_((double) i / steps));
            level.m_8767_(ModParticles.BIG_ELECTRIC.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    private static void applyShockEffects(LivingEntity target) {
        // Spasms lasts 200 ticks; Charged then escalates from none to amplifier 0 for 200 ticks, 0
        // to 1 for 200, and 1 to 2 for 100, and stays unchanged at 2 or above.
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
