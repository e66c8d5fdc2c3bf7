/*
 * Makes hostile mobs that are chasing a wall's owner, or an ally of that owner, target a blocking
 * totemic wall instead. The redirects are recorded in one static map keyed by mob UUID. scan and
 * consider add an entry only when the wall lies between the mob and its target and the new target
 * actually took hold. tick re-checks every entry on each call, and restores or drops entries that
 * no longer qualify. leave and releaseWall restore mobs when a mob, wall or original target
 * departs, and clear empties the map. Hoglins and zoglins are steered through their attack-target
 * memory and its expiry; other mobs through their plain target.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.neutral.TotemicWall;
import com.Polarice3.Goety.utils.MobUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/** Persistently redirects enemy hostility to an armed totemic barrier. */
public final class AxisBarrierEngagement {
    /**
     * Cap on tracked redirects. Once 256 entries exist, consider ignores new mobs until tick or
     * leave removes some.
     */
    private static final int MAX_REDIRECTS = 256;
    /**
     * Horizontal reach of scan around the wall's box. The vertical reach is fixed at 1 block.
     */
    private static final double RANGE = 4.0;
    /**
     * Shared by all levels. Each entry stores its own dimension so tick and leave can look the mob
     * up again.
     */
    private static final Map<UUID, Redirect> REDIRECTS = new HashMap<>();

    private AxisBarrierEngagement() {}

    static void scan(TotemicWall wall) {
        if (!(wall.m_9236_() instanceof ServerLevel level) || !blocking(wall)) return;
        for (Mob mob : level.m_45976_(Mob.class, wall.m_20191_().m_82377_(RANGE, 1.0, RANGE))) consider(wall, mob);
    }

    public static void consider(TotemicWall wall, Mob mob) {
        if (!(wall.m_9236_() instanceof ServerLevel level)
                || REDIRECTS.containsKey(mob.m_20148_())
                || REDIRECTS.size() >= MAX_REDIRECTS || mob.m_21525_() || !blocking(wall)) return;
        LivingEntity owner = wall.getTrueOwner();
        Pursuit pursuit = pursuit(mob);
        // The mob must be an enemy of the owner. Its current target must be valid, must be the
        // owner or an owner ally, and must not itself be a wall. The mob must be able to attack
        // the wall, and the wall must block its approach.
        if (owner == null || pursuit == null || !AxisCombatGeometry.enemy(owner, mob)
                || !validOriginal(mob, pursuit.target())
                || !(pursuit.target() == owner || MobUtil.areAllies(owner, pursuit.target()))
                || pursuit.target() instanceof TotemicWall || !mob.m_6779_(wall)
                || !obstructs(wall, mob, pursuit.target())) return;
        // Brain-driven mobs carry over the remaining lifetime of their attack-target memory.
        // Plain-target mobs never time out.
        long ttl = pursuit.brain() ? mob.m_6274_().m_147341_(MemoryModuleType.f_26372_) : Long.MAX_VALUE;
        long now = level.m_46467_();
        // Saturates at Long.MAX_VALUE instead of overflowing. For example, a ttl of 200 at tick
        // 1000 gives 1200, while an unlimited ttl stays at MAX_VALUE.
        long expires = ttl >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + Math.max(0L, ttl);
        setTarget(mob, wall, pursuit.brain(), expires);
        // The entry is recorded only if the wall really became the target, because the Forge event
        // can cancel or swap a memory target.
        if (current(mob, pursuit.brain()) == wall) {
            REDIRECTS.put(mob.m_20148_(), new Redirect(level.m_46472_(), wall.m_20148_(),
                    pursuit.target().m_20148_(), pursuit.brain(), expires));
        }
    }

    private static boolean blocking(TotemicWall wall) {
        // A wall counts as blocking only when it is alive, not removed, at least 60 ticks old, not
        // activated, and its AxisBarrierCarrier flag reports blocking.
        return wall.m_6084_() && !wall.m_213877_() && wall.getAge() >= 60 && !wall.isActivate()
                && wall instanceof AxisBarrierCarrier carrier && carrier.axis$isBlocking();
    }

    /**
     * This check runs both at creation and on every tick, so a target that dies, leaves or turns
     * friendly ends the redirect.
     */
    private static boolean validOriginal(Mob mob, LivingEntity target) {
        return target != null && target.m_9236_() == mob.m_9236_() && target.m_6084_()
                && !target.m_213877_() && AxisCombatGeometry.enemy(mob, target)
                && mob.m_6779_(target);
    }

    private static boolean obstructs(TotemicWall wall, Mob mob, LivingEntity target) {
        // A squared distance over 16 means the wall is more than 4 blocks from the mob. The mob
        // must also see the wall's centre from its eyes.
        if (wall.m_20280_(mob) > 16.0
                || !AxisCombatGeometry.visible((ServerLevel) wall.m_9236_(), mob,
                mob.m_146892_(), wall.m_20191_().m_82399_())) return false;
        // Widens the wall box sideways by half the mob's width plus 0.05. For a mob 0.6 wide, that
        // adds 0.35 on each side.
        double clearance = mob.m_20205_() * 0.5 + 0.05;
        AABB obstacle = wall.m_20191_().m_82377_(clearance, 0.0, clearance);
        Vec3 from = mob.m_146892_();
        Vec3 to = target.m_146892_();
        // The wall obstructs when the mob's eye is already inside the widened box, or when the
        // eye-to-eye segment to the target crosses that box.
        return obstacle.m_82390_(from) || obstacle.m_82371_(from, to).isPresent();
    }

    private record Pursuit(LivingEntity target, boolean brain) {}
    private record Redirect(ResourceKey<Level> dimension, UUID wall, UUID original, boolean brain, long expires) {}

    /**
     * A mob with an attack-target memory is handled only if it is a hoglin or zoglin; any other
     * such mob gets null and is skipped. Mobs without that memory use their plain target.
     */
    private static Pursuit pursuit(Mob mob) {
        if (mob.m_6274_().m_21876_(MemoryModuleType.f_26372_, MemoryStatus.VALUE_PRESENT)) {
            if (!(mob instanceof Hoglin) && !(mob instanceof Zoglin)) return null;
            return new Pursuit(mob.m_6274_().m_21952_(MemoryModuleType.f_26372_).orElseThrow(), true);
        }
        return mob.m_5448_() == null ? null : new Pursuit(mob.m_5448_(), false);
    }
    private static LivingEntity current(Mob mob, boolean brain) {
        return brain ? mob.m_6274_().m_21952_(MemoryModuleType.f_26372_).orElse(null) : mob.m_5448_();
    }
    /**
     * Plain targets are set directly. Memory targets first pass through Forge's change-target
     * event, which may cancel the change or swap the target. The memory then gets the time
     * remaining until expires, or no expiry when that time is unlimited. A null target or elapsed
     * time erases the memory.
     */
    private static void setTarget(Mob m, LivingEntity t, boolean brain, long expires) {
        if (!brain) { m.m_6710_(t); return; }
        LivingChangeTargetEvent ev = ForgeHooks.onLivingChangeTarget(m, t,
                LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET);
        if (ev.isCanceled()) return;
        LivingEntity accepted = ev.getNewTarget();
        long ttl = expires == Long.MAX_VALUE ? Long.MAX_VALUE : expires - m.m_9236_().m_46467_();
        if (accepted != null && ttl > 0L) {
            if (ttl == Long.MAX_VALUE) m.m_6274_().m_21879_(MemoryModuleType.f_26372_, accepted);
            else m.m_6274_().m_21882_(MemoryModuleType.f_26372_, accepted, ttl);
        } else m.m_6274_().m_21936_(MemoryModuleType.f_26372_);
    }

    static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Redirect>> it = REDIRECTS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next(); var r = e.getValue();
            // Entries whose level or mob can no longer be found are dropped without any restore.
            ServerLevel level = server.m_129880_(r.dimension());
            if (level == null || !(level.m_8791_(e.getKey()) instanceof Mob mob)) { it.remove(); continue; }
            Entity wallEntity = level.m_8791_(r.wall());
            LivingEntity original = level.m_8791_(r.original()) instanceof LivingEntity le ? le : null;
            LivingEntity current = current(mob, r.brain());
            // Re-runs every creation condition, and also requires that the stored expiry has not
            // passed.
            boolean valid = mob.m_6084_() && !mob.m_21525_() && wallEntity instanceof TotemicWall wall
                    && level.m_46467_() < r.expires() && blocking(wall)
                    && wall.getTrueOwner() != null && AxisCombatGeometry.enemy(wall.getTrueOwner(), mob)
                    && validOriginal(mob, original)
                    && (original == wall.getTrueOwner() || MobUtil.areAllies(wall.getTrueOwner(), original))
                    && obstructs(wall, mob, original);
            // An entry that fails the checks, or whose mob has picked some third target, is
            // restored and removed.
            if (!valid || (current != null && current != wallEntity && current != original)) {
                restore(level, mob, r, false); it.remove(); continue;
            }
            // If the mob lost its target or went back to the original one, the wall is applied
            // again.
            if (current == null || current == original) setTarget(mob, (LivingEntity) wallEntity, r.brain(), r.expires());
            // If the wall still did not take (for example, because the event cancelled it), the
            // entry is dropped without a restore.
            if (current(mob, r.brain()) != wallEntity) it.remove();
        }
    }

    /**
     * Does nothing when the mob now targets something other than the wall. Otherwise the mob goes
     * back to the original target if it is still valid, was not marked gone, and the expiry has
     * not passed; if not, the target is cleared. In both cases the mob's current navigation path
     * is stopped.
     */
    private static void restore(ServerLevel level, Mob mob, Redirect r, boolean originalGone) {
        LivingEntity current = current(mob, r.brain());
        if (current != null && !current.m_20148_().equals(r.wall())) return;
        LivingEntity original = level.m_8791_(r.original()) instanceof LivingEntity le ? le : null;
        setTarget(mob, originalGone || level.m_46467_() >= r.expires() || !validOriginal(mob, original)
                ? null : original, r.brain(), r.expires());
        mob.m_21573_().m_26573_();
    }

    /**
     * Walls are released through the same path as any departing entity.
     */
    static void releaseWall(Entity wall) { leave(wall); }

    static void leave(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        Iterator<Map.Entry<UUID, Redirect>> it = REDIRECTS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next(); var r = e.getValue();
            UUID id = entity.m_20148_();
            // Only entries in the entity's dimension count, and only where the entity is the mob,
            // the wall or the original target.
            if (!r.dimension().equals(level.m_46472_()) || (!e.getKey().equals(id)
                    && !r.wall().equals(id) && !r.original().equals(id))) continue;
            // originalGone is true when the original target or the mob itself left, so the target
            // is cleared rather than restored.
            if (level.m_8791_(e.getKey()) instanceof Mob mob) restore(level, mob, r,
                    r.original().equals(id) || e.getKey().equals(id));
            // The entry is removed even when the mob cannot be found.
            it.remove();
        }
    }

    /**
     * Drops every entry without touching any mob's target.
     */
    static void clear() { REDIRECTS.clear(); }
}
