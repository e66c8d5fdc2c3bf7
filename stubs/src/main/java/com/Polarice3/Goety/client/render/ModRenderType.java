// Stand-in for the Goety mod's com.Polarice3.Goety.client.render.ModRenderType (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.render;

import com.Polarice3.Goety.Goety;
import net.minecraft.client.renderer.RenderType;

public class ModRenderType {
    /** Drawing is not done by the stand-in; the rays get a plain translucent render type. */
    public static final RenderType DRAGON_RAYS_QUADS = RenderType.m_110458_(Goety.location("textures/entity/dragon_rays.png"));
}
