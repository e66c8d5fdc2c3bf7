// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.render.viewport.Viewport (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.viewport;

/** The camera frustum of one terrain pass. */
public class Viewport {
}
