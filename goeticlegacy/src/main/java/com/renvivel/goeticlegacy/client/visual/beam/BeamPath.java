/*
 * Builds the drawn path of a corrupted beam for a frame. It first traces 64 blocks along the
 * logical ray, from the owner's position plus the beam offset or from the beam itself. It then
 * re-traces from the resolved staff socket toward that hit point. The drawn beam thus starts at
 * the socket but aims at the same target, and reports the face normal and whether a block was
 * struck.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class BeamPath {
    record Path(Vec3 start, Vec3 end, Vec3 normal, boolean hit) {
        /**
         * When start and end coincide the normalised direction is meaningless. Callers skip such
         * paths, as BeamMotes does.
         */
        Vec3 direction() {
            return this.end.m_82546_(this.start).m_82541_();
        }
    }

    static Path sample(CorruptedBeam beam, float partialTick) {
        // Without an owner, both the origin and the look direction come from the beam entity
        // itself.
        LivingEntity owner = beam.getOptionalOwner().orElse(null);
        Vec3 legacyStart = owner == null
                ? beam.getWorldPosition(partialTick)
                : owner.m_20318_(partialTick).m_82549_(beam.getOffsetVector(owner, partialTick));
        Vec3 direction = owner == null ? beam.m_20252_(partialTick) : owner.m_20252_(partialTick);
        // The target is found from the legacy origin, then re-traced from the visual socket
        BlockHitResult legacyHit = beam.m_9236_().m_45547_(new ClipContext(legacyStart,
                legacyStart.m_82549_(direction.m_82490_(64.0D)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, beam));
        Vec3 start = StaffBeamSocket.resolve(owner, partialTick, legacyStart);
        BlockHitResult hit = beam.m_9236_().m_45547_(new ClipContext(start, legacyHit.m_82450_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, beam));
        boolean blocked = hit.m_6662_() == HitResult.Type.BLOCK;
        // If the socket trace starts inside a block, the end collapses to the start. The normal
        // comes from the socket trace when it hit a block, otherwise from the first trace's face.
        // hit is true if either trace struck a block.
        return new Path(start, hit.m_82436_() ? start : hit.m_82450_(),
                Vec3.m_82528_((blocked ? hit : legacyHit).m_82434_().m_122436_()),
                blocked || legacyHit.m_6662_() == HitResult.Type.BLOCK);
    }

    private BeamPath() {
    }
}
