/*
 * Writes world-space box geometry into a caller's BufferBuilder and sets up the matrices to draw
 * it. prepareMatrices saves both RenderSystem matrices and installs a projection plus a view
 * matrix that subtracts the camera position, so the shape helpers take absolute world coordinates.
 * restoreMatrices must follow once drawing is done. The shape helpers all end in line, which emits
 * two vertices per call, or quad, which emits four. Thin outlines therefore use vertex pairs,
 * while filled, thick and sided shapes use groups of four, and the builder must be set up to
 * match.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Utility for rendering world-space boxes.
 * This keeps no cache: every caller emits the boxes it wants visible for the current frame only.
 */
public final class WorldBoxRenderer {
    private WorldBoxRenderer() {}

    /**
     * Copies of the model-view and projection matrices as they were before prepareMatrices
     * overwrote them.
     */
    public record MatrixContext(Matrix4f savedMV, Matrix4f savedProj) {}

    /**
     * Save the current RenderSystem matrices, load the event's projection and a camera-relative view matrix, then
     * bind the GameRenderer position-color shader.
     */
    public static MatrixContext prepareMatrices(final RenderLevelStageEvent event) {
        return prepareMatrices(event.getCamera(), event.getProjectionMatrix());
    }

    /**
     * The same for a camera and projection of the caller's own, such as a reflection camera with
     * an oblique projection.
     */
    public static MatrixContext prepareMatrices(final Camera camera, final Matrix4f projection) {
        final Vec3 camPos = camera.m_90583_();

        // Copies are taken because the RenderSystem matrices are overwritten in place by the set
        // calls below.
        final Matrix4f savedMV = new Matrix4f(RenderSystem.getModelViewMatrix());
        final Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());

        RenderSystem.getProjectionMatrix().set(projection);

        final float pitchRad = (float)Math.toRadians(camera.m_90589_());
        final float yawRad = (float)Math.toRadians(camera.m_90590_() + 180f);
        // The matrix first translates by the negated camera position, then rotates about Y and
        // then X. A world point equal to the camera position therefore lands at the origin.
        final Matrix4f viewMat = new Matrix4f()
                .rotateX(pitchRad)
                .rotateY(yawRad)
                .translate((float)-camPos.f_82479_, (float)-camPos.f_82480_, (float)-camPos.f_82481_);
        RenderSystem.getModelViewMatrix().set(viewMat);

        RenderSystem.setShader(GameRenderer::m_172811_);
        return new MatrixContext(savedMV, savedProj);
    }

    /**
     * Apply Minecraft's view-bob transform to the given view matrix when view bobbing is enabled and the camera
     * entity is a player.
     */
    public static void applyViewBob(final Matrix4f viewMatrix, final float partialTick) {
        final Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91066_.m_231830_().m_231551_()) || !(mc.m_91288_() instanceof final Player player)) return;

        // The difference between the player's two walk fields, scaled by partialTick, moves the
        // phase between ticks.
        final float walkDelta = player.f_19787_ - player.f_19867_;
        final float phase = -(player.f_19787_ + walkDelta * partialTick);
        final float amplitude = Mth.m_14179_(partialTick, player.f_36099_, player.f_36100_);
        // The phase times 3.1415927 drives the sideways and downward offsets and the two tilts.
        // The factor 0.017453292 (pi/180) turns the degree amounts 3 and 5 into radians.
        final Matrix4f bob = new Matrix4f()
                .translate(Mth.m_14031_(phase * 3.1415927f) * amplitude * 0.5f,
                        -Math.abs(Mth.m_14089_(phase * 3.1415927f) * amplitude),
                        0.0f)
                .rotateZ(Mth.m_14031_(phase * 3.1415927f) * amplitude * 3.0f * 0.017453292f)
                .rotateX(Math.abs(Mth.m_14089_(phase * 3.1415927f - 0.2f) * amplitude) * 5.0f * 0.017453292f);
        // bob is multiplied on the left, so it applies after the existing view transform, in eye
        // space.
        viewMatrix.set(bob.mul(new Matrix4f(viewMatrix)));
    }

    /** Restore the matrices saved by {@link #prepareMatrices}. */
    public static void restoreMatrices(final MatrixContext ctx) {
        // Writes the saved values back into the live matrices. It must get the context from the
        // matching prepareMatrices call, or the frame continues with the wrong matrices.
        RenderSystem.getModelViewMatrix().set(ctx.savedMV);
        RenderSystem.getProjectionMatrix().set(ctx.savedProj);
    }

    /**
     * Three sine waves 120 degrees apart, each mapped from [-1, 1] to [0, 1]. Example: gameTime *
     * speed = 0 gives r = 0.5, g ≈ 0.933 and b ≈ 0.067. Larger speed values cycle faster.
     */
    public static float[] getRainbowRGB(final long gameTime, final float speed) {
        final float r = (float)(Math.sin(gameTime * speed) * 0.5 + 0.5);
        final float g = (float)(Math.sin(gameTime * speed + Math.PI * 2.0 / 3.0) * 0.5 + 0.5);
        final float b = (float)(Math.sin(gameTime * speed + Math.PI * 4.0 / 3.0) * 0.5 + 0.5);
        return new float[]{r, g, b};
    }

    public static void renderThickUnitBox(
            final BufferBuilder builder,
            final BlockPos pos,
            final float r, final float g, final float b, final float a,
            final double w
    ) {
        // Pushes the box 0.005 beyond each block face. Example: pos (2, 64, -3) spans x from 1.995
        // to 3.005.
        final double inflate = 0.005;
        final double x = pos.m_123341_() - inflate;
        final double y = pos.m_123342_() - inflate;
        final double z = pos.m_123343_() - inflate;
        final double x1 = pos.m_123341_() + 1 + inflate;
        final double y1 = pos.m_123342_() + 1 + inflate;
        final double z1 = pos.m_123343_() + 1 + inflate;
        renderThickBoxEdges(builder, x, y, z, x1, y1, z1, r, g, b, a, w);
    }

    public static void renderUnitBox(
            final BufferBuilder builder,
            final BlockPos pos,
            final float r, final float g, final float b, final float a
    ) {
        // Unlike the thick variant, the box is not inflated, so its edges lie exactly on the
        // block's faces.
        final double x = pos.m_123341_();
        final double y = pos.m_123342_();
        final double z = pos.m_123343_();
        final double x1 = x + 1;
        final double y1 = y + 1;
        final double z1 = z + 1;
        renderBoxEdges(builder, x, y, z, x1, y1, z1, r, g, b, a);
    }

    public static void renderBoxOutline(
            final BufferBuilder builder,
            final double minX, final double minY, final double minZ,
            final double maxX, final double maxY, final double maxZ,
            final float r, final float g, final float b, final float a
    ) {
        renderBoxEdges(builder, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, a);
    }

    /**
     * Each corner gets a filled cube reaching size in every direction, so it is 2 * size wide.
     * Eight cubes of six quads give 192 vertices.
     */
    public static void renderCornerPoints(
            final BufferBuilder builder,
            final double boxMinX, final double boxMinY, final double boxMinZ,
            final double boxMaxX, final double boxMaxY, final double boxMaxZ,
            final float r, final float g, final float b, final float a,
            final double size
    ) {
        // Corners are listed with X changing fastest, then Y, then Z.
        final double[][] corners = {
                {boxMinX, boxMinY, boxMinZ}, {boxMaxX, boxMinY, boxMinZ}, {boxMinX, boxMaxY, boxMinZ}, {boxMaxX, boxMaxY, boxMinZ},
                {boxMinX, boxMinY, boxMaxZ}, {boxMaxX, boxMinY, boxMaxZ}, {boxMinX, boxMaxY, boxMaxZ}, {boxMaxX, boxMaxY, boxMaxZ}
        };
        for (final double[] c : corners) {
            renderUnitCubeFilled(builder,
                    c[0] - size, c[1] - size, c[2] - size,
                    c[0] + size, c[1] + size, c[2] + size,
                    r, g, b, a);
        }
    }

    public static void renderSelectionSides(
            final BufferBuilder builder,
            final double minX, final double minY, final double minZ,
            final double maxX, final double maxY, final double maxZ,
            final float r, final float g, final float b, final float a
    ) {
        // The six faces and their vertex order are identical to renderUnitCubeFilled.
        quad(builder, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, r, g, b, a);
        quad(builder, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, r, g, b, a);
        quad(builder, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, r, g, b, a);
        quad(builder, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, r, g, b, a);
        quad(builder, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ, minX, minY, minZ, r, g, b, a);
        quad(builder, maxX, maxY, maxZ, minX, maxY, maxZ, minX, minY, maxZ, maxX, minY, maxZ, r, g, b, a);
    }

    private static void renderBoxEdges(
            final BufferBuilder builder,
            final double minX, final double minY, final double minZ,
            final double maxX, final double maxY, final double maxZ,
            final float r, final float g, final float b, final float a
    ) {
        // Four edges run along X, four along Y and four along Z: 12 segments, 24 vertices.
        line(builder, minX, minY, minZ, maxX, minY, minZ, r, g, b, a);
        line(builder, minX, maxY, minZ, maxX, maxY, minZ, r, g, b, a);
        line(builder, minX, minY, maxZ, maxX, minY, maxZ, r, g, b, a);
        line(builder, minX, maxY, maxZ, maxX, maxY, maxZ, r, g, b, a);
        line(builder, minX, minY, minZ, minX, maxY, minZ, r, g, b, a);
        line(builder, maxX, minY, minZ, maxX, maxY, minZ, r, g, b, a);
        line(builder, minX, minY, maxZ, minX, maxY, maxZ, r, g, b, a);
        line(builder, maxX, minY, maxZ, maxX, maxY, maxZ, r, g, b, a);
        line(builder, minX, minY, minZ, minX, minY, maxZ, r, g, b, a);
        line(builder, maxX, minY, minZ, maxX, minY, maxZ, r, g, b, a);
        line(builder, minX, maxY, minZ, minX, maxY, maxZ, r, g, b, a);
        line(builder, maxX, maxY, minZ, maxX, maxY, maxZ, r, g, b, a);
    }

    public static void renderThickBoxEdges(
            final BufferBuilder builder,
            final double minX, final double minY, final double minZ,
            final double maxX, final double maxY, final double maxZ,
            final float r, final float g, final float b, final float a,
            final double w
    ) {
        // Each tube has four long faces and no end caps, and runs from one corner point to
        // another.
        renderTubeX(builder, minX, minY, minZ, maxX, w, r, g, b, a);
        renderTubeX(builder, minX, minY, maxZ, maxX, w, r, g, b, a);
        renderTubeX(builder, minX, maxY, minZ, maxX, w, r, g, b, a);
        renderTubeX(builder, minX, maxY, maxZ, maxX, w, r, g, b, a);

        renderTubeY(builder, minX, minY, minZ, maxY, w, r, g, b, a);
        renderTubeY(builder, maxX, minY, minZ, maxY, w, r, g, b, a);
        renderTubeY(builder, minX, minY, maxZ, maxY, w, r, g, b, a);
        renderTubeY(builder, maxX, minY, maxZ, maxY, w, r, g, b, a);

        renderTubeZ(builder, minX, minY, minZ, maxZ, w, r, g, b, a);
        renderTubeZ(builder, maxX, minY, minZ, maxZ, w, r, g, b, a);
        renderTubeZ(builder, minX, maxY, minZ, maxZ, w, r, g, b, a);
        renderTubeZ(builder, maxX, maxY, minZ, maxZ, w, r, g, b, a);

        // A cube of half-width w at each corner covers the open tube ends where three tubes meet.
        // That adds 48 quads to the 48 from the tubes, 384 vertices in all.
        renderUnitCubeFilled(builder, minX - w, minY - w, minZ - w, minX + w, minY + w, minZ + w, r, g, b, a);
        renderUnitCubeFilled(builder, maxX - w, minY - w, minZ - w, maxX + w, minY + w, minZ + w, r, g, b, a);
        renderUnitCubeFilled(builder, minX - w, maxY - w, minZ - w, minX + w, maxY + w, minZ + w, r, g, b, a);
        renderUnitCubeFilled(builder, maxX - w, maxY - w, minZ - w, maxX + w, maxY + w, minZ + w, r, g, b, a);
        renderUnitCubeFilled(builder, minX - w, minY - w, maxZ - w, minX + w, minY + w, maxZ + w, r, g, b, a);
        renderUnitCubeFilled(builder, maxX - w, minY - w, maxZ - w, maxX + w, minY + w, maxZ + w, r, g, b, a);
        renderUnitCubeFilled(builder, minX - w, maxY - w, maxZ - w, minX + w, maxY + w, maxZ + w, r, g, b, a);
        renderUnitCubeFilled(builder, maxX - w, maxY - w, maxZ - w, maxX + w, maxY + w, maxZ + w, r, g, b, a);
    }

    private static void renderTubeX(final BufferBuilder builder, final double x1, final double cy, final double cz, final double x2, final double w, final float r, final float g, final float b, final float a) {
        // Square cross-section 2 * w wide, centred on (cy, cz) and running from x1 to x2.
        // renderTubeY and renderTubeZ do the same along their axes.
        final double yLo = cy - w, yHi = cy + w, zLo = cz - w, zHi = cz + w;
        quad(builder, x1, yLo, zLo, x2, yLo, zLo, x2, yLo, zHi, x1, yLo, zHi, r, g, b, a);
        quad(builder, x1, yHi, zLo, x1, yHi, zHi, x2, yHi, zHi, x2, yHi, zLo, r, g, b, a);
        quad(builder, x1, yLo, zLo, x1, yHi, zLo, x2, yHi, zLo, x2, yLo, zLo, r, g, b, a);
        quad(builder, x1, yLo, zHi, x2, yLo, zHi, x2, yHi, zHi, x1, yHi, zHi, r, g, b, a);
    }

    private static void renderTubeY(final BufferBuilder builder, final double cx, final double y1, final double cz, final double y2, final double w, final float r, final float g, final float b, final float a) {
        final double xLo = cx - w, xHi = cx + w, zLo = cz - w, zHi = cz + w;
        quad(builder, xLo, y1, zLo, xLo, y2, zLo, xLo, y2, zHi, xLo, y1, zHi, r, g, b, a);
        quad(builder, xHi, y1, zLo, xHi, y1, zHi, xHi, y2, zHi, xHi, y2, zLo, r, g, b, a);
        quad(builder, xLo, y1, zLo, xLo, y2, zLo, xHi, y2, zLo, xHi, y1, zLo, r, g, b, a);
        quad(builder, xLo, y1, zHi, xHi, y1, zHi, xHi, y2, zHi, xLo, y2, zHi, r, g, b, a);
    }

    private static void renderTubeZ(final BufferBuilder builder, final double cx, final double cy, final double z1, final double z2, final double w, final float r, final float g, final float b, final float a) {
        final double xLo = cx - w, xHi = cx + w, yLo = cy - w, yHi = cy + w;
        quad(builder, xLo, yLo, z1, xLo, yHi, z1, xLo, yHi, z2, xLo, yLo, z2, r, g, b, a);
        quad(builder, xHi, yLo, z1, xHi, yLo, z2, xHi, yHi, z2, xHi, yHi, z1, r, g, b, a);
        quad(builder, xLo, yLo, z1, xLo, yLo, z2, xHi, yLo, z2, xHi, yLo, z1, r, g, b, a);
        quad(builder, xLo, yHi, z1, xHi, yHi, z1, xHi, yHi, z2, xLo, yHi, z2, r, g, b, a);
    }

    private static void line(
            final BufferBuilder builder,
            final double x1, final double y1, final double z1,
            final double x2, final double y2, final double z2,
            final float r, final float g, final float b, final float a
    ) {
        // Both endpoints get the same color, so a segment has no color gradient.
        builder.m_5483_(x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        builder.m_5483_(x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Takes any bounds, not only one block. It emits six faces of four vertices, 24 in all.
     */
    public static void renderUnitCubeFilled(
            final BufferBuilder builder,
            final double minX, final double minY, final double minZ,
            final double maxX, final double maxY, final double maxZ,
            final float r, final float g, final float b, final float a
    ) {
        quad(builder, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, r, g, b, a);
        quad(builder, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, r, g, b, a);
        quad(builder, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, r, g, b, a);
        quad(builder, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, r, g, b, a);
        quad(builder, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ, minX, minY, minZ, r, g, b, a);
        quad(builder, maxX, maxY, maxZ, minX, maxY, maxZ, minX, minY, maxZ, maxX, minY, maxZ, r, g, b, a);
    }

    private static void quad(
            final BufferBuilder builder,
            final double x1, final double y1, final double z1,
            final double x2, final double y2, final double z2,
            final double x3, final double y3, final double z3,
            final double x4, final double y4, final double z4,
            final float r, final float g, final float b, final float a
    ) {
        // Vertices go out in the order given. Each caller lists a face's corners in a loop around
        // that face, so consecutive vertices trace its outline.
        builder.m_5483_(x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        builder.m_5483_(x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        builder.m_5483_(x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
        builder.m_5483_(x4, y4, z4).m_85950_(r, g, b, a).m_5752_();
    }
}
