// Stand-in for net.minecraftforge.items.wrapper.InvWrapper (host/library type; only what the mod uses).
package net.minecraftforge.items.wrapper;

public class InvWrapper {
}
