/*
 * Turns shard motion into single-triangle meshes and draws them with two shaders on the Rift batch
 * pass. collect() builds one Draw per tower frame by gathering activation pieces plus the pieces
 * of every cast on that frame and packing them into a flat float array. passes() wraps those draws
 * in a BatchPass whose body pass draws opaque shards and whose bloom-only emission pass draws them
 * again additively. Both shaders use FORMAT, whose element order must match the ten floats per
 * vertex written by vertices() and read back in draw().
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3d;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SageTowerShards {
    /**
     * Ten floats per vertex: position 3, color 4 (barycentric corner plus seed) and normal 3.
     */
    public static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("Color", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4))
            .put("Normal", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3)).build());
    private static ShaderInstance bodyShader;
    private static ShaderInstance emissionShader;

    private SageTowerShards() {
    }

    @SubscribeEvent public static void register(RegisterShadersEvent event) throws IOException {
        // Both shaders are cleared before reloading; an IOException propagates out of the handler
        // instead of being logged.
        emissionShader = null;
        bodyShader = null;
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sage_tower_shard"), FORMAT), value -> bodyShader = value);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sage_tower_shard_emission"), FORMAT), value -> emissionShader = value);
    }

    public record Draw(Matrix4f mvp, Vec3 cameraLocal, float[] vertices, float blueWhite) {
        public Draw(Matrix4f mvp, Vec3 cameraLocal, float[] vertices) {
            this(mvp, cameraLocal, vertices, 0);
        }

        public Draw(SageTowerFrames.Frame frame, float[] vertices) {
            this(frame.mvp(), frame.cameraLocal(), vertices);
        }
    }

    /**
     * Returns nothing while the body shader is missing, and drops frames that produced no
     * vertices.
     */
    public static List<Draw> collect(List<SageTowerFrames.Frame> frames, List<SageTowerCasting.Cast> casts, double seconds) {
        if (bodyShader == null) return List.of();
        return frames.stream().map(frame -> new Draw(frame, vertices(frame, casts, seconds))).filter(draw -> draw.vertices().length > 0).toList();
    }

    private static float[] vertices(SageTowerFrames.Frame frame, List<SageTowerCasting.Cast> casts, double seconds) {
        UUID id = frame.core().towerId();
        // Folding both UUID halves gives each tower a fixed seed so its shard pattern repeats
        // identically every frame.
        long seed = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        List<SageTowerShardMotion.Piece> pieces = new ArrayList<>();
        if (frame.core().activatedAt() >= 0) {
            // Converts the activation tick to seconds by dividing by 20.
            pieces.addAll(SageTowerShardMotion.pieces(SageTowerCasting.Kind.ACTIVATE, seconds - frame.core().activatedAt() / 20.0, frame.height(), seed));
        }
        for (SageTowerCasting.Cast cast : casts) {
            // Matches casts by frame identity, not equality.
            if (cast.frame() != frame) continue;
            // The cast's start is mixed into the seed, so separate casts on one tower get
            // different patterns.
            pieces.addAll(SageTowerShardMotion.pieces(cast.kind(), cast.age(seconds * 20.0), frame.height(), seed ^ cast.start()));
        }
        return vertices(pieces);
    }

    public static float[] vertices(List<SageTowerShardMotion.Piece> pieces) {
        // Three vertices of ten floats per piece, each piece being one triangle.
        float[] data = new float[pieces.size() * 3 * 10];
        double[][] shape = {{-0.62, -0.48, 0}, {0.68, -0.35, 0}, {-0.05, 0.72, 0}};
        int cursor = 0;
        for (SageTowerShardMotion.Piece piece : pieces) {
            Vec3 center = piece.center();
            double size = piece.size(), yaw = piece.yaw(), tilt = piece.tilt(), spin = piece.spin();
            // The normal goes through the same spin, tilt and yaw as the corners, so it stays
            // perpendicular to the flat triangle.
            Vector3d normal = new Vector3d(0, 0, 1).rotateZ(spin).rotateX(tilt).rotateY(yaw);
            for (int j = 0; j < 3; j++) {
                Vector3d point = new Vector3d(shape[j][0], shape[j][1], 0)
                        .rotateZ(spin).rotateX(tilt).rotateY(yaw).mul(size);
                data[cursor++] = (float) (point.x + center.f_82479_);
                data[cursor++] = (float) (point.y + center.f_82480_);
                data[cursor++] = (float) (point.z + center.f_82481_);
                // One-hot corner weights, e.g. (0, 1, 0) for the second corner, so the
                // interpolated color gives barycentric coordinates.
                for (int k = 0; k < 3; k++) data[cursor++] = j == k ? 1 : 0;
                data[cursor++] = piece.seed();
                data[cursor++] = (float) normal.x;
                data[cursor++] = (float) normal.y;
                data[cursor++] = (float) normal.z;
            }
        }
        return data;
    }

    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        // Smoothstep after clamping t to [0, 1], e.g. t = 0.25 gives 0.0625 * 2.5 = 0.15625.
        return t * t * (3 - 2 * t);
    }

    public static RiftMainRenderer.BatchPass passes(List<Draw> draws, int noise, int cracks, double seconds) {
        return new RiftMainRenderer.BatchPass() {
            @Override public void bodies(boolean srgb) {
                SageTowerShards.draw(draws, noise, cracks, seconds, srgb, false);
            }

            // The plain emission pass draws nothing; shard emission appears only in the bloom-only
            // pass.
            @Override public void emission(boolean srgb) {
            }

            @Override public void emission(boolean srgb, boolean bloomOnly) {
                if (bloomOnly) SageTowerShards.draw(draws, noise, cracks, seconds, srgb, true);
            }
        };
    }

    private static void draw(List<Draw> draws, int noise, int cracks, double seconds, boolean srgb, boolean emission) {
        ShaderInstance shader = emission ? emissionShader : bodyShader;
        if (shader == null || draws.isEmpty()) return;
        RenderSystem.enableDepthTest();
        // Emission neither writes depth nor blends over itself in the depth buffer, so it cannot
        // hide the bodies drawn earlier.
        RenderSystem.depthMask(!emission);
        RenderSystem.disableCull();
        if (emission) {
            RenderSystem.enableBlend();
            // Additive color, destination alpha kept
            RenderSystem.blendFuncSeparate(1, 1, 0, 1);
        } else {
            RenderSystem.disableBlend();
        }
        shader.m_173350_("Noise", noise);
        shader.m_173350_("Cracks", cracks);
        shader.m_173356_("Time").m_5985_((float) seconds);
        shader.m_173356_("RenderEmission").m_5985_(emission ? 1 : 0);
        shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1 : 0);
        // Shared uniforms are set once per pass; only the matrix, camera and tint change per draw.
        for (Draw draw : draws) {
            shader.m_173356_("BlueWhite").m_5985_(draw.blueWhite());
            shader.m_173356_("Mvp").m_5679_(draw.mvp());
            Vec3 eye = draw.cameraLocal();
            shader.m_173356_("Camera").m_5889_((float) eye.f_82479_, (float) eye.f_82480_, (float) eye.f_82481_);
            RenderSystem.setShader(() -> shader);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, FORMAT);
            float[] vertices = draw.vertices();
            // Fills each element by byte offset in FORMAT's order: position, then four color
            // floats, then three normal floats, then ends the vertex.
            for (int i = 0; i < vertices.length; i += 10) {
                buffer.m_5483_(vertices[i], vertices[i + 1], vertices[i + 2]);
                for (int j = 0; j < 4; j++) buffer.m_5832_(j * 4, vertices[i + 3 + j]);
                buffer.m_5751_();
                for (int j = 0; j < 3; j++) buffer.m_5832_(j * 4, vertices[i + 7 + j]);
                buffer.m_5751_();
                buffer.m_5752_();
            }
            BufferUploader.m_231202_(buffer.m_231175_());
        }
    }
}
