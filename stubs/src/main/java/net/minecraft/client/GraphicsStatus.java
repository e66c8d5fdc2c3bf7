// Stand-in for net.minecraft.client.GraphicsStatus (host/library type; only what the mod uses).
package net.minecraft.client;

public enum GraphicsStatus {
    FAST, FANCY, FABULOUS
}
