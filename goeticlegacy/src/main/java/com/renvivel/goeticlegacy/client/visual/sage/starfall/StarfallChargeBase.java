/*
 * Gathers one frame's charge-phase visuals: pressure columns and ground shards for up to eight
 * nearby Starfall scenes. Scenes qualify like the atmosphere's nearest() test and are sorted by
 * squared camera distance. For each one a pressure source is added while its charge is visible.
 * Shard pieces from StarfallShardMotion, seated on ray-cast ground heights, become one draw with a
 * full camera-relative matrix. Both lists are returned together in Samples.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerPressure;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerShardMotion;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerShards;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class StarfallChargeBase {
    public record Samples(List<SageTowerShards.Draw> shards, List<SageTowerPressure.Source> pressure) {}
    private StarfallChargeBase() {}

    public static Samples collect(ClientLevel level, WorldVisualFrame frame, double now) {
        Vec3 camera = new Vec3(frame.cameraX(), frame.cameraY(), frame.cameraZ());
        ArrayList<SageStarfallEntity> scenes = new ArrayList<>();
        for (Entity entity : level.m_104735_()) {
            if (entity instanceof SageStarfallEntity scene && !scene.charging()
                    && scene.m_20238_(camera) < 256.0 * 256.0 && now >= scene.started()
                    && now - scene.started() < scene.skyTicks()) scenes.add(scene);
        }
        scenes.sort(Comparator.comparingDouble(scene -> scene.m_20238_(camera)));
        ArrayList<SageTowerShards.Draw> shards = new ArrayList<>();
        ArrayList<SageTowerPressure.Source> pressure = new ArrayList<>();
        // Only the eight closest scenes are processed.
        for (SageStarfallEntity scene : scenes.subList(0, Math.min(8, scenes.size()))) {
            double local = (now - scene.started()) / 20.0;
            // Charge rises from 2.75 s to 3.85 s and fades from 7.56 s to 9.31 s.
            double charge = smooth(2.75, 3.85, local) * (1 - smooth(7.56, 9.31, local));
            Vec3 origin = scene.ritualOrigin();
            if (charge > 0.001) {
                // A short burst that is full at 3.85 s, rises over the 0.3 s before that and
                // decays by 4.55 s.
                double fall = smooth(3.55, 3.85, local) * (1 - smooth(3.85, 4.55, local));
                // The column runs from 1.5 to 68 blocks above the origin. Its growth term is 0.4 +
                // 0.45t + 0.4t², and time counts from 3.85 s.
                pressure.add(new SageTowerPressure.Source(origin.m_82520_(0, 1.5, 0), origin.m_82520_(0, 68, 0),
                        11.5, 0.82, 0.92 * charge,
                        0.4 + local * 0.45 + local * local * 0.4, 0.72 * fall,
                        Math.max(0, local - 3.85), 1.0, 1.0f, 3.325));
            }
            // XOR of the UUID halves gives a seed tied to the entity, so the shard layout stays
            // the same from frame to frame.
            long seed = scene.m_20148_().getMostSignificantBits() ^ scene.m_20148_().getLeastSignificantBits();
            List<SageTowerShardMotion.Piece> pieces = StarfallShardMotion.pieces(local, seed,
                    (x, z) -> groundHeight(level, origin, x, z));
            if (pieces.isEmpty()) continue;
            // Translating by the origin relative to the camera keeps the vertex values small. The
            // matrix product is projection × view × model.
            Vec3 relative = origin.m_82546_(camera);
            Matrix4f model = new Matrix4f().translation((float) relative.f_82479_, (float) relative.f_82480_,
                    (float) relative.f_82481_);
            shards.add(new SageTowerShards.Draw(new Matrix4f(frame.projection()).mul(frame.view()).mul(model),
                    camera.m_82546_(origin), SageTowerShards.vertices(pieces), 1.0f));
        }
        return new Samples(shards, pressure);
    }

    // Height of the ground below origin + (x, z), or NaN when the chunk isn't loaded or nothing is hit.
    private static double groundHeight(ClientLevel level, Vec3 origin, double x, double z) {
        // The ray runs from 6 blocks above to 10 below the sample point, and the loaded check on
        // the start position comes before the clip.
        Vec3 start = origin.m_82520_(x, 6, z);
        Vec3 end = origin.m_82520_(x, -10, z);
        if (!level.m_46805_(BlockPos.m_274446_(start))) return Double.NaN;
        BlockHitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, null));
        return hit.m_6662_() == HitResult.Type.BLOCK
                ? hit.m_82450_().f_82480_ - origin.f_82480_ : Double.NaN;
    }

    /**
     * Same smoothstep as in StarfallAtmosphere: clamp to 0..1, then t²(3 − 2t).
     */
    private static double smooth(double a, double b, double value) {
        double t = Math.max(0, Math.min(1, (value - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }
}
