// Stand-in for the Goety mod's com.Polarice3.Goety.utils.MobUtil (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.config.MobsConfig;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MobUtil {
    /** The owner an entity answers to, following owned chains. */
    private static Entity root(Entity entity) {
        Entity current = entity;
        for (int depth = 0; depth < 16 && current instanceof IOwned owned && owned.getTrueOwner() != null; ++depth) {
            current = owned.getTrueOwner();
        }
        return current;
    }

    public static boolean areAllies(Entity first, Entity second) {
        if (first == null || second == null) {
            return false;
        }
        if (first == second || first.m_7307_(second) || second.m_7307_(first)) {
            return true;
        }
        Entity firstRoot = root(first);
        Entity secondRoot = root(second);
        return firstRoot == secondRoot || firstRoot.m_7307_(secondRoot);
    }

    public static boolean canAttack(LivingEntity attacker, LivingEntity target) {
        return target != null && target != attacker && target.m_6084_() && !areAllies(attacker, target);
    }

    public static boolean isOwnedTargetable(Mob owned, LivingEntity target) {
        LivingEntity owner = owned instanceof IOwned ownedEntity ? ownedEntity.getTrueOwner() : null;
        return canAttack(owned, target) && (owner == null || canAttack(owner, target));
    }

    /** Ticks a summon lives per unit of spell duration. */
    public static int getSummonLifespan(Level level) {
        return MobsConfig.SummonLifespan.get();
    }

    public static void instaLook(Mob mob, Entity target) {
        instaLook(mob, target.m_146892_());
    }

    public static void instaLook(Mob mob, Vec3 target) {
        double dx = target.f_82479_ - mob.m_20185_();
        double dy = target.f_82480_ - mob.m_20188_();
        double dz = target.f_82481_ - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float pitch = (float) (-(Math.atan2(dy, horizontal) * (180.0D / Math.PI)));
        mob.m_146922_(yaw);
        mob.m_5616_(yaw);
        mob.m_146926_(pitch);
    }

    private static boolean seesSky(Mob mob) {
        BlockPos pos = mob.m_20183_();
        return mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_();
    }

    private static boolean isDay(Level level) {
        return level.m_8044_() % 24000L < 13000L;
    }

    public static boolean isInSunlightNoChance(Mob mob) {
        return isDay(mob.m_9236_()) && seesSky(mob);
    }

    public static boolean isInSunlightNoRain(Mob mob) {
        return isInSunlightNoChance(mob) && !mob.m_9236_().m_46471_();
    }

    public static boolean isSpellCasting(LivingEntity entity) {
        return entity.m_6117_() && entity.m_21211_().m_41720_() instanceof IWand;
    }

    public static void push(Entity entity, double x, double y, double z) {
        entity.m_20256_(entity.m_20184_().m_82520_(x, y, z));
        entity.f_19864_ = true;
    }

    public static void knockBack(LivingEntity target, Entity attacker, double xPower, double yPower, double zPower) {
        Vec3 away = target.m_20182_().m_82546_(attacker.m_20182_());
        double length = Math.sqrt(away.f_82479_ * away.f_82479_ + away.f_82481_ * away.f_82481_);
        double x = length < 1.0E-4D ? 0.0D : away.f_82479_ / length;
        double z = length < 1.0E-4D ? 0.0D : away.f_82481_ / length;
        push(target, x * xPower, yPower, z * zPower);
    }

    public static void moveDownToGround(Entity entity) {
        Level level = entity.m_9236_();
        while (entity.m_20186_() > level.m_141937_() && level.m_46859_(entity.m_20183_().m_7495_())) {
            entity.m_6034_(entity.m_20185_(), entity.m_20186_() - 1.0D, entity.m_20189_());
        }
    }

    /** The launch speed, lowered when a ceiling is closer than the projectile would rise. */
    public static float ceilingVelocity(Entity entity, float velocity) {
        Level level = entity.m_9236_();
        BlockPos pos = entity.m_20183_();
        int free = 0;
        while (free < 32 && level.m_46859_(pos.m_6630_(free + 1))) {
            ++free;
        }
        float reachable = (float) Math.sqrt(2.0D * 0.05D * free);
        return Math.min(velocity, reachable);
    }

    public static void deflectProjectile(Projectile projectile, Entity shooter, Entity deflector) {
        projectile.m_20256_(projectile.m_20184_().m_82490_(-1.0D));
        projectile.m_5602_(deflector);
    }

    private static Vec3 side(Entity entity, double distance, float offset) {
        float yaw = (entity.m_146908_() + offset) * ((float) Math.PI / 180.0F);
        return entity.m_20182_().m_82520_(-Mth.m_14031_(yaw) * distance, 0.0D, Mth.m_14089_(yaw) * distance);
    }

    public static Vec3 getLeftPos(Entity entity, double distance) {
        return side(entity, distance, -90.0F);
    }

    public static Vec3 getRightPos(Entity entity, double distance) {
        return side(entity, distance, 90.0F);
    }

    public static Vec3 vecCenterFaceVector(LivingEntity entity, double distance, float angle) {
        float yaw = (entity.m_146908_() + angle) * ((float) Math.PI / 180.0F);
        float pitch = entity.m_146909_() * ((float) Math.PI / 180.0F);
        return new Vec3(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch), Mth.m_14089_(yaw) * Mth.m_14089_(pitch)).m_82490_(distance);
    }

    public static Vec3 vecFromCenterToFrontOfFace(LivingEntity entity, double distance, float angle) {
        return entity.m_146892_().m_82549_(vecCenterFaceVector(entity, distance, angle));
    }

    /** The nearest entity the caster looks at within range, or null. */
    public static Entity getSingleTarget(Level level, LivingEntity caster, double range, double box) {
        Vec3 start = caster.m_146892_();
        Vec3 look = caster.m_20154_().m_82490_(range);
        Vec3 end = start.m_82549_(look);
        AABB area = caster.m_20191_().m_82369_(look).m_82400_(box);
        Entity nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : level.m_6249_(caster, area, candidate -> candidate instanceof LivingEntity && candidate.m_6087_())) {
            Optional<Vec3> hit = entity.m_20191_().m_82400_(0.3D).m_82371_(start, end);
            if (hit.isPresent()) {
                double distance = start.m_82557_(hit.get());
                if (distance < best) {
                    best = distance;
                    nearest = entity;
                }
            }
        }
        return nearest;
    }

    public static class MinionMoveControl extends MoveControl {
        public MinionMoveControl(Mob mob) {
            super(mob);
        }
    }
}
