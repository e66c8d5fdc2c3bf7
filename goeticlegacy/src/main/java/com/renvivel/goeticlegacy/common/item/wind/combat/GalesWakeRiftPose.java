/*
 * Builds a rift's frame of three axes at an impact point from a look direction, with fixed
 * fallbacks for degenerate input, and maps points between world space and that frame.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import net.minecraft.world.phys.Vec3;

public record GalesWakeRiftPose(Vec3 center, Vec3 u, Vec3 v, Vec3 n) {
    public static GalesWakeRiftPose at(Vec3 impact, Vec3 look) {
        Vec3 normal = look.m_82541_();
        if (!Double.isFinite(normal.m_82556_()) || normal.m_82556_() < .5) normal = new Vec3(0, 0, 1);
        Vec3 right = normal.m_82537_(new Vec3(0, 1, 0));
        // When the first m_82537_ result is near zero, the fallback is (1,0,0) minus normal scaled
        // by its own x component.
        if (right.m_82556_() < .01) right = new Vec3(1, 0, 0).m_82546_(normal.m_82490_(normal.f_82479_));
        right = right.m_82541_();
        Vec3 side = right.m_82537_(normal).m_82541_();
        Vec3 center = impact;
        Vec3 u = right.m_82490_(3.35).m_82549_(side.m_82490_(1.8)).m_82541_();
        Vec3 v = normal.m_82490_(-1);
        return new GalesWakeRiftPose(center, u, v.m_82537_(u).m_82541_(), v);
    }

    public Vec3 toLocal(Vec3 world) {
        Vec3 d = world.m_82546_(center);
        // Each local component is m_82526_ of the offset with one axis; toWorld rebuilds a point
        // from the same axes.
        return new Vec3(d.m_82526_(u), d.m_82526_(v), d.m_82526_(n));
    }

    public Vec3 toWorld(Vec3 local) {
        return center.m_82549_(u.m_82490_(local.f_82479_))
                .m_82549_(v.m_82490_(local.f_82480_))
                .m_82549_(n.m_82490_(local.f_82481_));
    }

    public static Vec3 readCenter(Vec3 stored, Vec3 look, boolean impactCoordinates) {
        // Without impact coordinates the stored point is an origin, and the center lies 6.0 along
        // the look.
        return impactCoordinates ? stored : stored.m_82549_(look.m_82541_().m_82490_(6.0));
    }
}
