/*
 * Keeps a shared static list of pending War Stomp casts. cast resolves the centre circle at once
 * and stores a plan of up to six outer panels. The server-tick handler resolves each stored cast
 * once its delay has passed, then ends that cast's stream and drops it from the list. Each cast
 * has its own AxisCombatStream: cast and the tick handler both observe the plan and emit into it,
 * and the tick handler ends it either as completed or because the owner is gone. The stopped
 * handler empties the list so no pending cast outlives the server.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side War Stomp casts: the centre circle is hit at once, the outer panels
 * are resolved on a later tick if they are still grounded and valid.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisWarStompService {
    /**
     * Shared by cast and the tick handler with no locking, and capped at 64 entries; once the cap
     * is reached, cast refuses.
     */
    private static final List<Cast> CASTS = new ArrayList<>();

    private AxisWarStompService() {
    }

    public static boolean cast(ServerLevel level, LivingEntity caster, SpellStat stats) {
        // Only a full queue returns false; every other early exit below returns true with no
        // effect.
        if (CASTS.size() >= 64) return false;
        if (!caster.m_20096_()) return true;
        Vec3 o = AxisCombatGeometry.ground(level, caster.m_20182_());
        if (o == null) return true;
        // The radius is cut to a whole number before the focus bonuses are added.
        double radius = (int) stats.getRadius();
        float potency = stats.getPotency();
        if (WandUtil.enchantedFocus(caster)) {
            radius += WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster);
            potency += WandUtil.getPotencyLevel(caster) / 2.0f;
        }
        // Doubled when the config flag is set, then clamped to 1..24; e.g. a radius of 10 becomes
        // 20, and 15 would be 30 but clamps to 24.
        radius = Math.max(1.0, Math.min(24.0, radius * (SpellConfig.SpellExplosionDouble.get() ? 2 : 1)));
        float low = 6.0f * WandUtil.damageMultiply() + potency;
        float high = Math.max(low, 12.0f * WandUtil.damageMultiply() + potency);
        // The bound passed is floor(high - low) + 1, kept at least 1; e.g. low 8 and high 14 give
        // a bound of 7.
        float damage = low + level.f_46441_.m_188503_(Math.max(1, (int) (high - low) + 1));
        long now = level.m_46467_();
        Vec3 facing = AxisCombatGeometry.horizontal(caster.m_20154_());
        List<AxisCombatData.StompPanel> panels = new ArrayList<>();
        // Panel angles are measured from the angle of the horizontal facing vector.
        double start = Math.atan2(facing.f_82481_, facing.f_82479_);
        double innerRadius = radius - 0.5;
        double outerRadius = radius + 3.0;
        for (int index = 0; index < 6; index++) {
            // Six 60-degree sectors, the first centred on the facing: index 0 spans start-30° to
            // start+30°, index 1 spans start+30° to start+90°, and so on around the ring.
            double centered = start + (index * Math.PI / 3.0) - (Math.PI / 6.0);
            double s0 = centered, e0 = centered + Math.PI / 3.0;
            List<Vec3> vs = new ArrayList<>();
            // Corners are ordered inner-start, outer-start, outer-end, inner-end, so vertices 0
            // and 3 form the inner edge; the loop stops at the first corner with no ground.
            for (Vec3 v : List.of(at(o, innerRadius, s0), at(o, outerRadius, s0), at(o, outerRadius, e0), at(o, innerRadius, e0))) {
                Vec3 g = AxisCombatGeometry.ground(level, v);
                if (g == null) break;
                vs.add(g);
            }
            // A panel missing any grounded corner is dropped entirely.
            if (vs.size() != 4) continue;
            // The height band runs from 0.2 below the lowest corner to 2.5 above the highest.
            double ymin = vs.stream().mapToDouble(v -> v.f_82480_).min().orElse(o.f_82480_) - 0.2;
            double ymax = vs.stream().mapToDouble(v -> v.f_82480_).max().orElse(o.f_82480_) + 2.5;
            // The hinge is the midpoint of the inner edge (corners 0 and 3), and the last argument
            // is now + 10.
            AxisCombatData.StompPanel panel = new AxisCombatData.StompPanel(index, vs, ymin, ymax, vs.get(0).m_82549_(vs.get(3)).m_82490_(0.5), now + 10);
            if (validPanel(level, panel, o.f_82480_)) panels.add(panel);
        }
        AxisCombatData.StompPlan plan = new AxisCombatData.StompPlan(o, facing, radius, now, panels);
        UUID owner = caster.m_20148_();
        UUID uuid = UUID.randomUUID();
        // The stream box covers the ring plus one block horizontally and 4 blocks vertically
        // around the origin.
        AABB box = new AABB(o, o).m_82377_(outerRadius + 1.0, 4.0, outerRadius + 1.0);
        AxisCombatStream stream = new AxisCombatStream(level, uuid, uuid, box, 1L);
        Cast cast = new Cast(owner, plan, stream, damage);
        CASTS.add(cast);
        stream.observe(plan);
        stream.emit(plan);
        AABB circle = new AABB(o, o).m_82400_(radius);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, circle)) {
            // Distance is compared against radius squared, which trims the square query box down
            // to a sphere around the origin.
            if (!AxisCombatGeometry.enemy(caster, target) || target.m_20238_(o) > radius * radius) continue;
            if (!AxisCombatGeometry.visible(level, caster, o.m_82520_(0, 0.3, 0), target.m_20191_().m_82399_())) continue;
            // Stun and push apply only when the damage call returns true.
            if (target.m_6469_(level.m_269111_().m_269333_(caster), damage)) {
                target.m_7292_(new MobEffectInstance(GoetyEffects.STUNNED.get(), 60));
                // The push points outward from the origin, scaled by 0.4 horizontally with 0.15
                // upward.
                Vec3 push = AxisCombatGeometry.horizontal(target.m_20182_().m_82546_(o));
                MobUtil.push(target, push.f_82479_ * 0.4, 0.15, push.f_82481_ * 0.4);
            }
        }
        stream.emit(new AxisCombatData.StompCenter(o, radius, now));
        return true;
    }

    private static Vec3 at(Vec3 origin, double radius, double angle) {
        return origin.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
    }

    private static AABB bounds(AxisCombatData.StompPanel panel) {
        AABB box = new AABB(panel.vertices().get(0), panel.vertices().get(0));
        for (Vec3 vertex : panel.vertices()) box = box.m_82367_(new AABB(vertex, vertex));
        return new AABB(box.f_82288_, panel.heightMin(), box.f_82290_, box.f_82291_, panel.heightMax(), box.f_82293_);
    }

    /**
     * Samples block-centre columns at the origin's height across the panel bounds. Any sample
     * inside the panel that has no ground fails the whole panel, and so does an unloaded box.
     */
    private static boolean validPanel(ServerLevel level, AxisCombatData.StompPanel p, double oy) {
        AABB box = bounds(p);
        if (!AxisCombatGeometry.loaded(level, box)) return false;
        for (double x = Math.floor(box.f_82288_) + 0.5; x <= box.f_82291_; x++)
            for (double z = Math.floor(box.f_82290_) + 0.5; z <= box.f_82293_; z++) {
                AABB voxel = new AABB(x, oy, z, x, oy, z);
                if (AxisCombatGeometry.intersects(p.vertices(), p.heightMin(), p.heightMax(), voxel)
                        && AxisCombatGeometry.ground(level, new Vec3(x, oy, z)) == null) return false;
            }
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Cast> it = CASTS.iterator();
        while (it.hasNext()) {
            Cast cast = it.next();
            ServerLevel level = cast.stream.level;
            long now = level.m_46467_();
            // If the owner UUID no longer resolves to a LivingEntity, or the entity fails m_6084_,
            // the stream ends as OWNER_INVALID and the cast is dropped without any panel hit.
            if (!(level.m_8791_(cast.owner) instanceof LivingEntity owner) || !owner.m_6084_()) {
                cast.stream.end(AxisCombatData.Reason.OWNER_INVALID, true, false, 0L);
                it.remove();
                continue;
            }
            cast.stream.observe(cast.plan);
            // Panels resolve once the time reaches the plan's centerActivationTick plus 10. They
            // are validated again here, so ground broken since the cast cancels that panel.
            if (now < cast.plan.centerActivationTick() + 10) continue;
            // hit is shared across all panels of this cast, so a target overlapping two panels is
            // damaged only once.
            Set<UUID> hit = new HashSet<>();
            List<Integer> ids = new ArrayList<>();
            for (AxisCombatData.StompPanel panel : cast.plan.panels()) {
                if (!validPanel(level, panel, cast.plan.origin().f_82480_)) continue;
                // ids lists every panel that passed validation, whether or not it hit anyone.
                ids.add(panel.panelId());
                for (LivingEntity target : level.m_45976_(LivingEntity.class, bounds(panel))) {
                    if (!AxisCombatGeometry.enemy(owner, target) || hit.contains(target.m_20148_())) continue;
                    if (!AxisCombatGeometry.intersects(panel.vertices(), panel.heightMin(), panel.heightMax(), target.m_20191_())) continue;
                    if (!AxisCombatGeometry.visible(level, owner, panel.hinge().m_82520_(0, 0.4, 0), target.m_20191_().m_82399_())) continue;
                    hit.add(target.m_20148_());
                    // Panel damage is 70% of the rolled damage, e.g. 10 becomes 7. These hits push
                    // harder (0.7) than centre hits and apply no stun.
                    if (target.m_6469_(level.m_269111_().m_269333_(owner), cast.damage * 0.7f)) {
                        Vec3 push = AxisCombatGeometry.horizontal(target.m_20182_().m_82546_(cast.plan.origin()));
                        MobUtil.push(target, push.f_82479_ * 0.7, 0.15, push.f_82481_ * 0.7);
                    }
                }
            }
            cast.stream.emit(new AxisCombatData.StompImpact(now, ids));
            cast.stream.end(AxisCombatData.Reason.COMPLETED, false, false, 0L);
            it.remove();
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops pending casts without ending their streams.
        CASTS.clear();
    }

    private record Cast(UUID owner, AxisCombatData.StompPlan plan, AxisCombatStream stream, float damage) {
    }
}
