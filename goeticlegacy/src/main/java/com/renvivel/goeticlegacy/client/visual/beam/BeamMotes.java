/*
 * Simulates small spark motes around enhanced corrupted beams. At each client tick end, the level
 * is checked and all motes are dropped if it changed. Then motes age and are trimmed, each moves
 * with block collision, and new ones spawn from the four nearest beams within 64 blocks of the
 * camera. draw interpolates each mote between its last two positions and writes fading quads into
 * one batch. It sets no shader or blend state of its own. The mote list and level are static and
 * are shared by tick, draw and ensureLevel.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class BeamMotes {
    /**
     * Kept in insertion order, so index 0 is always the oldest mote.
     */
    private static final List<Mote> MOTES = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static ClientLevel level;

    private static final class Mote {
        Vec3 previous;
        Vec3 position;
        Vec3 velocity;
        final int life;
        final float size;
        int age;

        Mote(Vec3 position, Vec3 velocity) {
            this.position = position;
            // previous starts equal to position so the first rendered frame does not interpolate
            // from somewhere else.
            this.previous = position;
            this.velocity = velocity;
            // nextInt(11) gives 0 to 10, so life runs from 14 to 24 ticks. Size runs from 0.025 to
            // 0.065.
            this.life = 14 + RANDOM.m_188503_(11);
            this.size = 0.025F + RANDOM.m_188501_() * 0.04F;
        }
    }

    private BeamMotes() {
    }

    /**
     * Comparing by reference means a new world, or leaving one (null), discards every mote from
     * the old one.
     */
    static void ensureLevel(ClientLevel current) {
        if (level != current) {
            MOTES.clear();
            level = current;
        }
    }

    static boolean isEmpty() {
        return MOTES.isEmpty();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // This runs before the pause check, so a level change clears motes even while paused.
        ensureLevel(minecraft.f_91073_);
        // Motes are kept while paused
        if (level == null || minecraft.m_91104_()) {
            return;
        }
        // With sparks disabled or particles set to minimal, existing motes are dropped too, not
        // only new spawns.
        if (!SpellVisualConfig.SPARKS.get()
                || minecraft.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) {
            MOTES.clear();
            return;
        }

        // The configured maximum is capped at 96.
        int limit = Math.min(96, SpellVisualConfig.MAX_SPARKS.get());
        // age is incremented before the test. A mote with life 14 is removed on the 14th tick
        // after it was created.
        MOTES.removeIf(mote -> ++mote.age >= mote.life);
        // If the limit has dropped below the current count, the oldest motes go first.
        while (MOTES.size() > limit) {
            MOTES.remove(0);
        }

        for (Mote mote : MOTES) {
            // The previous position is saved before moving so draw can interpolate across this
            // tick.
            mote.previous = mote.position;
            Vec3 target = mote.position.m_82549_(mote.velocity);
            // The trace runs against block colliders only, ignoring fluids, from the current
            // position to the next one.
            BlockHitResult collision = level.m_45547_(new ClipContext(mote.position, target,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            if (collision.m_6662_() == HitResult.Type.BLOCK) {
                // Stick to the hit face, nudged slightly off the surface
                mote.position = collision.m_82450_()
                        .m_82549_(Vec3.m_82528_(collision.m_82434_().m_122436_()).m_82490_(0.01D));
                // With zero velocity the mote stays on that face for the rest of its life.
                mote.velocity = Vec3.f_82478_;
            } else {
                mote.position = target;
                // Drag of 0.94 per tick plus a small upward drift. A mote at rest vertically
                // reaches 0.0015 up after one tick and about 0.0029 after two.
                mote.velocity = mote.velocity.m_82490_(0.94D).m_82520_(0.0D, 0.0015D, 0.0D);
            }
        }

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        List<CorruptedBeam> beams = new ArrayList<>();
        // A beam qualifies only if it is not removed, passes BeamVisualEligibility, and is within
        // 64 blocks, compared as squared distance against 4096.
        for (Entity entity : level.m_104735_()) {
            if (entity instanceof CorruptedBeam beam && !beam.m_213877_()
                    && BeamVisualEligibility.enhanced(beam)
                    && beam.m_20238_(camera) < 64.0D * 64.0D) {
                beams.add(beam);
            }
        }
        beams.sort(Comparator.comparingDouble(beam -> beam.m_20238_(camera)));
        int emitted = 0;
        // The budget is shared by all beams in this tick: 6 new motes at decreased particles,
        // otherwise 12.
        int emissionBudget = minecraft.f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED ? 6 : 12;
        // Only the four nearest beams emit, since the list was sorted by distance just above.
        for (CorruptedBeam beam : beams.subList(0, Math.min(4, beams.size()))) {
            // A partial tick of 1.0 samples the path at the current tick's positions, matching the
            // tick-rate simulation.
            BeamPath.Path path = BeamPath.sample(beam, 1.0F);
            Vec3 start = path.start();
            Vec3 end = path.end();
            Vec3 direction = path.direction();
            // Paths shorter than 0.01 blocks (squared 0.0001) are skipped because their direction
            // cannot be normalised.
            if (start.m_82557_(end) < 0.0001D) {
                continue;
            }
            Vec3 right = direction.m_82537_(Math.abs(direction.f_82480_) < 0.9 ? new Vec3(0.0, 1.0, 0.0)
                    : new Vec3(1.0, 0.0, 0.0)).m_82541_();
            Vec3 up = direction.m_82537_(right).m_82541_();
            // Each beam tries up to three motes, stopping early when the shared budget or the list
            // limit is reached. The third goes to the impact point when the path hit a block.
            for (int i = 0; i < 3 && emitted < emissionBudget && MOTES.size() < limit; i++) {
                double angle = RANDOM.m_188500_() * Math.PI * 2.0D;
                Vec3 orbit = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
                Vec3 position;
                Vec3 velocity;
                if (i == 2 && path.hit()) {
                    Vec3 normal = path.normal();
                    // Impact motes start 0.10 off the surface and leave along the normal at 0.07
                    // per tick, with a 0.035 sideways drift.
                    position = end.m_82549_(normal.m_82490_(0.10D));
                    velocity = normal.m_82490_(0.07D).m_82549_(orbit.m_82490_(0.035D));
                } else {
                    // Beam motes start between 8% and 92% of the way along the path, pushed out
                    // 1.9 beam widths in a random direction around the axis.
                    position = start.m_165921_(end, 0.08D + RANDOM.m_188500_() * 0.84D)
                            .m_82549_(orbit.m_82490_(beam.getBeamWidth() * 1.9D));
                    velocity = orbit.m_82490_(0.035D + RANDOM.m_188500_() * 0.025D)
                            .m_82549_(direction.m_82490_(0.018D));
                }
                // A mote is only added if it is within 64 blocks and its block is air. A skipped
                // spawn does not use budget.
                if (position.m_82557_(camera) < 64.0D * 64.0D
                        && level.m_8055_(BlockPos.m_274446_(position)).m_60795_()) {
                    MOTES.add(new Mote(position, velocity));
                    emitted++;
                }
            }
        }
    }

    /**
     * right and up are the billboard axes the caller supplies, so every mote quad faces the same
     * way.
     */
    static void draw(Matrix4f pose, Vec3 camera, Vec3 right, Vec3 up, float partialTick) {
        if (MOTES.isEmpty()) {
            return;
        }
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (Mote mote : MOTES) {
            Vec3 position = mote.previous.m_165921_(mote.position, partialTick);
            if (position.m_82557_(camera) > 64.0D * 64.0D) {
                continue;
            }
            // Alpha fades in over the first 2 ticks and out over the last 6. With life 20, age 17
            // and partialTick 0.5, lifeFade is (20-17-0.5)/6 ≈ 0.42 and age is 8.75, so alpha is
            // about 0.42.
            float age = (mote.age + partialTick) / 2.0F;
            float lifeFade = (mote.life - mote.age - partialTick) / 6.0F;
            float alpha = Math.min(1.0F, age) * Math.min(1.0F, lifeFade);
            CorruptionBeamVisuals.quad(buffer, pose, camera, position, right, up, mote.size,
                    1.0F, 0.87F, 1.0F, Math.max(0.0F, alpha));
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }
}
