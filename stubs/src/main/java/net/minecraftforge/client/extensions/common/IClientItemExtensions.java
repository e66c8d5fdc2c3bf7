// Stand-in for net.minecraftforge.client.extensions.common.IClientItemExtensions (host/library type; only what the mod uses).
package net.minecraftforge.client.extensions.common;

public interface IClientItemExtensions {
}
