// Stand-in for cpw.mods.modlauncher.api.IModuleLayerManager (host/library type; only what the mod uses).
package cpw.mods.modlauncher.api;

public class IModuleLayerManager {
    public static class Layer {
    }
}
