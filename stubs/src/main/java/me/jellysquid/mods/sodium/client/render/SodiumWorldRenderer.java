// Stand-in for me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer (host/library type; only what the mod uses).
package me.jellysquid.mods.sodium.client.render;

public class SodiumWorldRenderer {
}
