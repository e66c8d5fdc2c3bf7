// Stand-in for net.minecraft.client.Camera (host/library type; only what the mod uses).
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Camera position, rotation and the direction vectors that follow from the rotation. */
public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private BlockGetter level;
    private Entity entity;
    private boolean detached;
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

    /**
     * Places the camera at the entity's eyes, looking where the entity looks; a detached (third-person)
     * camera then backs off four blocks, or less where a block is in the way, turned around first when
     * mirrored (the front view).
     */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        m_90572_(entity.m_146908_(), entity.m_146909_());
        m_90581_(entity.m_20318_(partialTick).m_82520_(0.0D, entity.m_20192_(), 0.0D));
        if (detached) {
            if (mirrored) m_90572_(yRot + 180.0F, -xRot);
            m_90568_(-m_90566_(4.0D), 0.0D, 0.0D);
        }
    }

    /** Moves the camera along its own forward, up and left axes. */
    protected void m_90568_(double forward, double upward, double leftward) {
        m_90581_(position.m_82520_(forwards.x() * forward + up.x() * upward + left.x() * leftward,
                forwards.y() * forward + up.y() * upward + left.y() * leftward,
                forwards.z() * forward + up.z() * upward + left.z() * leftward));
    }

    /** How far the camera may back off, up to distance: rays from the eight corners of a small box around it stop at blocks. */
    private double m_90566_(double distance) {
        for (int corner = 0; corner < 8; corner++) {
            Vec3 offset = new Vec3((corner & 1) * 0.2D - 0.1D, (corner >> 1 & 1) * 0.2D - 0.1D, (corner >> 2 & 1) * 0.2D - 0.1D);
            Vec3 from = position.m_82549_(offset);
            Vec3 to = from.m_82520_(-forwards.x() * distance, -forwards.y() * distance, -forwards.z() * distance);
            HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
            if (hit.m_6662_() != HitResult.Type.MISS) distance = Math.min(distance, hit.m_82450_().m_82554_(position));
        }
        return distance;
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

    /** isDetached: whether the camera was set up detached from its entity (third person). */
    public boolean m_90594_() {
        return detached;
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
