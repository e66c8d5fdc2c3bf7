// Stand-in for Forge's net.minecraftforge.fml.loading.moddiscovery.ModFileInfo (host type; a mod file and where it lies).
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

/**
 * Wraps a location as the mod file; findResource joins its names with "/" and resolves them under
 * a directory, against the working directory when the location is null, or inside a jar file
 * system it opens or reuses and never closes.
 */
public class ModFileInfo implements IModFileInfo {
    private final IModFile file;

    /** A mod file at the given jar or directory (the host passes where the mod's classes are). */
    public ModFileInfo(Path location) {
        this.file = new PathModFile(location);
    }

    @Override
    public IModFile getFile() {
        return file;
    }

    private record PathModFile(Path location) implements IModFile {
        @Override
        public Path getFilePath() {
            return location;
        }

        @Override
        public Path findResource(String... path) {
            String joined = String.join("/", path);
            if (location == null || Files.isDirectory(location)) {
                return location == null ? Path.of(joined) : location.resolve(joined);
            }
            URI uri = URI.create("jar:" + location.toUri());
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(uri);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return fs.getPath(joined);
        }
    }
}
