// Stand-in for the Goety mod's com.Polarice3.Goety.client.render.visual.TrailRenderer (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.render.visual;

import com.Polarice3.Goety.utils.TrailEffect;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Draws a trail; drawing does nothing in the stand-in. */
public class TrailRenderer {
    public static void render(TrailEffect trail, VertexConsumer consumer, PoseStack pose, TrailEffect.TrailOffsetFunction offset,
                              boolean fullBright, float red, float green, float blue, float alpha, int light) {
    }
}
