// Stand-in for Forge's net.minecraftforge.fml.loading.LoadingModList (host type; a view of the mods the host listed).
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    public List<ModInfo> getMods() {
        return ModList.get().getMods();
    }

    public ModFileInfo getModFileById(String modId) {
        return ModList.get().getModFileById(modId);
    }
}
