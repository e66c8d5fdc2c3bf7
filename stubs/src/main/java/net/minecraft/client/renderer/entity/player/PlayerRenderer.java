// Stand-in for net.minecraft.client.renderer.entity.player.PlayerRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer {
}
