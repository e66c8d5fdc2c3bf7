// Stand-in for the Goety mod's com.Polarice3.Goety.client.gui.overlay.SoulEnergyGui (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.gui.overlay;

/** Named only as a target of the add-on's mixins; drawing is not done by the stand-in. */
public class SoulEnergyGui {
}
