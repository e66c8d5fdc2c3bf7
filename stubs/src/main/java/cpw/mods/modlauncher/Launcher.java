// Stand-in for ModLauncher's cpw.mods.modlauncher.Launcher (launcher type; there is no ModLauncher here, so INSTANCE stays null).
package cpw.mods.modlauncher;

import java.util.Optional;

import cpw.mods.modlauncher.api.IModuleLayerManager;

public class Launcher {
    /** The running launcher; null because the stand-in host does not start through ModLauncher. */
    public static Launcher INSTANCE;

    /** There are no module layers here. */
    public Optional<IModuleLayerManager> findLayerManager() {
        return Optional.empty();
    }
}
