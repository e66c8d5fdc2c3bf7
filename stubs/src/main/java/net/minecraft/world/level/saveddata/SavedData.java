// Stand-in for net.minecraft.world.level.saveddata.SavedData (host/library type; only what the mod uses).
package net.minecraft.world.level.saveddata;

public class SavedData {
}
