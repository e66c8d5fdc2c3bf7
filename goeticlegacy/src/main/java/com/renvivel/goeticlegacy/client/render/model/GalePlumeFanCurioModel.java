package com.renvivel.goeticlegacy.client.render.model;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * Worn Gale Plume Fan. The GALE_PLUME_FAN layer is a humanoid mesh whose only cubes are the flat
 * panel on the body, so as a humanoid model it follows the wearer's body pose.
 */
public class GalePlumeFanCurioModel extends HumanoidModel<LivingEntity> {
    public GalePlumeFanCurioModel(ModelPart root) {
        super(root);
    }
}
