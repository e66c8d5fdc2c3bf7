// Stand-in for net.minecraft.client.model.geom.PartPose (host/library type; only what the mod uses).
package net.minecraft.client.model.geom;

/** Offset and rotation of a model part relative to its parent. */
public final class PartPose {
    public static final PartPose f_171404_ = m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    public final float f_171405_;
    public final float f_171406_;
    public final float f_171407_;
    public final float f_171408_;
    public final float f_171409_;
    public final float f_171410_;

    private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.f_171405_ = x;
        this.f_171406_ = y;
        this.f_171407_ = z;
        this.f_171408_ = xRot;
        this.f_171409_ = yRot;
        this.f_171410_ = zRot;
    }

    public static PartPose m_171419_(float x, float y, float z) {
        return m_171423_(x, y, z, 0.0F, 0.0F, 0.0F);
    }

    public static PartPose m_171423_(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }
}
