// Stand-in for net.minecraft.resources.FileToIdConverter (host/library type; only what the mod uses).
// Maps ids to files under a folder with an extension (a:b <-> a:folder/b.json) and back.
package net.minecraft.resources;

import java.util.Map;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public static FileToIdConverter m_246568_(String folder) {
        return new FileToIdConverter(folder, ".json");
    }

    public ResourceLocation m_245273_(ResourceLocation file) {
        String path = file.m_135815_();
        return new ResourceLocation(file.m_135827_(), path.substring(prefix.length() + 1, path.length() - extension.length()));
    }

    public Map<ResourceLocation, Resource> m_247457_(ResourceManager manager) {
        return manager.m_214159_(prefix, location -> location.m_135815_().endsWith(extension));
    }
}
