/*
 * Shows a ground-hugging shader effect around a center point. sample scans each block column whose
 * 1x1 cell lies within SAMPLE_RADIUS of the origin. For each one it finds a surface height below
 * the origin's y and returns an immutable Surface of tiles. start stores such a sample in static
 * state (ownerLevel, center, startTick, tiles). A client tick handler can restart that state for
 * each new level when a system property is set. At the AFTER_LEVEL stage the stored state is drawn
 * while EffectDebugCommand is enabled; public overloads also draw any captured Surface, optionally
 * at another center or timed from a draw tick. The radius passed to the shader comes from
 * radiusAt. Logout or a level change clears the stored state.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeGroundPreview {
    /**
     * Texture coordinates are the offset from the center divided by this, so a point 6 blocks east
     * of the center has u = 1.
     */
    private static final double COORD_SCALE = 6.0;
    /**
     * Caps the charge front. The finish surge adds SURGE_RADIUS - HOLD_RADIUS = 2.8 on top of it.
     */
    private static final double HOLD_RADIUS = 8.05;
    private static final double SURGE_RADIUS = 10.85;
    private static final double SAMPLE_RADIUS = 11.35;
    /**
     * Read once at class load through Boolean.getBoolean, so the JVM system property must be set
     * to true before startup.
     */
    private static final boolean AUTO_START =
        Boolean.getBoolean("goeticlegacy.galeswakeGroundAutoPreview");
    /**
     * Written by start and cleared by stop. render only draws it while ownerLevel is the client's
     * current level.
     */
    private static ClientLevel ownerLevel;
    private static Vec3 center;
    private static long startTick;
    private static List<Tile> tiles = List.of();

    /** An immutable ground sample around one center. */
    public record Surface(ClientLevel level, Vec3 center, long startTick, List<Tile> tiles) {
    }

    private GalesWakeGroundPreview() {
    }

    /**
     * The start tick is the level's m_46467_ value at this moment; it is the zero point for the
     * charge radius and for the EffectTime uniform. Returns how many tiles were found.
     */
    public static int start(ClientLevel level, Vec3 origin) {
        ownerLevel = level;
        center = origin;
        startTick = level.m_46467_();
        tiles = sample(level, origin, startTick).tiles();
        return tiles.size();
    }

    /**
     * Builds one immutable surface copy of the ground tiles within
     * SAMPLE_RADIUS of the origin.
     */
    public static Surface sample(ClientLevel level, Vec3 origin, long startTick) {
        List<Tile> sampled = new ArrayList<>();
        // The scan box extends one block past the radius on each side, so no column that touches
        // the circle is missed.
        int minX = (int) Math.floor(origin.f_82479_ - SAMPLE_RADIUS - 1.0);
        int maxX = (int) Math.floor(origin.f_82479_ + SAMPLE_RADIUS + 1.0);
        int minZ = (int) Math.floor(origin.f_82481_ - SAMPLE_RADIUS - 1.0);
        int maxZ = (int) Math.floor(origin.f_82481_ + SAMPLE_RADIUS + 1.0);
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                // Clamps the origin into the column's 1x1 cell to get the cell's nearest point.
                // Example: origin x 5.5 and column 3 give max(3, min(5.5, 4)) = 4; the column
                // holding the origin gets distance 0. A column is kept if any part of it is within
                // range.
                double nearestX = Math.max(x, Math.min(origin.f_82479_, x + 1.0));
                double nearestZ = Math.max(z, Math.min(origin.f_82481_, z + 1.0));
                if (Math.hypot(nearestX - origin.f_82479_, nearestZ - origin.f_82481_) > SAMPLE_RADIUS) {
                    continue;
                }
                double y = groundY(level, x, z, origin.f_82480_);
                // Columns without a valid surface come back as NaN and are left out.
                if (Double.isFinite(y)) {
                    sampled.add(new Tile(x, z, y));
                }
            }
        }
        return new Surface(level, origin, startTick, List.copyOf(sampled));
    }

    public static void stop() {
        ownerLevel = null;
        center = null;
        tiles = List.of();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs only with the system property set, at the END phase, and while EffectDebugCommand
        // is enabled.
        if (!AUTO_START || event.phase != TickEvent.Phase.END || !EffectDebugCommand.enabled()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Comparing with ownerLevel means this samples once per level, not every tick.
        if (minecraft.f_91073_ != null && minecraft.f_91074_ != null && minecraft.f_91073_ != ownerLevel) {
            start(minecraft.f_91073_, minecraft.f_91074_.m_20182_());
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
            || !EffectDebugCommand.enabled()
            || center == null
            || tiles.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // When the level changed since start, the stored tiles belong to another world, so they
        // are discarded instead of drawn.
        if (minecraft.f_91073_ != ownerLevel) {
            stop();
            return;
        }
        // Wraps the live static state in a Surface so live and captured previews share one render
        // path.
        render(event, new Surface(ownerLevel, center, startTick, tiles));
    }

    /** Renders a captured surface at its own center. */
    public static void render(RenderLevelStageEvent event, Surface surface) {
        if (surface != null) {
            render(event, surface, surface.center());
        }
    }

    /** Renders a captured surface at the given center. */
    public static void render(RenderLevelStageEvent event, Surface surface, Vec3 center) {
        // -1 selects the live charge, with no finish surge or fade.
        render(event, surface, center, -1L);
    }

    /** @param drawTick world tick the finish is timed from; negative renders the live charge. */
    public static void render(
        RenderLevelStageEvent event,
        Surface surface,
        Vec3 center,
        long drawTick
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (surface == null
            || surface.level() != minecraft.f_91073_
            || surface.tiles().isEmpty()) {
            return;
        }
        long startTick = surface.startTick();
        // Time is counted in ticks, including the partial tick, and divided by 20 to give seconds.
        // The finish timeline starts 10 ticks after drawTick.
        double now = minecraft.f_91073_.m_46467_() + (double) event.getPartialTick();
        double windAge = (now - startTick) / 20.0;
        double finishAge = drawTick < 0L ? -1.0 : (now - drawTick - 10.0) / 20.0;
        float radius = (float) radiusAt(windAge, finishAge);
        // A radius below 0.025 means there is nothing visible to draw, so both the shader and the
        // tile upload are skipped.
        if (radius < 0.025F) {
            return;
        }
        ShaderInstance shader = ModShaders.getGalesWakeGroundPreviewShader();
        if (shader == null) {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        // The camera test uses m_82557_ against 48 * 48 = 2304.
        if (camera.m_82557_(center) > 48.0 * 48.0) {
            return;
        }

        // Both matrices are copied so the finally block can put back exactly what was active
        // before this draw.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f savedView = new Matrix4f(RenderSystem.getModelViewMatrix());
        try {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            // The view has rotation only, because addTile already makes every vertex relative to
            // the camera position.
            RenderSystem.getModelViewMatrix()
                .set(new Matrix4f()
                    .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F)));
            RenderSystem.enableDepthTest();
            // Depth is tested so terrain hides the effect, but not written, so the blended tiles
            // do not hide what is drawn after them.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
            RenderSystem.setShader(() -> shader);
            // Each uniform is looked up by name and set only if the shader declares it.
            AbstractUniform time = shader.m_173356_("EffectTime");
            if (time != null) {
                // EffectTime is in seconds since startTick.
                time.m_5985_((
                    (minecraft.f_91073_.m_46467_() - startTick) + event.getPartialTick()
                ) / 20.0F);
            }
            AbstractUniform effectRadius = shader.m_173356_("EffectRadius");
            if (effectRadius != null) {
                effectRadius.m_5985_(radius);
            }
            AbstractUniform facing = shader.m_173356_("CameraFacing");
            if (facing != null) {
                // Horizontal direction away from the camera's look vector.
                Vector3f look = event.getCamera().m_253058_();
                float horizontal = (float) Math.hypot(look.x(), look.z());
                // When the look vector is nearly vertical, its horizontal direction is undefined,
                // so the shader gets a zero vector instead.
                if (horizontal > 0.02F) {
                    facing.m_7971_(-look.x() / horizontal, -look.z() / horizontal);
                } else {
                    facing.m_7971_(0.0F, 0.0F);
                }
            }

            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // Each tile adds six vertices, two triangles, with position and texture coordinates.
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            for (Tile tile : surface.tiles()) {
                addTile(buffer, tile, camera, center);
            }
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            // Resets the shader and restores the matrices and GL state even if building or drawing
            // throws.
            shader.m_173362_();
            RenderSystem.getProjectionMatrix().set(savedProjection);
            RenderSystem.getModelViewMatrix().set(savedView);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * The charge front is chargeInnerRadius - 0.25, clamped to 0..HOLD_RADIUS. The finish then
     * pushes outward between 0.42 and 0.62 seconds and fades to zero between 0.72 and 2.24
     * seconds. Example: front 8.05 and finishAge 0.52 give a push of smooth(0.5) = 0.5, a radius
     * of 8.05 + 2.8 * 0.5 = 9.45, and no fade yet.
     */
    static double radiusAt(double windAge, double finishAge) {
        double firstFront = Math.max(
            0.0,
            Math.min(HOLD_RADIUS, GalesWakeWindPreview.chargeInnerRadius(windAge) - 0.25)
        );
        if (finishAge < 0.0) {
            return firstFront;
        }
        double push = smooth((finishAge - 0.42) / 0.20);
        double radius = firstFront + (SURGE_RADIUS - HOLD_RADIUS) * push;
        return radius * (1.0 - smooth((finishAge - 0.72) / 1.52));
    }

    /**
     * Clamped smoothstep, 3t² - 2t³: 0 for input up to 0, 1 for input from 1, and 0.5 at 0.5.
     */
    private static double smooth(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Walks down at most 12 blocks from floor(referenceY) and stops at the level's m_141937_
     * bound. It skips blocks that fail the m_6425_ / m_76178_ check or carry either of the two
     * tags. It returns the first block whose non-empty shape passes both 0.99 size checks, and NaN
     * if none does.
     */
    private static double groundY(ClientLevel level, int x, int z, double referenceY) {
        BlockPos.MutableBlockPos pos =
            new BlockPos.MutableBlockPos(x, (int) Math.floor(referenceY), z);
        for (int i = 0; i < 12 && pos.m_123342_() >= level.m_141937_(); i++) {
            if (level.m_6425_(pos).m_76178_()) {
                BlockState state = level.m_8055_(pos);
                if (!state.m_204336_(BlockTags.f_13035_)
                    && !state.m_204336_(BlockTags.f_13106_)) {
                    VoxelShape shape = state.m_60812_(level, pos);
                    if (!shape.m_83281_() && shape.m_83215_().m_82362_() >= 0.99
                        && shape.m_83215_().m_82385_() >= 0.99) {
                        // Lift slightly above the top face to avoid z-fighting.
                        return pos.m_123342_() + shape.m_83297_(Direction.Axis.Y) + 0.025;
                    }
                }
            }
            // Moves the same mutable position one block down, so no new BlockPos is made per step.
            pos.m_122173_(Direction.DOWN);
        }
        return Double.NaN;
    }

    private static void addTile(
        BufferBuilder buffer,
        Tile tile,
        Vec3 camera,
        Vec3 center
    ) {
        // Every tile is a flat 1x1 quad at the tile's surface height.
        double x0 = tile.x;
        double x1 = x0 + 1.0;
        double z0 = tile.z;
        double z1 = z0 + 1.0;
        // Example: a tile 3 blocks east of the center gets u0 = 0.5 and u1 ≈ 0.667.
        float u0 = (float) ((x0 - center.f_82479_) / COORD_SCALE);
        float u1 = (float) ((x1 - center.f_82479_) / COORD_SCALE);
        float v0 = (float) ((z0 - center.f_82481_) / COORD_SCALE);
        float v1 = (float) ((z1 - center.f_82481_) / COORD_SCALE);

        // Coordinates are made relative to the camera before they become floats in the buffer,
        // which keeps nearby geometry precise far from the world origin. The two triangles share
        // the diagonal from (x0, z0) to (x1, z1).
        vertex(buffer, x0 - camera.f_82479_, tile.y - camera.f_82480_, z0 - camera.f_82481_, u0, v0);
        vertex(buffer, x1 - camera.f_82479_, tile.y - camera.f_82480_, z0 - camera.f_82481_, u1, v0);
        vertex(buffer, x1 - camera.f_82479_, tile.y - camera.f_82480_, z1 - camera.f_82481_, u1, v1);

        vertex(buffer, x0 - camera.f_82479_, tile.y - camera.f_82480_, z0 - camera.f_82481_, u0, v0);
        vertex(buffer, x1 - camera.f_82479_, tile.y - camera.f_82480_, z1 - camera.f_82481_, u1, v1);
        vertex(buffer, x0 - camera.f_82479_, tile.y - camera.f_82480_, z1 - camera.f_82481_, u0, v1);
    }

    private static void vertex(
        BufferBuilder buffer,
        double x,
        double y,
        double z,
        float u,
        float v
    ) {
        buffer.m_5483_(x, y, z).m_7421_(u, v).m_5752_();
    }

    /**
     * x and z name the block column; y is the surface height from groundY, including the 0.025
     * lift.
     */
    private record Tile(int x, int z, double y) {
    }
}
