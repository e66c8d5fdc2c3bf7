// Stand-in for com.Polarice3.Goety.client.render.visual.TrailRenderer (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.render.visual;

public class TrailRenderer {
}
