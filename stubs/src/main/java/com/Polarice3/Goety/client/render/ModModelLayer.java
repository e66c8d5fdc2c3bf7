// Stand-in for the Goety mod's com.Polarice3.Goety.client.render.ModModelLayer (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.render;

import com.Polarice3.Goety.Goety;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraftforge.client.event.EntityRenderersEvent;

public class ModModelLayer {
    public static final ModelLayerLocation SMACK_STONE = new ModelLayerLocation(Goety.location("smack_stone"), "main");

    /** Goety's layer definitions; the stand-in models read no parts, so each mesh is empty. */
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(SMACK_STONE, () -> LayerDefinition.m_171565_(new MeshDefinition(), 64, 64));
    }
}
