// Stand-in for com.Polarice3.Goety.client.render.block.PedestalRenderer (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.render.block;

public class PedestalRenderer {
}
