/*
 * Spawns meteor entities in two ways and tags player lightning traps for meteor behaviour. fromSky
 * drops a meteor straight down from 48 blocks above a target point. spawnPoint moves that start
 * below any block that lies between it and the target. launch fires a meteor from a given point
 * along a direction. It takes its damage and radius from MeteorConfig multipliers and returns an
 * id for tracking. onJoin marks newly joined lightning traps in their persistent data when the
 * owning player's staff has the thunderstorm meteor feature active, and isMarked reads that flag
 * back.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.util.MagicLightningTrap;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.common.spell.MeteorSounds;
import com.renvivel.goeticlegacy.config.MeteorConfig;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisMeteorFall {
    /**
     * Shared key for the persistent-data flag: onJoin writes it and both isMarked overloads read
     * it.
     */
    public static final String TAG_THUNDER_METEOR = "AxisThunderMeteor";
    public static final int PIVOT_STUN_TICKS = 40;
    /**
     * Used only by fromSky, through spawnPoint and its vertical velocity.
     */
    private static final double FALL_SPEED = 3.5;
    private static final int FALL_HEIGHT = 48;

    private AxisMeteorFall() {
    }

    /** Drops a meteor straight down from above the target, spawning below any obstruction. */
    public static void fromSky(
            ServerLevel level, LivingEntity owner, Vec3 target,
            float damage, double radius, int burning, int stunTicks) {
        MeteorEntity meteor = (MeteorEntity) ((EntityType) ModEntities.METEOR.get()).m_20615_(level);
        // If the entity type yields no instance, nothing is spawned and no sound plays.
        if (meteor == null) {
            return;
        }
        meteor.m_5602_(owner);
        double speed = FALL_SPEED;
        double height = FALL_HEIGHT;
        Vec3 spawn = spawnPoint(level, owner, target, height);
        meteor.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        meteor.m_20334_(0.0, -speed, 0.0);
        // Only the tier-2 multiplier is applied here; for example, damage 10 with a multiplier of
        // 1.5 gives 15. Radius, burning and stun pass through unchanged.
        meteor.configure(damage * Config.AXIS_MUNDI.tier2DamageMultiplier.get().floatValue());
        meteor.setStunTicks(stunTicks);
        // No target is passed here, so this meteor never homes, unlike launch.
        meteor.configureCombat(2, radius, burning, 0, null);
        level.m_7967_(meteor);
        MeteorSounds.playLaunch(level, meteor.m_20182_());
    }

    /** Launches a meteor from the given point; returns its entity id, or -1 if it could not be spawned. */
    public static int launch(
            ServerLevel level, LivingEntity owner, Vec3 spawn, Vec3 direction,
            @Nullable LivingEntity target, int potency, double extraRadius, int stunTicks) {
        MeteorEntity meteor = (MeteorEntity) ((EntityType) ModEntities.METEOR.get()).m_20615_(level);
        if (meteor == null) {
            return -1;
        }
        meteor.m_5602_(owner);
        double speed = MeteorConfig.SPEED.get();
        // A negative extraRadius is treated as 0. With a splash radius of 3, extra 2 and an axis
        // factor of 1.2, the radius is (3 + 2) * 1.2 = 6.0.
        double radius = (MeteorConfig.SPLASH_RADIUS.get() + Math.max(0.0, extraRadius))
                * MeteorConfig.AXIS_RADIUS.get();
        // Damage is the product of four factors, so any factor of 0 disables it.
        float damage = (float) (MeteorConfig.DAMAGE.get()
                * WandUtil.damageMultiply()
                * MeteorConfig.AXIS_DAMAGE.get()
                * Config.AXIS_MUNDI.tier2DamageMultiplier.get());
        meteor.m_146884_(spawn);
        // The 1.0e-6 check catches a zero-length direction. In that case the owner's m_20154_()
        // vector is used, and speed is not applied to it.
        meteor.m_20256_(direction.m_82556_() < 1.0e-6
                ? owner.m_20154_() : direction.m_82541_().m_82490_(speed));
        meteor.formationLaunch(speed);
        meteor.configure(damage);
        // Negative potency is clamped to 0 extra damage.
        meteor.setExtraDamage(Math.max(0, potency));
        meteor.setStunTicks(stunTicks);
        // Homing happens only when the HOMING config is on and a target was supplied; otherwise
        // null is passed.
        meteor.configureCombat(2, radius, 0, 0,
                MeteorConfig.HOMING.get() ? target : null);
        // Returns -1 both when no instance was created and when adding it fails, and skips the
        // sound in both cases.
        if (!level.m_7967_(meteor)) {
            return -1;
        }
        MeteorSounds.playLaunch(level, meteor.m_20182_());
        return meteor.m_19879_();
    }

    /**
     * Traces from target+height down to one block above the target. On a hit, it starts half a
     * block below the hit but never lower than 1.5 above the target. With target y 64 and height
     * 48 (so 112 down to 65), a hit at y 80 gives 79.5. A hit at 65.2 gives max(65.5, 64.7) =
     * 65.5.
     */
    private static Vec3 spawnPoint(ServerLevel level, LivingEntity owner, Vec3 target, double height) {
        Vec3 from = target.m_82520_(0.0, height, 0.0);
        Vec3 to = target.m_82520_(0.0, 1.0, 0.0);
        BlockHitResult obstruction = level.m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (obstruction.m_6662_() == HitResult.Type.MISS) {
            return from;
        }
        double y = Math.max(to.f_82480_ + 0.5, obstruction.m_82450_().f_82480_ - 0.5);
        return new Vec3(from.f_82479_, y, from.f_82481_);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getEntity() instanceof MagicLightningTrap trap)) {
            return;
        }
        // Traps owned by non-players are skipped, and so are traps already marked, so the flag is
        // written only once.
        if (!(trap.getOwner() instanceof Player player) || isMarked(trap)) {
            return;
        }
        // The staff checked is m_21211_() while m_6117_() is true, otherwise m_21205_().
        ItemStack staff = player.m_6117_() ? player.m_21211_() : player.m_21205_();
        if (!AxisStaffEnhancement.isActive(player, staff, AxisStaffEnhancement.Feature.THUNDERSTORM_METEOR)) {
            return;
        }
        trap.getPersistentData().m_128379_(TAG_THUNDER_METEOR, true);
    }

    public static boolean isMarked(MagicLightningTrap trap) {
        return isMarked(trap.getPersistentData());
    }

    /**
     * Both overloads read the same key, so a trap and its raw tag data always agree.
     */
    public static boolean isMarked(CompoundTag data) {
        return data.m_128471_(TAG_THUNDER_METEOR);
    }
}
