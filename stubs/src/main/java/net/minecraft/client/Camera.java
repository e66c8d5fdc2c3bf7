// Stand-in for net.minecraft.client.Camera (host/library type; only what the mod uses).
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Camera position, rotation and the direction vectors that follow from the rotation. */
public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private Entity entity;
    private FogType fluidInCamera = FogType.NONE;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    public void m_90581_(Vec3 position) {
        this.position = position;
    }

    public void m_90572_(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    /** Places the camera at the entity's eyes, looking where the entity looks. */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        m_90572_(entity.m_146908_(), entity.m_146909_());
        m_90581_(entity.m_20318_(partialTick).m_82520_(0.0D, entity.m_20192_(), 0.0D));
    }

    /** Moves the camera along its own forward, up and left axes. */
    protected void m_90568_(double forward, double upward, double leftward) {
        m_90581_(position.m_82520_(forwards.x() * forward + up.x() * upward + left.x() * leftward,
                forwards.y() * forward + up.y() * upward + left.y() * leftward,
                forwards.z() * forward + up.z() * upward + left.z() * leftward));
    }

    /** How far the camera may back off; the stand-in camera keeps no level to test against. */
    private double m_90566_(double distance) {
        return 0.0D;
    }

    public void setFluidInCamera(FogType fluid) {
        this.fluidInCamera = fluid;
    }

    public Vec3 m_90583_() {
        return position;
    }

    public Vec3 getPosition() {
        return m_90583_();
    }

    public float m_90589_() {
        return xRot;
    }

    public float getXRot() {
        return m_90589_();
    }

    public float m_90590_() {
        return yRot;
    }

    public float getYRot() {
        return m_90590_();
    }

    public BlockPos m_90588_() {
        return BlockPos.m_274446_(position);
    }

    public boolean m_90593_() {
        return entity != null;
    }

    public Entity m_90592_() {
        return entity;
    }

    public FogType m_167685_() {
        return fluidInCamera;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    public Quaternionf rotation() {
        return m_253121_();
    }

    public Vector3f m_253058_() {
        return forwards;
    }

    public Vector3f getLookVector() {
        return m_253058_();
    }

    public Vector3f m_253028_() {
        return up;
    }

    public Vector3f m_252775_() {
        return left;
    }
}
