// Stand-in for net.minecraftforge.client.model.data.ModelData (host/library type; only what the mod uses).
package net.minecraftforge.client.model.data;

public class ModelData {
}
