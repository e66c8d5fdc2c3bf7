// Stand-in for com.Polarice3.Goety.client.render.ModRenderType (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.render;

public class ModRenderType {
}
