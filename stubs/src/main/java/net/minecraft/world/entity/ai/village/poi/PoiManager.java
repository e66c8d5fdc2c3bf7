// Stand-in for net.minecraft.world.entity.ai.village.poi.PoiManager (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
}
