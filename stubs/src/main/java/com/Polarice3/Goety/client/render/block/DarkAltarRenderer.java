// Stand-in for com.Polarice3.Goety.client.render.block.DarkAltarRenderer (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.render.block;

public class DarkAltarRenderer {
}
