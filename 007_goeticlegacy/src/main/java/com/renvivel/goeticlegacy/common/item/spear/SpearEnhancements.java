/*
 * Keeps spear enhancement state per ServerLevel and manages a wind charge speed modifier on users.
 * divineHit and windLane record marks and lanes with the current game time. The level tick handler
 * then expires old entries and drops empty state. Every fourth game tick it also pulls living
 * entities near each lane toward it on behalf of the lane's owner. A level's state is removed when
 * that level unloads, and all state when the server stops.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class SpearEnhancements {
    /**
     * Keyed by identity so each ServerLevel instance gets its own state. state() creates entries
     * lazily, and tick, unload and stopped remove them.
     */
    private static final Map<ServerLevel, SpearEnhancementState> WORLDS = new IdentityHashMap<>();
    /**
     * A fixed modifier UUID lets updateWindSpeed and clearWindSpeed find and replace the same
     * modifier.
     */
    private static final UUID WIND_SPEED = UUID.fromString("67058475-53be-4a09-9bda-498df4a906c2");

    private SpearEnhancements() {
    }

    private static SpearEnhancementState state(ServerLevel level) {
        return WORLDS.computeIfAbsent(level, ignored -> new SpearEnhancementState());
    }

    static boolean marked(ServerLevel level, LivingEntity owner, LivingEntity target) {
        // Uses get rather than state(), so a query never creates an empty entry.
        SpearEnhancementState state = WORLDS.get(level);
        return state != null && state.marked(owner.m_20148_(), target.m_20148_(), level.m_46467_());
    }

    static void divineHit(ServerLevel level, LivingEntity owner, LivingEntity target) {
        // No mark is recorded for a target that is no longer alive.
        if (!target.m_6084_()) return;
        state(level).divineHit(owner.m_20148_(), target.m_20148_(), level.m_46467_());
        level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20227_(0.6), target.m_20189_(),
                8, 0.2, 0.35, 0.2, 0.025);
    }

    static void windLane(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 rawTo) {
        // When the owner is not using an item, the stage defaults to 1, and windLaneLife turns the
        // stage into the lane's lifetime.
        int charge = owner.m_6117_() ? SpearEnhancementMath.windStage(owner.m_21252_()) : 1;
        state(level).addLane(owner.m_20148_(), from, rawTo, level.m_46467_(), SpearEnhancementMath.windLaneLife(charge));
    }

    /**
     * The bonus is recomputed from the current use state on every call. A modifier whose amount
     * already equals the bonus is left alone; otherwise it is removed and re-added only for a
     * positive bonus, so ending the charge removes it.
     */
    public static void updateWindSpeed(LivingEntity user) {
        AttributeInstance speed = user.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        boolean charging = user.m_6084_() && !user.m_5833_() && user.m_6117_()
                && user.m_21211_().m_41720_() instanceof EnhancedSpearItem spear && spear.kind() == EnhancedSpearItem.Kind.WIND;
        double bonus = charging ? SpearEnhancementMath.windSpeedBonus(SpearEnhancementMath.windStage(user.m_21252_())) : 0.0;
        AttributeModifier current = speed.m_22111_(WIND_SPEED);
        if (current != null && current.m_22218_() == bonus) return;
        speed.m_22120_(WIND_SPEED);
        if (bonus > 0.0) speed.m_22118_(new AttributeModifier(WIND_SPEED, "Wind spear charge", bonus, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    static void clearWindSpeed(LivingEntity user) {
        AttributeInstance speed = user.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(WIND_SPEED);
    }

    static void windTick(ServerLevel level, LivingEntity holder, Vec3 before) {
        if (!(holder instanceof Player) || holder.m_5833_()) return;
        // A lane to the clipped end 6.0 away is added when the compared value exceeds 0.025, at
        // most on every fourth game tick.
        if (before.m_82526_(holder.m_20154_()) > 0.025 && level.m_46467_() % 4L == 0L) {
            Vec3 from = holder.m_146892_();
            windLane(level, holder, from, SpearCombat.clippedEnd(level, holder, 6.0));
        }
    }

    public static void forget(LivingEntity entity) {
        // Only touches existing state, so forgetting never creates an entry.
        if (entity.m_9236_() instanceof ServerLevel level && WORLDS.containsKey(level)) WORLDS.get(level).forget(entity.m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        SpearEnhancementState state = WORLDS.get(level);
        if (state == null) return;
        long now = level.m_46467_();
        // Expiry runs every tick, while pulling runs only on ticks divisible by 4.
        state.expire(now);
        if (state.empty()) {
            WORLDS.remove(level);
            return;
        }
        if (now % 4L != 0L) return;
        // A target inside several lanes is pulled at most once per pass.
        Set<UUID> pulledThisTick = new HashSet<>();
        for (SpearEnhancementState.Lane lane : state.lanes()) {
            Player owner = level.m_46003_(lane.owner());
            if (owner == null || owner.m_9236_() != level || !owner.m_6084_() || owner.m_5833_()) continue;
            // The lane's box is grown by 1.5 so it covers the 1.5 pull radius checked below.
            AABB box = new AABB(lane.from(), lane.to()).m_82400_(1.5);
            for (LivingEntity target : level.m_45976_(LivingEntity.class, box)) {
                if (!SpearCombat.canHitEntity(owner, target) || owner.m_7307_(target)) continue;
                Vec3 center = target.m_20191_().m_82399_();
                Vec3 nearest = SpearEnhancementMath.nearestOnLane(center, lane.from(), lane.to());
                Vec3 pull = nearest.m_82546_(center);
                double distanceSq = pull.m_82556_();
                // Compared squared: targets more than 1.5 from the lane, or nearer than about 0.12
                // (square root of 0.015), are skipped.
                if (distanceSq > 1.5 * 1.5 || distanceSq < 0.015) continue;
                if (!SpearCombat.unobstructed(level, nearest, center, owner) || pulledThisTick.contains(target.m_20148_())) continue;
                // The pull is posted as an attack by the owner, and a canceled AttackEntityEvent
                // skips the target.
                if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(owner, target))) continue;
                pulledThisTick.add(target.m_20148_());
                double resistance = target.m_21133_(Attributes.f_22278_);
                // Example: a resistance of 0.4 gives a factor of 0.6, so the push toward the lane
                // has length 0.16 * 0.6 = 0.096. A resistance of 1 or more gives no push.
                double factor = Math.max(0.0, 1.0 - resistance);
                Vec3 impulse = pull.m_82541_().m_82490_(0.16 * factor);
                target.m_5997_(impulse.f_82479_, impulse.f_82480_, impulse.f_82481_);
                target.f_19864_ = true;
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Removing the unloading level keeps the identity map from holding its state.
        if (event.getLevel() instanceof ServerLevel level) WORLDS.remove(level);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent ignored) {
        WORLDS.clear();
    }
}
