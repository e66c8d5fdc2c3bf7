/*
 * Keeps, for each starfall scene entity, the players held by its soft arena boundary, and sends
 * each of them a boundary packet every server tick. At the end of each server level tick, if the
 * config enables it, tickLevel finds every scene that has a boss owner. It assigns each eligible
 * player to at most one such arena and calls apply on that scene's instance, which records the
 * player and sends the computed force and screen values through the projection callback.
 * Membership lasts only across consecutive ticks with unchanged settings; a skipped tick, changed
 * settings or a lost boss empties it.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.config.StarfallBoundaryConfig;
import com.renvivel.goeticlegacy.network.starfall.PacketStarfallBoundary;
import com.renvivel.goeticlegacy.network.starfall.StarfallBoundaryNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class StarfallSoftBoundary {
    /**
     * Keyed by player UUID; the stored entity id makes a respawned player, who gets a new entity
     * id, count as unregistered again.
     */
    private final Map<UUID, PlayerState> players = new HashMap<>();
    private StarfallBoundaryRules.Settings settings;
    /**
     * Long.MIN_VALUE marks that no tick has run yet; with null settings, it makes the first begin
     * always clear the map.
     */
    private long tick = Long.MIN_VALUE;
    void clear() {
        players.clear();
        settings = null;
        tick = Long.MIN_VALUE;
    }

    int participantCount() {
        return players.size();
    }

    private void begin(long now, StarfallBoundaryRules.Settings next) {
        // Players are dropped when the settings differ or a tick was skipped (last tick 100, now
        // 102), so registration needs an unbroken run of ticks.
        if (!next.equals(settings) || now != tick + 1L) players.clear();
        settings = next;
        tick = now;
    }

    private boolean joined(ServerPlayer player) {
        PlayerState state = players.get(player.getUUID());
        return state != null && state.entityId == player.getId();
    }

    private record PlayerState(int entityId, long tick) {}
    private record Field(SageStarfallEntity scene, SageEntity boss) {}
    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !Config.read(() -> StarfallBoundaryConfig.ENABLED)) return;
        tickLevel(level, StarfallBoundaryConfig.settings());
    }

    static void tickLevel(ServerLevel level, StarfallBoundaryRules.Settings settings) {
        tickLevel(level, settings, StarfallBoundaryNetwork::send);
    }

    static void tickLevel(ServerLevel level, StarfallBoundaryRules.Settings settings,
            BiConsumer<ServerPlayer, PacketStarfallBoundary> projection) {
        List<Field> fields = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof SageStarfallEntity scene) {
                SageEntity boss = scene.boundaryOwner(level);
                if (boss != null) {
                    scene.softBoundary.begin(level.getGameTime(), settings);
                    fields.add(new Field(scene, boss));
                } else {
                    scene.softBoundary.clear();
                }
            }
        }
        if (fields.isEmpty()) return;

        Map<SageStarfallEntity, Set<UUID>> visited = new IdentityHashMap<>();
        for (Field field : fields) visited.put(field.scene, new HashSet<>());
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isRemoved() || player.isCreative() || player.isSpectator() || player.isSleeping() || player.isChangingDimension()) continue;
            Entity body = player.getRootVehicle();
            // Passengers who do not steer their root vehicle are skipped; for a rider in control,
            // the root vehicle's id is sent as the body.
            if (body != player && body.getControllingPassenger() != player) continue;

            Field chosen = null;
            double best = Double.POSITIVE_INFINITY;
            for (Field field : fields) {
                // An arena whose boss is allied to the player, or cannot attack them, is ignored
                // for that player.
                if (field.boss.isAlliedTo(player) || !field.boss.canAttack(player)) continue;
                Vec3 arena = field.scene.boundaryCenter();
                double distance = Math.hypot(player.getX() - arena.x, player.getZ() - arena.z);
                boolean joined = field.scene.softBoundary.joined(player);
                // Unregistered players must be inside the registration radius; the nearest arena wins, ties go to the lower UUID.
                if ((!joined && distance > settings.registrationRadius())
                        || (!(distance < best) && (distance != best || (chosen != null
                        && field.scene.getUUID().compareTo(chosen.scene.getUUID()) >= 0)))) continue;
                // Reached when the arena is strictly nearer, or at equal distance with a lower
                // scene UUID; two arenas both 10 blocks away resolve to the one whose UUID
                // compares lower. A NaN distance fails both tests and is skipped.
                chosen = field;
                best = distance;
            }
            if (chosen == null) continue;
            // Only players handled this tick are recorded here, and the retainAll below drops
            // everyone else from each scene's map.
            visited.get(chosen.scene).add(player.getUUID());
            chosen.scene.softBoundary.apply(level, player, body, chosen.scene.boundaryCenter(), projection);
        }
        // Players who left, became ineligible or went to a nearer arena stop being registered with
        // this scene.
        for (Field field : fields) field.scene.softBoundary.players.keySet().retainAll(visited.get(field.scene));
    }

    private void apply(ServerLevel level, ServerPlayer player, Entity body, Vec3 arena,
            BiConsumer<ServerPlayer, PacketStarfallBoundary> projection) {
        // Non-finite arena or player coordinates skip both registration and the packet, so such a
        // player is dropped at the end of the tick.
        if (!Double.isFinite(arena.lengthSqr()) || !Double.isFinite(player.position().lengthSqr())) return;
        double dx = player.getX() - arena.x;
        double dz = player.getZ() - arena.z;
        double height = player.getY() - arena.y;
        // Once registered here, the player stays with this arena on later ticks even beyond the
        // registration radius.
        players.put(player.getUUID(), new PlayerState(player.getId(), tick));
        StarfallBoundaryRules.Force force = StarfallBoundaryRules.force(settings, dx, dz, height);
        // The packet carries the horizontal distance for screen pressure, the height offset, the
        // game time, the body's id and UUID, and the full settings.
        projection.accept(player, new PacketStarfallBoundary(level.dimension().location(), body.getId(), body.getUUID(),
                level.getGameTime(), force, StarfallBoundaryRules.screenPressure(settings, Math.hypot(dx, dz), height),
                StarfallBoundaryRules.screenHeight(settings, height), arena, settings));
    }
}
