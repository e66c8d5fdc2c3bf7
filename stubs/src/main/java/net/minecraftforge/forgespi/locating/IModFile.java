// Stand-in for Forge's net.minecraftforge.forgespi.locating.IModFile (host type; only what the mod uses).
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The jar or directory the mod was loaded from. */
    Path getFilePath();

    /** A path inside the mod file (it may not exist). */
    Path findResource(String... path);
}
