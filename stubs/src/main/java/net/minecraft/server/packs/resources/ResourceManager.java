// Stand-in for net.minecraft.server.packs.resources.ResourceManager (host/library type; only what the mod uses).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Every resource under {@code path} (a folder) whose location passes the filter. */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    /** A manager with no packs: it has no resources. */
    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Optional<Resource> m_213713_(ResourceLocation location) {
            return Optional.empty();
        }

        @Override
        public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
            return Map.of();
        }
    }

    /**
     * Host: the client's resources with a mod file among its packs: single lookups in the assets/
     * folders of the mod files on the class path, folder listings of the mod file's assets/.
     */
    record ModFile(Path modFile) implements ResourceManager {
        @Override
        public Optional<Resource> m_213713_(ResourceLocation location) {
            String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
            URL url = ModFile.class.getClassLoader().getResource(path);
            return url == null ? Optional.empty()
                    : Optional.of(new Resource("mod_resources", url::openStream, () -> ResourceMetadata.EMPTY));
        }

        @Override
        public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(Object::toString));
            try (FileSystem jar = Files.isDirectory(modFile) ? null : FileSystems.newFileSystem(modFile)) {
                Path assets = (jar == null ? modFile : jar.getPath("/")).resolve("assets");
                if (!Files.isDirectory(assets)) {
                    return found;
                }
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path namespace : namespaces.toList()) {
                        Path base = namespace.resolve(folder);
                        if (!Files.isDirectory(base)) {
                            continue;
                        }
                        try (Stream<Path> files = Files.walk(base)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                ResourceLocation id = new ResourceLocation(namespace.getFileName().toString(),
                                        namespace.relativize(file).toString().replace('\\', '/'));
                                if (filter.test(id)) {
                                    m_213713_(id).ifPresent(resource -> found.put(id, resource));
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return found;
        }
    }
}
