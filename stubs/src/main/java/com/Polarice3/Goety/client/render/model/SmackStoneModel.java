// Stand-in for the Goety mod's com.Polarice3.Goety.client.render.model.SmackStoneModel (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.render.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/** The smack stone's model; it keeps its pose, drawing does nothing in the stand-in. */
public class SmackStoneModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart root;
    private float roll;
    private float yaw;
    private float pitch;

    public SmackStoneModel(ModelPart root) {
        this.root = root;
    }

    public void setupAnim(float roll, float yaw, float pitch) {
        this.roll = roll;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
    }
}
