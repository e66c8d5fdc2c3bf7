// Stand-in for net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions (host/library type; only what the mod uses).
package net.minecraftforge.client.extensions.common;

public class IClientFluidTypeExtensions {
}
