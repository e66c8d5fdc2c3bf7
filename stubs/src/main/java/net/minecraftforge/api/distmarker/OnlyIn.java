// Stand-in for net.minecraftforge.api.distmarker.OnlyIn (host/library type; only what the mod uses).
package net.minecraftforge.api.distmarker;

public @interface OnlyIn {
}
