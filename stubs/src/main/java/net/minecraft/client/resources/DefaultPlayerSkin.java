// Stand-in for net.minecraft.client.resources.DefaultPlayerSkin (host/library type; only what the mod uses).
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
