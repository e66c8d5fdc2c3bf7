// Stand-in for net.minecraftforge.common.extensions.IForgeMenuType (host/library type; only what the mod uses).
package net.minecraftforge.common.extensions;

public class IForgeMenuType {
}
