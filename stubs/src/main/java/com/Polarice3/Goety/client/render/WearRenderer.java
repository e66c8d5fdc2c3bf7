// Stand-in for the Goety mod's com.Polarice3.Goety.client.render.WearRenderer (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.render;

import net.minecraft.client.model.Model;
import net.minecraft.resources.ResourceLocation;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** Draws a worn curio with a model and texture; drawing does nothing in the stand-in. */
public class WearRenderer implements ICurioRenderer {
    private final ResourceLocation texture;
    private final Model model;

    public WearRenderer(ResourceLocation texture, Model model) {
        this.texture = texture;
        this.model = model;
    }

    public ResourceLocation getTexture() {
        return this.texture;
    }

    public Model getModel() {
        return this.model;
    }
}
