// Stand-in for net.minecraft.client.Camera (host/library type; only what the mod uses).
package net.minecraft.client;

public class Camera {
}
