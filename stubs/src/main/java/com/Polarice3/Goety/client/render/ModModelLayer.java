// Stand-in for the Goety mod's com.Polarice3.Goety.client.render.ModModelLayer (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.render;

import com.Polarice3.Goety.Goety;
import net.minecraft.client.model.geom.ModelLayerLocation;

public class ModModelLayer {
    public static final ModelLayerLocation SMACK_STONE = new ModelLayerLocation(Goety.location("smack_stone"), "main");
}
