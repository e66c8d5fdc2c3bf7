// Stand-in for net.minecraft.client.model.ArmedModel (host/library type; only what the mod uses).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.HumanoidArm;

/** A model with hands that items can be drawn at. */
public interface ArmedModel {
    void m_6002_(HumanoidArm arm, PoseStack poseStack);
}
