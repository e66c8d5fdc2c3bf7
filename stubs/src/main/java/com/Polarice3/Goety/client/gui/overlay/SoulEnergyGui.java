// Stand-in for com.Polarice3.Goety.client.gui.overlay.SoulEnergyGui (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.gui.overlay;

public class SoulEnergyGui {
}
