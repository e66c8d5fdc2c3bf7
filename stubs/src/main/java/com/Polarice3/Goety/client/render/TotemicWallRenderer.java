// Stand-in for com.Polarice3.Goety.client.render.TotemicWallRenderer (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.render;

public class TotemicWallRenderer<T> {
}
