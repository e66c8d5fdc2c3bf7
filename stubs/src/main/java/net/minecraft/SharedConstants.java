// Stand-in for net.minecraft.SharedConstants (host/library type; only what the mod uses).
package net.minecraft;

public class SharedConstants {
}
