// Stand-in for net.minecraft.client.model.PlayerModel (host/library type; only what the mod uses).
package net.minecraft.client.model;

public class PlayerModel<T> {
}
