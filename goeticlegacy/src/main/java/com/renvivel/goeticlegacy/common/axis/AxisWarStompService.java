/*
 * Runs a two-stage ground stomp on the server. cast strikes enemies near the caster at once and
 * plans up to six ring panels around that point, and the tick handler fires those panels later.
 * The static CASTS list is the only state the two stages share; each entry pairs the caster's UUID
 * with its plan, stream and rolled damage. On every tick the plan is observed again, and a cast
 * leaves the list when its owner is gone or dead, or after its one panel impact.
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

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisWarStompService {
    /**
     * Pending casts: cast adds to it, tick removes from it, and stopped empties it. Being static,
     * it outlives a single server.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    private AxisWarStompService() {}

    public static boolean cast(ServerLevel level, LivingEntity caster, SpellStat stats) {
        // At 64 pending casts a new cast is refused with false. The early returns below give true,
        // so the caller treats them as cast with no effect.
        if (CASTS.size() >= 64) return false;
        if (!caster.m_20096_()) return true;

        // The centre is the caster's position passed through AxisCombatGeometry.ground; a null
        // result ends the cast with no effect.
        Vec3 origin = AxisCombatGeometry.ground(level, caster.m_20182_());
        if (origin == null) return true;
        // The base radius is cut to a whole number before enchant levels are added, then doubled
        // under SpellExplosionDouble and clamped to 1..24. For example, 5.7 becomes 5, two radius
        // levels make 7, and doubling gives 14.
        double radius = (int) stats.getRadius();
        float potency = stats.getPotency();
        if (WandUtil.enchantedFocus(caster)) {
            radius += WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster);
            potency += WandUtil.getPotencyLevel(caster) / 2.0F;
        }
        radius = Math.max(1.0, Math.min(24.0, radius * (SpellConfig.SpellExplosionDouble.get() ? 2 : 1)));
        float min = SpellConfig.DischargeDamage.get().floatValue() * WandUtil.damageMultiply() + potency;
        float max = Math.max(min, SpellConfig.DischargeMaxDamage.get().floatValue() * WandUtil.damageMultiply() + potency);
        // Damage is min plus a random integer step. With min 4 and max 7.5 the bound is (int)3.5+1
        // = 4, so damage is 4, 5, 6 or 7. Because max was raised to at least min, the bound is
        // never below 1.
        float damage = min + level.f_46441_.m_188503_(Math.max(1, (int) (max - min) + 1));
        long now = level.m_46467_();
        Vec3 forward = AxisCombatGeometry.horizontal(caster.m_20154_());
        List<AxisCombatData.StompPanel> panels = new ArrayList<>();
        // Facing angle in the XZ plane, using the same cos-for-X and sin-for-Z convention as at().
        double angle = Math.atan2(forward.f_82481_, forward.f_82479_);
        // Panels reach from half a block inside the radius to three blocks past it.
        double outer = radius + 3.0;
        // Six 60-degree ring segments around the origin, the first centred on the facing direction
        for (int i = 0; i < 6; i++) {
            double start = angle + i * Math.PI / 3.0 - Math.PI / 6.0;
            double end = start + Math.PI / 3.0;
            List<Vec3> vertices = new ArrayList<>();
            // Corners run inner-start, outer-start, outer-end, inner-end, so vertices 0 and 3 form
            // the inner edge whose midpoint becomes the hinge. Any corner without ground drops the
            // whole panel.
            for (Vec3 candidate : List.of(at(origin, radius - 0.5, start), at(origin, outer, start),
                    at(origin, outer, end), at(origin, radius - 0.5, end))) {
                Vec3 ground = AxisCombatGeometry.ground(level, candidate);
                if (ground == null) {
                    break;
                }
                vertices.add(ground);
            }
            if (vertices.size() != 4) continue;
            // The vertical range of the panel runs from 0.2 below its lowest corner to 2.5 above
            // its highest.
            double low = vertices.stream().mapToDouble(v -> v.f_82480_).min().orElse(origin.f_82480_) - 0.2;
            double high = vertices.stream().mapToDouble(v -> v.f_82480_).max().orElse(origin.f_82480_) + 2.5;
            // Each panel keeps its ring index as its id and activates ten ticks after the cast.
            AxisCombatData.StompPanel panel = new AxisCombatData.StompPanel(i, vertices, low, high,
                    vertices.get(0).m_82549_(vertices.get(3)).m_82490_(0.5), now + 10L);
            if (validPanel(level, panel, origin.f_82480_)) panels.add(panel);
        }
        AxisCombatData.StompPlan plan = new AxisCombatData.StompPlan(origin, forward, radius, now, panels);
        UUID id = UUID.randomUUID();
        // The stream bounds cover the whole ring: outer+1 blocks each way horizontally and 4
        // blocks vertically.
        AABB bounds = new AABB(origin, origin).m_82377_(outer + 1.0, 4.0, outer + 1.0);
        AxisCombatStream stream = new AxisCombatStream(level, id, id, bounds, 1L);
        Cast cast = new Cast(caster.m_20148_(), plan, stream, damage);
        CASTS.add(cast);
        stream.observe(plan);
        stream.emit(plan);

        // Centre hit: the cube query is narrowed to a sphere of the given radius, then to enemies
        // with a clear line from just above the origin to the centre of their box.
        AABB centerBox = new AABB(origin, origin).m_82400_(radius);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, centerBox)) {
            if (!AxisCombatGeometry.enemy(caster, target)) continue;
            if (target.m_20238_(origin) > radius * radius) continue;
            if (!AxisCombatGeometry.visible(level, caster, origin.m_82520_(0.0, 0.3, 0.0), target.m_20191_().m_82399_())) continue;
            // The 60-tick stun and the outward push of 0.4 apply only when hurt reports that the
            // hit landed.
            if (target.m_6469_(level.m_269111_().m_269333_(caster), damage)) {
                target.m_7292_(new MobEffectInstance(GoetyEffects.STUNNED.get(), 60));
                Vec3 out = AxisCombatGeometry.horizontal(target.m_20182_().m_82546_(origin));
                MobUtil.push(target, out.f_82479_ * 0.4, 0.15, out.f_82481_ * 0.4);
            }
        }
        stream.emit(new AxisCombatData.StompCenter(origin, radius, now));
        return true;
    }

    /**
     * Point at the given distance from origin in the horizontal plane, with the angle measured
     * from +X toward +Z.
     */
    private static Vec3 at(Vec3 origin, double radius, double angle) {
        return origin.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
    }

    /**
     * The horizontal extent is the union of the corner points; the vertical extent is replaced by
     * the panel's height range.
     */
    private static AABB bounds(AxisCombatData.StompPanel panel) {
        AABB box = new AABB(panel.vertices().get(0), panel.vertices().get(0));
        for (Vec3 v : panel.vertices()) {
            box = box.m_82367_(new AABB(v, v));
        }
        return new AABB(box.f_82288_, panel.heightMin(), box.f_82290_, box.f_82291_, panel.heightMax(), box.f_82293_);
    }

    /**
     * A panel is valid only if its box is loaded and every block-centre sample at height y that
     * lies inside the panel finds ground. For example, a box spanning x 2.3 to 4.1 samples x 2.5
     * and 3.5.
     */
    private static boolean validPanel(ServerLevel level, AxisCombatData.StompPanel panel, double y) {
        AABB bounds = bounds(panel);
        if (!AxisCombatGeometry.loaded(level, bounds)) return false;
        for (double x = Math.floor(bounds.f_82288_) + 0.5; x <= bounds.f_82291_; x++) {
            for (double z = Math.floor(bounds.f_82290_) + 0.5; z <= bounds.f_82293_; z++) {
                if (AxisCombatGeometry.intersects(panel.vertices(), panel.heightMin(), panel.heightMax(),
                        new AABB(x, y, z, x, y, z)) && AxisCombatGeometry.ground(level, new Vec3(x, y, z)) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, so each cast is handled once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Cast> it = CASTS.iterator();
        while (it.hasNext()) {
            Cast cast = it.next();
            ServerLevel level = cast.stream.level;
            long now = level.m_46467_();
            // The owner is looked up by UUID in the cast's own level. If it is missing, not a
            // LivingEntity or not alive, the stream ends as OWNER_INVALID and the cast is dropped.
            if (!(level.m_8791_(cast.owner) instanceof LivingEntity owner) || !owner.m_6084_()) {
                cast.stream.end(AxisCombatData.Reason.OWNER_INVALID, true, false, 0L);
                it.remove();
                continue;
            }
            cast.stream.observe(cast.plan);
            // Until ten ticks past the plan's centre activation tick, the cast is only observed
            // again.
            if (now < cast.plan.centerActivationTick() + 10L) continue;
            // hits is shared across all panels, so an enemy that overlaps two panels is struck
            // once. Panels that fail the check again are left out of the valid ids sent with the
            // impact.
            Set<UUID> hits = new HashSet<>();
            List<Integer> valid = new ArrayList<>();
            for (AxisCombatData.StompPanel panel : cast.plan.panels()) {
                if (!validPanel(level, panel, cast.plan.origin().f_82480_)) continue;
                valid.add(panel.panelId());
                for (LivingEntity target : level.m_45976_(LivingEntity.class, bounds(panel))) {
                    if (!AxisCombatGeometry.enemy(owner, target) || hits.contains(target.m_20148_())) continue;
                    if (!AxisCombatGeometry.intersects(panel.vertices(), panel.heightMin(), panel.heightMax(), target.m_20191_())) continue;
                    if (!AxisCombatGeometry.visible(level, owner, panel.hinge().m_82520_(0.0, 0.4, 0.0), target.m_20191_().m_82399_())) continue;
                    hits.add(target.m_20148_());
                    // Panels deal 70% of the rolled damage and push harder, at 0.7, away from the
                    // origin.
                    if (target.m_6469_(level.m_269111_().m_269333_(owner), cast.damage * 0.7F)) {
                        Vec3 out = AxisCombatGeometry.horizontal(target.m_20182_().m_82546_(cast.plan.origin()));
                        MobUtil.push(target, out.f_82479_ * 0.7, 0.15, out.f_82481_ * 0.7);
                    }
                }
            }
            cast.stream.emit(new AxisCombatData.StompImpact(now, valid));
            // Once the impact is emitted the cast always ends as COMPLETED and is removed, so its
            // panels fire only once.
            cast.stream.end(AxisCombatData.Reason.COMPLETED, false, false, 0L);
            it.remove();
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops pending casts so that none carry over to the next server.
        CASTS.clear();
    }

    private record Cast(UUID owner, AxisCombatData.StompPlan plan, AxisCombatStream stream, float damage) {}
}
