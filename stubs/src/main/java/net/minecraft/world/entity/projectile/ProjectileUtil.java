// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil (host type; only what the mod uses).
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box,
                                           Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        for (Entity candidate : level.m_6249_(projectile, box, filter)) {
            Optional<Vec3> clip = candidate.m_20191_().m_82400_(0.3D).m_82371_(from, to);
            if (clip.isPresent()) {
                double distance = from.m_82557_(clip.get());
                if (distance < best) {
                    best = distance;
                    hit = candidate;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit);
    }

    /**
     * The nearest entity of the shooter's level (not the shooter) in the box that passes the filter and whose
     * box, grown by its pick radius, the segment from..to crosses within the squared distance; the hit is where
     * the segment meets that box (its start for a box it starts in).
     */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
                                           double maxDistanceSq) {
        double best = maxDistanceSq;
        EntityHitResult hit = null;
        for (Entity candidate : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            Optional<Vec3> clip = candidate.m_20191_().m_82400_(candidate.m_6143_()).m_82371_(from, to);
            if (clip.isPresent() && from.m_82557_(clip.get()) < best) {
                best = from.m_82557_(clip.get());
                hit = new EntityHitResult(candidate, clip.get());
            }
        }
        return hit;
    }
}
