// Stand-in for me.jellysquid.mods.sodium.client.render.viewport.Viewport (host/library type; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.viewport;

public class Viewport {
}
