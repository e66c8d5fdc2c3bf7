// Stand-in for com.Polarice3.Goety.client.render.ModModelLayer (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.render;

public class ModModelLayer {
}
