package com.renvivel.goeticlegacy.client.render.model;

import com.renvivel.goeticlegacy.common.entity.TormentorServant;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Humanoid body of the Tormentor servant and of the Vizier soul auxiliary. Being a HumanoidModel
 * lets the renderers hang armor and held-item layers on it.
 */
public class TormentorServantModel<T extends TormentorServant> extends HumanoidModel<T> {
    public TormentorServantModel(ModelPart root) {
        super(root);
    }

    /**
     * The plain humanoid parts on a 64 x 64 sheet, the size of the tormentor textures.
     */
    public static LayerDefinition createBodyLayer() {
        return LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F), 64, 64);
    }
}
