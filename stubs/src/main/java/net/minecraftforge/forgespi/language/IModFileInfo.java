// Stand-in for Forge's net.minecraftforge.forgespi.language.IModFileInfo (host type; only what the mod uses).
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
