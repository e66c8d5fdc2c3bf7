// Stand-in for Forge's net.minecraftforge.client.model.data.ModelData (host type; extra per-block model data; only the empty value is used).
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
