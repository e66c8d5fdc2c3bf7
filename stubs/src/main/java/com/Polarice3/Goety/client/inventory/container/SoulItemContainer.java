// Stand-in for com.Polarice3.Goety.client.inventory.container.SoulItemContainer (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.inventory.container;

public class SoulItemContainer {
}
