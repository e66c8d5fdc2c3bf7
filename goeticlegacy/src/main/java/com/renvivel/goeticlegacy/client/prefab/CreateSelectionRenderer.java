/*
 * Draws a rainbow-tinted outline of a block selection after the level renders, with a second
 * corner that follows the player's aim unless it is pinned. The first corner comes from an
 * external override set by other client code, or else from the held staff's stored state. The
 * second corner comes from the external override, then the local lock, then a live hit test. The
 * two face-picking helpers are standalone geometry that return face indices 0 to 5 in the order
 * min X, max X, min Y, max Y, min Z, max Z.
 */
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

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CreateSelectionRenderer {

    private CreateSelectionRenderer() {}

    /**
     * Second corner pinned by lockPos2; while it is non-null the preview stops following the
     * crosshair and is drawn paler.
     */
    private static BlockPos lockedPos2 = null;

    /**
     * Override corners set through setExternal. A non-null externalPos1 replaces the staff's first
     * corner, so no staff has to be held, and a non-null externalPos2 outranks lockedPos2.
     */
    private static BlockPos externalPos1 = null;
    private static BlockPos externalPos2 = null;
    
    public static void setExternal(BlockPos p1, BlockPos p2) {
        externalPos1 = p1;
        externalPos2 = p2;
    }

    public static void lockPos2(BlockPos pos) { lockedPos2 = pos; }
    public static void clearLock()             { lockedPos2 = null; }
    public static boolean isLocked()           { return lockedPos2 != null; }
    public static BlockPos getLockedPos2()     { return lockedPos2; }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Draws once per frame at the AFTER_LEVEL stage and ignores the event's other stages.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        ItemStack staff = findStaff(mc.f_91074_);

        // Prioritize external positions when set
        BlockPos pos1 = externalPos1;
        
        // Only check local staff logic if no external override is active
        if (pos1 == null) {
            // Without an override, the staff must be in a hand and set to a selection action; a
            // staff with no stored first corner also draws nothing.
            if (staff.m_41619_()) return;
            byte action = StaffState.getBlueprintAction(staff);
            if (!StaffState.isSelectionAction(action)) return;
            pos1 = StaffState.getCreatePos1(staff);
        }

        if (pos1 == null) return;

        boolean locked = (externalPos2 != null) || (lockedPos2 != null);
        BlockPos pos2;
        if (locked) {
            pos2 = externalPos2 != null ? externalPos2 : lockedPos2;
        } else {
            // When unlocked, uses the block hit within 20 blocks, or on a miss the block
            // containing the point 10 blocks along the look direction from the eye.
            HitResult hr = mc.f_91074_.m_19907_(20.0, 1.0f, false);
            if (hr.m_6662_() == HitResult.Type.BLOCK) {
                pos2 = ((BlockHitResult) hr).m_82425_();
            } else {
                Vec3 look = mc.f_91074_.m_20154_().m_82490_(10.0).m_82549_(mc.f_91074_.m_20299_(1.0f));
                pos2 = BlockPos.m_274446_(look);
            }
        }

        // Block positions are min corners, so the max gets +1 to cover the whole block, and every
        // side is pushed out by 0.01 so faces sit just outside the block faces. Example: corners
        // (2,64,5) and (0,66,5) give min (-0.01,63.99,4.99) and max (3.01,67.01,6.01).
        double inf = 0.01;
        double minX = Math.min(pos1.m_123341_(), pos2.m_123341_()) - inf;
        double minY = Math.min(pos1.m_123342_(), pos2.m_123342_()) - inf;
        double minZ = Math.min(pos1.m_123343_(), pos2.m_123343_()) - inf;
        double maxX = Math.max(pos1.m_123341_(), pos2.m_123341_()) + 1 + inf;
        double maxY = Math.max(pos1.m_123342_(), pos2.m_123342_()) + 1 + inf;
        double maxZ = Math.max(pos1.m_123343_(), pos2.m_123343_()) + 1 + inf;

        // The colour follows the level's game time, so it animates as the world ticks.
        long tick = mc.f_91073_.m_46467_();
        float[] rgb = WorldBoxRenderer.getRainbowRGB(tick, 0.05f);
        float r = rgb[0];
        float g = rgb[1];
        float b = rgb[2];
        
        // Lighten if locked
        if (locked) {
            // Maps each channel from [0,1] onto [0.2,1], so 0.5 becomes 0.6.
            r = r * 0.8f + 0.2f;
            g = g * 0.8f + 0.2f;
            b = b * 0.8f + 0.2f;
        }

        WorldBoxRenderer.MatrixContext ctx = WorldBoxRenderer.prepareMatrices(event);

        // Blending is on for the translucent sides, culling is off so faces show from inside the
        // box, and depth writes are off so the overlay hides nothing drawn after it. All three are
        // undone below.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();

        // Three quad batches are each begun and uploaded before the next: edges, sides at alpha
        // 0.12, then brighter corner markers.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        WorldBoxRenderer.renderThickBoxEdges(buf, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 1.0f, 0.045);
        BufferUploader.m_231202_(buf.m_231175_());

        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        WorldBoxRenderer.renderSelectionSides(buf, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 0.12f);
        BufferUploader.m_231202_(buf.m_231175_());

        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        WorldBoxRenderer.renderCornerPoints(buf, minX, minY, minZ, maxX, maxY, maxZ,
                r + 0.15f, g + 0.1f, b + 0.1f, 1.0f, 0.1);
        BufferUploader.m_231202_(buf.m_231175_());

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        WorldBoxRenderer.restoreMatrices(ctx);
    }

    private static ItemStack findStaff(Player player) {
        // The main hand is checked before the off hand; an empty stack means neither hand holds a
        // staff.
        ItemStack main = player.m_21205_();
        if (main.m_41720_() instanceof VoidShapingStaff) return main;
        ItemStack off = player.m_21206_();
        if (off.m_41720_() instanceof VoidShapingStaff) return off;
        return ItemStack.f_41583_;
    }

    /**
     * Intersects the ray from eye along look with each face plane and returns the closest face hit
     * in front of the eye, or -1. Only column 4 (axis) and column 0 are read. Example: unit box,
     * eye (0.5,0.5,-2), look (0,0,1): min Z is hit at t=2 at (0.5,0.5,0), so 4 is returned.
     */
    public static int findNearestFace(AABB box, Vec3 eye, Vec3 look) {
        double minT = Double.MAX_VALUE;
        int bestFace = -1;

        double[][] planes = {
            {box.f_82288_, -1, 0, 0, 0},
            {box.f_82291_,  1, 0, 0, 0},
            {box.f_82289_,  0, -1, 0, 1},
            {box.f_82292_,  0,  1, 0, 1},
            {box.f_82290_,  0, 0, -1, 2},
            {box.f_82293_,  0, 0,  1, 2},
        };

        for (int i = 0; i < planes.length; i++) {
            double pos = planes[i][0];
            int axis = (int) planes[i][4];

            double dir;
            if (axis == 0) dir = look.f_82479_;
            else if (axis == 1) dir = look.f_82480_;
            else dir = look.f_82481_;

            // A ray parallel to this plane never reaches it, and dividing by zero would follow.
            if (Math.abs(dir) < 1e-6) continue;

            double eyeComp;
            if (axis == 0) eyeComp = eye.f_82479_;
            else if (axis == 1) eyeComp = eye.f_82480_;
            else eyeComp = eye.f_82481_;

            double t = (pos - eyeComp) / dir;
            // Planes at or behind the eye are skipped.
            if (t <= 0) continue;

            Vec3 hit = eye.m_82549_(look.m_82490_(t));
            boolean inFace;
            // The hit already lies on the plane, so only the other two axes are tested, edges
            // inclusive.
            switch (axis) {
                case 0: inFace = (hit.f_82480_ >= box.f_82289_ && hit.f_82480_ <= box.f_82292_)
                               && (hit.f_82481_ >= box.f_82290_ && hit.f_82481_ <= box.f_82293_); break;
                case 1: inFace = (hit.f_82479_ >= box.f_82288_ && hit.f_82479_ <= box.f_82291_)
                               && (hit.f_82481_ >= box.f_82290_ && hit.f_82481_ <= box.f_82293_); break;
                default: inFace = (hit.f_82479_ >= box.f_82288_ && hit.f_82479_ <= box.f_82291_)
                                && (hit.f_82480_ >= box.f_82289_ && hit.f_82480_ <= box.f_82292_); break;
            }

            if (inFace && t < minT) {
                minT = t;
                bestFace = i;
            }
        }
        return bestFace;
    }

    /**
     * Picks the face whose outward normal best matches the centre-to-eye direction, which is the
     * side facing the viewer. Indices match findNearestFace.
     */
    public static int findNearestFaceByAngle(AABB box, Vec3 eye, Vec3 look) {
        Vec3 center = new Vec3(
            (box.f_82288_ + box.f_82291_) / 2.0,
            (box.f_82289_ + box.f_82292_) / 2.0,
            (box.f_82290_ + box.f_82293_) / 2.0
        );
        Vec3 toEye = eye.m_82546_(center).m_82541_();
        
        // This is below any dot product of unit vectors, so the first face always sets bestFace,
        // and on ties the earlier face wins. Example: with the eye straight above the centre,
        // toEye is (0,1,0), so face 3 wins.
        double bestDot = -2.0;
        int bestFace = -1;
        
        double[][] faceNormals = {
            {-1, 0, 0, 0}, {1, 0, 0, 1},
            {0, -1, 0, 2}, {0, 1, 0, 3},
            {0, 0, -1, 4}, {0, 0, 1, 5}
        };

        for (double[] fn : faceNormals) {
            double dot = toEye.f_82479_ * fn[0] + toEye.f_82480_ * fn[1] + toEye.f_82481_ * fn[2];
            if (dot > bestDot) {
                bestDot = dot;
                bestFace = (int) fn[3];
            }
        }
        return bestFace;
    }
}
