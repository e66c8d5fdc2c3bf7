/*
 * Gives a player a timed wither shield that redirects incoming projectiles and spell entities
 * toward their shooter. tryActivate starts the shield from the first active WITHER soul once its
 * item cooldown starts, and stores the vessel UUID and the remaining ticks for that player.
 * onlineTick counts the shield down, and source checks it again on every query, clearing it once
 * that vessel is no longer an active WITHER source. filterHit and deflect run when an attacking
 * entity reports an entity hit. If the struck player's shield is active, deflect redirects the
 * entity, stamps it with the current game tick, and sends the new position, velocity and power to
 * the clients that track it.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.entities.projectiles.AbstractCyclone;
import com.Polarice3.Goety.common.entities.projectiles.IceChunk;
import com.Polarice3.Goety.common.entities.projectiles.SpellEntity;
import com.Polarice3.Goety.common.entities.projectiles.SpellTargetProjectile;
import com.Polarice3.Goety.common.entities.projectiles.SurgingOrb;
import com.Polarice3.Goety.common.entities.projectiles.ViciousTooth;
import com.Polarice3.Goety.common.entities.projectiles.VoidShock;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.mixin.lantern.ShulkerSoulDeflectionAccessor;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulDeflection;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class LanternSoulWitherShield {
    /**
     * Persistent-data key for the game tick of the entity's last deflection. deflect writes it,
     * and both deflect and deflectedThisTick compare it to the current tick.
     */
    private static final String REFLECT_TICK = "goeticlegacy:lantern_wither_reflect_tick";
    private record Shield(UUID vessel, int remaining) {}
    /**
     * Each player's shield, holding the vessel that started it and the ticks left. Because the
     * keys are weak, a player object that nothing else references can drop out without clear being
     * called.
     */
    private static final Map<ServerPlayer, Shield> SHIELDS = new WeakHashMap<>();

    private LanternSoulWitherShield() {
    }

    /**
     * Fails for an invalid player and uses only the first WITHER soul found. If that soul's
     * cooldown cannot start, it returns false without trying later souls. Corrected souls read the
     * corrected duration setting. Activating again replaces the player's existing shield.
     */
    public static boolean tryActivate(ServerPlayer player) {
        if (!valid(player)) return false;
        for (LanternSoulCarrierPolicy.ActiveSoul soul : LanternSoulActiveDispatcher.activeSources(player)) {
            if (soul.kind() != LanternSoulKind.WITHER) continue;
            boolean corrected = soul.context().correctionEnabled(LanternSoulKind.WITHER.correction());
            if (!LanternItemCooldowns.tryStart(
                    player,
                    LanternSoulKind.WITHER,
                    Config.read(Config.LANTERN_SOULS.witherShieldCooldownTicks)
            )) return false;
            int duration = Config.read(corrected
                    ? Config.LANTERN_SOULS.witherCorrectedShieldDurationTicks
                    : Config.LANTERN_SOULS.witherShieldDurationTicks);
            SHIELDS.put(player, new Shield(soul.vesselId(), duration));
            visual(player, true);
            return true;
        }
        return false;
    }

    public static void onlineTick(ServerPlayer player) {
        Shield shield = SHIELDS.get(player);
        if (shield == null) return;
        // For example, a duration of 3 becomes 2 on the first call and 1 on the second, and the
        // shield is cleared on the third call.
        if (source(player) == null || shield.remaining() <= 1) clear(player);
        else SHIELDS.put(player, new Shield(shield.vessel(), shield.remaining() - 1));
    }

    @Nullable
    public static LanternSoulCarrierPolicy.ActiveSoul source(ServerPlayer player) {
        Shield shield = SHIELDS.get(player);
        LanternSoulCarrierPolicy.ActiveSoul soul = !valid(player) || shield == null ? null
                : LanternSoulActiveDispatcher.activeSource(player, shield.vessel());
        if (soul != null && soul.kind() == LanternSoulKind.WITHER) return soul;
        clear(player);
        return null;
    }

    public static boolean active(ServerPlayer player) {
        return source(player) != null;
    }

    /**
     * Returns 0 when there is no shield or when the shield belongs to another vessel, and never
     * returns a negative value.
     */
    public static int visualTicks(ServerPlayer player, UUID vessel) {
        Shield shield = SHIELDS.get(player);
        return shield != null && shield.vessel().equals(vessel) ? Math.max(0, shield.remaining()) : 0;
    }

    private static void visual(ServerPlayer player, boolean active) {
        // Only players that implement LanternSoulWitherState receive the flag; other players are
        // left untouched.
        if (player instanceof LanternSoulWitherState state) state.goeticlegacy$witherShield(active);
    }

    private static boolean valid(ServerPlayer player) {
        // Besides the checks on the player's server and state, the server's player list must
        // return this exact object for its m_20148_ value, so a player object that has been
        // replaced is rejected.
        return player.f_8924_.m_18695_() && player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    /**
     * Clears the shield only when it came from the given vessel, so removing a different vessel
     * leaves it in place.
     */
    public static void clearSource(ServerPlayer player, UUID vessel) {
        Shield shield = SHIELDS.get(player);
        if (shield != null && shield.vessel().equals(vessel)) clear(player);
    }

    public static void clear(ServerPlayer player) {
        SHIELDS.remove(player);
        visual(player, false);
    }

    public static void stop(MinecraftServer server) {
        // The keys are copied first because clear removes entries while the loop runs. Only
        // players whose server is the one stopping are cleared.
        for (ServerPlayer player : List.copyOf(SHIELDS.keySet())) {
            if (player.f_8924_ == server) clear(player);
        }
    }

    public static void cloneCooldown(ServerPlayer original, ServerPlayer replacement) {
        // Both the old and the new player object lose any shield, so nothing carries over.
        clear(original);
        clear(replacement);
    }

    /**
     * Returns true when the hit should be ignored, either because the entity was redirected now or
     * because it was already redirected this game tick. Returns false and leaves the hit alone on
     * the client side, for removed attackers, for targets that are not a ServerPlayer in the same
     * level, for inactive shields, for unsupported entities, and when the speed is not finite.
     */
    public static boolean deflect(Entity attacker, EntityHitResult hit) {
        if (attacker.m_9236_().f_46443_ || attacker.m_213877_()
                || !(hit.m_82443_() instanceof ServerPlayer player)
                || attacker.m_9236_() != player.m_9236_()
                || !active(player)
                || !supportsMotion(attacker)) return false;
        long tick = attacker.m_9236_().m_46467_();
        CompoundTag data = attacker.getPersistentData();
        // Already deflected during this game tick.
        if (data.m_128425_(REFLECT_TICK, 4) && data.m_128454_(REFLECT_TICK) == tick) return true;
        // Reads the shooter differently for each entity family; the final branch handles
        // ViciousTooth.
        Entity shooter = attacker instanceof AbstractCyclone cyclone ? cyclone.getTrueOwner()
                : attacker instanceof Projectile projectile ? projectile.m_19749_()
                : attacker instanceof SpellEntity spell ? spell.m_269323_()
                : ((ViciousTooth) attacker).getOwner();
        Vec3 oldVelocity = attacker.m_20184_();
        double oldAcceleration = attacker instanceof AbstractHurtingProjectile hurting
                ? new Vec3(hurting.f_36813_, hurting.f_36814_, hurting.f_36815_).m_82553_() : 0;
        // Aims from the hit point toward the shooter's m_20191_ box when the shooter is another
        // present entity in the player's level. Otherwise it uses the old velocity multiplied by
        // -1.
        Vec3 direction = shooter != null && shooter != player && !shooter.m_213877_() && shooter.m_9236_() == player.m_9236_()
                ? shooter.m_20191_().m_82399_().m_82546_(hit.m_82450_())
                : oldVelocity.m_82490_(-1);
        // Falls back to the player's m_20154_ vector when the direction is not finite or its
        // m_82556_ value is below 1.0E-10, for example a shooter box point on the hit point. This
        // keeps the next step off a zero vector.
        if (!finite(direction) || !Double.isFinite(direction.m_82556_()) || direction.m_82556_() < 1.0E-10)
            direction = player.m_20154_();
        direction = direction.m_82541_();
        // The new velocity keeps the incoming m_82553_ value of the old velocity. A value below
        // 1.0E-5 becomes 0.1, so a nearly still entity still leaves the player.
        double speed = finite(oldVelocity) ? oldVelocity.m_82553_() : 0;
        if (!Double.isFinite(speed)) return false;
        if (speed < 1.0E-5) speed = 0.1;
        Vec3 velocity = direction.m_82490_(speed);
        // The tick is stamped before any motion is applied, so any further hit reported in the
        // same tick returns early above.
        data.m_128356_(REFLECT_TICK, tick);
        if (attacker instanceof Projectile projectile) {
            // Only a projectile with a known shooter goes through MobUtil.deflectProjectile, but
            // the player becomes its owner in either case.
            if (shooter != null) MobUtil.deflectProjectile(projectile, shooter, player);
            projectile.m_5602_(player);
        }
        // Only a living shooter that is not the player, is still present and is in the same level
        // becomes the target. Otherwise the target is null, and both applyMotion and the packet
        // turn that into cleared target ids and -1.
        LivingEntity target = shooter instanceof LivingEntity living
                && shooter != player && !shooter.m_213877_() && shooter.m_9236_() == player.m_9236_() ? living : null;
        // Keeps the magnitude of the old acceleration but points it along the new direction; a
        // non-finite value becomes zero.
        Vec3 power = direction.m_82490_(Double.isFinite(oldAcceleration) ? oldAcceleration : 0);
        // Places the entity 0.01 along the new direction from the hit point, away from the spot it
        // just struck.
        Vec3 position = hit.m_82450_().m_82549_(direction.m_82490_(0.01D));
        applyMotion(attacker, player, target, position, velocity, power);
        ModNetwork.INSTANCE.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> attacker),
                new PacketLanternSoulDeflection(
                        attacker.m_9236_().m_46472_().m_135782_(),
                        attacker.m_19879_(),
                        attacker.m_20148_(),
                        player.m_19879_(),
                        target == null ? -1 : target.m_19879_(),
                        position,
                        velocity,
                        power
                )
        );
        return true;
    }

    /**
     * Sets owner, target and motion fields for each entity family it matches, so an entity that
     * matches several types gets every matching branch. A null target sets target UUIDs to null
     * and client ids to -1. Position and velocity are set last, followed by the two flags.
     */
    public static void applyMotion(
            Entity entity,
            LivingEntity owner,
            @Nullable LivingEntity target,
            Vec3 position,
            Vec3 velocity,
            Vec3 power
    ) {
        if (entity instanceof Projectile projectile && owner != null) projectile.m_5602_(owner);
        if (entity instanceof SpellTargetProjectile spell) {
            spell.setOwner(owner);
            spell.setTargetId(target == null ? null : target.m_20148_());
            spell.setTargetClientId(target == null ? -1 : target.m_19879_());
        }
        if (entity instanceof SurgingOrb orb) orb.setTarget(target);
        if (entity instanceof AbstractCyclone cyclone) {
            cyclone.setOwner(owner);
            cyclone.setTargetId(target == null ? null : target.m_20148_());
        }
        if (entity instanceof SpellEntity spell) {
            spell.setOwner(owner);
            spell.setTargetId(target == null ? null : target.m_20148_());
            spell.setTargetClientId(target == null ? -1 : target.m_19879_());
        }
        if (entity instanceof ViciousTooth tooth) tooth.setOwner(owner);
        // VoidShock uses the velocity itself as its power and is marked as having a target.
        if (entity instanceof VoidShock shock) {
            shock.hasTarget = true;
            shock.xPower = velocity.f_82479_;
            shock.yPower = velocity.f_82480_;
            shock.zPower = velocity.f_82481_;
        }
        // Resets the bullet's steering through the accessor: the new target, no direction, zero
        // flight steps, and deltas equal to the new velocity.
        if (entity instanceof ShulkerBullet bullet) {
            ShulkerSoulDeflectionAccessor accessor = (ShulkerSoulDeflectionAccessor) bullet;
            accessor.goeticlegacy$target(target);
            accessor.goeticlegacy$targetId(target == null ? null : target.m_20148_());
            accessor.goeticlegacy$direction(null);
            accessor.goeticlegacy$flightSteps(0);
            accessor.goeticlegacy$deltaX(velocity.f_82479_);
            accessor.goeticlegacy$deltaY(velocity.f_82480_);
            accessor.goeticlegacy$deltaZ(velocity.f_82481_);
        }
        if (entity instanceof AbstractHurtingProjectile hurting) {
            hurting.f_36813_ = power.f_82479_;
            hurting.f_36814_ = power.f_82480_;
            hurting.f_36815_ = power.f_82481_;
        }
        entity.m_146884_(position);
        entity.m_20256_(velocity);
        entity.f_19812_ = true;
        entity.f_19864_ = true;
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    public static boolean supportsMotion(Entity entity) {
        return entity instanceof Projectile || entity instanceof VoidShock
                || entity instanceof IceChunk || entity instanceof ViciousTooth;
    }

    /**
     * Only answers on the server; on the client it returns false even if the tag is present.
     */
    public static boolean deflectedThisTick(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return !entity.m_9236_().f_46443_ && data.m_128425_(REFLECT_TICK, 4)
                && data.m_128454_(REFLECT_TICK) == entity.m_9236_().m_46467_();
    }

    // A deflected entity hit is replaced by a block hit at the same spot.
    public static HitResult filterHit(Entity attacker, HitResult original) {
        // Hits that are not entity hits, and hits that deflect refuses, pass through unchanged.
        if (original instanceof EntityHitResult entity && deflect(attacker, entity))
            return BlockHitResult.m_82426_(original.m_82450_(), Direction.UP, BlockPos.m_274446_(original.m_82450_()));
        return original;
    }
}
