// Stand-in for me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess (host/library type; only what the mod uses).
package me.jellysquid.mods.sodium.client.model.light.data;

public class LightDataAccess {
}
