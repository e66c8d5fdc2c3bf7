// Stand-in for net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RegisterClientTooltipComponentFactoriesEvent {
}
