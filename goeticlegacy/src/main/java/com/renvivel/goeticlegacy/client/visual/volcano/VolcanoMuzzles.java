/*
 * Draws the muzzle effects of eruption turrets: glow stars, thrust ribbons, and smoke and crystal
 * puffs. Three entry points share the static lists. tick rebuilds the set of up to eight nearest
 * visible turrets within 64 blocks once per tick and emits particles. launch turns a launch packet
 * into a short-lived burst tied to the matching turret. draw renders glow for both lists. clear
 * empties everything, including the particle budget.
 */
package com.renvivel.goeticlegacy.client.visual.volcano;

import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.client.visual.projectile.GlowGeometry;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisVolcanoCycle;
import com.renvivel.goeticlegacy.common.axis.AxisVolcanoPose;
import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;
import com.renvivel.goeticlegacy.network.axis.PacketVolcanoEffect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class VolcanoMuzzles {
    private static final int MAX_BURSTS = 32;
    private static final double MAX_THRUST_LENGTH = 4.0D;
    private static final GlowGeometry.Palette COLOR =
            new GlowGeometry.Palette(0.72F, 0.30F, 1.0F);
    private static final List<AxisEruptionTurretEntity> TURRETS = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Holds the projectiles of role 3 bursts, keyed by packet id, so that a missile ribbon can
     * follow the live shot.
     */
    private static final Map<UUID, Pyroclast> DEPARTING = new HashMap<>();

    private record Burst(AxisEruptionTurretEntity turret, PacketVolcanoEffect packet, int slot,
                         long born, boolean first) {
        /**
         * Role 3 bursts glow at their own slot's socket, and every other role uses the turret
         * muzzle.
         */
        Vec3 socket(double now) {
            return packet.role() == 3 ? AxisVolcanoPose.socket(turret, slot, false, now)
                    : AxisVolcanoPose.muzzle(turret, now);
        }
    }

    private static final VolcanoMuzzleTiming.ParticleBudget PARTICLES =
            new VolcanoMuzzleTiming.ParticleBudget();

    private VolcanoMuzzles() {
    }

    static void clear() {
        TURRETS.clear();
        BURSTS.clear();
        DEPARTING.clear();
        PARTICLES.clear();
    }

    /**
     * Turrets that are descending or emerging count as gone: they get no particles or glow, and
     * their bursts are dropped.
     */
    private static boolean visible(AxisEruptionTurretEntity turret) {
        return turret.m_6084_() && !turret.m_213877_()
                && turret.visualState() != AxisCombatData.TurretState.DESCENDING
                && turret.visualState() != AxisCombatData.TurretState.EMERGING;
    }

    static float heat(AxisEruptionTurretEntity turret, double now) {
        return VolcanoMuzzleTiming.preheat(turret.shellStep(), turret.nextShellStep(), now);
    }

    static void tick(ClientLevel level) {
        long now = level.m_46467_();
        // Limits the whole method to once per tick and resets the 12-particle budget.
        if (!PARTICLES.begin(now))
            return;
        // Role 3 bursts expire after 6 ticks and the others after 14. The longer span keeps shell
        // exhaust puffing after the 6-tick glow has ended.
        BURSTS.removeIf(burst -> now - burst.born() >= (burst.packet().role() == 3 ? 6 : 14)
                || !visible(burst.turret()));
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        TURRETS.clear();
        DEPARTING.clear();
        Set<UUID> departing = new HashSet<>();
        for (Burst burst : BURSTS) {
            if (burst.packet().role() == 3)
                departing.add(burst.packet().id());
        }
        for (Entity entity : level.m_104735_()) {
            if (entity instanceof Pyroclast shot && departing.contains(shot.m_20148_()))
                DEPARTING.put(shot.m_20148_(), shot);
            if (entity instanceof AxisEruptionTurretEntity turret && visible(turret)
                    && !(turret.m_20182_().m_82557_(camera) > 64.0D * 64.0D))
                TURRETS.add(turret);
        }
        // Sorts nearest first, so cutting the list to eight keeps the closest turrets.
        TURRETS.sort(Comparator.comparingDouble(turret -> turret.m_20182_().m_82557_(camera)));
        if (TURRETS.size() > VolcanoMuzzleTiming.MAX_TURRETS)
            TURRETS.subList(VolcanoMuzzleTiming.MAX_TURRETS, TURRETS.size()).clear();
        // On minimal particle settings the lists are still refreshed for draw, but no particles
        // spawn.
        if (Minecraft.m_91087_().f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL)
            return;
        // Heating turrets and turrets with a burst sort first, so they use the shared particle
        // budget before idle ones.
        List<AxisEruptionTurretEntity> priority = new ArrayList<>(TURRETS);
        priority.sort(Comparator.comparingInt(turret -> heat(turret, now) > 0.0F
                || BURSTS.stream().anyMatch(burst -> burst.turret() == turret) ? 0 : 1));
        for (AxisEruptionTurretEntity turret : priority) {
            boolean near = turret.m_20182_().m_82557_(camera) <= 32.0D * 32.0D;
            Vec3 muzzle = AxisVolcanoPose.muzzle(turret, now);
            float heat = heat(turret, now);
            Burst shell = BURSTS.stream()
                    .filter(burst -> burst.turret() == turret && burst.packet().role() == 1)
                    .max(Comparator.comparingLong(Burst::born)).orElse(null);
            boolean exhaust = shell != null && now - shell.born() < 14L;
            // Active turrets puff every 2 ticks within 32 blocks and every 4 ticks beyond that,
            // while idle turrets puff every 24 or 48 ticks. The entity number staggers them: with
            // value 5 and cadence 24, puffs fall where now + 5 is a multiple of 24.
            int cadence = heat > 0.0F || exhaust ? (near ? 2 : 4) : (near ? 24 : 48);
            if (Math.floorMod(now + turret.m_19879_(), cadence) != 0)
                continue;
            puff(level, muzzle, heat > 0.0F ? 0.07D : 0.035D, false);
            // Crystal puffs appear only near the camera, while the turret is heating or within 3
            // ticks of a shell burst. A heat of 0.5 gives an upward speed of 0.2.
            if (near && (heat > 0.0F || shell != null && now - shell.born() < 3L))
                puff(level, muzzle, 0.15D + heat * 0.10D, true);
        }
        // Freshly launched missiles of tracked turrets shed downward puffs from their socket at
        // ages 0 to 2.
        for (Burst burst : BURSTS) {
            if (TURRETS.contains(burst.turret()) && burst.packet().role() == 3
                    && now - burst.born() <= 2L)
                puff(level, burst.socket(now), -0.035D, false);
        }
    }

    private static void puff(ClientLevel level, Vec3 center, double speed, boolean crystal) {
        // Each puff costs one budget slot, and once 12 are used in a tick, later calls do nothing.
        if (!PARTICLES.acquire())
            return;
        // Picks a random horizontal offset within ±0.325 of the centre, and the drift velocity is
        // 8 percent of that offset.
        double x = (level.f_46441_.m_188500_() - 0.5D) * 0.65D;
        double z = (level.f_46441_.m_188500_() - 0.5D) * 0.65D;
        ParticleOptions particle = crystal
                ? new BlockParticleOption(ParticleTypes.f_123794_,
                level.f_46441_.m_188499_()
                        ? Blocks.f_152497_.m_49966_() : Blocks.f_152490_.m_49966_())
                : ParticleTypes.f_123755_;
        level.m_7106_(particle, center.f_82479_ + x,
                center.f_82480_ + level.f_46441_.m_188500_() * 0.16D,
                center.f_82481_ + z, x * 0.08D, speed, z * 0.08D);
    }

    static void launch(ClientLevel level, PacketVolcanoEffect packet) {
        // Uses only kind 0 packets of role 1 or 3, and only when the packet tick is within 6 ticks
        // of the local clock.
        if (packet.kind() != 0 || packet.role() != 1 && packet.role() != 3
                || Math.abs(level.m_46467_() - packet.tick()) > 6L)
            return;
        AxisEruptionTurretEntity closest = null;
        int closestSlot = -1;
        // A launch point can match only if it is closer than 1 to the packet position, using the
        // same squared measure that is compared with 64 * 64 elsewhere. The closest one wins.
        double best = 1.0D;
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof AxisEruptionTurretEntity turret) || !visible(turret))
                continue;
            // Role 3 tests all four slot sockets, while role 1 tests only the muzzle and so always
            // gives slot 0.
            for (int slot = 0; slot < (packet.role() == 3 ? 4 : 1); slot++) {
                Vec3 launch = packet.role() == 3
                        ? AxisVolcanoPose.socket(turret, slot, true, packet.tick())
                        : AxisVolcanoPose.muzzle(turret, packet.tick());
                double distance = launch.m_82557_(packet.position());
                if (distance < best) {
                    closest = turret;
                    closestSlot = slot;
                    best = distance;
                }
            }
        }
        if (closest != null && BURSTS.size() < MAX_BURSTS) {
            // first is set when the shell started 40 to 44 ticks before the packet, and it stays
            // false when there is no shell start. Bursts beyond 32 are dropped.
            long shellAge = closest.shellSince() < 0L ? -1L
                    : packet.tick() - closest.shellSince();
            BURSTS.add(new Burst(closest, packet, closestSlot, packet.tick(),
                    shellAge >= 40L && shellAge <= 44L));
        }
    }

    static boolean hasGeometry() {
        return !TURRETS.isEmpty() || !BURSTS.isEmpty();
    }

    static void draw(BufferBuilder buffer, Matrix4f view, Vec3 camera, Vec3 right, Vec3 up,
                     Vec3 look, double now, float partial) {
        for (AxisEruptionTurretEntity turret : TURRETS) {
            // Checked again here because the turret may have changed since the last tick.
            if (!visible(turret) || turret.m_20182_().m_82557_(camera) > 64.0D * 64.0D)
                continue;
            float heat = heat(turret, now);
            Vec3 muzzle = AxisVolcanoPose.muzzle(turret, now);
            // The preheat star lies flat on fixed X and Z axes instead of facing the camera, with
            // 65 percent of the heat as alpha.
            if (heat > 0.0F)
                GlowGeometry.star(buffer, view, camera, muzzle, new Vec3(1.0D, 0.0D, 0.0D),
                        new Vec3(0.0D, 0.0D, 1.0D), 0.55D, 1.0D, COLOR, heat * 0.65F);
            if (turret.waveSince() < 0L)
                continue;
            // Only the first heated slot gets a glow.
            for (int slot = 0; slot < 4; slot++) {
                float slotHeat = VolcanoMuzzleTiming.slotHeat(
                        turret.waveSince(), turret.loadedMask(), slot,
                        AxisVolcanoCycle.launchOffset(slot), now);
                if (slotHeat <= 0.0F)
                    continue;
                Vec3 socket = AxisVolcanoPose.socket(turret, slot, false, now);
                GlowGeometry.star(buffer, view, camera, socket, right, up, 0.22D, 0.7D, COLOR,
                        slotHeat * 0.75F);
                break;
            }
        }
        for (Burst burst : BURSTS) {
            Vec3 socket = burst.socket(now);
            if (!visible(burst.turret()) || socket.m_82557_(camera) > 64.0D * 64.0D)
                continue;
            double age = now - burst.born();
            // Burst glow lasts 6 ticks and fades linearly, so age 3 gives half strength.
            if (age < 0.0D || age >= 6.0D)
                continue;
            float fade = (float) (1.0D - age / 6.0D);
            boolean missile = burst.packet().role() == 3;
            Vec3 tip = socket.m_82520_(0.0D, missile ? 0.5D : 1.3D, 0.0D);
            if (missile) {
                Pyroclast projectile = DEPARTING.get(burst.packet().id());
                // A missile tip follows its projectile, interpolated by partial between two of the
                // shot's positions. Without a live projectile, it falls back to the packet
                // position.
                if (projectile != null && !projectile.m_213877_())
                    tip = new Vec3(projectile.f_19790_, projectile.f_19791_, projectile.f_19792_)
                            .m_165921_(projectile.m_20182_(), partial);
                else
                    tip = burst.packet().position();
            }
            GlowGeometry.star(buffer, view, camera, socket, right, up,
                    missile ? 0.35D : 0.6D, 0.55D, COLOR, fade);
            // Bursts of turrets outside the tracked eight keep their star but get no ribbon.
            if (!TURRETS.contains(burst.turret()))
                continue;
            Vec3 thrust = tip.m_82546_(socket);
            // Clamps the ribbon to 4 blocks in the same direction, so a tip 10 blocks away is
            // pulled in to 4.
            if (thrust.m_82556_() > MAX_THRUST_LENGTH * MAX_THRUST_LENGTH)
                tip = socket.m_82549_(thrust.m_82541_().m_82490_(MAX_THRUST_LENGTH));
            // Missiles get a ribbon 0.16 wide. Bursts flagged first get 0.42 at full alpha, and
            // other shells get 0.28 at 75 percent.
            GlowGeometry.ribbon(buffer, view, camera, List.of(tip, socket), look, up, null,
                    missile ? 0.16D : burst.first() ? 0.42D : 0.28D,
                    COLOR, fade * (burst.first() ? 1.0F : 0.75F));
        }
    }
}
