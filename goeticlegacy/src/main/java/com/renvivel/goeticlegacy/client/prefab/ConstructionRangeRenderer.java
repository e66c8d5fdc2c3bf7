/*
 * Holds the most recent construction range packet and draws it as wireframe boxes after particles
 * render. accept stores or clears the packet and shows a legend message when a new anchor appears.
 * render draws a large box around the anchor plus one box per available and unavailable position.
 * It clears the overlay once the player is in another dimension or beyond the distance limit.
 * Logout also clears it.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.network.prefab.PacketConstructionRange;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class ConstructionRangeRenderer {
    /**
     * Null means nothing is drawn. A new packet always replaces the old one.
     */
    private static PacketConstructionRange visible;

    public static void accept(PacketConstructionRange packet) {
        // Worked out before the packet is replaced, so the legend shows only for a fresh overlay
        // or a changed anchor, not for refreshes.
        boolean opening = visible == null || !visible.anchor().equals(packet.anchor());
        // An empty dimension string hides the overlay.
        visible = packet.dimension().isEmpty() ? null : packet;
        if (opening && visible != null && Minecraft.m_91087_().f_91074_ != null)
            Minecraft.m_91087_().f_91074_.m_5661_(
                Component.m_237115_("gui.goeticlegacy.construction.range_legend"),
                true);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        visible = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
            || visible == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Hide the overlay once the player leaves the dimension or moves too far away
        if (mc.f_91073_ == null
            || mc.f_91074_ == null
            || !mc.f_91073_.m_46472_()
                .m_135782_()
                .toString()
                .equals(visible.dimension())
            || mc.f_91074_.m_20183_()
                    .m_123331_(visible.anchor())
                > 1024.0) {
            // Once cleared, the overlay stays hidden until another packet arrives, even if the
            // player comes back.
            visible = null;
            return;
        }
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Copied because set() overwrites the matrix in place. It is restored in the finally block
        // along with the pose pop.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        try {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            Vec3 camera = event.getCamera().m_90583_();
            // Shifting by the negative camera position lets block coordinates be drawn in world
            // space.
            pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
            // Corners at anchor-4 and anchor+5 give a 9-block cube centred on the anchor block.
            // For example, anchor (10,64,10) spans (6,60,6) to (15,69,15).
            int r = 4;
            BlockPos anchor = visible.anchor();
            LevelRenderer.m_109646_(pose, lines,
                new AABB(anchor.m_7918_(-r, -r, -r), anchor.m_7918_(r + 1, r + 1, r + 1)),
                0.30F, 0.80F, 1.00F, 1.00F);
            // Colours are red, green, blue and alpha: a teal-green outline for available
            // positions, and orange (1.00, 0.65, 0.20) for unavailable ones below.
            for (BlockPos pos : visible.available())
                LevelRenderer.m_109646_(pose, lines, new AABB(pos).m_82400_(0.01D),
                    0.30F, 1.00F, 0.80F, 1.00F);
            for (BlockPos pos : visible.unavailable())
                LevelRenderer.m_109646_(pose, lines, new AABB(pos).m_82400_(0.01D),
                    1.00F, 0.65F, 0.20F, 1.00F);
            // Flushes the lines now, while the pose and projection are still set for this overlay.
            buffers.m_109912_(RenderType.m_110504_());
        } finally {
            RenderSystem.getProjectionMatrix().set(savedProjection);
            pose.m_85849_();
        }
    }
}
