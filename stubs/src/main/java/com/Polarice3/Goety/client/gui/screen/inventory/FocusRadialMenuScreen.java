// Stand-in for com.Polarice3.Goety.client.gui.screen.inventory.FocusRadialMenuScreen (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.gui.screen.inventory;

public class FocusRadialMenuScreen {
}
