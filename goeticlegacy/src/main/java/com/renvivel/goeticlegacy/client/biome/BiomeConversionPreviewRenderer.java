/*
 * Draws a translucent box around a locked center after the level renders, while the player holds a
 * WildBiomeStaff in either hand. lockPreview sets the center and radius, clearPreview and the
 * render handler itself clear it, and register must run to subscribe the class to the Forge event
 * bus; repeat calls do nothing.
 */
package com.renvivel.goeticlegacy.client.biome;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class BiomeConversionPreviewRenderer {
    private static boolean registered = false;
    @Nullable
    private static BlockPos lockedCenter = null;
    private static int lockedRadius = 8;
    private static boolean locked = false;

    public static void register() {
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(BiomeConversionPreviewRenderer.class);
            registered = true;
        }
    }

    public static void lockPreview(BlockPos center, int radius) {
        lockedCenter = center;
        lockedRadius = radius;
        locked = true;
    }

    /**
     * Leaves lockedRadius as it was; only the center and the flag are reset.
     */
    public static void clearPreview() {
        lockedCenter = null;
        locked = false;
    }

    public static boolean isLocked() {
        return locked && lockedCenter != null;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Each frame, every stage other than AFTER_LEVEL returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!locked || lockedCenter == null) return;
        if (Minecraft.m_91087_().f_91074_ == null || Minecraft.m_91087_().f_91073_ == null) return;

        Player player = Minecraft.m_91087_().f_91074_;
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();

        boolean holdingStaff = main.m_41720_() instanceof WildBiomeStaff
                || off.m_41720_() instanceof WildBiomeStaff;
        // Putting the staff away from both hands ends the preview, so it stays gone when the staff
        // is held again until lockPreview is called once more.
        if (!holdingStaff) {
            clearPreview();
            return;
        }

        WorldBoxRenderer.MatrixContext ctx = WorldBoxRenderer.prepareMatrices(event);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes are off so the translucent faces do not hide one another, and culling is
        // off so faces also show from inside the box; both are restored below.
        RenderSystem.depthMask(false);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();

        // The box spans center ± radius on each axis from the block's integer coordinates: center
        // (10, 64, −5) with radius 8 gives x 2 to 18, y 56 to 72 and z −13 to 3.
        double x1 = lockedCenter.m_123341_() - lockedRadius;
        double y1 = lockedCenter.m_123342_() - lockedRadius;
        double z1 = lockedCenter.m_123343_() - lockedRadius;
        double x2 = lockedCenter.m_123341_() + lockedRadius;
        double y2 = lockedCenter.m_123342_() + lockedRadius;
        double z2 = lockedCenter.m_123343_() + lockedRadius;

        // Each of the three passes opens its own QUADS batch and uploads it before the next one
        // begins.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        WorldBoxRenderer.renderThickBoxEdges(builder, x1, y1, z1, x2, y2, z2,
            0.3F, 0.8F, 0.3F, 0.6F, 0.045);
        BufferUploader.m_231202_(builder.m_231175_());

        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        WorldBoxRenderer.renderSelectionSides(builder, x1, y1, z1, x2, y2, z2,
            0.3F, 0.8F, 0.3F, 0.08F);
        BufferUploader.m_231202_(builder.m_231175_());

        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        WorldBoxRenderer.renderCornerPoints(builder, x1, y1, z1, x2, y2, z2,
            0.2F, 1.0F, 0.2F, 0.9F, 0.1);
        BufferUploader.m_231202_(builder.m_231175_());

        // Undoes the state changes in reverse order, then restores the matrices saved by
        // prepareMatrices.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        WorldBoxRenderer.restoreMatrices(ctx);
    }
}
