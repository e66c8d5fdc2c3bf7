// Stand-in for ModLauncher's cpw.mods.modlauncher.api.IModuleLayerManager (launcher type; the module layers of a launch).
package cpw.mods.modlauncher.api;

import java.util.Optional;

public interface IModuleLayerManager {
    Optional<ModuleLayer> getLayer(Layer layer);

    enum Layer {
        BOOT,
        SERVICE,
        PLUGIN,
        GAME
    }
}
