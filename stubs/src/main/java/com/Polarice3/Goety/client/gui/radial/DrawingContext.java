// Stand-in for com.Polarice3.Goety.client.gui.radial.DrawingContext (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.gui.radial;

public class DrawingContext {
}
