/*
 * Runs a timed shield for a server player. tryActivate() starts it from an active wither lantern
 * soul and sets a 600 cooldown, and onlineTick() counts both down per call. source() and active()
 * report the shield and drop it once the player or the soul stops qualifying. Shields live only in
 * the weak SHIELDS map, while the cooldown sits in the player's persistent data. While a shield is
 * active, deflect() sends entities that hit the player back toward their shooter, applyMotion()
 * retargets them by type, and filterHit() swaps the entity hit for a block hit.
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
import com.renvivel.goeticlegacy.mixin.lantern.ShulkerSoulDeflectionAccessor;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulDeflection;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
     * Kept in the PlayerPersisted child compound and clamped to at most 600 wherever it is
     * decremented, copied or displayed.
     */
    private static final String COOLDOWN = "goeticlegacy:lantern_wither_shield_online_ticks";
    /**
     * Game tick of the last deflection, saved on the deflected entity itself so that repeat hits
     * in the same tick are recognised.
     */
    private static final String REFLECT_TICK = "goeticlegacy:lantern_wither_reflect_tick";
    /**
     * Weak keys let a discarded player object fall out without a clear() call; each value is an
     * immutable Shield that is replaced on every tick.
     */
    private static final Map<ServerPlayer, Shield> SHIELDS = new WeakHashMap<>();

    private LanternSoulWitherShield() {
    }

    /**
     * Attaches a PlayerPersisted compound (NBT type 10) to the root when it is absent, so writes
     * go into a child that is stored with the player.
     */
    private static CompoundTag saved(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10)) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }

    /**
     * Puts nothing into the player's data; a stored 900 reports 600 and a negative value reports
     * 0.
     */
    public static int itemCooldownRemaining(ServerPlayer player) {
        return Math.max(0, Math.min(600, player.getPersistentData().m_128469_("PlayerPersisted").m_128451_(COOLDOWN)));
    }

    /**
     * While a cooldown is running, the message rounds the clamped count up by twenty, so 21 gives
     * 2 and 20 gives 1.
     */
    public static boolean tryActivate(ServerPlayer player) {
        if (!valid(player)) {
            return false;
        }
        int cooldown = saved(player).m_128451_(COOLDOWN);
        if (cooldown > 0) {
            PacketShowPrefabMessage.sendToPlayer(player, Component.m_237110_("message.goeticlegacy.wither_active.cooldown", (Math.min(600, cooldown) + 19) / 20), 1, 80);
            return false;
        }
        // Only the first wither source starts a shield, and the cooldown is set only on success,
        // so a player without one can retry at once. A corrected context gives 200 remaining
        // instead of 100, and the vessel id is kept so the shield ends if that vessel stops being
        // a wither source.
        for (var soul : LanternSoulActiveDispatcher.activeSources(player)) {
            if (soul.kind() != LanternSoulKind.WITHER) {
                continue;
            }
            boolean corrected = soul.context().correctionEnabled(LanternSoulKind.WITHER.correction());
            saved(player).m_128405_(COOLDOWN, 600);
            int duration = corrected ? 200 : 100;
            SHIELDS.put(player, new Shield(soul.vesselId(), duration));
            visual(player, true);
            return true;
        }
        return false;
    }

    /**
     * Each call clamps the cooldown before subtracting, so a stored 900 becomes 599. A shield with
     * 100 remaining survives 99 calls and is cleared on the 100th, when remaining is 1.
     */
    public static void onlineTick(ServerPlayer player) {
        int cooldown = saved(player).m_128451_(COOLDOWN);
        if (cooldown > 0) {
            saved(player).m_128405_(COOLDOWN, Math.min(600, cooldown) - 1);
        }
        Shield shield = SHIELDS.get(player);
        if (shield == null) {
            return;
        }
        if (source(player) == null || shield.remaining() <= 1) {
            clear(player);
        } else {
            SHIELDS.put(player, new Shield(shield.vessel(), shield.remaining() - 1));
        }
    }

    /**
     * Looks up the active source of the shield's vessel only while the player is valid. If that
     * fails or the source is no longer a wither, it removes any shield and resets the visual flag,
     * so active() and the ranged handler also do cleanup.
     */
    @Nullable
    public static LanternSoulCarrierPolicy.ActiveSoul source(ServerPlayer player) {
        Shield shield = SHIELDS.get(player);
        var value = valid(player) && shield != null ? LanternSoulActiveDispatcher.activeSource(player, shield.vessel()) : null;
        if (value == null || value.kind() != LanternSoulKind.WITHER) {
            clear(player);
            return null;
        }
        return value;
    }

    public static boolean active(ServerPlayer player) {
        return source(player) != null;
    }

    /**
     * Returns the remaining count only for the matching vessel, and 0 for any other; unlike
     * source() it checks no validity and never clears.
     */
    public static int visualTicks(ServerPlayer player, UUID vessel) {
        Shield shield = SHIELDS.get(player);
        return shield != null && shield.vessel().equals(vessel) ? Math.max(0, shield.remaining()) : 0;
    }

    /**
     * The flag is only set on player classes that implement LanternSoulWitherState; for others
     * nothing changes.
     */
    private static void visual(ServerPlayer player, boolean value) {
        if (player instanceof LanternSoulWitherState visible) {
            visible.goeticlegacy$witherShield(value);
        }
    }

    /**
     * The last check fails for a player object that the server's f_8924_ lookup no longer returns,
     * so a stale instance cannot hold or start a shield.
     */
    private static boolean valid(ServerPlayer player) {
        return player.f_8924_.m_18695_() && player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    /**
     * Lets one vessel end its own shield without touching a shield started from a different
     * vessel.
     */
    public static void clearSource(ServerPlayer player, UUID vessel) {
        Shield shield = SHIELDS.get(player);
        if (shield != null && shield.vessel().equals(vessel)) {
            clear(player);
        }
    }

    public static void clear(ServerPlayer player) {
        SHIELDS.remove(player);
        visual(player, false);
    }

    /**
     * Iterates a copy because clear() removes entries from SHIELDS; players belonging to other
     * servers are left alone.
     */
    public static void stop(MinecraftServer server) {
        for (ServerPlayer player : List.copyOf(SHIELDS.keySet())) {
            if (player.f_8924_ == server) {
                clear(player);
            }
        }
    }

    /**
     * Copies the clamped cooldown to the replacement but clears shields on both objects, so an
     * active shield never carries over.
     */
    public static void cloneCooldown(ServerPlayer original, ServerPlayer replacement) {
        saved(replacement).m_128405_(COOLDOWN, Math.max(0, Math.min(600, saved(original).m_128451_(COOLDOWN))));
        clear(original);
        clear(replacement);
    }

    /**
     * Acts only on the server side, for entities that supportsMotion accepts, when they hit a
     * player whose shield is active; active() may clear a stale shield while it checks.
     */
    public static boolean deflect(Entity entity, EntityHitResult hit) {
        if (entity.m_9236_().f_46443_ || entity.m_213877_() || !(hit.m_82443_() instanceof ServerPlayer player) || entity.m_9236_() != player.m_9236_() || !active(player) || !supportsMotion(entity)) {
            return false;
        }
        long tick = entity.m_9236_().m_46467_();
        CompoundTag data = entity.getPersistentData();
        // A second hit in the same tick returns true without recomputing, so the motion already
        // set is not derived again from its own new velocity.
        if (data.m_128425_(REFLECT_TICK, 4) && data.m_128454_(REFLECT_TICK) == tick) {
            return true;
        }
        // The shooter is looked up by type: an AbstractCyclone's true owner, a Projectile's
        // m_19749_, a SpellEntity's m_269323_, and otherwise the entity is cast to ViciousTooth.
        Entity shooter = entity instanceof AbstractCyclone cyclone ? cyclone.getTrueOwner() : entity instanceof Projectile projectile ? projectile.m_19749_() : entity instanceof SpellEntity spell ? spell.m_269323_() : ((ViciousTooth) entity).getOwner();
        Vec3 incoming = entity.m_20184_();
        // Only an AbstractHurtingProjectile has an acceleration; its length is kept so the new
        // power below has the same magnitude.
        double acceleration = entity instanceof AbstractHurtingProjectile hurting ? new Vec3(hurting.f_36813_, hurting.f_36814_, hurting.f_36815_).m_82553_() : 0.0;
        // Aims from the hit point toward a usable shooter, otherwise reverses the incoming motion.
        // A non-finite result or one with squared length below 1e-10 falls back to the player's
        // m_20154_.
        Vec3 direction = shooter != null && shooter != player && !shooter.m_213877_() && shooter.m_9236_() == player.m_9236_()
                ? shooter.m_20191_().m_82399_().m_82546_(hit.m_82450_()) : incoming.m_82490_(-1.0);
        if (!finite(direction) || !Double.isFinite(direction.m_82556_()) || direction.m_82556_() < 1.0E-10) {
            direction = player.m_20154_();
        }
        // The direction is normalised so that speed alone sets the size: an incoming speed of 1.5
        // gives a velocity of length 1.5 along the new direction.
        direction = direction.m_82541_();
        // Non-finite components give a speed of 0, which becomes 0.1 below, so a stalled entity
        // still moves away. A finite vector whose length overflows aborts the deflection instead.
        double speed = finite(incoming) ? incoming.m_82553_() : 0.0;
        if (!Double.isFinite(speed)) {
            return false;
        }
        if (speed < 1.0E-5) {
            speed = 0.1;
        }
        Vec3 velocity = direction.m_82490_(speed);
        // Recorded before any state changes, so deflectedThisTick and the early return above
        // already see this tick.
        data.m_128356_(REFLECT_TICK, tick);
        // MobUtil.deflectProjectile gets the old shooter first, and only then does ownership pass
        // to the player.
        if (entity instanceof Projectile projectile) {
            if (shooter != null) {
                MobUtil.deflectProjectile(projectile, shooter, player);
            }
            projectile.m_5602_(player);
        }
        // Only a living shooter still present in the player's level becomes the target; otherwise
        // target is null and the packet sends -1.
        LivingEntity target = shooter instanceof LivingEntity living && shooter != player && !shooter.m_213877_() && shooter.m_9236_() == player.m_9236_() ? living : null;
        Vec3 power = direction.m_82490_(Double.isFinite(acceleration) ? acceleration : 0.0);
        // Starts the entity 0.01 past the hit point along the new direction, so it begins just
        // away from where it touched the player.
        Vec3 position = hit.m_82450_().m_82549_(direction.m_82490_(0.01));
        applyMotion(entity, player, target, position, velocity, power);
        // Sends the same position, velocity and power to clients tracking the entity, naming the
        // entity by level key, numeric id and UUID.
        ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), new PacketLanternSoulDeflection(entity.m_9236_().m_46472_().m_135782_(), entity.m_19879_(), entity.m_20148_(), player.m_19879_(), target == null ? -1 : target.m_19879_(), position, velocity, power));
        return true;
    }

    /**
     * Resets owner and target on each matching type, and a null target clears the target UUID and
     * sets client ids to -1. Several branches can apply to one entity, and they run in the order
     * written.
     */
    public static void applyMotion(Entity entity, LivingEntity player, LivingEntity target, Vec3 position, Vec3 velocity, Vec3 power) {
        if (entity instanceof Projectile projectile && player != null) {
            projectile.m_5602_(player);
        }
        if (entity instanceof SpellTargetProjectile spell) {
            spell.setOwner(player);
            spell.setTargetId(target == null ? null : target.m_20148_());
            spell.setTargetClientId(target == null ? -1 : target.m_19879_());
        }
        if (entity instanceof SurgingOrb orb) {
            orb.setTarget(target);
        }
        if (entity instanceof AbstractCyclone cyclone) {
            cyclone.setOwner(player);
            cyclone.setTargetId(target == null ? null : target.m_20148_());
        }
        if (entity instanceof SpellEntity spell) {
            spell.setOwner(player);
            spell.setTargetId(target == null ? null : target.m_20148_());
            spell.setTargetClientId(target == null ? -1 : target.m_19879_());
        }
        if (entity instanceof ViciousTooth tooth) {
            tooth.setOwner(player);
        }
        // A VoidShock takes the velocity itself as its power, while an AbstractHurtingProjectile
        // gets the separate power vector below.
        if (entity instanceof VoidShock shock) {
            shock.hasTarget = true;
            shock.xPower = velocity.f_82479_;
            shock.yPower = velocity.f_82480_;
            shock.zPower = velocity.f_82481_;
        }
        // Through the accessor, the bullet gets the new target, a null direction, zero flight
        // steps, and deltas equal to the new velocity.
        if (entity instanceof ShulkerBullet bullet) {
            ShulkerSoulDeflectionAccessor access = (ShulkerSoulDeflectionAccessor) bullet;
            access.goeticlegacy$target(target);
            access.goeticlegacy$targetId(target == null ? null : target.m_20148_());
            access.goeticlegacy$direction(null);
            access.goeticlegacy$flightSteps(0);
            access.goeticlegacy$deltaX(velocity.f_82479_);
            access.goeticlegacy$deltaY(velocity.f_82480_);
            access.goeticlegacy$deltaZ(velocity.f_82481_);
        }
        if (entity instanceof AbstractHurtingProjectile hurting) {
            hurting.f_36813_ = power.f_82479_;
            hurting.f_36814_ = power.f_82480_;
            hurting.f_36815_ = power.f_82481_;
        }
        // Position and velocity are set after all the type-specific state, so every branch ends
        // with the same motion; both flags are then set to true.
        entity.m_146884_(position);
        entity.m_20256_(velocity);
        entity.f_19812_ = true;
        entity.f_19864_ = true;
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    /**
     * Entities of any other type are never deflected.
     */
    public static boolean supportsMotion(Entity entity) {
        return entity instanceof Projectile || entity instanceof VoidShock || entity instanceof IceChunk || entity instanceof ViciousTooth;
    }

    /**
     * Always false on the client side; on the server it compares the saved long (NBT type 4) with
     * the current game tick.
     */
    public static boolean deflectedThisTick(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return !entity.m_9236_().f_46443_ && data.m_128425_(REFLECT_TICK, 4) && data.m_128454_(REFLECT_TICK) == entity.m_9236_().m_46467_();
    }

    /**
     * A deflected hit becomes a block hit facing UP at the same location and block position, so
     * the caller's impact code never gets the player as the entity hit. Any other result passes
     * through unchanged.
     */
    public static HitResult filterHit(Entity entity, HitResult original) {
        return original instanceof EntityHitResult hit && deflect(entity, hit)
                ? BlockHitResult.m_82426_(original.m_82450_(), Direction.UP, BlockPos.m_274446_(original.m_82450_()))
                : original;
    }

    /**
     * vessel names the lantern source that started the shield, and remaining counts down in
     * onlineTick.
     */
    private record Shield(UUID vessel, int remaining) {
    }
}
