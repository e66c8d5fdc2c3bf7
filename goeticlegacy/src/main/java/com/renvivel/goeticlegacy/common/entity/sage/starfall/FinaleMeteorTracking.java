/*
 * Ties a carrier entity to a starfall scene and a target player by storing both UUIDs and a
 * horizontal offset in the carrier's persistent data. The stored record later yields the player
 * only while the scene and the player are both found in the carrier's server level and
 * StarfallSkyScope still accepts them. The same record gives a ground point at the stored offset
 * beside that player.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class FinaleMeteorTracking {
    public static final String KEY = "FinaleTracking";

    private FinaleMeteorTracking() {
    }

    /**
     * Only the X and Z of the offset are kept; calling again replaces the earlier record.
     */
    public static void bind(Entity carrier, SageStarfallEntity scene, ServerPlayer target, Vec3 offset) {
        CompoundTag data = new CompoundTag();
        data.m_128362_("Scene", scene.m_20148_());
        data.m_128362_("Player", target.m_20148_());
        data.m_128347_("DX", offset.f_82479_);
        data.m_128347_("DZ", offset.f_82481_);
        carrier.getPersistentData().m_128365_(KEY, data);
    }

    public static boolean marked(Entity carrier) {
        return carrier.getPersistentData().m_128441_(KEY);
    }

    /**
     * Returns null off the server, when either UUID is missing, when either entity is absent or of
     * the wrong type, or when StarfallSkyScope rejects the pair.
     */
    public static ServerPlayer target(Entity carrier) {
        if (!(carrier.m_9236_() instanceof ServerLevel level)) {
            return null;
        }

        CompoundTag data = carrier.getPersistentData().m_128469_(KEY);
        if (!data.m_128403_("Scene") || !data.m_128403_("Player")) {
            return null;
        }

        if (!(level.m_8791_(data.m_128342_("Scene")) instanceof SageStarfallEntity scene)
                || !(level.m_8791_(data.m_128342_("Player")) instanceof ServerPlayer target)
                || !StarfallSkyScope.target(scene, target)) {
            return null;
        }

        return target;
    }

    public static Vec3 ground(Entity carrier, ServerPlayer target) {
        CompoundTag data = carrier.getPersistentData().m_128469_(KEY);
        double x = data.m_128459_("DX");
        double z = data.m_128459_("DZ");
        // Offsets are limited to about 6 blocks: 36.01 allows radius 6 plus slack, so DX = 4, DZ =
        // 4.5 (36.25) is rejected.
        if (!Double.isFinite(x) || !Double.isFinite(z) || x * x + z * z > 36.01D) {
            return null;
        }
        return AxisCombatGeometry.ground(target.m_284548_(),
                target.m_20182_().m_82520_(x, 0.0D, z));
    }
}
