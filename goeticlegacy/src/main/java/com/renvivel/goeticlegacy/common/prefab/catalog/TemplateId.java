package com.renvivel.goeticlegacy.common.prefab.catalog;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.ResourceLocationException;
import net.minecraft.resources.ResourceLocation;

/**
 * Identity of a catalog template: the goeticlegacy namespace and the template's path relative to
 * its catalog root without the file extension, for example "rare/tower.nbt" becomes
 * "goeticlegacy:rare/tower". Ids order by their resource location.
 */
public record TemplateId(ResourceLocation location) implements Comparable<TemplateId> {
    public static final String NAMESPACE = "goeticlegacy";

    public TemplateId {
        Objects.requireNonNull(location, "location");
    }

    /**
     * The path must be relative and stay inside its root. Separators become "/", the extension of
     * the file name is dropped and the result is lower-cased.
     *
     * @throws IllegalArgumentException when the path cannot form a valid id
     */
    public static TemplateId fromRelativePath(Path relative) {
        if (relative == null || relative.isAbsolute() || relative.getNameCount() == 0) {
            throw new IllegalArgumentException("Template path must be relative: " + relative);
        }
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < relative.getNameCount(); i++) {
            String segment = relative.getName(i).toString();
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Template path leaves its root: " + relative);
            }
            if (i == relative.getNameCount() - 1) {
                int dot = segment.lastIndexOf('.');
                if (dot > 0) segment = segment.substring(0, dot);
            }
            if (path.length() > 0) path.append('/');
            path.append(segment);
        }
        return of(NAMESPACE, path.toString().toLowerCase(Locale.ROOT));
    }

    /**
     * Reads the "namespace:path" form written by toString.
     *
     * @throws IllegalArgumentException when the text is no valid resource location
     */
    public static TemplateId parse(String text) {
        if (text == null || text.isBlank() || text.indexOf(':') <= 0) {
            throw new IllegalArgumentException("Invalid template id: " + text);
        }
        try {
            return new TemplateId(new ResourceLocation(text));
        } catch (ResourceLocationException invalid) {
            throw new IllegalArgumentException("Invalid template id: " + text, invalid);
        }
    }

    private static TemplateId of(String namespace, String path) {
        if (path.isEmpty()) throw new IllegalArgumentException("Empty template path");
        try {
            return new TemplateId(new ResourceLocation(namespace, path));
        } catch (ResourceLocationException invalid) {
            throw new IllegalArgumentException("Invalid template path: " + path, invalid);
        }
    }

    public String namespace() {
        return location.m_135827_();
    }

    public String path() {
        return location.m_135815_();
    }

    @Override
    public int compareTo(TemplateId other) {
        return location.compareTo(other.location);
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
