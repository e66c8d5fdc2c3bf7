// Stand-in for net.minecraft.server.packs.resources.ResourceManager (host/library type; only what the mod uses).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Every resource under {@code path} (a folder) whose location passes the filter. */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    /** Every resource under {@code path} whose location passes the filter, with the one of each pack holding it, lowest pack first. */
    default Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> stacks = new TreeMap<>(Comparator.comparing(Object::toString));
        m_214159_(path, filter).forEach((id, resource) -> stacks.put(id, List.of(resource)));
        return stacks;
    }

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

    /**
     * Host: the data packs of a server, each above the ones before it: a location is served by the
     * highest pack that holds it.
     */
    record Packs(List<ResourceManager> packs) implements ResourceManager {
        @Override
        public Optional<Resource> m_213713_(ResourceLocation location) {
            for (int i = packs.size() - 1; i >= 0; i--) {
                Optional<Resource> found = packs.get(i).m_213713_(location);
                if (found.isPresent()) {
                    return found;
                }
            }
            return Optional.empty();
        }

        @Override
        public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(Object::toString));
            listResourceStacks(path, filter).forEach((id, stack) -> found.put(id, stack.get(stack.size() - 1)));
            return found;
        }

        @Override
        public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, List<Resource>> stacks = new TreeMap<>(Comparator.comparing(Object::toString));
            for (ResourceManager pack : packs) {
                pack.listResourceStacks(path, filter).forEach((id, stack) ->
                        stacks.computeIfAbsent(id, k -> new ArrayList<>()).addAll(stack));
            }
            return stacks;
        }
    }

    /**
     * Host: the game's built-in data pack (vanilla's data), here the data/ folder of the stand-in's
     * own jar: the vanilla tags the mod reads, for the blocks, fluids, items and damage types the
     * stand-in has, and beside them the data of the stand-in mods that the mod reads (Goety's minister
     * loot table and its robes item tag, the Curios slot tags of Goety's and Enigmatic Legacy's worn items).
     */
    enum VanillaData implements ResourceManager {
        INSTANCE;

        @Override
        public Optional<Resource> m_213713_(ResourceLocation location) {
            return Optional.ofNullable(read("", location).get(location));
        }

        @Override
        public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(Object::toString));
            read(folder, null).forEach((id, resource) -> {
                if (filter.test(id)) {
                    found.put(id, resource);
                }
            });
            return found;
        }

        /** The file at {@code only}, or with none given every file under data/<namespace>/<folder>, read into memory. */
        private static Map<ResourceLocation, Resource> read(String folder, ResourceLocation only) {
            Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(Object::toString));
            try {
                Path jarFile = Path.of(VanillaData.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                try (FileSystem jar = Files.isDirectory(jarFile) ? null : FileSystems.newFileSystem(jarFile)) {
                    Path data = (jar == null ? jarFile : jar.getPath("/")).resolve("data");
                    List<Path> files = new ArrayList<>();
                    if (only != null) {
                        files.add(data.resolve(only.m_135827_()).resolve(only.m_135815_()));
                    } else if (Files.isDirectory(data)) {
                        try (Stream<Path> namespaces = Files.list(data)) {
                            for (Path base : namespaces.map(namespace -> namespace.resolve(folder)).filter(Files::isDirectory).toList()) {
                                try (Stream<Path> walk = Files.walk(base)) {
                                    walk.forEach(files::add);
                                }
                            }
                        }
                    }
                    for (Path file : files) {
                        if (Files.isRegularFile(file)) {
                            byte[] bytes = Files.readAllBytes(file);
                            Path namespace = data.relativize(file).getName(0);
                            ResourceLocation id = new ResourceLocation(namespace.toString(),
                                    data.resolve(namespace).relativize(file).toString().replace('\\', '/'));
                            found.put(id, new Resource("vanilla", () -> new java.io.ByteArrayInputStream(bytes),
                                    () -> ResourceMetadata.EMPTY));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (java.net.URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            return found;
        }
    }
}
