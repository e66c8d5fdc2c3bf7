/*
 * Client-side visuals for Pyroclast shots that carry an axis role. The client tick tracks each
 * nearby shot as a Flight, holding a trail of positions and a smoothed direction. Effect packets
 * from receive end those flights, leave fading residue trails, queue short-lived pulses and spawn
 * particles and debris. Render and draw then batch flights, residues, pulses and muzzle geometry
 * into one quad buffer through the shared glow shader. All of this state is static, is wiped
 * whenever the client level changes, and is bounded by fixed caps, a per-tick debris budget and a
 * 96-block range.
 */
package com.renvivel.goeticlegacy.client.visual.volcano;

import com.Polarice3.Goety.client.particles.ShockwaveParticleOption;
import com.Polarice3.Goety.client.particles.SphereExplodeParticleOption;
import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.renvivel.goeticlegacy.client.visual.projectile.GlowGeometry;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectilePostEffects;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileShaders;
import com.renvivel.goeticlegacy.client.visual.projectile.TrailPath;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisPyroclastCarrier;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;
import com.renvivel.goeticlegacy.network.axis.PacketVolcanoEffect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "goeticlegacy")
public final class VolcanoVisuals {
    /**
     * One palette shared by every ribbon and star drawn here.
     */
    private static final GlowGeometry.Palette COLOR = new GlowGeometry.Palette(0.72F, 0.3F, 1.0F);
    /**
     * LinkedHashMap keeps insertion order, so the first entry in a scan is the oldest tracked
     * shot; capacity displacement relies on this.
     */
    private static final Map<UUID, Flight> FLIGHTS = new LinkedHashMap<>();
    /**
     * Maps "uuid:kind" to the game tick it was first received; it deduplicates packets and also
     * stops re-tracking of shots that already hit.
     */
    private static final Map<String, Long> SEEN = new LinkedHashMap<>();
    private static final List<Pulse> PULSES = new ArrayList<>();
    private static final List<Residue> RESIDUES = new ArrayList<>();
    private static ClientLevel current;
    /**
     * Tick that the debris count belongs to; Long.MIN_VALUE forces a reset on the first packet.
     */
    private static long budgetTick = Long.MIN_VALUE;
    /**
     * Block particles spawned so far in budgetTick, capped at 24.
     */
    private static int debris;

    private VolcanoVisuals() {
    }

    /**
     * Uses an identity compare, so nothing is reset while the level object stays the same. Tick,
     * receive and render all call this, so whichever runs first after a world change wipes every
     * cache, including the sound, muzzle and ground-impact helpers.
     */
    private static void level(ClientLevel level) {
        if (current == level) return;
        current = level;
        FLIGHTS.clear();
        PULSES.clear();
        SEEN.clear();
        RESIDUES.clear();
        VolcanoSounds.clear();
        VolcanoMuzzles.clear();
        VolcanoGroundImpact.clear(level);
        budgetTick = Long.MIN_VALUE;
        debris = 0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, after the tick's other work.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.getInstance();
        level(minecraft.level);
        if (current == null || minecraft.isPaused()) return;
        long now = current.getGameTime();
        VolcanoSounds.tick(current);
        VolcanoMuzzles.tick(current);
        // Pulses live through age 12, matching the 12-tick fade in draw; residues are dropped at
        // age 6, where their fade reaches zero.
        PULSES.removeIf(pulse -> now - pulse.born > 12);
        RESIDUES.removeIf(residue -> now - residue.born >= 6);
        // Keys expire after 100 ticks, well past the 40-tick packet freshness window in receive.
        SEEN.entrySet().removeIf(entry -> now - entry.getValue() > 100);
        FLIGHTS.entrySet().removeIf(entry -> entry.getValue().entity.isRemoved()
                || minecraft.player == null
                || entry.getValue().entity.distanceToSqr(minecraft.player) > 96.0 * 96.0);
        // A shot is skipped if it has no role, is out of range, or SEEN already holds kind 1 to 4
        // for it, meaning a terminating packet arrived; a kind 0 entry does not block tracking.
        for (Entity entity : current.entitiesForRendering()) {
            if (!(entity instanceof Pyroclast shot) || ((AxisPyroclastCarrier) shot).axis$getRole() == AxisCombatData.ProjectileRole.NONE
                    || minecraft.player == null || shot.distanceToSqr(minecraft.player) > 96.0 * 96.0
                    || SEEN.containsKey(shot.getUUID() + ":1") || SEEN.containsKey(shot.getUUID() + ":2")
                    || SEEN.containsKey(shot.getUUID() + ":3") || SEEN.containsKey(shot.getUUID() + ":4")) continue;
            Flight flight = FLIGHTS.get(shot.getUUID());
            if (flight == null) {
                // The config value is clamped to at most 128 tracked flights.
                int capacity = Math.min(128, SpellVisualConfig.MAX_VISUALS.get());
                if (FLIGHTS.size() >= capacity) {
                    // When full, only a missile may enter, and it evicts the oldest non-missile
                    // flight; if every flight is a missile, the new shot is not tracked.
                    if (((AxisPyroclastCarrier) shot).axis$getRole() != AxisCombatData.ProjectileRole.MISSILE) continue;
                    UUID displaced = FLIGHTS.entrySet().stream()
                            .filter(entry -> ((AxisPyroclastCarrier) entry.getValue().entity)
                                    .axis$getRole() != AxisCombatData.ProjectileRole.MISSILE)
                            .map(Map.Entry::getKey).findFirst().orElse(null);
                    if (displaced == null) continue;
                    FLIGHTS.remove(displaced);
                }
                flight = new Flight();
                flight.entity = shot;
                FLIGHTS.put(shot.getUUID(), flight);
            }
            flight.trail.add(shot.position());
            // Keeping the last direction lets direction() interpolate between ticks; a near-zero
            // velocity keeps the previous heading rather than normalizing a zero vector.
            flight.previousDirection = flight.direction;
            Vec3 velocity = shot.getDeltaMovement();
            if (velocity.lengthSqr() > 1.0E-8) flight.direction = velocity.normalize();
        }
    }

    /**
     * Falls back to the raw, unnormalized velocity for untracked shots; callers such as draw
     * normalize it themselves.
     */
    public static Vec3 direction(Pyroclast entity, float partial) {
        Flight flight = FLIGHTS.get(entity.getUUID());
        return flight == null ? entity.getDeltaMovement()
                : flight.previousDirection.lerp(flight.direction, partial);
    }

    public static void receive(PacketVolcanoEffect packet) {
        Minecraft minecraft = Minecraft.getInstance();
        level(minecraft.level);
        if (current == null || !current.dimension().location().equals(packet.dimension())) return;
        long now = current.getGameTime();
        // Drops packets more than 40 ticks away from the client clock or more than 96 blocks from
        // the camera.
        if (Math.abs(now - packet.tick()) > 40
                || minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(packet.position())
                > 96.0 * 96.0) return;
        String key = packet.id() + ":" + packet.kind();
        if (SEEN.putIfAbsent(key, now) != null) return;
        // Evicts the oldest key once over 512, relying on insertion order.
        if (SEEN.size() > 512) SEEN.remove(SEEN.keySet().iterator().next());
        if (budgetTick != now) {
            budgetTick = now;
            debris = 0;
        }
        // Any kind other than 0 ends the flight. Role 3 impacts keep up to 32 trail points within
        // 5 blocks behind the hit point, discarding points that lie ahead along the impact
        // velocity, as a residue capped at six.
        if (packet.kind() != 0) {
            Flight flight = FLIGHTS.remove(packet.id());
            if (flight != null && packet.role() == 3 && RESIDUES.size() < 6) {
                List<Vec3> path = flight.trail.sample(packet.position(), 5.0).stream()
                        .filter(point -> point.subtract(packet.position()).dot(packet.velocity()) <= 0.001)
                        .limit(32).toList();
                RESIDUES.add(new Residue(path, now));
            }
        }
        // Kind 4 only ends tracking of the shot; it spawns no visuals of its own.
        if (packet.kind() == 4) return;
        VolcanoMuzzles.launch(current, packet);
        // Role 2 counts as small; every other role is large, and at most six large pulses coexist.
        boolean large = packet.role() != 2;
        long largeCount = PULSES.stream().filter(pulse -> pulse.event.role() != 2).count();
        // A large non-zero-kind packet arriving at the cap evicts the oldest large kind 0 pulse; a
        // role 3 packet may instead evict any large non-role-3 pulse. For example, six large
        // pulses with one kind 0 give largeCount 5 after eviction, so the new pulse is added and
        // its particles fire; with none to evict, both are skipped.
        if (large && packet.kind() != 0 && largeCount >= 6) {
            Pulse displaced = PULSES.stream()
                    .filter(pulse -> pulse.event.role() != 2
                            && (pulse.event.kind() == 0
                            || packet.role() == 3 && pulse.event.role() != 3))
                    .findFirst().orElse(null);
            if (displaced != null) {
                PULSES.remove(displaced);
                largeCount--;
            }
        }
        // At the 48-pulse cap a large packet evicts the oldest small pulse; small packets never
        // evict anything.
        if (PULSES.size() >= 48 && large) {
            Pulse displaced = PULSES.stream()
                    .filter(pulse -> pulse.event.role() == 2)
                    .findFirst().orElse(null);
            if (displaced != null) PULSES.remove(displaced);
        }
        // largeCount here excludes the pulse just added, and the particle checks below use the
        // same value.
        if (PULSES.size() < 48 && (!large || largeCount < 6)) PULSES.add(new Pulse(packet, now));
        Vec3 position = packet.position();
        VolcanoSounds.receive(current, packet);
        boolean minimal = minecraft.options.particles().get() == ParticleStatus.MINIMAL;
        if (packet.kind() != 0 && large && largeCount < 6 && !minimal) {
            // Upward-facing surfaces, with normal y above 0.5, get a flat shockwave; walls,
            // ceilings and other kinds get a sphere burst. Role 3 uses the larger radius in both
            // cases.
            if (packet.kind() == 2 && packet.normal().y > 0.5) {
                current.addParticle(new ShockwaveParticleOption(0.7F, 0.2F, 0.95F, 0.5F,
                                packet.role() == 3 ? 3.9F : 2.7F, 0, 12, true),
                        position.x, position.y, position.z, 0, 0, 0);
            } else {
                current.addParticle(new SphereExplodeParticleOption(
                                0.7F, 0.2F, 0.95F, packet.role() == 3 ? 2.4F : 1.8F, 1),
                        position.x, position.y, position.z, 0, 0, 0);
            }
        }
        if (packet.kind() == 2 && !minimal) {
            if (large && largeCount < 6 && packet.normal().y > 0.5
                    && position.distanceToSqr(minecraft.gameRenderer.getMainCamera().getPosition()) < 1600) {
                VolcanoGroundImpact.pulse(current, position, packet.role() == 3 ? 6 : 4);
            }
            // Steps 0.15 back along the normal so the sampled block is the one hit, not the air in
            // front of it.
            BlockPos below = BlockPos.containing(position.subtract(packet.normal().scale(0.15)));
            BlockState state = current.getBlockState(below);
            // Large impacts ask for 8 debris and small ones for 2, limited by what remains of 24
            // per tick; with debris at 20, a large impact spawns 4.
            int count = Math.min(24 - debris, large ? 8 : 2);
            for (int index = 0; index < count; index++) {
                Vec3 velocity = packet.normal().scale(0.22).add(
                        (current.random.nextDouble() - 0.5) * 0.28,
                        current.random.nextDouble() * 0.16,
                        (current.random.nextDouble() - 0.5) * 0.28);
                current.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        position.x, position.y, position.z, velocity.x, velocity.y, velocity.z);
            }
            debris += count;
        }
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        level(minecraft.level);
        if (current == null || ProjectileShaders.glow == null) return;
        // Skips the frame entirely when there is nothing to draw.
        if (!(!FLIGHTS.isEmpty() || !PULSES.isEmpty() || !RESIDUES.isEmpty()
                || VolcanoMuzzles.hasGeometry())) return;
        Vec3 camera = event.getCamera().getPosition();
        Vec3 right = vector(new Vector3f(1, 0, 0).rotate(event.getCamera().rotation()));
        Vec3 up = vector(new Vector3f(0, 1, 0).rotate(event.getCamera().rotation()));
        Vec3 look = vector(event.getCamera().getLookVector());
        // View rotation built from camera pitch and yaw plus 180 degrees, passed to the geometry
        // helpers with camera-relative positions.
        Matrix4f view = new Matrix4f()
                .rotateX((float) Math.toRadians(event.getCamera().getXRot()))
                .rotateY((float) Math.toRadians(event.getCamera().getYRot() + 180));
        double now = current.getGameTime() + event.getPartialTick();
        List<ProjectilePostEffects.Warp> warps = new ArrayList<>();
        // Only the first role 3 impact pulse younger than 8 ticks and within 32 blocks adds a
        // screen warp. Its strength follows sin(age*pi/8)*0.8: 0 at age 0, 0.8 at age 4, back to 0
        // at age 8.
        for (Pulse pulse : PULSES) {
            double age = now - pulse.born;
            if (pulse.event.role() == 3 && pulse.event.kind() != 0 && age < 8
                    && pulse.event.position().distanceToSqr(camera) < 32.0 * 32.0) {
                warps.add(new ProjectilePostEffects.Warp(pulse.event.position(), Vec3.ZERO,
                        2.9F, (float) Math.sin(age * Math.PI / 8) * 0.8F, true));
                break;
            }
        }
        // The batch invokes the callback with an emission flag, so draw may run more than once per
        // frame and must rebuild its buffer each time.
        ProjectileEffectBatch.submit(warps, emission ->
                draw(view, camera, right, up, look, event.getPartialTick(), now, emission));
    }

    private static Vec3 vector(Vector3f vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    private static void draw(Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look,
                             float partial, double now, boolean emission) {
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        // 515 is GL_LEQUAL. Depth writes stay off so overlapping glows do not hide one another,
        // while the ONE / ONE_MINUS_SRC_COLOR blend brightens what lies beneath.
        com.mojang.blaze3d.systems.RenderSystem.depthFunc(515);
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR);
        ShaderInstance shader = ProjectileShaders.glow;
        // Time in seconds, wrapped every 24000 ticks to keep float precision.
        shader.getUniform("EffectTime").set((float) (now % 24000) / 20.0F);
        shader.getUniform("Emission").set(emission ? 1.0F : 0.0F);
        shader.getUniform("BodyStrength").set(0.6F);
        shader.getUniform("CoreColor").set(1.0F, 0.9F, 1.0F);
        shader.getUniform("OuterColor").set(0.42F, 0.12F, 0.7F);
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> shader);
        BufferBuilder buffer = Tesselator.getInstance().getBuilder();
        buffer.begin(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR_TEX);
        // Muzzle geometry goes into the same buffer before the flights, so everything uploads in a
        // single draw.
        VolcanoMuzzles.draw(buffer, view, camera, right, up, look, now, partial);
        int trails = 0;
        boolean minimal = Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL;
        for (Flight flight : FLIGHTS.values()) {
            Pyroclast entity = flight.entity;
            if (entity.isRemoved()) continue;
            Vec3 position = new Vec3(entity.xo, entity.yo, entity.zo).lerp(entity.position(), partial);
            double distance = position.distanceToSqr(camera);
            if (distance > 96.0 * 96.0) continue;
            AxisCombatData.ProjectileRole role = ((AxisPyroclastCarrier) entity).axis$getRole();
            boolean missile = role == AxisCombatData.ProjectileRole.MISSILE;
            Vec3 velocity = direction(entity, partial).normalize();
            // Non-missiles get a speed-based streak: speed 1.0 gives 0.8 + 0.55 = 1.35, capped at
            // 1.8.
            double length = missile ? 1.6 : Math.min(1.8, 0.8 + entity.getDeltaMovement().length() * 0.55);
            List<Vec3> path = List.of(position, position.subtract(velocity.scale(length)));
            // trails is incremented only when the earlier conditions pass, so at most 12 missiles
            // within 64 blocks get a full sampled trail of up to 32 points; the rest keep the
            // two-point streak.
            if (missile && !minimal && distance < 64.0 * 64.0 && trails++ < 12) {
                path = flight.trail.sample(position, 5.0);
                if (path.size() > 32) path = path.subList(0, 32);
            }
            GlowGeometry.ribbon(buffer, view, camera, path, look, up, null,
                    missile ? 0.16 : 0.065, COLOR, 0.9F);
            if (role != AxisCombatData.ProjectileRole.SHELL2) {
                GlowGeometry.star(buffer, view, camera, position, right, up,
                        missile ? 0.27 : 0.18, 0.55, COLOR, 0.8F);
            }
        }
        for (Residue residue : RESIDUES) {
            // Residue width and alpha fade linearly from full to zero over 6 ticks.
            float fade = (float) Math.max(0, 1 - (now - residue.born) / 6.0);
            GlowGeometry.ribbon(buffer, view, camera, residue.path, look, up,
                    null, 0.16 * fade, COLOR, fade);
        }
        for (Pulse pulse : PULSES) {
            double age = now - pulse.born;
            float fade = (float) Math.max(0, 1 - age / 12.0);
            PacketVolcanoEffect packet = pulse.event;
            // Base size is 0.75 for kind 0 pulses, otherwise 3.1 for role 3, 2.0 for role 1 and
            // 0.55 for any other role.
            double size = packet.kind() == 0 ? 0.75
                    : packet.role() == 3 ? 3.1 : packet.role() == 1 ? 2.0 : 0.55;
            Vec3 position = packet.position();
            if (position.distanceToSqr(camera) > 96.0 * 96.0) continue;
            // The scale factor 0.4 + sin(min(1, age/8)*pi)*0.6 is 0.4 at birth, peaks at 1.0 at
            // age 4 and settles back to 0.4 from age 8.
            GlowGeometry.star(buffer, view, camera, position, right, up,
                    size * (0.4 + Math.sin(Math.min(1.0, age / 8) * Math.PI) * 0.6),
                    0.6, COLOR, fade);
            if (!minimal && SpellVisualConfig.SPARKS.get() && packet.role() != 2
                    && packet.kind() != 0) {
                // floorMod keeps the phase non-negative and maps the id's low bits into [0, 2pi),
                // so each event's four shards, 90 degrees apart, get a fixed spin.
                double phase = Math.floorMod(packet.id().getLeastSignificantBits(),
                        1000) * Math.PI / 500.0;
                for (int shard = 0; shard < 4; shard++) {
                    double angle = phase + shard * Math.PI / 2.0;
                    Vec3 offset = new Vec3(Math.cos(angle), 0.35 - shard * 0.2, Math.sin(angle));
                    // For surface hits, a shard offset pointing into the surface is mirrored
                    // across the plane so its sparks fly outward.
                    if (packet.kind() == 2 && offset.dot(packet.normal()) < 0)
                        offset = offset.subtract(packet.normal().scale(2.0 * offset.dot(packet.normal())));
                    GlowGeometry.star(buffer, view, camera, position.add(offset.scale(age * 0.12)),
                            right, up, 0.18 * fade, 0.6, COLOR, fade * 0.85F);
                }
            }
            // A flat star lying on the hit surface, lifted 0.02 along the normal; it doubles in
            // size by age 12 at half alpha.
            if (packet.kind() == 2 && packet.normal().lengthSqr() > 0.5) {
                Vec3 tangent = TrailPath.side(packet.normal(), look, up, null);
                GlowGeometry.star(buffer, view, camera, position.add(packet.normal().scale(0.02)),
                        tangent, packet.normal().cross(tangent),
                        size * (1.0 + age / 12.0), 1.0, COLOR, fade * 0.5F);
            }
        }
        BufferUploader.drawWithShader(buffer.end());
        shader.clear();
    }

    /**
     * Per-shot state owned by FLIGHTS; entity is set right after construction in tick.
     */
    private static final class Flight {
        final TrailPath trail = new TrailPath();
        Pyroclast entity;
        /**
         * Starts pointing up, and previousDirection matches it, so the first interpolation is
         * stable.
         */
        Vec3 direction = new Vec3(0, 1, 0);
        Vec3 previousDirection = direction;
    }

    /**
     * born is the client game tick at receipt, used for both expiry and fading.
     */
    private record Pulse(PacketVolcanoEffect event, long born) {
    }

    private record Residue(List<Vec3> path, long born) {
    }
}
