// Stand-in for com.Polarice3.Goety.client.render.CorruptedBeamRenderer (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.render;

public class CorruptedBeamRenderer<T> {
}
