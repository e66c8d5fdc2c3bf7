// Stand-in for Forge's net.minecraftforge.fml.loading.moddiscovery.ModInfo (host type; id, version and file of one mod).
package net.minecraftforge.fml.loading.moddiscovery;

public class ModInfo {
    private final String modId;
    private final String version;
    private final ModFileInfo owningFile;

    public ModInfo(String modId, String version, ModFileInfo owningFile) {
        this.modId = modId;
        this.version = version;
        this.owningFile = owningFile;
    }

    public String getModId() {
        return modId;
    }

    /** The version text as given in mods.toml. */
    public String getVersion() {
        return version;
    }

    public ModFileInfo getOwningFile() {
        return owningFile;
    }
}
