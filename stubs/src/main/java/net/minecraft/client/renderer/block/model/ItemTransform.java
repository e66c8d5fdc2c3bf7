// Stand-in for net.minecraft.client.renderer.block.model.ItemTransform (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Rotation (degrees), translation and scale of an item model in one display context. */
public class ItemTransform {
    public static final ItemTransform f_111754_ = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));

    public final Vector3f rotation;
    public final Vector3f translation;
    public final Vector3f scale;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = new Vector3f(rotation);
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
    }

    /** Applies this transform to the pose stack (mirrored on X for the left hand). */
    public void m_111763_(boolean leftHand, PoseStack poseStack) {
        if (this == f_111754_) {
            return;
        }
        float sign = leftHand ? -1.0F : 1.0F;
        poseStack.m_252880_(sign * translation.x(), translation.y(), translation.z());
        float rad = (float) Math.PI / 180.0F;
        poseStack.m_252781_(new Quaternionf().rotationXYZ(rotation.x() * rad, sign * rotation.y() * rad,
                sign * rotation.z() * rad));
        poseStack.m_85841_(scale.x(), scale.y(), scale.z());
    }
}
