package com.renvivel.goeticlegacy.client.prefab;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side renderer for the Void Shaping Staff's dynamic 3D selection box.
 * Renders a bright selection cube between pos1 and pos2
 * (current crosshair block or locked pos2) while a blueprint action is active.
 * 渲染虚空塑形法杖的动态 3D 选区框。
 * 在 pos1 和 pos2（当前准星方块或锁定的 pos2）之间渲染明亮的选区框。
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CreateSelectionRenderer {

    /**
     * Static-only holder; the lock state is a single static field shared by every caller on the
     * client.
     */
    private CreateSelectionRenderer() {
    }

    // Player's locked pos2. Null means follow crosshair.
    // 玩家锁定的 pos2。null 表示跟随准星。
    private static BlockPos lockedPos2 = null;

    /**
     * Passing null has the same effect as clearLock, so the box goes back to following the
     * crosshair.
     */
    public static void lockPos2(BlockPos pos) {
        lockedPos2 = pos;
    }

    public static void clearLock() {
        lockedPos2 = null;
    }

    public static boolean isLocked() {
        return lockedPos2 != null;
    }

    public static BlockPos getLockedPos2() {
        return lockedPos2;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage draws; otherwise the box would be drawn once per stage in
        // every frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        ItemStack staff = findStaff(mc.f_91074_);
        if (staff.m_41619_()) return;

        // Only blueprint actions 3 and 4 show the selection box
        byte action = StaffState.getBlueprintAction(staff);
        // Any blueprint action other than 3 or 4 draws nothing, even when pos1 is set.
        if (action != 3 && action != 4) return;

        BlockPos pos1 = StaffState.getCreatePos1(staff);
        if (pos1 == null) return;

        boolean locked = lockedPos2 != null;
        BlockPos pos2;
        if (locked) {
            pos2 = lockedPos2;
        } else {
            // Block ray of 20 blocks with fluids ignored; a miss still yields a MISS result, not
            // null, so the type check is enough.
            HitResult hit = mc.f_91074_.m_19907_(20.0, 1.0f, false);
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                pos2 = ((BlockHitResult) hit).m_82425_();
            } else {
                // On a miss, pos2 is the block 10 blocks along the look vector from the eyes, so
                // the box still stretches toward open air.
                Vec3 look = mc.f_91074_.m_20154_().m_82490_(10.0);
                Vec3 eyePos = mc.f_91074_.m_20299_(1.0f);
                Vec3 target = look.m_82549_(eyePos);
                pos2 = BlockPos.m_274446_(target);
            }
        }

        // Slight inflation for visibility.
        // 稍微膨胀以增加可见性。
        double inflate = 0.01;
        double minX = Math.min(pos1.m_123341_(), pos2.m_123341_()) - inflate;
        double minY = Math.min(pos1.m_123342_(), pos2.m_123342_()) - inflate;
        double minZ = Math.min(pos1.m_123343_(), pos2.m_123343_()) - inflate;
        // +1 takes the max corner to the far side of the block, so the box covers whole blocks;
        // pos1 == pos2 gives a 1.02 cube.
        double maxX = Math.max(pos1.m_123341_(), pos2.m_123341_()) + 1 + inflate;
        double maxY = Math.max(pos1.m_123342_(), pos2.m_123342_()) + 1 + inflate;
        double maxZ = Math.max(pos1.m_123343_(), pos2.m_123343_()) + 1 + inflate;

        long gameTime = mc.f_91073_.m_46467_();
        float[] rainbow = WorldBoxRenderer.getRainbowRGB(gameTime, 0.05f);
        float baseR = rainbow[0];
        float baseG = rainbow[1];
        float baseB = rainbow[2];
        // When locked the colour is lifted toward white: 0.0 becomes 0.2 and 1.0 stays 1.0, so a
        // locked box reads paler.
        float r = locked ? baseR * 0.8f + 0.2f : baseR;
        float g = locked ? baseG * 0.8f + 0.2f : baseG;
        float b = locked ? baseB * 0.8f + 0.2f : baseB;

        // Must be matched by restoreMatrices at the end; no early return sits between the two.
        WorldBoxRenderer.MatrixContext ctx = WorldBoxRenderer.prepareMatrices(event);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so the inner sides of the faces also show when the camera stands inside
        // the box.
        RenderSystem.disableCull();

        // Depth writes are off so the translucent faces do not hide the edges and corners drawn
        // after them.
        RenderSystem.depthMask(false);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();

        // 1. Render thick outer edges (alpha 1.0, width parameter 0.045)
        // 1. 渲染粗外边框（alpha 1.0，宽度参数 0.045）
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Edges go first at full alpha; each of the three passes begins and uploads its own buffer
        // before the next begin.
        WorldBoxRenderer.renderThickBoxEdges(builder, minX, minY, minZ, maxX, maxY, maxZ,
                r, g, b, 1.0f, 0.045);
        BufferUploader.m_231202_(builder.m_231175_());

        // 2. Render translucent faces
        // 2. 渲染半透明表面
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        WorldBoxRenderer.renderSelectionSides(builder, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 0.12f);
        BufferUploader.m_231202_(builder.m_231175_());

        // 3. Render bright corner points (slightly brightened color)
        // 3. 渲染明亮角点（颜色略微提亮）
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Brightened channels can go past 1.0 (e.g. 0.95 + 0.15 = 1.1).
        WorldBoxRenderer.renderCornerPoints(builder, minX, minY, minZ, maxX, maxY, maxZ,
                r + 0.15f, g + 0.10f, b + 0.10f, 1.0f, 0.10);
        BufferUploader.m_231202_(builder.m_231175_());

        // Restores the depth, cull and blend state changed above, in reverse order, so later
        // renderers see the defaults.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        WorldBoxRenderer.restoreMatrices(ctx);
    }

    private static ItemStack findStaff(Player player) {
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41720_() instanceof VoidShapingStaff) {
            return mainHand;
        }
        ItemStack offHand = player.m_21206_();
        if (offHand.m_41720_() instanceof VoidShapingStaff) {
            return offHand;
        }
        // Main hand takes priority; the empty stack stands for "no staff" and is checked with
        // isEmpty.
        return ItemStack.f_41583_;
    }

    /**
     * Find the nearest face of the selection box by ray-casting from the player's eye.
     * Returns the face index (0..5: -X, +X, -Y, +Y, -Z, +Z) of the face hit, or -1 if no face.
     * 通过从玩家眼睛发射射线找到选区框最近的面。
     * 返回命中面的索引 (0..5: -X, +X, -Y, +Y, -Z, +Z)，无命中返回 -1。
     */
    public static int findNearestFace(AABB box, Vec3 eyePos, Vec3 look) {
        // Slab-style ray test over the six face planes; each row holds the plane coordinate, the
        // normal and the axis index (0 = X, 1 = Y, 2 = Z).
        double tMin = Double.MAX_VALUE;
        int bestFace = -1;
        double[][] planes = {
                {box.f_82288_, -1, 0, 0, 0}, // negX face
                {box.f_82291_, 1, 0, 0, 0}, // posX face
                {box.f_82289_, 0, -1, 0, 1}, // negY face
                {box.f_82292_, 0, 1, 0, 1}, // posY face
                {box.f_82290_, 0, 0, -1, 2}, // negZ face
                {box.f_82293_, 0, 0, 1, 2}  // posZ face
        };
        for (int i = 0; i < planes.length; i++) {
            double planeCoord = planes[i][0];
            int axis = (int) planes[i][4];
            double dirComp = (axis == 0) ? look.f_82479_ : (axis == 1) ? look.f_82480_ : look.f_82481_;
            // A ray parallel to the plane never meets it; skipping it also avoids dividing by
            // near-zero.
            if (Math.abs(dirComp) < 1e-6) continue;
            double t = (planeCoord - ((axis == 0) ? eyePos.f_82479_ : (axis == 1) ? eyePos.f_82480_ : eyePos.f_82481_)) / dirComp;
            // Hits at or behind the eye are ignored, so from inside the box only the faces ahead
            // count.
            if (t <= 0) continue;
            Vec3 hit = eyePos.m_82549_(look.m_82490_(t));
            boolean onFace = switch (axis) {
                case 0 -> hit.f_82480_ >= box.f_82289_ && hit.f_82480_ <= box.f_82292_ && hit.f_82481_ >= box.f_82290_ && hit.f_82481_ <= box.f_82293_;
                case 1 -> hit.f_82479_ >= box.f_82288_ && hit.f_82479_ <= box.f_82291_ && hit.f_82481_ >= box.f_82290_ && hit.f_82481_ <= box.f_82293_;
                default -> hit.f_82479_ >= box.f_82288_ && hit.f_82479_ <= box.f_82291_ && hit.f_82480_ >= box.f_82289_ && hit.f_82480_ <= box.f_82292_;
            };
            // The smallest positive t on the face is kept, so the first face the ray reaches wins.
            // Bounds are inclusive, so edges count for both faces.
            if (onFace && t < tMin) {
                tMin = t;
                bestFace = i;
            }
        }
        return bestFace;
    }

    /**
     * Pick a face of the selection box by the direction from the box center to the player's eye.
     * Returns the face index (0..5: -X, +X, -Y, +Y, -Z, +Z) whose outward normal best matches that direction.
     * 根据选区框中心到玩家眼睛的方向选择一个面。
     * 返回外法线与该方向最一致的面索引 (0..5: -X, +X, -Y, +Y, -Z, +Z)。
     */
    public static int findNearestFaceByAngle(AABB box, Vec3 eyePos, Vec3 look) {
        // The look argument is unused here; only the direction from the center to the eye matters.
        Vec3 center = new Vec3(
                (box.f_82288_ + box.f_82291_) / 2.0,
                (box.f_82289_ + box.f_82292_) / 2.0,
                (box.f_82290_ + box.f_82293_) / 2.0);
        // Normalized, so each dot product is the cosine to a face normal. This gives NaN when the
        // eye is exactly at the center.
        Vec3 toEye = eyePos.m_82546_(center).m_82541_();
        // Starts below the least possible dot (-1), so a face is always chosen unless the
        // direction is NaN.
        double bestDot = -2;
        int bestFace = -1;
        double[][] normals = {
                {-1, 0, 0, 0}, // negX face
                {1, 0, 0, 1}, // posX face
                {0, -1, 0, 2}, // negY face
                {0, 1, 0, 3}, // posY face
                {0, 0, -1, 4}, // negZ face
                {0, 0, 1, 5}  // posZ face
        };
        for (double[] n : normals) {
            double dot = toEye.f_82479_ * n[0] + toEye.f_82480_ * n[1] + toEye.f_82481_ * n[2];
            // Strict >, so ties keep the earlier face in the order -X, +X, -Y, +Y, -Z, +Z.
            if (dot > bestDot) {
                bestDot = dot;
                bestFace = (int) n[3];
            }
        }
        return bestFace;
    }
}
