/*
 * Finds nearby tower core nodes and draws a two-strand spiral ribbon from each core's ground point
 * up to its orb. collect keeps live node entities, takes up to eight controller cores within 96
 * blocks (nearest first), pairs each with its orb, culls against the frustum and stores a
 * camera-relative MVP plus height. passes then draws each Draw through the shader once per
 * RiftOuterShells layer, from last to first. The shader is loaded at registration and cleared
 * before each reload, and both collect and emission return early while it is null.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftOuterShells;
import com.renvivel.goeticlegacy.client.visual.portal.PortalShaders;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SageTowerSpiral {
    /**
     * mvp combines projection, view and a translation to the spiral bottom; height is the distance
     * from that bottom up to the orb centre.
     */
    public record Draw(Matrix4f mvp, double height) {}
    private static final int SEGMENTS = 128;
    /**
     * The ribbon's half-width is shared by the mesh, the Contour uniform and the culling bounds.
     */
    private static final double HALF_WIDTH = 1.1;
    private static ShaderInstance shader;

    private SageTowerSpiral() {
    }

    @SubscribeEvent public static void register(RegisterShadersEvent event) throws IOException {
        shader = null;
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sage_tower_spiral"), PortalShaders.FORMAT),
                loaded -> shader = loaded);
    }

    public static List<Draw> collect(ClientLevel level, WorldVisualFrame frame, double now) {
        // With no shader nothing could be drawn, so no entities are scanned.
        if (shader == null) return List.of();
        Vec3 camera = new Vec3(frame.cameraX(), frame.cameraY(), frame.cameraZ());
        List<SageArcaneTowerNodeEntity> nodes = new ArrayList<>();
        for (Entity entity : level.m_104735_()) if (entity instanceof SageArcaneTowerNodeEntity node
                && valid(node, now)) nodes.add(node);

        // Distances are squared, so 96 * 96 is a 96-block radius. Sorting before limit keeps the
        // eight nearest cores.
        List<SageArcaneTowerNodeEntity> cores = SageTowerFrames.controllers(nodes).stream()
                .filter(candidate -> candidate.m_20238_(camera) <= 96 * 96.0)
                .sorted(Comparator.comparingDouble(candidate -> candidate.m_20238_(camera)))
                .limit(8).toList();
        List<Draw> draws = new ArrayList<>();
        for (SageArcaneTowerNodeEntity core : cores) {
            // Pair each core with the orb node of the same tower instance.
            SageArcaneTowerNodeEntity orb = nodes.stream()
                    .filter(candidate -> candidate.role() == SageArcaneTowerNodeEntity.Role.ORB)
                    .filter(candidate -> Objects.equals(core.towerId(), candidate.towerId())
                            && Objects.equals(core.ownerId(), candidate.ownerId())
                            && Objects.equals(core.phaseId(), candidate.phaseId())
                            && Objects.equals(core.coreEntityId(), candidate.coreEntityId())
                            && core.expiresAt() == candidate.expiresAt()
                            && core.mode().equals(candidate.mode()))
                    .findFirst().orElse(null);
            if (orb == null) continue;
            // The spiral starts 0.9 above the core's ground point.
            Vec3 bottom = SageTowerFrames.ground(core).m_82520_(0.0, 0.9, 0.0);
            double height = orb.displayCenter().f_82480_ - bottom.f_82480_;
            // Towers whose orb is not above the bottom, or more than 16 above it, are skipped.
            if (height <= 0.0 || height > 16.0) continue;
            // Bounds enclose the spiral's outer radius and the ribbon's half-width with some margin.
            AABB bounds = new AABB(bottom.f_82479_ - 5.2, bottom.f_82480_ - HALF_WIDTH - 0.5,
                    bottom.f_82481_ - 5.2, bottom.f_82479_ + 5.2,
                    bottom.f_82480_ + height + HALF_WIDTH + 0.5, bottom.f_82481_ + 5.2);
            if (!frame.frustum().m_113029_(bounds)) continue;
            // Translating by the camera-relative offset keeps float matrix values small far from
            // the world origin.
            Vec3 relative = bottom.m_82546_(camera);
            Matrix4f model = new Matrix4f().translation((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_);
            draws.add(new Draw(new Matrix4f(frame.projection()).mul(frame.view()).mul(model), height));
        }
        return draws;
    }

    /**
     * Besides three entity-state checks, a node needs tower, owner and phase ids, a positive
     * availableUntil and an expiresAt later than now.
     */
    private static boolean valid(SageArcaneTowerNodeEntity node, double now) {
        return !node.m_213877_() && node.m_6084_() && !node.m_20145_() && node.towerId() != null
                && node.ownerId() != null && node.phaseId() != null
                && node.availableUntil() > 0 && node.expiresAt() > now;
    }

    /**
     * Uniforms shared by every draw are set once; each Draw then sets its MVP and contour and is
     * meshed once per shell layer.
     */
    public static RiftMainRenderer.BatchPass passes(List<Draw> draws, int noise, int cracks, double seconds) {
        return new RiftMainRenderer.BatchPass() {
            @Override public void bodies(boolean srgb) {
            }

            @Override public void emission(boolean srgb) {
                if (shader == null || draws.isEmpty()) return;
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                shader.m_173350_("Noise", noise);
                shader.m_173350_("Cracks", cracks);
                shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1.0F : 0.0F);
                shader.m_173356_("Opacity").m_5985_(0.56F);
                shader.m_173356_("PortalMode").m_5985_(1.0F);
                shader.m_173356_("Time").m_5985_((float) seconds);
                shader.m_173356_("CameraLocal").m_5889_(0.0F, 4.0F, 12.0F);
                shader.m_173356_("Color").m_5889_(0.58F, 0.12F, 1.18F);
                shader.m_173356_("Hot").m_5889_(1.85F, 1.02F, 2.35F);
                for (Draw draw : draws) {
                    shader.m_173356_("RiftMvp").m_5679_(draw.mvp());
                    // The four contour points outline the ribbon's local space: x from -1.1 to 1.1
                    // and y from 0 to height, matching the first attribute that vertex writes.
                    shader.m_173356_("Count").m_142617_(4);
                    shader.m_173356_("Contour[0]").m_7971_((float) -HALF_WIDTH, 0.0F);
                    shader.m_173356_("Contour[1]").m_7971_((float) HALF_WIDTH, 0.0F);
                    shader.m_173356_("Contour[2]").m_7971_((float) HALF_WIDTH, (float) draw.height());
                    shader.m_173356_("Contour[3]").m_7971_((float) -HALF_WIDTH, (float) draw.height());
                    for (int index = RiftOuterShells.SHELLS.size() - 1; index >= 0; index--) {
                        RiftOuterShells.Shell shell = RiftOuterShells.SHELLS.get(index);
                        shader.m_173356_("ShellOffset").m_5985_(shell.offset());
                        shader.m_173356_("ShellAlpha").m_5985_(shell.alpha());
                        shader.m_173356_("EdgeInner").m_5985_(shell.inner());
                        shader.m_173356_("EdgeOuter").m_5985_(shell.outer());
                        shader.m_173356_("Rim").m_5985_(shell.rim());
                        shader.m_173356_("TexScale").m_5985_(shell.scale());
                        shader.m_173356_("CrackMix").m_5985_(shell.cracks());
                        mesh(draw.height());
                    }
                }
            }
        };
    }

    /**
     * Two strands of 128 segments, at six vertices each, give 1536 vertices per call. The shader
     * is rebound each time because every shell layer uploads its own mesh.
     */
    private static void mesh(double height) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, PortalShaders.FORMAT);
        for (int strand = 0; strand < 2; strand++) for (int segment = 0; segment < SEGMENTS; segment++) {
            double startT = segment / (double) SEGMENTS, endT = (segment + 1) / (double) SEGMENTS;
            vertex(buffer, height, startT, -1, strand); vertex(buffer, height, endT, -1, strand); vertex(buffer, height, endT, 1, strand);
            vertex(buffer, height, startT, -1, strand); vertex(buffer, height, endT, 1, strand); vertex(buffer, height, startT, 1, strand);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /**
     * Each strand makes 2.75 turns (5.5π), and the second strand is offset by π. Radius narrows
     * from 4.9 at the bottom to 0.75 at the top, inside the 5.2 culling margin. At t = 0.5, radius
     * is 2.825 and y is height / 2 ± 1.1.
     */
    private static void vertex(BufferBuilder buffer, double height, double t, int side, int strand) {
        double angle = t * Math.PI * 5.5 + strand * Math.PI;
        double radius = 4.9 * (1.0 - t) + 0.75 * t;
        double x = Math.cos(angle), z = Math.sin(angle);
        double width = side * HALF_WIDTH;
        buffer.m_5483_(x * radius, t * height + width, z * radius);
        vector(buffer, width, t * height, 0.0);
        vector(buffer, x, 0.0, z);
        vector(buffer, x, 0.0, z);
        vector(buffer, 0.0, 0.0, 1.0);
        buffer.m_5752_();
    }

    /**
     * Writes three floats at byte offsets 0, 4 and 8 of the current vertex element, then moves to
     * the next element of PortalShaders.FORMAT.
     */
    private static void vector(BufferBuilder buffer, double x, double y, double z) {
        buffer.m_5832_(0, (float) x);
        buffer.m_5832_(4, (float) y);
        buffer.m_5832_(8, (float) z);
        buffer.m_5751_();
    }
}
