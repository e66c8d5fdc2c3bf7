/*
 * Turns tower node entities near the camera into render frames, one per tower. It keeps valid
 * nodes and picks one controller per tower, taking at most eight nearest within range. For each
 * tower it gathers its nodes, finds a ground point and height, and culls against the frustum. It
 * then builds a camera-relative model-view-projection matrix. SageTowerCasting consumes these
 * frames, and SageTowerAttackEnding reuses controllers.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SageTowerFrames {
    /**
     * bottom is the frame's origin; cameraLocal is the camera relative to it and mvp maps
     * coordinates relative to bottom to clip space.
     */
    public record Frame(SageArcaneTowerNodeEntity core, List<SageArcaneTowerNodeEntity> nodes, Vec3 bottom,
                        double height, Vec3 cameraLocal, Matrix4f mvp) {}
    private SageTowerFrames(){}

    public static List<Frame> collect(ClientLevel level, WorldVisualFrame frame, double now) {
        Vec3 camera = new Vec3(frame.cameraX(), frame.cameraY(), frame.cameraZ());
        var nodes = new ArrayList<SageArcaneTowerNodeEntity>();
        for (var entity : level.m_104735_()) if (entity instanceof SageArcaneTowerNodeEntity node && valid(node, now)) nodes.add(node);
        var cores = controllers(nodes).stream()
                .filter(node -> node.m_20238_(camera) <= 96.0 * 96.0)
                .sorted(Comparator.comparingDouble(n -> n.m_20238_(camera)))
                .limit(8L).toList();
        var result = new ArrayList<Frame>();
        for (var core : cores) {
            var tower = nodes.stream().filter(node -> sameTower(core, node)).toList();
            var orb = tower.stream().filter(n -> n.role() == SageArcaneTowerNodeEntity.Role.ORB).findFirst().orElse(null);
            Vec3 bottom = ground(core);
            // Height is the orb's display centre above the ground, or 9.5 when there is no orb;
            // heights outside (0, 16] skip the tower.
            double top = orb == null ? 9.5 : orb.displayCenter().f_82480_ - bottom.f_82480_;
            if (top <= 0 || top > 16) continue;
            // The cull box spans 5.3 blocks around the base horizontally and from 0.4 below the
            // base to 3 above the top.
            var bounds = new AABB(bottom.f_82479_ - 5.3, bottom.f_82480_ - 0.4, bottom.f_82481_ - 5.3,
                    bottom.f_82479_ + 5.3, bottom.f_82480_ + top + 3.0, bottom.f_82481_ + 5.3);
            if (!frame.frustum().m_113029_(bounds)) continue;
            Vec3 relative = bottom.m_82546_(camera);
            // Translating by bottom minus camera keeps float values small, since vertices are
            // given relative to bottom.
            Matrix4f model = new Matrix4f().translation((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_);
            result.add(new Frame(core, tower, bottom, top, camera.m_82546_(bottom),
                    new Matrix4f(frame.projection()).mul(frame.view()).mul(model)));
        }
        return result;
    }

    static List<SageArcaneTowerNodeEntity> controllers(List<SageArcaneTowerNodeEntity> nodes) {
        var result = new ArrayList<SageArcaneTowerNodeEntity>();
        // Sorting by role ordinal, then by id, makes each tower's representative deterministic:
        // the node with the lowest ordinal wins, with ties going to the smaller UUID.
        for (var node : nodes.stream().sorted(Comparator.comparingInt((SageArcaneTowerNodeEntity n) -> n.role().ordinal()).thenComparing(Entity::m_20148_)).toList())
            if (result.stream().noneMatch(prior -> sameTower(prior, node))) result.add(node);
        return result;
    }

    static Vec3 ground(SageArcaneTowerNodeEntity node) {
        BlockPos pos = node.projectedGround();
        if (pos != null) return Vec3.m_82539_(pos);
        // Without a projected ground block, the base is taken as m_20182_ moved down 9 for an orb
        // and down 3 for any other role.
        return node.m_20182_().m_82520_(0.0, node.role() == SageArcaneTowerNodeEntity.Role.ORB ? -9.0 : -3.0, 0.0);
    }

    private static boolean sameTower(SageArcaneTowerNodeEntity core, SageArcaneTowerNodeEntity node) {
        // Nodes share a tower only when all six identity fields agree, so a different phase id or
        // mode counts as a separate tower.
        return Objects.equals(core.towerId(), node.towerId()) && Objects.equals(core.ownerId(), node.ownerId())
                && Objects.equals(core.phaseId(), node.phaseId())
                && Objects.equals(core.coreEntityId(), node.coreEntityId())
                && core.expiresAt() == node.expiresAt() && core.mode().equals(node.mode());
    }

    private static boolean valid(SageArcaneTowerNodeEntity node, double now) {
        // Same acceptance rule as SageTowerAttackEnding.valid, with the checks in another order.
        return !node.m_213877_() && node.m_6084_() && !node.m_20145_() && node.towerId() != null
                && node.ownerId() != null && node.phaseId() != null && node.availableUntil() > 0L && node.expiresAt() > now;
    }
}
